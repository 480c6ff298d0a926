/*
 * Event data passed to the PDF encryption extension point: the caller fills in who downloads and
 * which document, and a plugin answers by setting the password. Serializable, with plain getters
 * and setters.
 */
package kd.sdk.hr.hbp.business.extpoint.hrom;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 生成文件密码的参数
 *
 */
@SdkPublic
public class PdfEncryptPasswordEventArgs implements Serializable {

    /**
     * Fixed at 1, so serialized forms keep matching as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 下载人员的id
     */
    private long employeeId;

    /**
     * 证明函的id
     */
    private Object billId;

    /**
     * 单据服务自编号
     */
    private String billNo;

    /**
     * pdf加密密码
     */
    private String password;

    /**
     * Leaves employeeId at 0 and billId, billNo and password null until the setters run.
     */
    public PdfEncryptPasswordEventArgs() {
    }

    /**
     * Sets only the inputs; password stays null unless an implementation of getEncryptPassword
     * calls setPassword, and the default implementation never does.
     */
    public PdfEncryptPasswordEventArgs(long employeeId, Object billId, String billNo) {
        this.employeeId = employeeId;
        this.billId = billId;
        this.billNo = billNo;
    }

    /**
     * 获取 下载人员的id
     *
     * @return employeeId
     */
    public long getEmployeeId() {
        return employeeId;
    }

    /**
     * 设置 下载人员的id
     *
     * @param employeeId 要设置给属性 employeeId
     */
    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    /**
     * 获取 证明函的id
     *
     * @return billId
     */
    public Object getBillId() {
        // Typed as Object, so the caller decides the id's runtime type and readers must cast.
        return billId;
    }

    /**
     * 设置 证明函的id
     *
     * @param billId 要设置给属性 billId
     */
    public void setBillId(Object billId) {
        this.billId = billId;
    }

    /**
     * 获取 单据服务自编号
     *
     * @return billNo
     */
    public String getBillNo() {
        return billNo;
    }

    /**
     * 设置 单据服务自编号
     *
     * @param billNo 要设置给属性 billNo
     */
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * 获取 pdf加密密码
     *
     * @return password
     */
    public String getPassword() {
        return password;
    }

    /**
     * 设置 pdf加密密码
     *
     * @param password 要设置给属性 password
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
