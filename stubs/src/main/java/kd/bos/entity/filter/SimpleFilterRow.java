/*
 * Stand-in for the host's filter row: its id, a field, a compare operator (QFilter's text, e.g. "=",
 * ">=", "like"), values and, for a base data field, the chosen base data ids.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private String id;
    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private List<FilterValue> baseDataIds = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<FilterValue> baseDataIds) {
        this.baseDataIds = baseDataIds;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
