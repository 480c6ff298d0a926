/*
 * Mutable bean for one searchable field of a search scene: its alias, its display name and the id
 * of its label. A no-argument constructor and setters build it, and every field stays null until
 * set.
 */
package kd.hr.hbp.common.model.smartsearch.scene;

import java.io.Serializable;

/**
 * 搜索字段。
 */
public class SearchFieldBo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 字段标识
     */
    private String fieldAlias;

    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * 标签id
     */
    private Long labelId;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    @Override
    public String toString() {
        // Prints each field by name, with "null" for unset fields, so partly filled beans can
        // still be logged.
        return "SearchFieldBo{" + "fieldAlias=" + fieldAlias + ", " + "fieldName=" + fieldName + ", " + "labelId=" + labelId + "}";
    }
}
