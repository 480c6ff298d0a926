/*
 * Top level of the data-source catalogue. Its children are DataSourceAppBo nodes, which in turn
 * hold DataSourceEntityBo leaves.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.List;

/**
 * 数据源目录的云节点
 */
public class DataSourceCloudBo {
    private String key;
    private String title;
    /**
     * Null until setChildren runs, so code that walks the tree must handle a missing list.
     */
    private List<DataSourceAppBo> children;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<DataSourceAppBo> getChildren() {
        return children;
    }

    public void setChildren(List<DataSourceAppBo> children) {
        this.children = children;
    }
}
