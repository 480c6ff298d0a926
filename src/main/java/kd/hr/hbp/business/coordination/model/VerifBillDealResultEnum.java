/*
 * Enum of processing-result states, each tied to the one-character code that getValue returns. The
 * constant order differs from the code order, so compare by value, not by ordinal.
 */
package kd.hr.hbp.business.coordination.model;

public enum VerifBillDealResultEnum {
	/***
	 * 0为待协调
	 * 1为待处理（暂不协调）
	 * 2为处理中
	 * 5为失败
	 * 8为处理完成
	 * 9为不需要
	 */
	NO_NEED("9"),
	TO_COORDINATE("0"),
	TO_DEAL("1"),
	DEALING("2"),
	FAIL("5"),
	DONE("8");
    private final String value;
    VerifBillDealResultEnum(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }

}
