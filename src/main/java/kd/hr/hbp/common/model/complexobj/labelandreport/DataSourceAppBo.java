/*
 * Middle level of a three-level data-source catalogue: a cloud node holds app nodes, and each app
 * node holds its entity nodes.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.List;

/**
 * 数据源目录的应用节点
 */
public class DataSourceAppBo {
    private String key;
    private String title;
    /**
     * Null until setChildren runs; no default list is created.
     */
    private List<DataSourceEntityBo> children;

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

    public List<DataSourceEntityBo> getChildren() {
        return children;
    }

    public void setChildren(List<DataSourceEntityBo> children) {
        this.children = children;
    }
}
