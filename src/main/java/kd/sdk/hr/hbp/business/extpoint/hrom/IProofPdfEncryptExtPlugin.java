package kd.sdk.hr.hbp.business.extpoint.hrom;

import kd.sdk.annotation.SdkPlugin;

/**
 * HROM 证明文件PDF加密密码 扩展点
 *
 */
@SdkPlugin(name = "证明文件PDF加密密码策略扩展点")
public interface IProofPdfEncryptExtPlugin {

    /**
     * 扩展点代码标识
     * - 与该接口的全限定类名一致
     */
    String EXT_CODE = "kd.sdk.hr.hbp.business.extpoint.hrom.IProofPdfEncryptExtPlugin";


    /**
     * 获取证明文件PDF加密密码
     * @param args
     */
    default void getEncryptPassword(PdfEncryptPasswordEventArgs args) {
    }



}
