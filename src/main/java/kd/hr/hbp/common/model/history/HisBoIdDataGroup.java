/*
 * Serializable grouping of history data under one business-object id: that object's current
 * record, the records handled in this operation, and its version timeline, each held by reference.
 */
package kd.hr.hbp.common.model.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按业务对象（boid）分组的历史数据：业务对象id、业务对象数据（当前版本）、本次操作的数据与该业务对象的版本时间轴
 */
public class HisBoIdDataGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long boId;

    private DynamicObject boData;

    /**
     * Starts null until set, unlike the timeline, which starts as an empty list.
     */
    private List<DynamicObject> dataList;

    /** 无历史版本时为空列表 */
    private List<DynamicObject> timeLineList = new ArrayList<>();

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public DynamicObject getBoData() {
        return boData;
    }

    public void setBoData(DynamicObject boData) {
        this.boData = boData;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public List<DynamicObject> getTimeLineList() {
        return timeLineList;
    }

    /**
     * Replaces the list reference, so passing null here drops the empty-list default.
     */
    public void setTimeLineList(List<DynamicObject> timeLineList) {
        this.timeLineList = timeLineList;
    }
}
