/*
 * Collects everything one timeline operation produces: effective-date changes split into
 * start-date, end-date, partition and cover lists, records to save, ids to delete, attachment
 * records, failed records and validation messages. All lists start empty and are exposed through
 * live getters, so a handler fills them in place. hasDataChanged and getAllDataChangeInfo read
 * only the four date-change lists, and hasError reads only the failed-record list. DataChangeInfo
 * carries one record's id together with its effective dates before and after the change.
 */
package kd.hr.hbp.business.domain.model.timeline;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.history.HisAttachmentBo;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "历史模型时间线操作返回结果")
public class TimelineHandlerResult implements Serializable {

    private static final long serialVersionUID = 4961602740282100445L;

    /**
     * 生效起始时间变更数据名单
     */
    List<DataChangeInfo> startDateChanges = Lists.newArrayListWithCapacity(16);

    /**
     * 生效结束时间变更数据名单
     */
    List<DataChangeInfo> endDateChanges = Lists.newArrayListWithCapacity(16);

    /**
     * 分段数据变更名单
     */
    List<DataChangeInfo> partitionChanges = Lists.newArrayListWithCapacity(16);
    
    /**
     * 覆盖的数据名单
     */
    List<DataChangeInfo> covers = Lists.newArrayListWithCapacity(16);

    /**
     * 新增或更改的数据名单（保存的数据)
     */
    List<DynamicObject> newOrModifyDataList = Lists.newArrayListWithCapacity(16);

    /**
     * 待删除的数据
     */
    List<Long> removeIds = Lists.newArrayListWithCapacity(16);

    /**
     * 待更新迁移记录的历史附件名单
     */
    List<HisAttachmentBo> attachmentBos = Lists.newArrayListWithCapacity(10);

    /**
     * 处理失败的数据名单
     */
    List<DynamicObject> failDataList = Lists.newArrayListWithCapacity(16);

    /**
     * 校验不通过错误信息
     */
    List<String> errorMsgList = Lists.newArrayListWithCapacity(16);

    /**
     * 生效日期是否发生变动
     */
    public boolean hasDataChanged() {
        // True when any of the four date-change lists is non-empty; saved records, removed ids and
        // failures are not considered, so a result that only saves data returns false.
        return !startDateChanges.isEmpty() || !endDateChanges.isEmpty() || !partitionChanges.isEmpty() || !covers.isEmpty();
    }

    /**
     * 获取所有生效日期变更的数据
     */
    public List<DataChangeInfo> getAllDataChangeInfo() {
        // Concatenates in the fixed order start, end, partition, cover without removing
        // duplicates, so a record in two lists appears twice; for example, one start change and
        // two covers give a three-element list.
        List<DataChangeInfo> dataChangeInfoList = Lists.newArrayListWithCapacity(10);
        dataChangeInfoList.addAll(startDateChanges);
        dataChangeInfoList.addAll(endDateChanges);
        dataChangeInfoList.addAll(partitionChanges);
        dataChangeInfoList.addAll(covers);
        return dataChangeInfoList;
    }

    /**
     * 是否包含错误数据
     */
    public boolean hasError() {
        // Looks only at failDataList; messages in errorMsgList with no failed record leave this
        // false.
        return !failDataList.isEmpty();
    }


    /**
     * 生效时间变更信息
     */
    public static class DataChangeInfo implements Serializable {

        private static final long serialVersionUID = -5491273253232824034L;

        /**
         * 数据ID
         */
        Long id;


        /**
         * 是否直接被覆盖
         */
        boolean isCovered;

        /**
         * 变更前生效起始日期
         */
        Date beforeStartDate;

        /**
         * 变更前生效结束日期
         */
        Date beforeEndDate;

        /**
         * 变更后生效起始日期
         */
        Date afterStartDate;

        /**
         * 变更后生效结束日期
         */
        Date afterEndDate;


        /**
         * (生效日期发生改变的所有数据，有可能发生了分段[重新赋予新的值])
         */
        public DataChangeInfo(Long id, Date beforeStartDate, Date afterStartDate, Date beforeEndDate, Date afterEndDate) {
            // Parameters arrive as start-before, start-after, end-before, end-after; isCovered is
            // always false on this path.
            this.id = id;
            this.isCovered = false;
            this.beforeStartDate = beforeStartDate;
            this.afterStartDate = afterStartDate;
            this.beforeEndDate = beforeEndDate;
            this.afterEndDate = afterEndDate;
        }


        /**
         * (所有被覆盖的数据，都没有原生效日期，需要手动赋值开始日期和结束日期给到before和after)
         */
        public DataChangeInfo(Long id, Date startDate, Date endDate, boolean isCovered) {
            // Before and after get the same dates, so a covered record shows no date shift;
            // isCovered comes from the caller rather than being forced to true.
            this.id = id;
            this.isCovered = isCovered;
            this.beforeStartDate = startDate;
            this.afterStartDate = startDate;
            this.beforeEndDate = endDate;
            this.afterEndDate = endDate;
        }

        /**
         * isCovered has no accessor and is package-private, so only code in this package can read
         * it.
         */
        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Date getBeforeStartDate() {
            return beforeStartDate;
        }

        public void setBeforeStartDate(Date beforeStartDate) {
            this.beforeStartDate = beforeStartDate;
        }

        public Date getBeforeEndDate() {
            return beforeEndDate;
        }

        public void setBeforeEndDate(Date beforeEndDate) {
            this.beforeEndDate = beforeEndDate;
        }

        public Date getAfterStartDate() {
            return afterStartDate;
        }

        public void setAfterStartDate(Date afterStartDate) {
            this.afterStartDate = afterStartDate;
        }

        public Date getAfterEndDate() {
            return afterEndDate;
        }

        public void setAfterEndDate(Date afterEndDate) {
            this.afterEndDate = afterEndDate;
        }
    }

    /**
     * Getters return the live lists and setters replace them by reference; setting a date-change
     * list to null makes hasDataChanged and getAllDataChangeInfo throw NullPointerException.
     */
    public List<DataChangeInfo> getStartDateChanges() {
        return startDateChanges;
    }

    public void setStartDateChanges(List<DataChangeInfo> startDateChanges) {
        this.startDateChanges = startDateChanges;
    }

    public List<DataChangeInfo> getEndDateChanges() {
        return endDateChanges;
    }

    public void setEndDateChanges(List<DataChangeInfo> endDateChanges) {
        this.endDateChanges = endDateChanges;
    }

    public List<DataChangeInfo> getPartitionChanges() {
        return partitionChanges;
    }

    public void setPartitionChanges(List<DataChangeInfo> partitionChanges) {
        this.partitionChanges = partitionChanges;
    }

    public List<DataChangeInfo> getCovers() {
        return covers;
    }

    public void setCovers(List<DataChangeInfo> covers) {
        this.covers = covers;
    }

    /**
     * Records to persist; unlike the id lists, these hold whole DynamicObjects.
     */
    public List<DynamicObject> getNewOrModifyDataList() {
        return newOrModifyDataList;
    }

    public void setNewOrModifyDataList(List<DynamicObject> newOrModifyDataList) {
        this.newOrModifyDataList = newOrModifyDataList;
    }

    public List<Long> getRemoveIds() {
        return removeIds;
    }

    public void setRemoveIds(List<Long> removeIds) {
        this.removeIds = removeIds;
    }

    public List<HisAttachmentBo> getAttachmentBos() {
        return attachmentBos;
    }

    public void setAttachmentBos(List<HisAttachmentBo> attachmentBos) {
        this.attachmentBos = attachmentBos;
    }

    /**
     * Adding any record to this list is what makes hasError report true.
     */
    public List<DynamicObject> getFailDataList() {
        return failDataList;
    }

    public void setFailDataList(List<DynamicObject> failDataList) {
        this.failDataList = failDataList;
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    public void setErrorMsgList(List<String> errorMsgList) {
        this.errorMsgList = errorMsgList;
    }
}
