/*
 * Exposes the remote activity-instance service as static calls that each take a loose Map of named
 * parameters. Every public method pulls its keys out of requestMap with casts and, for optional
 * keys, defaults. It then forwards them positionally, with an operation name, through
 * HRMServiceHelper.invokeHRMPService to the "hrcs" app's IHRCSActivityService and casts the reply.
 * Query methods pass the returned DynamicObject or DynamicObjectCollection to the private
 * translate overloads, which flatten them into plain maps. No state is kept between calls.
 */
package kd.sdk.hr.hbp.business.helper.activity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.annotation.SdkService;

/**
 * <pre>
 * HR活动编排服务
 * 提供调用活动编排服务的相关方法
 *
 * </pre>
 */
@SdkService(name = "活动编排服务")
public class HRActivityServiceHelper {

    /**
     * Together with ACTIVITY_SERVICE_NAME this names the target of every remote call below, so
     * changing either redirects all of them.
     */
    private static final String ACTIVITY_SERVICE_APP = "hrcs";

    private static final String ACTIVITY_SERVICE_NAME = "IHRCSActivityService";

    /**
     * 指定转审方活动实例
     * @param requestMap 请求参数<br/>
     *                   {@linkplain Long} activityInsId 活动实例id<br/>
     *                   {@linkplain List} destHandlerIdList 指定转审方userId列表<br/>
     *                   {@linkplain String} auditMessage 审批意见
     * @return 操作结果
     */
    public static OperationResult assignActivityIns(Map<String, Object> requestMap) {
        // The casts require exact types: an activityInsId stored as Integer 5 instead of 5L throws
        // ClassCastException here, before any remote call. A missing key yields null, which is
        // passed on unchanged.
        Long activityInsId = (Long) requestMap.get("activityInsId");
        List<Long> destHandlerIdList = (List<Long>) requestMap.get("destHandlerIdList");
        // Only auditMessage has a default here, so an absent message is sent as an empty string
        // rather than null.
        String auditMessage = (String) requestMap.getOrDefault("auditMessage", "");

        // Arguments go positionally, so their order must match the "assignTask" operation's
        // parameters; the reply is cast to OperationResult.
        return (OperationResult) HRMServiceHelper
            .invokeHRMPService(ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "assignTask",
                    activityInsId,
                    destHandlerIdList,
                    auditMessage);
    }

    /**
     * 转审方转审活动实例
     * @param requestMap 请求参数<br/>
     *                   {@linkplain Long} activityInsId 活动实例id<br/>
     *                   {@linkplain Long} newHandlerId 新的userId<br/>
     *                   {@linkplain String} auditMessage 审批意见
     * @return 操作结果
     */
    public static OperationResult transferActivityIns(Map<String, Object> requestMap) {
        Long activityInsId = (Long) requestMap.get("activityInsId");
        // newHandlerId has no default, so an absent key forwards null as the new handler.
        Long newHandlerId = (Long) requestMap.get("newHandlerId");
        String auditMessage = (String) requestMap.getOrDefault("auditMessage", "");

        // Follows the same pattern as assignActivityIns, except that the handler is a single Long
        // and the operation is "transferTask".
        return (OperationResult) HRMServiceHelper
            .invokeHRMPService(ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "transferTask",
                    activityInsId,
                    newHandlerId,
                    auditMessage);
    }

    /**
     * 同意活动实例
     * @param requestMap 请求参数<br/>
     *                   {@linkplain Long} activityInsId 活动实例id<br/>
     *                   {@linkplain Long} userId 操作人id<br/>
     *                   {@linkplain String} auditMessage 审批意见
     * @return 操作结果
     */
    public static OperationResult consentActivityIns(Map<String, Object> requestMap) {
        Long activityInsId = (Long) requestMap.get("activityInsId");
        // An absent userId becomes 0L rather than null, unlike activityInsId, which has no
        // default.
        Long userId = (Long) requestMap.getOrDefault("userId", 0L);
        String auditMessage = (String) requestMap.getOrDefault("auditMessage", "");

        // Consent, reject and terminate all share the argument order of instance id, user id, then
        // message.
        return (OperationResult) HRMServiceHelper
            .invokeHRMPService(ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "consentTask",
                    activityInsId,
                    userId,
                    auditMessage);
    }

    /**
     * 驳回活动实例
     * @param requestMap 请求参数<br/>
     *                   {@linkplain Long} activityInsId 活动实例id<br/>
     *                   {@linkplain Long} userId 操作人id<br/>
     *                   {@linkplain String} auditMessage 审批意见<br/>
     *                   {@linkplain Boolean} rejectBackToNode 是否驳回到指定节点
     * @return 操作结果
     */
    public static OperationResult rejectActivityIns(Map<String, Object> requestMap) {
        Long activityInsId = (Long) requestMap.get("activityInsId");
        Long userId = (Long) requestMap.getOrDefault("userId", 0L);
        String auditMessage = (String) requestMap.getOrDefault("auditMessage", "");
        // The cast unboxes to a primitive, so the value must be a Boolean. An absent key gives
        // false, but a key present with a null value makes getOrDefault return null, and the
        // unboxing then fails.
        boolean rejectBackToNode = (boolean) requestMap.getOrDefault("rejectBackToNode", false);

        // rejectTask is the only operation with a fourth argument, the rejectBackToNode flag,
        // which follows the message.
        return (OperationResult) HRMServiceHelper
            .invokeHRMPService(ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "rejectTask",
                    activityInsId,
                    userId,
                    auditMessage,
                    rejectBackToNode);
    }

    /**
     * 强制终止活动实例
     * @param requestMap 请求参数<br/>
     *                   {@linkplain Long} activityInsId 活动实例id<br/>
     *                   {@linkplain Long} userId 操作人id<br/>
     *                   {@linkplain String} auditMessage 审批意见
     * @return 操作结果
     */
    public static OperationResult terminateActivityIns(Map<String, Object> requestMap) {
        Long activityInsId = (Long) requestMap.get("activityInsId");
        Long userId = (Long) requestMap.getOrDefault("userId", 0L);
        String auditMessage = (String) requestMap.getOrDefault("auditMessage", "");

        // Uses the same defaults as consent, userId 0L and an empty message, and sends
        // "terminateTask".
        return (OperationResult) HRMServiceHelper
            .invokeHRMPService(ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "terminateTask",
                    activityInsId,
                    userId,
                    auditMessage);
    }

    /**
     * 获取最新的活动实例
     * @param requestMap 请求参数<br/>
     *                   {@linkplain Object} bizBillId 业务数据id<br/>
     *                   {@linkplain Long} activityId 活动方案id
     * @return 单据信息
     */
    public static Map<String, Object> getLatestActivityIns(Map<String, Object> requestMap) {
        // bizBillId is passed on untyped, while activityId must be a Long.
        Object bizBillId = requestMap.get("bizBillId");
        Long activityId = (Long) requestMap.get("activityId");

        // The cast to DynamicObject makes the compiler pick the single-object translate overload.
        DynamicObject item = (DynamicObject) HRMServiceHelper
            .invokeHRMPService(ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "getLatestActivityTask",
                    bizBillId,
                    activityId);

        return translate(item);
    }

    /**
     * 根据活动实例id获取活动实例动态对象
     * @param requestMap 请求参数<br/>
     *                   {@linkplain String} selectProperties 查询字段<br/>
     *                   {@linkplain Long} activityInsId 活动实例id
     * @return 单据信息
     */
    public static Map<String, Object> getActivityIns(Map<String, Object> requestMap) {
        // Defaults to "id", so omitting selectProperties sends "id" as the selection.
        String selectProperties = (String) requestMap.getOrDefault("selectProperties", "id");
        Long activityInsId = (Long) requestMap.get("activityInsId");

        DynamicObject item = (DynamicObject) HRMServiceHelper
            .invokeHRMPService(ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "getActivityInsById",
                    selectProperties,
                    activityInsId);

        return translate(item);
    }

    /**
     * 根据用户Id、业务KEY获取活动实例集合
     * @param requestMap 请求参数<br/>
     *                   {@linkplain String} selectProperties 查询字段<br/>
     *                   {@linkplain String} bizKey 业务键<br/>
     *                   {@linkplain String} bindBizKey 绑定业务键<br/>
     *                   {@linkplain Long} userId 用户id<br/>
     *                   {@linkplain Boolean} isQueryAll 是否查询全部
     * @return 单据信息
     */
    public static List<Map<String, Object>> getActivityInstances(Map<String, Object> requestMap) {
        // selectProperties defaults to "id" and isQueryAll to false; bizKey, bindBizKey and userId
        // have no defaults and are sent as null when absent.
        String selectProperties = (String) requestMap.getOrDefault("selectProperties", "id");
        String bizKey = (String) requestMap.get("bizKey");
        String bindBizKey = (String) requestMap.get("bindBizKey");
        Long userId = (Long) requestMap.get("userId");
        boolean isQueryAll = (boolean) requestMap.getOrDefault("isQueryAll", false);

        // The five arguments go in the order selectProperties, bizKey, bindBizKey, userId,
        // isQueryAll.
        DynamicObjectCollection items = (DynamicObjectCollection) HRMServiceHelper
            .invokeHRMPService(ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "getActivityTasks",
                selectProperties,
                    bizKey,
                    bindBizKey,
                    userId,
                    isQueryAll);

        // The DynamicObjectCollection static type selects the collection overload of translate.
        return translate(items);
    }

    /**
     * 根据方案编号、方案版本号获取活动方案实体
     * @param requestMap 请求参数<br/>
     *                   {@linkplain String} selectProperties 查询字段<br/>
     *                   {@linkplain String} number 方案编号<br/>
     *                   {@linkplain String} version 方案版本号
     * @return 单据信息
     */
    public static Map<String, Object> getActivityScheme(Map<String, Object> requestMap) {
        // number and version identify the scheme together; neither has a default, and both must be
        // Strings.
        String selectProperties = (String) requestMap.getOrDefault("selectProperties", "id");
        String number = (String) requestMap.get("number");
        String version = (String) requestMap.get("version");

        DynamicObject item = (DynamicObject) HRMServiceHelper
            .invokeHRMPService(ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "getActivitySchemeByNumberAndVersion",
                    selectProperties,
                    number,
                    version);

        return translate(item);
    }

    /**
     * 更新活动实例的异动绑定信息
     * @param requestMap 请求参数<br/>
     *                   {@linkplain Long} activityInsId 活动实例id<br/>
     *                   {@linkplain Object} bindBizBillId 业务数据id<br/>
     *                   {@linkplain String} bindBizNum 业务单编号<br/>
     */
    public static void updateActivityInsBindInfo(Map<String, Object> requestMap) {
        // Unlike the other calls, this method returns nothing, and whatever the remote
        // "updateTaskBindBillInfo" call returns is discarded.
        Long activityInsId = (Long) requestMap.get("activityInsId");
        Object bindBizBillId = requestMap.get("bindBizBillId");
        String bindBizNum = (String) requestMap.get("bindBizNum");

        HRMServiceHelper
            .invokeHRMPService(ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "updateTaskBindBillInfo",
                    activityInsId, bindBizBillId, bindBizNum);
    }

    /**
     * 单对象序列化
     */
    private static Map<String, Object> translate(DynamicObject item) {
        // Wraps the single object in a one-element array so the array-based serializeToMap can be
        // reused, with the object's own type as the schema. A null item yields an empty map, since
        // its type is read first.
        if (item == null) {
            return Collections.emptyMap();
        }
        List<Map<String, Object>> results = HRDynamicObjectUtils.serializeToMap(new DynamicObject[] {item}, item.getDynamicObjectType());

        // Takes the first map when one exists, otherwise Collections.emptyMap(), which is
        // immutable, so callers must copy it before adding entries.
        return results.size() > 0 ? results.get(0) : Collections.emptyMap();
    }

    /**
     * 集合序列化
     */
    private static List<Map<String, Object>> translate(DynamicObjectCollection items) {
        // This check has to come first: items.get(0) below supplies the type and would fail on an
        // empty collection. An empty input returns an immutable empty list.
        if (items.isEmpty()) {
            return Collections.emptyList();
        }

        // The first row's type is used for every row, so all elements are expected to share it;
        // the zero-length DynamicObject array passed to toArray fixes the element type.
        return HRDynamicObjectUtils.serializeToMap(items.toArray(new DynamicObject[0]), items.get(0).getDynamicObjectType());
    }
}
