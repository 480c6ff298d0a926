/*
 * Mutable bean with the input of one smart search: the id of the search scene and the keyword.
 * Both fields are null until set.
 */
package kd.hr.hbp.common.model.smartsearch.search;

import java.io.Serializable;

/**
 * 智能搜索参数。
 */
public class SearchParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 搜索场景id
     */
    private Long sceneId;

    /**
     * 搜索关键字
     */
    private String keyword;

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public String toString() {
        // Prints both fields by name, including null values.
        return "SearchParam{" + "sceneId=" + sceneId + ", " + "keyword=" + keyword + "}";
    }
}
