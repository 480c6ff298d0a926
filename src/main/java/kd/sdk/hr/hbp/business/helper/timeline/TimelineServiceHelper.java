/*
 * Provides static entry points for querying and changing timeline (time-span) data of an entity.
 * Create, update and save each check the entity's timeline configuration. The validator then
 * splits the input objects into passing and failing lists, and only the passing ones are grouped
 * and handed to a handler from the factory. Validation and handler errors are merged into one
 * response. Each write has two layers: a GetChangeInfo method that returns the raw handler result,
 * and a wrapper that turns it into id lists through buildSimpleResult. Delete loads the objects by
 * id and takes the same handler route without validation, and every failure, exceptions included,
 * comes back as a fail response instead of being thrown.
 */
package kd.sdk.hr.hbp.business.helper.timeline;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.timeline.TimelineDataGroup;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.ITimelineHandler;
import kd.hr.hbp.business.service.timeline.TimelineHandlerFactory;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.service.timeline.validator.TimelineCommonValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.timeline.api.TimelineResultInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkService;

/**
 * Published as an SDK service; the class has no fields and only static members, so calls share no
 * state and may be made in any order.
 */
@SdkService(name = "HR时间轴模型服务")
public class TimelineServiceHelper {

    /**
     * 判断实体是否继承时间轴模型
     */
    public static Boolean isInheritTpl(String entityNumber) {
        // A blank entity number yields FALSE without any metadata lookup.
        if (HRStringUtils.isBlank(entityNumber)) {
            return Boolean.FALSE;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // An entity counts as a timeline entity only when its metadata inherits from this fixed
        // template id.
        return dataEntityType.isInheritFrom("4P3X7D6IF4T1");
    }

    /**
     * 批量判断实体是否继承时间轴模型
     */
    public static Map<String, Boolean> isInheritTpls(Set<String> entityNumbers) {
        // Null or empty input gives an empty map rather than null, so callers can look keys up
        // without a null check.
        if (entityNumbers == null || entityNumbers.isEmpty()) {
            return Maps.newHashMapWithExpectedSize(1);
        }
        HashMap<String, Boolean> result = Maps.newHashMapWithExpectedSize(entityNumbers.size());

        // Each number costs one metadata lookup through isInheritTpl, and blank numbers map to
        // FALSE.
        for (String entityNumber : entityNumbers) {
            Boolean inheritTpl = isInheritTpl(entityNumber);
            result.put(entityNumber, inheritTpl);
        }

        return result;
    }

    /**
     * 获取系统中最大失效时间的值
     */
    public static Date getSysMaxEffEndDate() {
        // Delegates to the shared utility; nothing is cached here.
        return TimeLineServiceUtil.getMaxEffEndDate();
    }

    /**
     * 查询实体的时间轴配置信息
     *
     * @param entityNumber 实体标识
     * @return 实体的时间轴配置信息
     */
    public static TimelineEntityConf queryTimelineEntityConf(String entityNumber) {
        return TimelineService.getInstance().getEntityConfig(entityNumber);
    }

    /**
     * 根据逻辑主键字段查询时间轴数据
     *
     * @param entityNumber    实体标识
     * @param logicKeyValsList 逻辑主键和值
     *                        <br>{"名称1":"值1","名称2":"值2"}<br>
     *                        <br>{"field1":"value1","field2":"value2"}
     * @return 时间轴数据信息
     */
    public static List<DynamicObject> queryTimespanByLogicKey(String entityNumber,
                                                              List<Map<String, Object>> logicKeyValsList) {
        return TimelineService.getInstance().queryTimespanByLogicKey(entityNumber, logicKeyValsList);
    }

    /**
     * 根据过滤条件查询时间轴数据
     *
     * @param entityNumber 实体标识
     * @param qfilter      过滤条件
     * @return 时间轴数据信息
     */
    public static List<DynamicObject> queryTimespanByQFilter(String entityNumber, QFilter qfilter) {
        return TimelineService.getInstance().queryTimespanByQFilter(entityNumber, qfilter);
    }

    /**
     * 添加时间轴数据
     *
     * @param obj 待添加的时间轴数据
     */
    public static HrApiResponse<TimelineResultInfo> createTimespan(String entityNumber, DynamicObject obj) {
        // A null obj makes the batch call fail, and its failIds list is empty because null entries
        // are filtered out when ids are collected.
        return createTimespans(entityNumber, new DynamicObject[]{obj});
    }

    /**
     * 批量添加时间轴数据
     */
    public static HrApiResponse<TimelineResultInfo> createTimespans(String entityNumber, DynamicObject[] objs) {
        // objs is passed on so that success ids can be worked out as input ids minus failed ids.
        HrApiResponse<TimelineHandlerResult> changeInfo = createTimespansGetChangeInfo(entityNumber, objs);
        return buildSimpleResult(changeInfo, objs);
    }


    /**
     * 批量添加时间轴数据
     *
     * @return 操作完成后的结果
     */
    public static HrApiResponse<TimelineHandlerResult> createTimespansGetChangeInfo(String entityNumber, DynamicObject[] objs) {
        // The validator is built from the first element's entity type, so a null first element is
        // rejected here. Null elements further on are left to the validator.
        if (objs == null || objs.length == 0 || objs[0] == null) {
            return HrApiResponse.fail("Entrance parameter objs is null");
        }

        try {
            // The configuration is checked before any data, so a bad configuration fails the whole
            // batch before any object is examined.
            TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(entityNumber);
            TimelineCommonValidator validator = new TimelineCommonValidator(objs[0].getDataEntityType());
            String errorMsg = validator.validateConfig(entityConfig);
            if (HRStringUtils.isNotBlank(errorMsg)) {
                // 配置不正确
                return HrApiResponse.fail(errorMsg);
            }

            StringBuilder errorMsgSb = new StringBuilder();
            // 待操作的数据
            List<DynamicObject> successObjs = Lists.newArrayListWithCapacity(10);
            // 校验失败的数据
            List<DynamicObject> failObjs = Lists.newArrayListWithCapacity(10);

            // validateData fills successObjs and failObjs and appends its messages to errorMsgSb.
            // The initial capacity of 10 is only a starting size; the lists grow as needed.
            validator.validateData(entityConfig, objs, successObjs, failObjs, errorMsgSb);
            // 全是校验失败的数据，则报错返回
            if (failObjs.size() == objs.length) {
                // Example: with 3 inputs that all fail, failObjs.size() equals 3, so no handler is
                // created and the response data holds only those three objects through
                // buildErrorResult.
                return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(),
                        errorMsgSb.toString(), buildErrorResult(failObjs));
            }

            ITimelineHandler timelineHandler = TimelineHandlerFactory.getTimelineHandlerForSDK(entityNumber, entityConfig);
            // Only objects that passed validation are grouped and sent to the handler.
            List<TimelineDataGroup> timelineDataGroups = TimeLineServiceUtil.buildTimeLineDataGroups(entityNumber, entityConfig, successObjs);
            TimelineHandlerResult handlerResult = timelineHandler.addBatch(timelineDataGroups);
            // A partial validation failure also makes the response fail, even when the handler
            // succeeded for every object it received.
            if (handlerResult.hasError() || errorMsgSb.length() > 0) {
                // buildErrorMsg must run before failObjs are appended, because it pairs the i-th
                // failed object with the i-th handler message. Validation failures have no entry
                // in the message list, so appending them first would misalign the pairs or run
                // past the end of that list.
                String error = buildErrorMsg(errorMsgSb, handlerResult);
                handlerResult.getFailDataList().addAll(failObjs);
                return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(), error, handlerResult);
            }
            return HrApiResponse.success(handlerResult);
        } catch (Exception exception) {
            // Any exception, including one thrown by the handler, becomes a fail response without
            // data, which buildSimpleResult reports as every non-null input id failing.
            return HrApiResponse.fail(exception.getMessage());
        }
    }


    /**
     * 更新时间轴数据
     *
     * @param obj          修改后的值
     * @return 操作完成后的结果
     */
    public static HrApiResponse<TimelineResultInfo> updateTimespan(String entityNumber, DynamicObject obj) {
        return updateTimespans(entityNumber, new DynamicObject[]{obj});
    }

    /**
     * 批量更新时间轴数据
     *
     * @param objs         修改后的值
     */
    public static HrApiResponse<TimelineResultInfo> updateTimespans(String entityNumber, DynamicObject[] objs) {
        HrApiResponse<TimelineHandlerResult> changeInfo = updateTimespansGetChangeInfo(entityNumber, objs);
        return buildSimpleResult(changeInfo, objs);
    }

    /**
     * 批量更新时间轴数据
     *
     * @param objs         修改后的值
     * @return 操作完成后的结果
     */
    public static HrApiResponse<TimelineHandlerResult> updateTimespansGetChangeInfo(String entityNumber, DynamicObject[] objs) {
        // Only null or empty arrays are rejected here. A null first element throws at
        // getDataEntityType inside the try and returns as a fail response.
        if (objs == null || objs.length == 0) {
            return HrApiResponse.fail("Entrance parameter objs is null");
        }

        try {
            TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(entityNumber);
            TimelineCommonValidator validator = new TimelineCommonValidator(objs[0].getDataEntityType());
            String errorMsg = validator.validateConfig(entityConfig);
            if (HRStringUtils.isNotBlank(errorMsg)) {
                // 配置不正确
                return HrApiResponse.fail(errorMsg);
            }

            StringBuilder errorMsgSb = new StringBuilder();
            // 待操作的数据
            List<DynamicObject> successObjs = Lists.newArrayListWithCapacity(10);
            // 校验失败的数据
            List<DynamicObject> failObjs = Lists.newArrayListWithCapacity(10);

            validator.validateData(entityConfig, objs, successObjs, failObjs, errorMsgSb);
            // 全是校验失败的数据，则报错返回
            if (failObjs.size() == objs.length) {
                return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(),
                        errorMsgSb.toString(), buildErrorResult(failObjs));
            }

            ITimelineHandler timelineHandler = TimelineHandlerFactory.getTimelineHandlerForSDK(entityNumber, entityConfig);
            List<TimelineDataGroup> timelineDataGroups = TimeLineServiceUtil.buildTimeLineDataGroups(entityNumber, entityConfig, successObjs);
            // The pipeline matches create, except the grouped objects go to modifyBatch.
            TimelineHandlerResult handlerResult = timelineHandler.modifyBatch(timelineDataGroups);
            // Leftover validation messages on their own are enough to make the response fail.
            if (handlerResult.hasError() || errorMsgSb.length() > 0) {
                String error = buildErrorMsg(errorMsgSb, handlerResult);
                handlerResult.getFailDataList().addAll(failObjs);
                return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(), error, handlerResult);
            }
            return HrApiResponse.success(handlerResult);
        } catch (Exception exception) {
            return HrApiResponse.fail(exception.getMessage());
        }
    }


    /**
     * 保存时间轴数据
     *
     * @return 操作完成后的结果
     */
    public static HrApiResponse<TimelineResultInfo> saveTimespans(String entityNumber, DynamicObject[] objs) {
        // Delegates with noDB set to false.
        return saveTimespans(entityNumber, objs,false);
    }

    /**
     * 保存时间轴数据
     *
     * @return 操作完成后的结果
     */
    public static HrApiResponse<TimelineResultInfo> saveTimespans(String entityNumber, DynamicObject[] objs, boolean noDB) {
        // The same conversion as create and update, so failed and successful ids are both derived
        // from objs.
        HrApiResponse<TimelineHandlerResult> changeInfo = saveTimespansGetChangeInfo(entityNumber, objs, noDB);
        return buildSimpleResult(changeInfo, objs);
    }



    /**
     * 保存时间轴数据
     *
     * @return 操作完成后的结果
     */
    public static HrApiResponse<TimelineHandlerResult> saveTimespansGetChangeInfo(String entityNumber, DynamicObject[] objs, boolean noDB) {
        if (objs == null || objs.length == 0) {
            return HrApiResponse.fail("Entrance parameter objs is null");
        }

        try {
            TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(entityNumber);
            TimelineCommonValidator validator = new TimelineCommonValidator(objs[0].getDataEntityType());
            String errorMsg = validator.validateConfig(entityConfig);
            if (HRStringUtils.isNotBlank(errorMsg)) {
                // 配置不正确
                return HrApiResponse.fail(errorMsg);
            }

            StringBuilder errorMsgSb = new StringBuilder();
            // 待操作的数据
            List<DynamicObject> successObjs = Lists.newArrayListWithCapacity(10);
            // 校验失败的数据
            List<DynamicObject> failObjs = Lists.newArrayListWithCapacity(10);
            // Save runs the same configuration check, validation split and all-failed shortcut as
            // create and update.
            validator.validateData(entityConfig, objs, successObjs, failObjs, errorMsgSb);
            // 全是校验失败的数据，则报错返回
            if (failObjs.size() == objs.length) {
                return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(),
                        errorMsgSb.toString(), buildErrorResult(failObjs));
            }

            ITimelineHandler timelineHandler = TimelineHandlerFactory.getTimelineHandlerForSDK(entityNumber, entityConfig);
            List<TimelineDataGroup> timelineDataGroups = TimeLineServiceUtil.buildTimeLineDataGroups(entityNumber, entityConfig, successObjs);
            // noDB is passed unchanged to saveBatch; this class does nothing else with it.
            TimelineHandlerResult handlerResult = timelineHandler.saveBatch(timelineDataGroups, noDB);
            if (handlerResult.hasError() || errorMsgSb.length() > 0) {
                String error = buildErrorMsg(errorMsgSb, handlerResult);
                // Validation failures are appended only after the message text is built, which
                // keeps the message pairing in buildErrorMsg aligned.
                handlerResult.getFailDataList().addAll(failObjs);
                return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(), error, handlerResult);
            }
            return HrApiResponse.success(handlerResult);
        } catch (Exception exception) {
            return HrApiResponse.fail(exception.getMessage());
        }

    }



    /**
     * 删除时间轴数据
     *
     * @return 操作完成后的结果
     */
    public static HrApiResponse<TimelineResultInfo> deleteTimespan(String entityNumber, Long id) {
        // Collections.singletonList gives an immutable one-element list, which is fine because the
        // methods below only read ids.
        return deleteTimespans(entityNumber, Collections.singletonList(id));
    }

    /**
     * 删除时间轴数据
     */
    public static HrApiResponse<TimelineResultInfo> deleteTimespans(String entityNumber, List<Long> ids) {
        HrApiResponse<TimelineHandlerResult> changeInfo = deleteTimespansGetChangeInfo(entityNumber, ids);
        // When no handler result came back (empty ids or an exception), every requested id is
        // reported as failed.
        if (changeInfo.getData() == null) {
            TimelineResultInfo resultInfo = new TimelineResultInfo();
            resultInfo.setFailIds(ids);
            return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(), changeInfo.getErrorMessage(), resultInfo);
        }
        if (changeInfo.getData().hasError()) {
            return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(),
                    changeInfo.getErrorMessage(), buildTimelineResultInfo(changeInfo.getData(), null, ids));
        }
        // allData is null here, so success ids are the requested ids minus the handler's failed
        // ids.
        return HrApiResponse.success(buildTimelineResultInfo(changeInfo.getData(), null,ids));
    }


    /**
     * 删除时间轴数据
     *
     * @return 操作完成后的结果
     */
    public static HrApiResponse<TimelineHandlerResult> deleteTimespansGetChangeInfo(String entityNumber, List<Long> ids) {
        return deleteTimespansGetChangeInfo(entityNumber, ids, false);
    }

    /**
     * 删除时间轴数据
     *
     * @return 操作完成后的结果
     */
    public static HrApiResponse<TimelineHandlerResult> deleteTimespansGetChangeInfo(String entityNumber, List<Long> ids, boolean noDB) {
        // An empty list is rejected before any configuration or database access.
        if (ids == null || ids.size() == 0) {
            return HrApiResponse.fail("Entrance parameter ids is null");
        }

        try {
            TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(entityNumber);
            ITimelineHandler timelineHandler = TimelineHandlerFactory.getTimelineHandlerForSDK(entityNumber, entityConfig);
            // The objects are loaded by id before grouping, so deletion works on stored rows
            // rather than caller-supplied objects. There is no validation step for deletes.
            DynamicObject[] objs = new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(ids.toArray());
            List<TimelineDataGroup> timelineDataGroups = TimeLineServiceUtil.buildTimeLineDataGroups(entityNumber, entityConfig, Arrays.stream(objs).collect(Collectors.toList()));
            TimelineHandlerResult handlerResult = timelineHandler.deleteBatch(timelineDataGroups, noDB);

            // An empty builder is passed, so the message lists only the handler's failures.
            if (handlerResult.hasError()) {
                return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(),
                        buildErrorMsg(new StringBuilder(), handlerResult), handlerResult);
            }
            return HrApiResponse.success(handlerResult);
        } catch (Exception exception) {
            return HrApiResponse.fail(exception.getMessage());
        }
    }



    /**
     * Builds one line per handler failure as id, colon, message. Example: failures 101 "A" and 102
     * "B" with earlier text "X" give "X\r\n101: A\r\n102: B\r\n". The i-th failed object is read
     * with the i-th message, so both lists must be the same length.
     */
    private static String buildErrorMsg(StringBuilder beforeErrorMsg, TimelineHandlerResult handlerResult) {
        StringBuilder errorMsg = new StringBuilder();
        for (int i = 0; i < handlerResult.getFailDataList().size(); i++) {
            DynamicObject errorDy = handlerResult.getFailDataList().get(i);
            errorMsg.append(errorDy.getString("id")).append(": ")
                    .append(handlerResult.getErrorMsgList().get(i)).append("\r\n");
        }

        if (beforeErrorMsg.length() > 0) {
            if (errorMsg.length() > 0) {
                // When both parts exist, the caller's builder is appended to and reused, so its
                // contents change as a side effect.
                errorMsg = beforeErrorMsg.append("\r\n").append(errorMsg);
            } else {
                errorMsg = beforeErrorMsg;
            }
        }

        return errorMsg.toString();
    }

    /**
     * Converts a handler result into id lists. Success ids come from allData when it is given,
     * otherwise from allIds, and stay unset when neither is given.
     */
    private static TimelineResultInfo buildTimelineResultInfo(TimelineHandlerResult handlerResult, DynamicObject[] allData, List<Long> allIds) {
        // 新增/更新的数据，来自数据库的是修改了、非来源数据库的是新增的
        TimelineResultInfo timelineResultInfo = new TimelineResultInfo();
        // 新增
        timelineResultInfo.setIdsOfAdd(handlerResult.getNewOrModifyDataList().stream()
                .filter(dy -> !dy.getDataEntityState().getFromDatabase())
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList()));

        // 修改
        timelineResultInfo.setIdsOfModify(handlerResult.getNewOrModifyDataList().stream()
                .filter(dy -> dy.getDataEntityState().getFromDatabase())
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList()));
        // 删除
        timelineResultInfo.setIdsOfDel(handlerResult.getRemoveIds());
        // 失败的ids
        timelineResultInfo.setFailIds(handlerResult.getFailDataList().stream().map(dy -> dy.getLong("id"))
                .collect(Collectors.toList()));
        // 除去失败的ids，剩下的就是成功的了，需要入参全部数据
        if (allData != null && allData.length > 0) {
            // Example: input ids [1, 2, 3] with failed ids [2] leave success ids [1, 3]; removeAll
            // drops every occurrence of a failed id.
            List<Long> allDataIds = Arrays.stream(allData).map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            // 全部id减去失败的id，就是成功的id
            allDataIds.removeAll(timelineResultInfo.getFailIds());
            timelineResultInfo.setSuccessIds(allDataIds);
        } else if (allIds != null && !allIds.isEmpty()) {
            // Used on the delete path. The caller's order is kept, and duplicate ids stay unless
            // they failed.
            List<Long> successIds = allIds.stream().filter(id -> !timelineResultInfo.getFailIds().contains(id)).collect(Collectors.toList());
            timelineResultInfo.setSuccessIds(successIds);
        }
        // 新增/更新的附件
        timelineResultInfo.setAttachmentBos(handlerResult.getAttachmentBos());
        return timelineResultInfo;
    }

    /**
     * Used when every object failed validation; only the fail list is filled in here.
     */
    private static TimelineHandlerResult buildErrorResult(List<DynamicObject> failObjs) {
        TimelineHandlerResult result = new TimelineHandlerResult();
        result.setFailDataList(failObjs);
        return result;
    }


    /**
     * Treats a missing handler result as total failure of all non-null inputs.
     */
    private static HrApiResponse<TimelineResultInfo>buildSimpleResult(HrApiResponse<TimelineHandlerResult> changeInfo, DynamicObject[] objs) {
        if (changeInfo.getData() == null) {
            TimelineResultInfo resultInfo = new TimelineResultInfo();
            if (objs != null) {
                // Null entries are skipped so that a null input object cannot throw while the ids
                // are collected.
                resultInfo.setFailIds(Arrays.stream(objs).filter(Objects::nonNull)
                        .map(dy -> dy.getLong("id"))
                        .collect(Collectors.toList()));
            }
            return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(), changeInfo.getErrorMessage(), resultInfo);
        }
        // Failing and successful results both go through buildTimelineResultInfo with the input
        // objects, so a partial success still reports which ids went through.
        if (changeInfo.getData().hasError()) {
            return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(),
                    changeInfo.getErrorMessage(), buildTimelineResultInfo(changeInfo.getData(), objs, null));
        }
        return HrApiResponse.success(buildTimelineResultInfo(changeInfo.getData(), objs, null));
    }
}
