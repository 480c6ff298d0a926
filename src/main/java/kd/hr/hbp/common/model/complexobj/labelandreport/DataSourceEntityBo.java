/*
 * Leaf of the data-source catalogue: just a key and a display title, with no children, held under
 * a DataSourceAppBo.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

/**
 * 数据源目录的实体节点
 */
public class DataSourceEntityBo {
    private String key;
    private String title;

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
}
