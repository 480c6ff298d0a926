/*
 * Status codes are strings and are not contiguous: 0, 1 and 5. There is no lookup from a code back
 * to a constant.
 */
package kd.hr.hbp.common.constants.coordination;

/**
 * 员工变动处理状态（与核定单处理结果取值一致）。
 */
public enum EmpChgDealResultEnum {
    /** 待确认 */
    TOBE_COORD("0"),
    /** 待处理 */
    TOBE_PROCESS("1"),
    /** 处理异常 */
    FAIL_PROCESS("5");

    private final String status;

    EmpChgDealResultEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
