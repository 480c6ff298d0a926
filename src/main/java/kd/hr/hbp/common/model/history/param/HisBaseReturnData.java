/*
 * Common return payload of history-model operations, extended by the create, delete, effect,
 * enable/disable and revise return types. It holds the processed records, the failed records with
 * per-id error messages, the attachment info, and a nested VersionChangeInfo that groups added,
 * updated and covered versions. The failure list, message map and change info start empty, while
 * dataList and attachInfoList stay null until set.
 */
package kd.hr.hbp.common.model.history.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;

/**
 * 历史模型接口返回数据的公共部分：处理的数据、失败的数据及其错误信息、附件信息与版本变动信息
 */
public class HisBaseReturnData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DynamicObject> dataList;

    private List<DynamicObject> failDataList = new ArrayList<>();

    /** 数据id -> 错误信息 */
    private Map<Long, List<String>> failMsg = new LinkedHashMap<>();

    private List<HisModelAttachInfo> attachInfoList;

    private VersionChangeInfo versionChangeInfo = new VersionChangeInfo();

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public List<DynamicObject> getFailDataList() {
        return failDataList;
    }

    public void setFailDataList(List<DynamicObject> failDataList) {
        this.failDataList = failDataList;
    }

    /**
     * 记录失败的数据，同一数据只记一次
     */
    public void addFailData(DynamicObject data) {
        // Compares by reference, not by equals, so two distinct objects with the same content are
        // both kept; the scan is linear in the size of the failure list.
        for (DynamicObject failData : failDataList) {
            if (failData == data) {
                return;
            }
        }
        failDataList.add(data);
    }

    public Map<Long, List<String>> getFailMsg() {
        return failMsg;
    }

    /**
     * 追加数据的一条错误信息
     */
    public void addFailMsg(Long id, String msg) {
        // LinkedHashMap keeps ids in first-failure order; a second message for id 7 is appended to
        // that id's existing list, giving [msgA, msgB].
        failMsg.computeIfAbsent(id, key -> new ArrayList<>()).add(msg);
    }

    public List<HisModelAttachInfo> getAttachInfoList() {
        return attachInfoList;
    }

    public void setAttachInfoList(List<HisModelAttachInfo> attachInfoList) {
        this.attachInfoList = attachInfoList;
    }

    public VersionChangeInfo getVersionChangeInfo() {
        return versionChangeInfo;
    }

    /**
     * 版本变动信息：新增、更新与被覆盖的版本
     */
    public static class VersionChangeInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Final lists with getters only: callers add to them in place and cannot swap them out.
         */
        private final List<DynamicObject> addVersions = new ArrayList<>();

        private final List<DynamicObject> updateVersions = new ArrayList<>();

        private final List<DynamicObject> coverVersions = new ArrayList<>();

        public List<DynamicObject> getAddVersions() {
            return addVersions;
        }

        public List<DynamicObject> getUpdateVersions() {
            return updateVersions;
        }

        public List<DynamicObject> getCoverVersions() {
            return coverVersions;
        }
    }
}
