/*
 * Validates date-ranged timeline records before they are saved or removed. Single-record checks
 * cover required dates, the order of start and end by day, the maximum end date, empty logic-key
 * values and edits to logic keys; each returns a localized message or null, and the batch methods
 * gather those messages. Neighbour checks compare a record with the entries around it in an
 * ordered timeline list, and the continuity check keeps gap-free chains in the
 * NOINTERRUPTION_NOOVERLAP model. Reference checks stop referenced segments from being deleted or
 * covered. Failures in the neighbour, continuity and reference checks are written into a
 * TimelineHandlerResult instead of being thrown.
 */
package kd.hr.hbp.business.service.timeline.validator;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.service.timeline.util.TimelineDataLogUtil;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 时间线 - 校验器
 */
public class TimelineCommonValidator implements TimelineConstants {

    private static final Log LOGGER = LogFactory.getLog(TimelineCommonValidator.class);
    /**
     * Display names of the start and end date fields, used only to fill in error messages.
     */
    private final String startDateName;
    private final String endDateName;
    /**
     * Upper bound that validateEndDate compares against. It must be non-null whenever a record
     * with an end date is checked.
     */
    private final Date maxEffEndDate;

    /**
     * Reads the two display names from the entity's metadata, keyed "startdate" and "enddate", and
     * takes the system maximum end date from TimeLineServiceUtil.
     */
    public TimelineCommonValidator(IDataEntityType dataEntityType) {
        Map<String, String> dateDisplayNameMap = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(dataEntityType);
        this.startDateName = dateDisplayNameMap.get("startdate");
        this.endDateName = dateDisplayNameMap.get("enddate");
        this.maxEffEndDate = TimeLineServiceUtil.getMaxEffEndDate();
    }

    /**
     * Takes the names and the bound directly, for callers that already have them.
     */
    public TimelineCommonValidator(String startDateName, String endDateName, Date maxEffEndDate) {
        this.startDateName = startDateName;
        this.endDateName = endDateName;
        this.maxEffEndDate = maxEffEndDate;
    }

    /**
     * 校验配置
     *
     * @param entityConfig 时间线配置
     * @return 错误信息
     */
    public String validateConfig(TimelineEntityConf entityConfig) {
        // Returns an empty string rather than null when the configuration is valid, so callers
        // test for emptiness.
        StringBuilder errorMsg = new StringBuilder();
        // 校验逻辑主键合法性
        String error = this.validateEntityConfig(entityConfig);
        if (HRStringUtils.isNotEmpty(error)) {
            errorMsg.append(error);
            return errorMsg.toString();
        }
        return errorMsg.toString();
    }

    /**
     * Runs all six per-record checks on every record without stopping at the first failure, so
     * every message for a record is collected, and puts each record into exactly one of
     * successObjs or failObjs. It does not call validateEntityConfig itself. The logic-key checks
     * iterate getLogicKey(), so the configuration must already have passed that check.
     */
    public void validateData(TimelineEntityConf entityConfig, DynamicObject[] objs, List<DynamicObject> successObjs,
                             List<DynamicObject> failObjs, StringBuilder errorMsg) {
        // With a single record the messages carry no id prefix, because there is nothing to tell
        // them apart from.
        boolean isSingle = objs.length == 1;
        for (DynamicObject obj : objs) {
            boolean success = true;
            String error = this.validateStartDateMustInput(obj, entityConfig);
            if (HRStringUtils.isNotEmpty(error)) {
                success = false;
            }
            appendError(obj, error, isSingle, errorMsg);

            error = this.validateEndDateMustInput(obj, entityConfig);
            if (HRStringUtils.isNotEmpty(error)) {
                success = false;
            }
            appendError(obj, error, isSingle, errorMsg);

            // 校验起止日期
            error = this.validateDateRange(obj);
            if (HRStringUtils.isNotEmpty(error)) {
                success = false;
            }
            appendError(obj, error, isSingle, errorMsg);

            // 校验结束日期是否合法
            error = this.validateEndDate(obj);
            if (HRStringUtils.isNotEmpty(error)) {
                success = false;
            }
            appendError(obj, error, isSingle, errorMsg);

            // 校验逻辑主键是否为空
            error = this.validateLogicKeyValIsNull(obj, entityConfig);
            if (HRStringUtils.isNotEmpty(error)) {
                success = false;
            }
            appendError(obj, error, isSingle, errorMsg);

            // 校验逻辑主键要求是否发生改变
            error = this.validateLogicKeyModify(obj, entityConfig);
            if (HRStringUtils.isNotEmpty(error)) {
                success = false;
            }
            appendError(obj, error, isSingle, errorMsg);

            // A record counts as successful only if none of the six checks returned a message.
            if (success) {
                successObjs.add(obj);
            } else {
                failObjs.add(obj);
            }
        }
    }

    /**
     * 数据校验
     *
     * @param entityConfig 实体配置
     * @param objs         DynamicObject[]
     * @return 错误信息
     */
    public String validateData(TimelineEntityConf entityConfig, DynamicObject[] objs) {
        // Stops at a configuration error, because the logic-key checks below need a non-empty
        // logic key list. Otherwise it accumulates messages for all records without id prefixes,
        // so an empty result means every record passed.
        StringBuilder errorMsg = new StringBuilder();
        // 校验逻辑主键合法性
        String error = this.validateEntityConfig(entityConfig);
        if (HRStringUtils.isNotEmpty(error)) {
            errorMsg.append(error);
            return errorMsg.toString();
        }
        for (DynamicObject obj : objs) {
            // 校验开始日期不为空
            error = this.validateStartDateMustInput(obj, entityConfig);
            appendError(error, errorMsg);

            // 校验结束日期不为空
            error = this.validateEndDateMustInput(obj, entityConfig);
            appendError(error, errorMsg);

            // 校验起止日期
            error = this.validateDateRange(obj);
            appendError(error, errorMsg);

            // 校验结束日期是否合法
            error = this.validateEndDate(obj);
            appendError(error, errorMsg);

            // 校验逻辑主键是否为空
            error = this.validateLogicKeyValIsNull(obj, entityConfig);
            appendError(error, errorMsg);

            // 校验逻辑主键要求是否发生改变
            error = this.validateLogicKeyModify(obj, entityConfig);
            appendError(error, errorMsg);
        }
        return errorMsg.toString();
    }

    /**
     * Skips null and empty messages and ends each kept message with CRLF, so the result reads one
     * message per line.
     */
    private void appendError(String error, StringBuilder errorMsg) {
        if (HRStringUtils.isNotEmpty(error)) {
            errorMsg.append(error).append("\r\n");
        }
    }

    /**
     * In a batch, each message is prefixed with the record id, for example an id of 1001 gives
     * "1001:<message>". A record whose id is 0 gets no prefix.
     */
    private void appendError(DynamicObject obj, String error, boolean isSingle, StringBuilder errorMsg) {
        if (HRStringUtils.isNotEmpty(error)) {
            if (isSingle || obj.getLong("id") == 0) {
                errorMsg.append(error).append("\r\n");
            } else {
                // 增加id信息
                errorMsg.append(obj.getString("id")).append(":").append(error).append("\r\n");
            }
        }
    }

    /**
     * 校验实体的配置
     *
     * @param entityConfig 实体配置
     * @return 错误信息
     */
    public String validateEntityConfig(TimelineEntityConf entityConfig) {
        // Fails on a null configuration or on a logic key list that is null or empty. The model
        // type is not examined here.
        if (entityConfig == null || ((entityConfig.getLogicKey() == null || entityConfig.getLogicKey().isEmpty()))) {
            String errorMsg = ResManager.loadKDString(
                    "当前实体未配置时间段约束模式或逻辑主键字段，请先完成配置。",
                    "TimelineCommonValidator_03", "hrmp-hbp-business");
            LOGGER.debug("validateEntityConfig: " + errorMsg + " entityConfig: {}", entityConfig);
            return errorMsg;
        }
        return null;
    }

    /**
     * 校验开始日期不为空
     *
     * @param data         当前数据
     * @param entityConfig 实体配置
     * @return 错误信息
     */
    public String validateStartDateMustInput(DynamicObject data, TimelineEntityConf entityConfig) {
        // Only the INTERRUPTION_OVERLAP model may leave the start date empty; every other model,
        // including a null model type, requires it.
        Date startDate = data.getDate("startdate");
        if (TimelineModelTypeEnum.INTERRUPTION_OVERLAP != entityConfig.getModelTypeEnum() && startDate == null) {
            return String.format(ResManager.loadKDString(
                    "%s不能为空。",
                    "TimelineCommonValidator_00", "hrmp-hbp-business"), startDateName);
        }
        return null;
    }

    /**
     * 校验结束日期不为空
     *
     * @param data         当前数据
     * @param entityConfig 实体配置
     * @return 错误信息
     */
    public String validateEndDateMustInput(DynamicObject data, TimelineEntityConf entityConfig) {
        // Same rule as the start date: a missing end date is accepted only in the
        // INTERRUPTION_OVERLAP model.
        Date endDate = data.getDate("enddate");
        if (TimelineModelTypeEnum.INTERRUPTION_OVERLAP != entityConfig.getModelTypeEnum() && endDate == null) {
            return String.format(ResManager.loadKDString(
                    "%s不能为空。",
                    "TimelineCommonValidator_00", "hrmp-hbp-business"), endDateName);
        }
        return null;
    }

    /**
     * 校验日期范围，起始日期早于或等于结束日期（精确到天）
     *
     * @param data 当前数据
     * @return 错误信息
     */
    public String validateDateRange(DynamicObject data) {
        Date startDate = data.getDate("startdate");
        Date endDate = data.getDate("enddate");
        // Removes the time of day so the comparison is by calendar day only. For example, a start
        // on day D at 18:00 and an end on day D at 09:00 both become day D and pass.
        startDate = HisModelCommonUtil.removeDateHMS(startDate);
        endDate = HisModelCommonUtil.removeDateHMS(endDate);
        // A missing date on either side is skipped here, because the must-input checks already
        // report it.
        if (endDate != null && startDate != null && startDate.getTime() > endDate.getTime()) {
            String errorMsg = String.format(ResManager.loadKDString(
                    "%1$s应晚于或等于%2$s。",
                    "TimelineCommonValidator_02", "hrmp-hbp-business"), endDateName, startDateName);
            LOGGER.debug("validateDateRange: " + errorMsg + " startDate: {}, endDate: {}", startDate, endDate);
            return errorMsg;
        }
        return null;
    }

    /**
     * 校验结束日期<=最大日期
     *
     * @param data 当前数据
     * @return 错误信息
     */
    public String validateEndDate(DynamicObject data) {
        Date endDate = data.getDate("enddate");
        // Only the end date is cut to the day; the end may equal maxEffEndDate and fails only when
        // it is later.
        endDate = HisModelCommonUtil.removeDateHMS(endDate);
        if (endDate != null && endDate.getTime() > maxEffEndDate.getTime()) {
            String errorMsg = String.format(ResManager.loadKDString("%1$s不能大于系统设置的最大失效日期%2$s。",
                    "TimelineCommonValidator_06", "hrmp-hbp-business"), endDateName, HRDateTimeUtils.formatDate(maxEffEndDate));
            LOGGER.debug("validateEndDate: " + errorMsg + " endDate: {}, sysMaxEndDate: {}", endDate, maxEffEndDate);
            return errorMsg;
        }
        return null;
    }

    /**
     * 校验逻辑主键值不为空
     *
     * @param data         当前数据
     * @param entityConfig 实体配置
     * @return 错误信息
     */
    public String validateLogicKeyValIsNull(DynamicObject data, TimelineEntityConf entityConfig) {
        // Collects every empty logic key first, so one message names all of them instead of one
        // per call.
        List<String> nullLogicKeys = Lists.newArrayListWithCapacity(10);
        // 逻辑主键字段为空
        for (String logicKey : entityConfig.getLogicKey()) {
            Object value = data.get(logicKey);
            // Counts as empty: null, a Long of 0, or an empty String. Any other non-null value,
            // such as a referenced object, counts as filled.
            if (value == null || (value instanceof Long && (long) value == 0)
                || (value instanceof String && HRStringUtils.isEmpty((String) value))) {
                nullLogicKeys.add(logicKey);
            }
        }
        if (!nullLogicKeys.isEmpty()) {
            List<String> nullFieldNames = Lists.newArrayListWithCapacity(10);
            for (String nullLogicKey : nullLogicKeys) {
                // Looks up each key as a property of the record's own entity type to get its
                // localized display name, so every logic key must be a property of that entity.
                nullFieldNames.add(data.getDataEntityType().getProperties().get(nullLogicKey).getDisplayName().getLocaleValue());
            }
            return String.format(ResManager.loadKDString("%s字段值不能为空。",
                    "TimelineCommonValidator_04", "hrmp-hbp-business"), String.join(",", nullFieldNames));
        }
        return null;
    }


    /**
     * 校验逻辑主键值是否改变
     *
     * @param data         当前数据
     * @param entityConfig 实体配置
     * @return 错误信息
     */
    public String validateLogicKeyModify(DynamicObject data, TimelineEntityConf entityConfig) {
        // 非新增不能修改逻辑主键字段
        if (data.getDataEntityState().getFromDatabase()) {
            // Runs only for records loaded from the database, so new records may set their logic
            // keys freely. It looks only at properties with business changes.
            for (IDataEntityProperty prop : data.getDataEntityState().getBizChangedProperties()) {
                String propNum = prop.getName();
                // A reference-id property named like "org_id" is reduced to "org", so changing the
                // id behind a reference field matches a logic key given by the field name.
                if (prop instanceof LongProp && ((LongProp) prop).isRefId() && propNum.endsWith("_id")) {
                    propNum = propNum.substring(0, propNum.length() - 3);
                }
                // Returns on the first changed logic key, so at most one message is produced.
                if (entityConfig.getLogicKey().contains(propNum)) {
                    return ResManager.loadKDString("逻辑主键字段的值不能被修改。",
                            "TimelineCommonValidator_05", "hrmp-hbp-business");
                }
            }
        }
        return null;
    }

    /**
     * 数据新增/修改时，校验数据多条之间逻辑是否合理
     *
     * @param timelineList 时间线
     * @return 是否合规
     */
    public boolean validateDataForModify(DynamicObject data, List<DynamicObject> timelineList, TimelineEntityConf entityConfig,
                                         Map<String, String> dateDisplayNameMap, Date maxEndDate, TimelineHandlerResult result) {
        // An empty timeline has no neighbours to conflict with.
        if (timelineList.isEmpty()) {
            return true;
        }
        boolean validateResult = true;
        // 查询当前数据的位置
        int index = 0;
        // Finds the record's position by id. If no id matches, index ends at the list size, so the
        // last entry becomes before and there is no after.
        while (index < timelineList.size() && data.getLong("id") != timelineList.get(index).getLong("id")) {
            index++;
        }
        DynamicObject before = null;
        DynamicObject after = null;
        if (index > 0) {
            before = timelineList.get(index - 1);
        }
        if (index < timelineList.size() - 1) {
            after = timelineList.get(index + 1);
        }
        // These locals shadow the fields, so messages in this method use the names from the map
        // passed in, not those fixed at construction.
        String startDateName = dateDisplayNameMap.get("startdate");
        String endDateName = dateDisplayNameMap.get("enddate");
        // 不允许覆盖时校验前后日期
        if (!entityConfig.getCover()) {
            // 不可与前后日期（日期范围）完全重叠
            if (before != null && after != null) {
                // Fails when the record swallows both neighbours: it starts on or before the
                // previous entry's start and ends on or after the next entry's end. For example,
                // with before starting on day 10 and after ending on day 30, a record running from
                // day 5 to day 35 fails.
                if (data.getDate("startdate").getTime() <= before.getDate("startdate").getTime()
                        && data.getDate("enddate").getTime() >= after.getDate("enddate").getTime()) {
                    validateResult = false;
                    // Each failing check here adds the record and one message. The later checks
                    // test validateResult, so this block reports at most one failure.
                    result.getFailDataList().add(data);
                    String errorMsg = String.format(ResManager.loadKDString("%1$s/%2$s不可与前后两段日期完全重叠。",
                            "TimelineCommonValidator_09", "hrmp-hbp-business"), startDateName, endDateName);
                    result.getErrorMsgList().add(errorMsg);
                    String dataLog = TimelineDataLogUtil.getTimelineDyLogStr(data, entityConfig.getLogicKey());
                    String timelineListLog = TimelineDataLogUtil.getTimelineDyLogStr(timelineList, entityConfig.getLogicKey());
                    LOGGER.debug("timeline errorMsg: {}, data: {}, timelineList: {}",
                            new Object[]{errorMsg, dataLog, timelineListLog});
                }
            }
            if (validateResult) {
                // 开始日期不可早于等于之前
                if (before != null && data.getDate("startdate").getTime() <= before.getDate("startdate").getTime()) {
                    validateResult = false;
                    result.getFailDataList().add(data);
                    String tipsDate = HRDateTimeUtils.formatDate(before.getDate("startdate"));
                    String errorMsg = String.format(ResManager.loadKDString("%1$s不可早于等于%2$s。",
                            "TimelineCommonValidator_10", "hrmp-hbp-business"), startDateName, tipsDate);
                    result.getErrorMsgList().add(errorMsg);
                    String dataLog = TimelineDataLogUtil.getTimelineDyLogStr(data, entityConfig.getLogicKey());
                    String timelineListLog = TimelineDataLogUtil.getTimelineDyLogStr(timelineList, entityConfig.getLogicKey());
                    LOGGER.debug("timeline errorMsg: {}, data: {}, timelineList: {}",
                            new Object[]{errorMsg, dataLog, timelineListLog});
                }
            }
            if (validateResult) {
                // 结束日期不可晚于等于之后
                if (after != null && data.getDate("enddate").getTime() >= after.getDate("enddate").getTime()) {
                    validateResult = false;
                    result.getFailDataList().add(data);
                    String tipsDate = HRDateTimeUtils.formatDate(after.getDate("enddate"));
                    String errorMsg = String.format(ResManager.loadKDString("%1$s不可晚于等于%2$s。",
                            "TimelineCommonValidator_11", "hrmp-hbp-business"), endDateName, tipsDate);
                    result.getErrorMsgList().add(errorMsg);
                    String dataLog = TimelineDataLogUtil.getTimelineDyLogStr(data, entityConfig.getLogicKey());
                    String timelineListLog = TimelineDataLogUtil.getTimelineDyLogStr(timelineList, entityConfig.getLogicKey());
                    LOGGER.debug("timeline errorMsg: {}, data: {}, timelineList: {}",
                            new Object[]{errorMsg, dataLog, timelineListLog});
                }
            }
        }
        // 连续 要求最后一条数据结束日期为maxEndDate
        if (index == timelineList.size() - 1 && entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP) {
            // For the last entry in the NOINTERRUPTION_NOOVERLAP model, the end must equal
            // maxEndDate to the millisecond. This check runs whether or not covering is allowed
            // and ignores validateResult, so the record can be added to the fail list twice in one
            // call.
            if (data.getDate("enddate").getTime() != maxEndDate.getTime()) {
                validateResult = false;
                result.getFailDataList().add(data);
                String errorMsg = String.format(ResManager.loadKDString("最后一段%s不可调整。",
                        "TimelineCommonValidator_12", "hrmp-hbp-business"), endDateName);
                result.getErrorMsgList().add(errorMsg);
                String dataLog = TimelineDataLogUtil.getTimelineDyLogStr(data, entityConfig.getLogicKey());
                String timelineListLog = TimelineDataLogUtil.getTimelineDyLogStr(timelineList, entityConfig.getLogicKey());
                LOGGER.debug("timeline errorMsg: {}, data: {}, timelineList: {}",
                        new Object[]{errorMsg, dataLog, timelineListLog});
            }
        }
        return validateResult;
    }

    /**
     * 数据新增时，校验数据多条之间逻辑是否合理
     */
    public boolean validateDataForAdd(DynamicObject data, List<DynamicObject> dataList, List<DynamicObject> timelineList,
                                      TimelineEntityConf entityConfig, Map<String, String> dateDisplayNameMap,
                                      Date maxEndDate, boolean fromSDK, TimelineHandlerResult result) {
        String startDateName = dateDisplayNameMap.get("startdate");
        String endDateName = dateDisplayNameMap.get("enddate");
        // With no existing timeline, only one case is checked: a single record added outside the
        // SDK in the NOINTERRUPTION_NOOVERLAP model must end exactly at maxEndDate. A batch of
        // several records skips this.
        if (timelineList.isEmpty()) {
            // 从SDK调用时不做此校验
            if (!fromSDK && entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP) {
                if (data.getDate("enddate").getTime() != maxEndDate.getTime() && dataList.size() == 1) {
                    result.getFailDataList().add(data);
                    String errorMsg = String.format(ResManager.loadKDString(
                            "第一条数据的%1$s只能为%2$s。",
                            "TimelineCommonValidator_13", "hrmp-hbp-business"), endDateName, HRDateTimeUtils.formatDate(maxEndDate));
                    result.getErrorMsgList().add(errorMsg);
                    String dataLog = TimelineDataLogUtil.getTimelineDyLogStr(data, entityConfig.getLogicKey());
                    String timelineListLog = TimelineDataLogUtil.getTimelineDyLogStr(timelineList, entityConfig.getLogicKey());
                    LOGGER.debug("timeline errorMsg: {}, data: {}, timelineList: {}",
                            new Object[]{errorMsg, dataLog, timelineListLog});
                    return false;
                }
            }
            return true;
        }
        boolean validateResult = true;
        // Treats the first list entry as the earliest segment, and its start as the lower bound
        // for new records.
        DynamicObject firstDy = timelineList.get(0);
        // When getStartDateLimit() is true, records may start before the earliest segment.
        if (!entityConfig.getStartDateLimit()) {
            String firstStartDateStr = HRDateTimeUtils.formatDate(firstDy.getDate("startdate"));
            // 新增数据不可早于最早的
            if (data.getDate("startdate").before(firstDy.getDate("startdate"))) {
                result.getFailDataList().add(data);
                String errorMsg = String.format(ResManager.loadKDString("新增数据不可早于最早%1$s%2$s。",
                        "TimelineCommonValidator_14", "hrmp-hbp-business"), startDateName, firstStartDateStr);
                result.getErrorMsgList().add(errorMsg);
                validateResult = false;
                String dataLog = TimelineDataLogUtil.getTimelineDyLogStr(data, entityConfig.getLogicKey());
                String timelineListLog = TimelineDataLogUtil.getTimelineDyLogStr(timelineList, entityConfig.getLogicKey());
                LOGGER.debug("timeline errorMsg: {}, data: {}, timelineList: {}",
                        new Object[]{errorMsg, dataLog, timelineListLog});
            }
        }
        return validateResult;
    }

    /**
     * 保存时，走连续性所属的校验
     *
     * @param timelineList 时间线
     * @param entityConfig 实体配置
     * @param saveList     主表数据
     * @param result       保存结果
     */
    public void validateAddDataContinues(List<DynamicObject> timelineList, TimelineEntityConf entityConfig,
                                         DynamicObjectCollection saveList, TimelineHandlerResult result) {
        // Continuity is enforced only in the NOINTERRUPTION_NOOVERLAP model; other models return
        // with the lists untouched.
        if (entityConfig.getModelTypeEnum() != TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP) {
            return;
        }
        List<Long> removeIds = Lists.newArrayListWithCapacity(10);
        // For each entry, walks the chain from that entry to the end of the list, so a gap
        // anywhere after position i also marks entry i as not continuous. The last entry has
        // nothing after it and always counts as continuous.
        for (int i = 0; i < timelineList.size(); i++) {
            DynamicObject currentData = timelineList.get(i);
            boolean continues = true;
            Date tipDate = null;
            DynamicObject beforeData = currentData;
            for (int j = i + 1; j < timelineList.size(); j++) {
                DynamicObject afterData = timelineList.get(j);
                Date beforeEndDate = beforeData.getDate("enddate");
                Date afterStartDate = afterData.getDate("startdate");
                // -1天
                Date continuousDate = HRDateTimeUtils.addDays(-1, afterStartDate);
                // The times are compared in exact milliseconds, so a time of day on either date
                // must also line up.
                if (beforeEndDate.getTime() != continuousDate.getTime()) {
                    // 不连续
                    continues = false;
                    tipDate = continuousDate;
                    break;
                }
                beforeData = afterData;
            }
            // 仅移除新增的不连续数据
            if (!continues && !currentData.getDataEntityState().getFromDatabase()) {
                removeIds.add(currentData.getLong("id"));
                String tipDateStr = HRDateTimeUtils.formatDate(tipDate);
                result.getFailDataList().add(currentData);
                String errorMsg = String.format(ResManager.loadKDString(
                        "%1$s必须晚于等于%2$s。",
                        "TimelineCommonValidator_15", "hrmp-hbp-business"), endDateName, tipDateStr);
                result.getErrorMsgList().add(errorMsg);
                String dataLog = TimelineDataLogUtil.getTimelineDyLogStr(currentData, entityConfig.getLogicKey());
                String timelineListLog = TimelineDataLogUtil.getTimelineDyLogStr(timelineList, entityConfig.getLogicKey());
                LOGGER.debug("timeline errorMsg: {}, data: {}, timelineList: {}",
                        new Object[]{errorMsg, dataLog, timelineListLog});
            }
        }
        // 处理保存集合
        saveList.removeIf(dy -> removeIds.contains(dy.getLong("id")));
        timelineList.removeIf(dy -> removeIds.contains(dy.getLong("id")));
    }

    /**
     * 覆盖时，校验被引用数据
     *
     * @param data           覆盖数据
     * @param deleteDataList 要删除的数据
     * @param result         保存结果
     */
    public boolean validateCoverDataRef(DynamicObject data, List<DynamicObject> deleteDataList, TimelineHandlerResult result) {
        // Delegates to the delete check and succeeds only when none of the segments to be covered
        // is referenced.
        List<Long> failIds = this.validateDeleteDataRef(data, deleteDataList, result);
        return failIds.isEmpty();
    }

    /**
     * 删除时，校验被引用数据
     *
     * @param data           覆盖数据，为null时按删除处理
     * @param deleteDataList 要删除的数据
     * @param result         保存结果
     * @return 删除失败的数据id
     */
    public List<Long> validateDeleteDataRef(DynamicObject data, List<DynamicObject> deleteDataList, TimelineHandlerResult result) {
        // An empty list needs no reference lookup and returns no failures.
        List<Long> failIds = Lists.newArrayListWithCapacity(16);
        if (deleteDataList.isEmpty()) {
            return failIds;
        }
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // Uses the entity type of the first record for all ids and casts it to BasedataEntityType,
        // so every record must be of one base-data entity type.
        IDataEntityType dataEntityType = deleteDataList.get(0).getDataEntityType();
        Object[] deleteIds = deleteDataList.stream().map(deleteData -> deleteData.getLong("id")).toArray();
        // 获取被引用的结果集合
        Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef((BasedataEntityType) dataEntityType, deleteIds);
        if (checkResult != null && !checkResult.isEmpty()) {
            // Collectors.toMap throws IllegalStateException if two records in deleteDataList share
            // an id.
            Map<Object, DynamicObject> deleteDataMap = deleteDataList.stream().collect(Collectors.toMap(deleteData -> deleteData.get("id"), Function.identity()));
            checkResult.forEach((id, refResult) -> {
                if (refResult.isRefence()) {
                    // id被引用了
                    failIds.add((Long) id);
                    // When covering, each referenced id adds the covering record and a cover
                    // message, so that record may appear once per referenced id. When deleting,
                    // the referenced record itself is reported with a delete message.
                    if (data != null) {
                        result.getFailDataList().add(data);
                        result.getErrorMsgList().add(this.buildRefMessage(false, refResult));
                    } else {
                        result.getFailDataList().add(deleteDataMap.get(id));
                        result.getErrorMsgList().add(this.buildRefMessage(true, refResult));
                    }
                }
            });
            return failIds;
        }
        return failIds;
    }

    /**
     * Builds the message from the referencing entity's display name and tries to turn the
     * referencing table and column into a field display name. If no field matches, the raw column
     * name is used.
     */
    private String buildRefMessage(boolean isDelete, BaseDataCheckRefrenceResult refResult) {
        MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refResult.getRefenceKey().getRefEntityKey());
        String billName = refMainType.getDisplayName().toString();
        String tableName = refResult.getRefenceKey().getRefTable();
        String fieldName = refResult.getRefenceKey().getRefCol();
        // Stops at the first property that matches either as a plain field or as a multi-basedata
        // field.
        for (IDataEntityProperty property : refMainType.getAllFields().values()) {
            if (equalsFieldName(property, tableName, fieldName)) {
                fieldName = property.getDisplayName().toString();
                break;
            } else if (equalsMulBasedataFieldName(property, tableName, fieldName)) {
                fieldName = property.getDisplayName().toString();
                break;
            }
        }
        if (isDelete) {
            // “{0}”的字段“{1}”引用了此数据，无法删除。
            return String.format(ResManager.loadKDString(
                    "“%1$s”的字段“%2$s”引用了此数据，无法删除。",
                    "TimelineCommonValidator_08", "hrmp-hbp-business"), billName, fieldName);
        } else {
            // “该段数据已被{0}的{1}字段引用，无法覆盖和删除。”
            return String.format(ResManager.loadKDString(
                    "该段数据已被“%1$s”的“%2$s”字段引用，无法覆盖和删除。",
                    "TimelineCommonValidator_07", "hrmp-hbp-business"), billName, fieldName);
        }
    }

    /**
     * Matches a field column by its alias, ignoring case. The expected table is the parent's
     * alias, with "_" and the table group appended when one is set; for example, alias "t_a" with
     * group "b" gives "t_a_b".
     */
    private boolean equalsFieldName(IDataEntityProperty property, String tableName, String fieldName) {
        if (!(property instanceof IFieldHandle) || property.getParent() == null || property.getParent().getAlias() == null) {
            return false;
        }
        if (!StringUtils.equalsIgnoreCase(property.getAlias(), fieldName)) {
            return false;
        }
        String propTableName = property.getParent().getAlias();
        if (StringUtils.isNotBlank(property.getTableGroup())) {
            propTableName = propTableName + "_" + property.getTableGroup();
        }
        return StringUtils.equalsIgnoreCase(propTableName, tableName);
    }

    /**
     * A multi-basedata field matches when the referencing column is "fbasedataid" and the table is
     * the alias of the field's item type.
     */
    private boolean equalsMulBasedataFieldName(IDataEntityProperty property, String tableName, String fieldName) {
        if (!(property instanceof MulBasedataProp)) {
            return false;
        }
        MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
        if (mulBasedataProp.getItemType() == null || mulBasedataProp.getItemType().getAlias() == null) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(fieldName, "fbasedataid") &&
                StringUtils.equalsIgnoreCase(tableName, mulBasedataProp.getItemType().getAlias());
    }

}
