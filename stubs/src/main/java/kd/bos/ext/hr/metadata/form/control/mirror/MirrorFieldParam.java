/*
 * Stand-in for the HR extension's mirror control parameter: the source form and entity, the mirror
 * type ("mainentity" or "entry") and its container, the join fields, the mirrored fields (a JSON
 * array of MirrorField), the mirror's primary key field, the source filter (a serialized
 * FilterCondition) and the writeback settings (type "op" with its comma-separated operation keys,
 * or "event").
 */
package kd.bos.ext.hr.metadata.form.control.mirror;

public class MirrorFieldParam {
    private String srcFormId;
    private String srcFormNumber;
    private String srcEntityNumber;
    private String mirrorType;
    private String mirContainerId;
    private boolean loadMirDataEnabled;
    private boolean writebackEnabled;
    private String writebackType;
    private String operationKeys;
    private String leftJoinField;
    private String rightJoinField;
    private String mirrorFields;
    private String mirPkFieldId;
    private String filter;

    public boolean isMirrorEntry() {
        return "entry".equals(mirrorType);
    }

    public boolean isOpWritebackEnabled() {
        return writebackEnabled && "op".equals(writebackType);
    }

    public boolean isEventWritebackEnabled() {
        return writebackEnabled && "event".equals(writebackType);
    }

    public String getSrcFormId() {
        return srcFormId;
    }

    public void setSrcFormId(String srcFormId) {
        this.srcFormId = srcFormId;
    }

    public String getSrcFormNumber() {
        return srcFormNumber;
    }

    public void setSrcFormNumber(String srcFormNumber) {
        this.srcFormNumber = srcFormNumber;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getMirrorType() {
        return mirrorType;
    }

    public void setMirrorType(String mirrorType) {
        this.mirrorType = mirrorType;
    }

    public String getMirContainerId() {
        return mirContainerId;
    }

    public void setMirContainerId(String mirContainerId) {
        this.mirContainerId = mirContainerId;
    }

    public boolean isLoadMirDataEnabled() {
        return loadMirDataEnabled;
    }

    public void setLoadMirDataEnabled(boolean loadMirDataEnabled) {
        this.loadMirDataEnabled = loadMirDataEnabled;
    }

    public boolean isWritebackEnabled() {
        return writebackEnabled;
    }

    public void setWritebackEnabled(boolean writebackEnabled) {
        this.writebackEnabled = writebackEnabled;
    }

    public String getWritebackType() {
        return writebackType;
    }

    public void setWritebackType(String writebackType) {
        this.writebackType = writebackType;
    }

    public String getOperationKeys() {
        return operationKeys;
    }

    public void setOperationKeys(String operationKeys) {
        this.operationKeys = operationKeys;
    }

    public String getLeftJoinField() {
        return leftJoinField;
    }

    public void setLeftJoinField(String leftJoinField) {
        this.leftJoinField = leftJoinField;
    }

    public String getRightJoinField() {
        return rightJoinField;
    }

    public void setRightJoinField(String rightJoinField) {
        this.rightJoinField = rightJoinField;
    }

    public String getMirrorFields() {
        return mirrorFields;
    }

    public void setMirrorFields(String mirrorFields) {
        this.mirrorFields = mirrorFields;
    }

    public String getMirPkFieldId() {
        return mirPkFieldId;
    }

    public void setMirPkFieldId(String mirPkFieldId) {
        this.mirPkFieldId = mirPkFieldId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
