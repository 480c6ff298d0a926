package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.List;

/**
 * 数据源目录：应用
 */
public class DataSourceAppBo {
    private String key;
    private String title;
    private List<DataSourceEntityBo> children;

    public void setKey(String key) {
        this.key = key;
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
