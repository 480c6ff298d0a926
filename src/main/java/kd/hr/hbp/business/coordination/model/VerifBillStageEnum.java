/*
 * Enum of the stages at which verification bills are identified or checked. Each constant carries
 * a code string from getValue: "0" for EXPIRE_OLD and two-digit codes for the rest, with later
 * stages having higher numbers.
 */
package kd.hr.hbp.business.coordination.model;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum VerifBillStageEnum {
    /**
     * 处理时才去识别无效协调单据
     */
    EXPIRE_OLD("0"),
    /**
     * 参数保存前
     */
    BEFORE_PARAM_SAVE("13"),
    /**
     * 生成时+补录时
     */
    AFTER_CREATE("21"),
    /**
     * 规则流程执行过后
     */
    AFTER_RULE_EXECUTE("23"),
    /**
     * 策略：变化管理触发
     */
    AFTER_STRATEGY_EXECUTE("25"),
    AFTER_BILL_SUBMIT("26"),
    AFTER_EFFECT("27");
    private final String value;

    VerifBillStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
