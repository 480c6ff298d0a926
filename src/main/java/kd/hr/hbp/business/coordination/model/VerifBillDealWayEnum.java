/*
 * Enum of how a verification bill is handled, each tied to a one-character code from getValue.
 * Here the codes match the declaration order.
 */
package kd.hr.hbp.business.coordination.model;

public enum VerifBillDealWayEnum {
	/***
	 * 0为不需要处理
	 * 1为自动处理
	 * 2为手工处理
	 * 3为校验处理
	 */
	NO_NEED("0"),// 不需处理
	AUTO_DEAL("1"),// 自动处理
	MANUAL_DEAL("2"),// 手工处理
	VERIF_DEAL("3"); // 校验处理
    private final String value;
    VerifBillDealWayEnum(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }

}
