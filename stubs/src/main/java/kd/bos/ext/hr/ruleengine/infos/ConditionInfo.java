/* Stand-in for the HR rule engine's condition item: its index, parameter (and whether it is a target object), parameter type, operator, value, value type ("2" a value, "3" a target), referenced base data and display texts. */
package kd.bos.ext.hr.ruleengine.infos;

public class ConditionInfo {
    private int index;
    private String param;
    private String displayParam;
    private String paramType;
    private boolean target;
    private String operators;
    private String value;
    private String displayValue;
    private String valueType;
    private String objectId;
    private String objectNumber;
    private String baseDataNumber;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public boolean isTarget() {
        return target;
    }

    public void setTarget(boolean target) {
        this.target = target;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectNumber() {
        return objectNumber;
    }

    public void setObjectNumber(String objectNumber) {
        this.objectNumber = objectNumber;
    }

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }
}
