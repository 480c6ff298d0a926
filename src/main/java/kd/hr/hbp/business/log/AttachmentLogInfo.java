/*
 * Carries the details of one attachment operation for logging and renders them as localized
 * multi-line text. Type, upload date and control name are set only through the constructor, while
 * bill id, file id, file name and URL also have setters.
 */
package kd.hr.hbp.business.log;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 附件操作日志
 */
public class AttachmentLogInfo {

    /**
     * The operation type, as given to the constructor.
     */
    private String type;
    private Object billId;
    private Long fileId; //文件存储id
    private String fileName;
    private String fileUrl;
    private Date uploadDate;
    // 附件控件属性名称
    private String controlName;

    /**
     * @param type 操作类型
     * @param billId
     * @param fileId
     * @param fileName
     * @param fileUrl
     * @param uploadDate
     * @param controlName
     */
    public AttachmentLogInfo(String type, Object billId, Long fileId, String fileName, String fileUrl, Date uploadDate, String controlName) {
        this.type = type;
        this.billId = billId;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileUrl = fileUrl;
        this.uploadDate = uploadDate;
        this.controlName = controlName;
    }

    public String getType() {
        return type;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public String getControlName() {
        return controlName;
    }

    @Override
    public String toString() {
        // Three lines are built from localized templates in the hrmp-hbp-business resource: name,
        // address and upload date. Each line ends with the platform line separator, and the date
        // uses the user-setting format. Type, bill id, file id and control name are not included
        // in the text.
        return String.format(ResManager.loadKDString("名称：%s", "AttachmentLogInfo_0", "hrmp-hbp-business"),  fileName) + System.lineSeparator() +
                String.format(ResManager.loadKDString("地址：%s", "AttachmentLogInfo_1", "hrmp-hbp-business"), fileUrl) + System.lineSeparator() +
                String.format(ResManager.loadKDString("上传日期：%s", "AttachmentLogInfo_2", "hrmp-hbp-business"), HRDateTimeUtils.getUserSettingFormat().format(uploadDate)) + System.lineSeparator();
    }

}
