/*
 * Serializable settings bean for how an F7 base-data field shows its effective versions: the field
 * name, bsedField, the effective-date field type, the return type, two primitive flags and four
 * Boolean display switches. Only bsedField can be read back through a getter here; every other
 * field is set through its setter alone.
 */
package kd.hr.hbp.common.model.history;

import java.io.Serializable;

/**
 * F7基础资料控件的有效版本显示属性
 */
public class HisBaseDataInfoBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;

    private String bsedField;

    private String effDateFieldType;

    private String returnType;

    /**
     * Primitive flags default to false, unlike the Boolean show switches below, which stay null
     * until set, so an unset switch can be told apart from an explicit false.
     */
    private boolean positionOrAdminOrgControl;

    private boolean selData;

    private Boolean showUsed;

    private Boolean showDisableData;

    private Boolean showEffDateControl;

    private Boolean showCurrentNumAndName;

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getBsedField() {
        return bsedField;
    }

    public void setBsedField(String bsedField) {
        this.bsedField = bsedField;
    }

    public void setEffDateFieldType(String effDateFieldType) {
        this.effDateFieldType = effDateFieldType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public void setPositionOrAdminOrgControl(boolean positionOrAdminOrgControl) {
        this.positionOrAdminOrgControl = positionOrAdminOrgControl;
    }

    public void setSelData(boolean selData) {
        this.selData = selData;
    }

    public void setShowUsed(Boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowDisableData(Boolean showDisableData) {
        this.showDisableData = showDisableData;
    }

    public void setShowEffDateControl(Boolean showEffDateControl) {
        this.showEffDateControl = showEffDateControl;
    }

    public void setShowCurrentNumAndName(Boolean showCurrentNumAndName) {
        this.showCurrentNumAndName = showCurrentNumAndName;
    }
}
