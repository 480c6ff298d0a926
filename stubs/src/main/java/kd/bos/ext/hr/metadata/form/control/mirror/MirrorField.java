/*
 * Stand-in for the HR extension's mirror field item: one mirrored field of a mirror control, the
 * id of the field on the mirror entity and the id of the source field it mirrors.
 */
package kd.bos.ext.hr.metadata.form.control.mirror;

public class MirrorField {
    private String mirFieldId;
    private String srcFieldId;

    public String getMirFieldId() {
        return mirFieldId;
    }

    public void setMirFieldId(String mirFieldId) {
        this.mirFieldId = mirFieldId;
    }

    public String getSrcFieldId() {
        return srcFieldId;
    }

    public void setSrcFieldId(String srcFieldId) {
        this.srcFieldId = srcFieldId;
    }
}
