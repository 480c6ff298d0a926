/* Stand-in for the host's field position of a validation prompt: entry, row, field, tips and the full message. */
package kd.bos.entity.validate;

public class FieldPos {
    private final String entryKey;
    private final int rowIndex;
    private final String fieldKey;
    private final String tips;
    private final String type;
    private final String validatorId;
    private String fullMsg;

    public FieldPos(String entryKey, int rowIndex, String fieldKey, String tips, String type, String validatorId) {
        this.entryKey = entryKey;
        this.rowIndex = rowIndex;
        this.fieldKey = fieldKey;
        this.tips = tips;
        this.type = type;
        this.validatorId = validatorId;
        this.fullMsg = tips;
    }

    /** A header field. */
    public FieldPos(String fieldKey, String tips, String type, String validatorId) {
        this(null, -1, fieldKey, tips, type, validatorId);
    }

    public void setFullMsg(String fullMsg) {
        this.fullMsg = fullMsg;
    }
}
