/*
 * Wraps remote calls to the rule engine (IBREERuleService of app bree) and to policy management
 * (IBRMPolicyService of app brm), all made through HRMServiceHelper.invokeHRMPService. Rule engine
 * calls come in a raw form and a post-processed form. callRuleEngine gets the raw reply from
 * callRuleEngineForOriginal, then runs RuleEngineRespDyObjService on that same map, and
 * batchCallRuleEngine does the same for each reply in its list. Policy methods pass their map or
 * list straight through and cast the result.
 */
package kd.sdk.hr.hbp.business.helper.ruleengine;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.ruleengine.RuleEngineRespDyObjService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(
        name = "规则引擎服务"
)
public class RuleEngineServiceHelper {

    /**
     * 调用规则引擎, 并在响应中生成DynamicObject
     *
     * @param requestMap 请求数据
     * @return 规则引擎响应
     */
    public static Map<String, Object> callRuleEngine(Map<String, Object> requestMap) {
        // The raw reply is fetched first, so the generation step below has a response map to work
        // on.
        Map<String, Object> respMap = callRuleEngineForOriginal(requestMap);
        // Whatever this call returns is not kept; respMap itself is what gets returned once the
        // step has run.
        RuleEngineRespDyObjService.generateDynamicObjectInResp(respMap);
        return respMap;
    }

    /**
     * 批量调用规则引擎接口生成DynamicObject
     *
     * @param requestMapList
     * @return
     */
    public static List<Map<String, Object>> batchCallRuleEngine(List<Map<String, Object>> requestMapList) {
        // The whole request list goes to the remote batch method in one call, and the replies come
        // back as a list of maps.
        List<Map<String, Object>> respMapList = (List<Map<String, Object>>)
                HRMServiceHelper.invokeHRMPService("bree", "IBREERuleService", "batchCallRuleEngine", requestMapList);
        // Each reply gets the same DynamicObject step that callRuleEngine applies to a single
        // reply; a null list would throw NullPointerException here.
        respMapList.forEach(RuleEngineRespDyObjService::generateDynamicObjectInResp);

        return respMapList;
    }

    /**
     * 调用规则引擎, 原始api
     *
     * @param requestMap 请求数据
     * @return 规则引擎响应
     */
    public static Map<String, Object> callRuleEngineForOriginal(Map<String, Object> requestMap) {
        // The DynamicObject step is skipped, so callers get the map exactly as the service sends
        // it.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("bree", "IBREERuleService", "callRuleEngine",
                requestMap);
    }

    /**
     * 添加策略以及策略表达式，外部已校验参数合法性
     * 已经废弃！请不要使用！！
     *
     * @param policyMap
     *  policyNumber 策略编码,写入不能进行翻译所以需要外部自己传入唯一的编码,本接口会保证唯一性。
     *  policyName 策略名称
     *  policyDesc 策略描述
     *  policyType 策略分类，枚举为 基础策略：BasicPolicy,业务策略：BizPolicy
     *  functionId 策略功能点id
     *  policyEngineId 规则引擎id
     *  executionMethod 执行方式，枚举为 随单：AccompanyBill，随人：AccompanyEmployee
     *  effectMethod 生效方式，枚举为 立即生效：Immediate,按事件生效：ByEvent
     *  policyStatus 策略状态，枚举为 已启用：Enable,未启用：NoEnable
     *  activationTime 启用时间
     *  invalidTime 失效时间
     *  exprParams  表达式变量参数
     *  exprGroups  表达式分组
     *  appId 应用id
     * @return
     */
    @Deprecated
    public static Map<String,Object> addPolicy(Map<String, Object> policyMap){
        return (Map<String,Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService", "addPolicy", policyMap);
    }

    /**
     * 变更策略以及表达式，入参请携带唯一标识policyId，或者policyNumber
     * 已经废弃！请不要使用！！
     *
     * @param policyMap
     * @return
     */
    @Deprecated
    public static Map<String,Object> modifyPolicy(Map<String, Object> policyMap){
        return (Map<String,Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService", "modifyPolicy", policyMap);
    }

    /**
     * 添加策略以及策略表达式，外部已校验参数合法性
     *
     * @param policyMap
     *  policyNumber 策略编码,写入不能进行翻译所以需要外部自己传入唯一的编码,本接口会保证唯一性。
     *  policyName 策略名称
     *  policyDesc 策略描述
     *  policyType 策略分类，枚举为 基础策略：BasicPolicy,业务策略：BizPolicy
     *  functionId 策略功能点id
     *  policyEngineId 规则引擎id
     *  executionMethod 执行方式，枚举为 随单：AccompanyBill，随人：AccompanyEmployee
     *  effectMethod 生效方式，枚举为 立即生效：Immediate,按事件生效：ByEvent
     *  policyStatus 策略状态，枚举为 已启用：Enable,未启用：NoEnable
     *  activationTime 启用时间
     *  invalidTime 失效时间
     *  exprParams  表达式变量参数
     *  exprGroups  表达式分组
     *  appId 应用id
     * @return
     */
    public static Map<String,Object> addPolicyWithStatus(Map<String, Object> policyMap){
        // This calls the remote addPolicyWithStatus method; the keys listed above are read by the
        // remote service, not by this class.
        return (Map<String,Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService", "addPolicyWithStatus", policyMap);
    }

    /**
     * 变更策略以及表达式，入参请携带唯一标识policyId，或者policyNumber
     *
     * @param policyMap
     *  policyNumber 策略编码，策略编码作为外部系统的id，在统一的数据中心中不允许重复。
     * @return
     */
    public static Map<String,Object> modifyPolicyWithStatus(Map<String, Object> policyMap){
        // The caller must put policyId or policyNumber in the map, because this method checks
        // neither before sending.
        return (Map<String,Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService", "modifyPolicyWithStatus", policyMap);
    }

    /**
     * 批量添加策略以及表达式，外部已校验参数合法性
     *
     * @param list 批量策略的add参数
     * @return
     */
    public static Map<String, Object> batchAddPolicyWithStatus(List<Map<String, Object>> list){
        // The whole list goes out in one call, and a single result map comes back rather than one
        // result per policy.
        return (Map<String,Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService", "batchAddPolicyWithStatus", list);
    }

    /**
     * 批量变更策略以及表达式，入参已校验，请携带唯一标识policyId，或者policyNumber
     *
     * @param list 批量策略的modify参数
     * @return
     */
    public static Map<String, Object> batchModifyPolicyWithStatus(List<Map<String, Object>> list){
        return (Map<String,Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService", "batchModifyPolicyWithStatus", list);
    }

    /**
     * 删除策略/表达式(物理删除)(无权限,内部接口)，传入policy id列表
     *
     * @param policyIds policyid列表
     * @return int 删除数量
     */
    public static int deletePolicy(List<Long> policyIds){
        // The Integer count is unboxed, so a null reply would throw NullPointerException.
        return (Integer) HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService", "deletePolicy", policyIds);
    }
}
