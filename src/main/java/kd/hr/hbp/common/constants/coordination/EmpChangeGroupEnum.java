/*
 * Each group code ends in _S. getGroup returns it unchanged, and there is no lookup from a code
 * back to a constant.
 */
package kd.hr.hbp.common.constants.coordination;

/**
 * 员工变动分组：核定单的分组（变动事件编码，撤回与补录为固定分组）。
 */
public enum EmpChangeGroupEnum {
    /** 信息变更 */
    MSG_CHANGE("1010_S"),
    /** 变动补录 */
    CHANGE_SUPPLE("9980_S"),
    /** 变动撤回 */
    CHANGE_BACK("9990_S");

    private final String group;

    EmpChangeGroupEnum(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }
}
