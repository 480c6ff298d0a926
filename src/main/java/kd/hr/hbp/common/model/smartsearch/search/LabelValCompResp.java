/*
 * Mutable bean for one label-value completion hit: the owning label id, the id of the value and
 * its text. All three fields are null until set.
 */
package kd.hr.hbp.common.model.smartsearch.search;

import java.io.Serializable;

/**
 * 标签值补全结果。
 */
public class LabelValCompResp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 标签id
     */
    private Long labelId;

    /**
     * 标签值id
     */
    private Long valueId;

    /**
     * 标签值
     */
    private String value;

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public Long getValueId() {
        return valueId;
    }

    public void setValueId(Long valueId) {
        this.valueId = valueId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints all three fields by name, with "null" for unset fields.
        return "LabelValCompResp{" + "labelId=" + labelId + ", " + "valueId=" + valueId + ", " + "value=" + value + "}";
    }
}
