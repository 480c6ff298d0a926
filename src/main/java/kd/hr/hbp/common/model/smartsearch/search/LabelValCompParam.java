/*
 * Mutable bean carrying the input for label-value completion: the label ids to complete within and
 * the keyword typed so far. Both fields stay null until set.
 */
package kd.hr.hbp.common.model.smartsearch.search;

import java.io.Serializable;
import java.util.List;

/**
 * 标签值补全参数。
 */
public class LabelValCompParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 标签id
     */
    private List<Long> labelIds;

    /**
     * 输入的关键字
     */
    private String keyword;

    public List<Long> getLabelIds() {
        return labelIds;
    }

    public void setLabelIds(List<Long> labelIds) {
        this.labelIds = labelIds;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public String toString() {
        // The labelIds list prints through its own toString.
        return "LabelValCompParam{" + "labelIds=" + labelIds + ", " + "keyword=" + keyword + "}";
    }
}
