/*
 * Pairs a list of data records with a list of timeline records. Both start as empty mutable lists,
 * and toString prints both through TimeLineServiceUtil for logging.
 */
package kd.hr.hbp.business.domain.model.timeline;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;

public class TimelineDataGroup {
    private List<DynamicObject> dataList = Lists.newArrayListWithCapacity(10);
    private List<DynamicObject> timeLineDys = Lists.newArrayListWithCapacity(10);

    public TimelineDataGroup() {
    }

    /**
     * Keeps the given lists by reference, not as copies; a null argument leaves that field null,
     * and toString then passes the null to the util.
     */
    public TimelineDataGroup(List<DynamicObject> dataList, List<DynamicObject> timeLineDys) {
        this.dataList = dataList;
        this.timeLineDys = timeLineDys;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public List<DynamicObject> getTimeLineDys() {
        return timeLineDys;
    }

    public void setTimeLineDys(List<DynamicObject> timeLineDys) {
        this.timeLineDys = timeLineDys;
    }

    @Override
    public String toString() {
        // Renders each list with timelineDynaObjectArrToString rather than with DynamicObject's
        // own toString.
        return "TimelineDataGroup{" +
                "dataList=" + TimeLineServiceUtil.timelineDynaObjectArrToString(dataList) +
                ", timeLineDys=" + TimeLineServiceUtil.timelineDynaObjectArrToString(timeLineDys) +
                '}';
    }
}
