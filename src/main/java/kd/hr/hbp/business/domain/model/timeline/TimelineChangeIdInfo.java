/*
 * Serializable holder for the two id lists a timeline change produces: records to save and records
 * to delete.
 */
package kd.hr.hbp.business.domain.model.timeline;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "时间轴数据变化ID信息")
public class TimelineChangeIdInfo implements Serializable {

    private static final long serialVersionUID = -8126171860316390196L;

    /**
     * 待保存数据的ID
     */
    private List<Long> saveDataIds = Lists.newArrayListWithCapacity(10);
    /**
     * 待删除数据的ID
     */
    private List<Long> removeDataIds = Lists.newArrayListWithCapacity(10);

    public List<Long> getSaveDataIds() {
        return saveDataIds;
    }

    /**
     * Setters replace a list wholesale; getters return the live list, so callers adding to it
     * change this object.
     */
    public void setSaveDataIds(List<Long> saveDataIds) {
        this.saveDataIds = saveDataIds;
    }

    public List<Long> getRemoveDataIds() {
        return removeDataIds;
    }

    public void setRemoveDataIds(List<Long> removeDataIds) {
        this.removeDataIds = removeDataIds;
    }
}
