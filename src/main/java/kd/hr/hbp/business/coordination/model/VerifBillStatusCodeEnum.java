/*
 * Enum of two-character status codes for a verification bill, covering timeout, waiting for a
 * previous bill, other, and parameter or business failure. getValue returns the code to store or
 * compare.
 */
package kd.hr.hbp.business.coordination.model;

public enum VerifBillStatusCodeEnum {
	/***
	 * 00 超时结束
	 *01 等待前序
	 *09 其它
	 *20 参数问题
	 *30 业务问题
	 */
	TIMEOUT("00"),
	WAIT_FOR_PREV("01"),
	OTHER("09"),
	PARAM_FAIL("20"),
	BIZ_FAIL("30");
    private final String value;
	VerifBillStatusCodeEnum(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }

}
