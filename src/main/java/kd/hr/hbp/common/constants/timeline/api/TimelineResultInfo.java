/*
 * A serializable result holder for a timeline call, with six lists that are each set and read
 * whole. No list is created up front, so any list the producer never set stays null. Each setter
 * stores the caller's list itself rather than a copy.
 */
package kd.hr.hbp.common.constants.timeline.api;

import java.io.Serializable;
import java.util.List;

import kd.hr.hbp.common.model.history.HisAttachmentBo;

/**
 * 时间轴接口执行结果：新增、修改、删除、成功与失败的数据id，以及新增/更新的附件
 */
public class TimelineResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 新增的数据id */
    private List<Long> idsOfAdd;

    /** 修改的数据id */
    private List<Long> idsOfModify;

    /** 删除的数据id */
    private List<Long> idsOfDel;

    /** 成功的数据id */
    private List<Long> successIds;

    /** 失败的数据id */
    private List<Long> failIds;

    /** 新增/更新的附件 */
    private List<HisAttachmentBo> attachmentBos;

    /**
     * Returns null until setIdsOfAdd has been called.
     */
    public List<Long> getIdsOfAdd() {
        return idsOfAdd;
    }

    public void setIdsOfAdd(List<Long> idsOfAdd) {
        this.idsOfAdd = idsOfAdd;
    }

    public List<Long> getIdsOfModify() {
        return idsOfModify;
    }

    public void setIdsOfModify(List<Long> idsOfModify) {
        this.idsOfModify = idsOfModify;
    }

    public List<Long> getIdsOfDel() {
        return idsOfDel;
    }

    public void setIdsOfDel(List<Long> idsOfDel) {
        this.idsOfDel = idsOfDel;
    }

    /**
     * successIds and failIds are kept apart from the add, modify and delete lists; nothing here
     * links an id in one list to an id in another.
     */
    public List<Long> getSuccessIds() {
        return successIds;
    }

    public void setSuccessIds(List<Long> successIds) {
        this.successIds = successIds;
    }

    public List<Long> getFailIds() {
        return failIds;
    }

    public void setFailIds(List<Long> failIds) {
        this.failIds = failIds;
    }

    /**
     * For this object to serialize with attachments present, HisAttachmentBo must itself be
     * serializable.
     */
    public List<HisAttachmentBo> getAttachmentBos() {
        return attachmentBos;
    }

    public void setAttachmentBos(List<HisAttachmentBo> attachmentBos) {
        this.attachmentBos = attachmentBos;
    }
}
