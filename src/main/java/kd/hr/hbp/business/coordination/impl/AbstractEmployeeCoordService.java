/*
 * Turns employee change records into coordination rule parameters and verification bills, runs the
 * rule engine on those bills, and then submits each bill to workflow or processes it
 * automatically. generateVerifBills builds and saves parameters and bills in one new transaction.
 * dealCoordRuleForVerifBills then processes the bills: fillDefaultOrg resolves an HR business unit
 * per admin org and business type, matchCoordRuleAndStrategyOfOrg finds an enabled coordination
 * app configuration on that unit or an ancestor org, matchEngineRule and callRuleEngine fetch
 * field values and keep-old values, and handleStrategy picks a deal way. All of this state passes
 * through EmployeeCoordContext, so the steps must run in this order.
 */
package kd.hr.hbp.business.coordination.impl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.Pair;
import kd.hr.hbp.business.coordination.api.EmployeeCoordService;
import kd.hr.hbp.business.coordination.api.HrDataCoordService;
import kd.hr.hbp.business.coordination.api.ext.CoordRuleParamDecorator;
import kd.hr.hbp.business.coordination.model.EmployeeCoordContext;
import kd.hr.hbp.business.coordination.model.VerifBillDealResultEnum;
import kd.hr.hbp.business.coordination.model.VerifBillDealWayEnum;
import kd.hr.hbp.business.coordination.model.VerifBillStageEnum;
import kd.hr.hbp.business.coordination.model.VerifBillStatusCodeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCoordServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.HRBizLoggingUtil;
import kd.hr.hbp.common.constants.coordination.EmpChangeGroupEnum;
import kd.hr.hbp.common.enums.logging.HRLogTypeEnum;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 默认抽象实现
 */
public abstract class AbstractEmployeeCoordService
        extends AbstractHrDataCoordService<EmployeeCoordContext> implements EmployeeCoordService {

    private static final Log LOG = LogFactory.getLog(AbstractEmployeeCoordService.class);

    /**
     * 获取统一变动业务场景的核定服务
     */
    public static EmployeeCoordService matchService(String sceneNumber, String coordAppId) {
        // Delegates to the inherited lookup and pins the result type to EmployeeCoordService.
        return matchService(sceneNumber, coordAppId, EmployeeCoordService.class);
    }

    /**
     * 生成待核定单
     */
    @Override
    public Map<DynamicObject, Map<String, Object>> generateVerifBills(DynamicObject[] chgRecords,
            EmployeeCoordContext context) {
        //由变动记录生成规则入参
        Map<DynamicObject, Map<String, Object>> engineParams = generateRuleParamsFromChgRecord(chgRecords, context);
        // Rule parameters are built first and get the BEFORE_PARAM_SAVE hook before any bill is
        // derived from them. The bills are then built in memory, and parameters and bills are
        // saved together in a new transaction. On any failure inside that transaction the method
        // rolls back, records the message on the context and returns null, so callers must check
        // for null.
        costTimeHelper.logCostKey(HRLogTypeEnum.TYPE_HRCOORD_GENRULEPARAM.getMainTypeKey(), true,
                HRLogTypeEnum.TYPE_HRCOORD_GENRULEPARAM.getSubTypeKey() + "engineParams.size：" + engineParams.size());

        //核定单生成前置数据处理服务
        beforeVerifBillSave(engineParams.keySet().toArray(new DynamicObject[0]), VerifBillStageEnum.BEFORE_PARAM_SAVE,
                context);

        //根据规则入参生成核定单
        Map<DynamicObject, Map<String, Object>> verifBillsMap = generateVerifBillsFromRuleParam(engineParams, context);
        costTimeHelper.logCostKey(HRLogTypeEnum.TYPE_HRCOORD_GENVERIFBILL.getMainTypeKey(), true,
                HRLogTypeEnum.TYPE_HRCOORD_GENVERIFBILL.getSubTypeKey() + "verifBillsMap.size：" + verifBillsMap.size());

        LOG.debug("{}({})SceneInputParamPropsOfName:{}", HRLogTypeEnum.TYPE_HRCOORD_GENRULEPARAM.getMainTypeKey(),
                HRLogTypeEnum.TYPE_HRCOORD_GENRULEPARAM.getSubTypeKey(),
                SerializationUtils.toJsonString(context.getSceneInputParamPropsOfName()));

        //在一个事务内容执行核定单和规则入参保存
        TXHandle handle = TX.requiresNew();
        // A new transaction keeps these saves apart from any surrounding transaction. It is
        // committed only when the parameter saves and the bill save have all finished without an
        // exception.
        try {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ruleParamEntityName());
            List<DynamicObject> newList = new LinkedList<>();
            List<DynamicObject> oldList = new LinkedList<>();
            for (DynamicObject param : engineParams.keySet()) {
                // Parameters reloaded on a retry report that they came from the database, while
                // freshly generated ones do not. The two groups go to separate save calls, and
                // each call is skipped when its list is empty.
                if (param.getDataEntityState().getFromDatabase()) {
                    oldList.add(param);
                } else {
                    newList.add(param);
                }
            }
            if (!newList.isEmpty()) {
                serviceHelper.save(newList.toArray(new DynamicObject[0]));
            }
            if (!oldList.isEmpty()) {
                serviceHelper.save(oldList.toArray(new DynamicObject[0]));
            }

            //核定单生成后置服务
            saveVerifBills(verifBillsMap.keySet().toArray(new DynamicObject[0]), VerifBillStageEnum.AFTER_CREATE,
                    context);

            // Parameters are saved before the bills, which refer to them through coordruleparam.
            // Commit is reached only when both steps succeed.
            handle.commit();
        } catch (Exception ex) {
            LOG.error("{}({})Error occurs when generateVerifBill", HRLogTypeEnum.TYPE_HRCOORD_CHGRECORD.getMainTypeKey(),
                    HRLogTypeEnum.TYPE_HRCOORD_CHGRECORD.getSubTypeKey(), ex);

            // Marks the transaction for rollback so that neither parameters nor bills from this
            // batch persist. The finally block still closes the handle on this path.
            handle.markRollback();
            context.setFailMessage("Error occurs when generateVerifBills: " + ex.getMessage());
            return null;
        } finally {
            // Runs on both the commit path and the rollback path, so the handle is always
            // released.
            handle.close();
        }

        LOG.debug("{}({})SceneInputParamPropsOfName:{}", HRLogTypeEnum.TYPE_HRCOORD_CHGRECORD.getMainTypeKey(),
                HRLogTypeEnum.TYPE_HRCOORD_CHGRECORD.getSubTypeKey(),
                SerializationUtils.toJsonString(context.getSceneInputParamPropsOfName()));
        // Each key is an unsaved-then-saved bill. Each value is the rule input map that was built
        // for the bill's parameter, and that same map instance is also held by engineParams.
        return verifBillsMap;
    }

    @Override
    public Map<DynamicObject, Map<String, Object>> getVerBillMap(String bizObjectType, List<Long> verBillIdList) {
        // Rebuilds the rule input map for bills that already exist. Bills are grouped by change
        // record id, and the ids of those change records drive both the context filter and the
        // record load below.
        Map<Long, List<DynamicObject>> billsOfChgRecord =
                queryVerifBillsByIdGroupByChgRecordId(bizObjectType, verBillIdList);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", billsOfChgRecord.keySet()));
        EmployeeCoordContext context = newCoordContext(filters, billsOfChgRecord);
        context.setObjectType(bizObjectType);

        HRBaseServiceHelper chgRecordServiceHelper = new HRBaseServiceHelper(chgRecordEntityName());
        // The ids are cast to Object[] so that they are passed as the varargs id array rather than
        // as a single element.
        DynamicObject[] chgRecords = chgRecordServiceHelper.loadDynamicObjectArray((Object[]) billsOfChgRecord.keySet().toArray(new Long[0]));

        //上下文准备
        prepareContext(context);

        // Parameters are regenerated in memory from the current change records and are not saved
        // here. Generation reads context settings such as the decorator, fixed entities and
        // parameter mappings, which is why the context is prepared first.
        Map<DynamicObject, Map<String, Object>> engineParams = generateRuleParamsFromChgRecord(chgRecords, context);

        // Indexes the regenerated input maps by parameter id so that each bill can find its own
        // map through coordruleparam.id.
        Map<Long, Map<String, Object>> engineParamsIdMap = Maps.newHashMapWithExpectedSize(engineParams.size());
        for (Map.Entry<DynamicObject, Map<String, Object>> entry : engineParams.entrySet()) {
            engineParamsIdMap.put(entry.getKey().getLong("id"), entry.getValue());
        }

        Map<DynamicObject, Map<String, Object>> verBillMap = Maps.newHashMapWithExpectedSize(engineParams.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : billsOfChgRecord.entrySet()) {
            for (DynamicObject verBill : entry.getValue()) {
                // If the bill's parameter id is not among the regenerated parameters, the lookup
                // returns null and the bill is still put into the result with a null input map.
                long ruleParamId = verBill.getLong("coordruleparam.id");
                Map<String, Object> inputParamMap = engineParamsIdMap.get(ruleParamId);
                verBillMap.put(verBill, inputParamMap);
            }
        }
        return verBillMap;
    }

    /**
     * Resolves one HR business unit for each bill and stores it as default_org in the bill's input
     * map. It also leaves the biz object ids, the business field map and the raw business-unit
     * results on the context, because matchCoordRuleAndStrategyOfOrg reads all three and so must
     * run after this method.
     */
    protected void fillDefaultOrg(Map<DynamicObject, Map<String, Object>> verifBills, EmployeeCoordContext context) {
        LinkedHashMap<String, String> logParamLinkMap = new LinkedHashMap<>();
        // Groups the ids of the coordination biz objects by the admin org of each bill.
        // getAdminOrg returns 0 when the parameter has no admin org, so all such bills fall into
        // one group under key 0.
        Map<Long, Set<Long>> orgIdMap = verifBills.keySet().stream()
                .collect(Collectors.groupingBy(this::getAdminOrg, Collectors.mapping(
                        bill -> bill.getLong("coordbizobject.id"), Collectors.toSet())));

        // Takes the union of the biz object ids across all orgs. This set is loaded once here and
        // is later reused as the query filter for matching configurations.
        Set<Long> cooRdBizObjectList = orgIdMap.values().stream().flatMap(Collection::stream)
                .collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
        DynamicObject[] coordBizObjectArr = serviceHelper.loadDynamicObjectArray(cooRdBizObjectList.toArray());
        Map<Long, Long> businessFieldMap = Maps.newHashMapWithExpectedSize(orgIdMap.size());
        Arrays.stream(coordBizObjectArr).forEach(coordBiz ->
                businessFieldMap.put(coordBiz.getLong("id"), coordBiz.getLong("bussinessfield.id")));
        // Replaces each biz object id with its business field id. getOrDefault keeps the original
        // id when the biz object was not loaded. Example: org 100 maps to {5, 6}, and biz object 5
        // has field 50 while 6 is missing, so the result is {50, 6}.
        orgIdMap.replaceAll((key, value) -> value.stream().map(id -> businessFieldMap.getOrDefault(id, id)).collect(Collectors.toSet()));
        logParamLinkMap.put("orgIdMap:", SerializationUtils.toJsonString(orgIdMap));
        // Sends the map of org to business types, along with the fixed argument 1010L, to the hrcs
        // strategy service. Each returned row carries the keys adminOrgId, businessTypeId and
        // hrBuId, which the code below reads.
        List<Map<String, Long>> queryHrBuResultList = (List<Map<String, Long>>)HRMServiceHelper.invokeHRMPService(
                "hrcs", "IHRCSStrategyService", "getHrBuByBusinessType", orgIdMap, 1010L);
        logParamLinkMap.put("queryHrBuResultList:", SerializationUtils.toJsonString(queryHrBuResultList));
        // These three values are the only way the business-unit lookup reaches
        // matchCoordRuleAndStrategyOfOrg.
        context.setCooRdBizObjectList(cooRdBizObjectList);
        context.setBusinessFieldMap(businessFieldMap);
        context.setQueryHrBuResultList(queryHrBuResultList);
        // Builds the key "adminOrgId#businessTypeId" and maps it to the unit id. When two rows
        // share a key, the first row wins. Example: a row with org 100, type 50 and unit 7 yields
        // "100#50" mapping to 7.
        Map<String, Long> hrBuMap = queryHrBuResultList.stream()
                .collect(Collectors.toMap(map -> map.get("adminOrgId") + "#" + map.get("businessTypeId"), map->map.get("hrBuId"), (k1,k2)->k1));
        for (Map.Entry<DynamicObject, Map<String, Object>> entry : verifBills.entrySet()) {
            DynamicObject verifBill = entry.getKey();
            Long adminOrgId = getAdminOrg(verifBill);
            long bizObjId = verifBill.getLong("coordbizobject.id");
            Long businessTypeId = businessFieldMap.get(bizObjId);
            // If the bill's biz object has no business field, businessTypeId is null and the key
            // becomes something like "100#null", which finds no unit unless the service returned
            // such a row.
            Long hrBuId = hrBuMap.get(adminOrgId + "#" + businessTypeId);
            if (hrBuId != null) {
                // Builds a bos_org object with only its id set, which stands in the input map as
                // the reference to the unit.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_org");
                dynamicObject.set("id", hrBuId);
                entry.getValue().put("default_org", dynamicObject);
            } else {
                // An explicit null still puts the key into the input map, so the rule engine
                // receives default_org either way.
                entry.getValue().put("default_org", null);
            }
        }
        costTimeHelper.logCostKey(HRLogTypeEnum.TYPE_HRCOORD_FILLDEFAULTORG.getMainTypeKey(), true,
                HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_HRCOORD_FILLDEFAULTORG, logParamLinkMap));
    }

    /**
     * 根据参数获取待核定单，然后核定处理
     */
    @Override
    protected Map<String, Object> dealCoordRuleForVerifBills(Map<DynamicObject, Map<String, Object>> verifBills,
            EmployeeCoordContext context) {

        // Returns early when there are no bills, which skips every lookup, remote call and save
        // that follows.
        if (verifBills.isEmpty()) {
            return new HashMap<>();
        }
        // The order of the steps is required. Default orgs first fill the context, configuration
        // matching reads those values, the engine needs the matched configurations, and the
        // strategy step needs the engine results.
        fillDefaultOrg(verifBills, context);
        // The result maps a configuration id to a pair of the rule scheme and the strategy. Either
        // side can be null when that object was not loaded.
        Map<Long, Pair<DynamicObject, DynamicObject>> cfgResultMap =
                matchCoordRuleAndStrategyOfOrg(context, verifBills);
        // Collects the bills that leave the main flow. matchEngineRule and handleStrategy remove
        // these bills from verifBills and add them here.
        List<DynamicObject> noDealList = Lists.newArrayListWithExpectedSize(verifBills.size());
        // Also removes bills that have no usable configuration from verifBills. The returned map
        // holds engine results only for bills whose engine call went through.
        Map<DynamicObject, SceneResult> sceneResultMap = matchEngineRule(verifBills, context, cfgResultMap, noDealList);
        // 调用规则引擎配置的处理策略
        handleStrategy(context, cfgResultMap, verifBills, sceneResultMap, noDealList);

        LOG.info("{}({})matchEngineRule_verifBills:{}", HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getMainTypeKey(),
                HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getSubTypeKey(),
                verifBills.keySet().stream().map(bill -> bill.getString("id")).collect(Collectors.toSet()));

        // These bills were already removed from verifBills, so they are saved separately here at
        // the AFTER_RULE_EXECUTE stage and take no further part in the flow.
        if (!CollectionUtils.isEmpty(noDealList)) {
            LOG.info("{}({})noDealList:{}", HRLogTypeEnum.TYPE_HRCOORD_MATCHCOORDRULE.getMainTypeKey(),
                    HRLogTypeEnum.TYPE_HRCOORD_MATCHCOORDRULE.getSubTypeKey(),
                    noDealList.stream().map(bill -> bill.getString("id")).collect(Collectors.toSet()));
            // This includes bills whose scheme was unusable, which carry a failmsg, and bills
            // resolved as needing no action.
            saveVerifBills(noDealList.toArray(new DynamicObject[0]), VerifBillStageEnum.AFTER_RULE_EXECUTE, context);

        }

        // The pre-save hook and the save below hold the rule values and deal way on the bills
        // before any submit or automatic processing starts.
        beforeVerifBillSave(verifBills.keySet().toArray(new DynamicObject[0]),
                VerifBillStageEnum.AFTER_RULE_EXECUTE, context);
        //对应处理方式的服务，服务中对verifBill进行赋值
        saveVerifBills(verifBills.keySet().toArray(new DynamicObject[0]), VerifBillStageEnum.AFTER_STRATEGY_EXECUTE,
                context); //先更新规则引擎结果和处理方式

        // 2.核定提交
        // 核定提交列表
        List<DynamicObject> submitDealBills = Lists.<DynamicObject>newLinkedList();
        // 后台处理列表
        List<DynamicObject> autoDealBills = Lists.<DynamicObject>newLinkedList();
        // Splits the remaining bills into the workflow-submit list and the automatic list
        // according to their deal result and deal way.
        afterDealBills(verifBills, submitDealBills, autoDealBills, context);

        //提交单据
        submitBills(context, submitDealBills);

        //后台自动处理
        autoDealBills(context, autoDealBills);
        // Always returns an empty map. The outcomes live on the bills themselves and have already
        // been saved.
        return new HashMap<>();
    }

    /**
     * Only bills whose dealresult is TO_DEAL or TO_COORDINATE are routed. AUTO_DEAL bills go to
     * the automatic list, and VERIF_DEAL bills get billstatus and auditstatus set to "A" and go to
     * the submit list. Any other deal way leaves the bill untouched.
     */
    private void afterDealBills(Map<DynamicObject, Map<String, Object>> verifBills, List<DynamicObject> submitDealBills,
            List<DynamicObject> autoDealBills, EmployeeCoordContext context) {
        // Iterates over the bills that are still in verifBills, so bills moved to the no-deal list
        // never reach either list.
        for (DynamicObject object : verifBills.keySet()) {
            String dealResult = object.getString("dealresult");
            // 本次已处理完成的核定单进行核定提交或后台处理
            if (VerifBillDealResultEnum.TO_DEAL.getValue().equals(dealResult) || VerifBillDealResultEnum.TO_COORDINATE
                    .getValue().equals(dealResult)) {
                String dealWay = object.getString("dealway");
                if (VerifBillDealWayEnum.AUTO_DEAL.getValue().equals(dealWay)) {
                    autoDealBills.add(object);
                } else if (VerifBillDealWayEnum.VERIF_DEAL.getValue().equals(dealWay)) {
                    // 需要核定的单据直接提交流程
                    object.set("billstatus", "A");
                    // Both status fields are set before the save below, so the submit operation
                    // sees the new state.
                    object.set("auditstatus", "A");
                    // 加入提交列表
                    submitDealBills.add(object);
                }
            }
        }
        // Saves the submit list once more after the status change and before the workflow submit
        // runs.
        if (!submitDealBills.isEmpty()) {
            saveVerifBills(submitDealBills.toArray(new DynamicObject[0]), VerifBillStageEnum.AFTER_STRATEGY_EXECUTE,
                    context);
        }
    }

    /**
     * Runs the value rules for each bill that has a matched configuration. A bill with no
     * configuration, or whose configuration has no usable scheme, is moved from verifBills to
     * noDealList. The returned map holds the SceneResult for each bill that was sent.
     */
    private Map<DynamicObject, SceneResult> matchEngineRule(Map<DynamicObject, Map<String, Object>> verifBills,
            EmployeeCoordContext context, Map<Long, Pair<DynamicObject, DynamicObject>> cfgResultMap,
            List<DynamicObject> noDealList) {
        // An explicit iterator is needed because bills are removed from verifBills while it is
        // being walked.
        Iterator<Entry<DynamicObject, Map<String, Object>>> iterator = verifBills.entrySet().iterator();
        String tenantId = RequestContext.get().getTenantId(); //获取租户id
        // 规则引擎结果集合
        Map<DynamicObject, SceneResult> sceneResultMap = Maps.newHashMapWithExpectedSize(verifBills.size());
        while (iterator.hasNext()) {
            Entry<DynamicObject, Map<String, Object>> entry = iterator.next();
            DynamicObject verifBill = entry.getKey();
            // 撤回的单跳过
            if (EmpChangeGroupEnum.CHANGE_BACK.getGroup().equalsIgnoreCase(verifBill.getString("group"))) {
                continue;
            }
            //获取到变动对象对应的协作应用配置
            if (!CollectionUtils.isEmpty(cfgResultMap) && verifBill.get("coordapplyconf") != null && (
                    cfgResultMap.containsKey(verifBill.getLong("coordapplyconf.id")) || cfgResultMap.containsKey(
                            verifBill.getLong("coordapplyconf")))) {
                // The lookup by .id is tried first, and the raw id is used only when that returns
                // null.
                Pair<DynamicObject, DynamicObject> pair = cfgResultMap.get(verifBill.getLong("coordapplyconf.id"));

                if (pair == null) {
                    pair = cfgResultMap.get(verifBill.getLong("coordapplyconf"));
                }

                // The configuration matched, but its scheme is absent from cfgResultMap's left
                // side because it was not loaded as enabled with status "C". The bill is marked
                // with a message and moved out of the flow.
                if (pair == null || pair.getKey() == null) {
                    verifBill.set("failmsg", ResManager.loadKDString(
                            "匹配到可用的协作应用配置，但关联的协作规则方案不可用，未执行出变动后档案信息（您可以手动填写），请检查配置。",
                            "AbstractEmployeeCoordService_1", "hrmp-hbp-business"));
                    noDealList.add(verifBill);
                    iterator.remove();
                    continue;
                }
                // The left side of the pair is the rule scheme. Its id selects the field rules
                // cached on the context.
                DynamicObject rule = pair.getKey();

                Map<String, Object> ruleResult = Maps.newHashMapWithExpectedSize(16);

                SceneResult sceneResult;

                // Any exception from the engine call, from parsing its result or from keep-old
                // lookup is caught here. It is logged and stored as failmsg. dealresult is then
                // not set to TO_DEAL, and the bill gets no scene result.
                try {
                    sceneResult = callRuleEngine(context, tenantId, entry, rule, ruleResult);
                    sceneResultMap.put(entry.getKey(), sceneResult);
                    // TO_DEAL is set only after a successful call, and afterDealBills later uses
                    // that value to route the bill.
                    verifBill.set("dealresult", VerifBillDealResultEnum.TO_DEAL.getValue());
                } catch (Exception ex) {
                    LOG.error("{}({})Error occurs when dealCoordRuleForVerifBills:{}",
                            HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getMainTypeKey(),
                            HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getSubTypeKey(), verifBill.getPkValue(), ex);
                    // The exception message becomes the bill's failure text, and processing moves
                    // on to parseResult either way.
                    verifBill.set("failmsg", ex.getMessage());
                }
                // Applies whatever keep-old values ended up in ruleResult. After a failed call
                // this map may be empty or only partly filled.
                parseResult(verifBill, ruleResult, context);
            } else {
                // A bill whose configuration was not found in cfgResultMap, or whose
                // coordapplyconf is empty, is collected for the separate no-deal save.
                noDealList.add(verifBill);
                iterator.remove();
            }
        }
        return sceneResultMap;
    }

    /**
     * Groups the bills by entity type and reloads each group from the database by id. The
     * inherited checkPreDealResultAndEffect therefore works on the stored state rather than on the
     * in-memory objects.
     */
    private void autoDealBills(EmployeeCoordContext context, List<DynamicObject> autoDealBills) {
        if (!CollectionUtils.isEmpty(autoDealBills)) {
            Map<String, List<DynamicObject>> autoDealBillMap =
                    autoDealBills.stream().collect(Collectors.groupingBy(bill -> bill.getDataEntityType().getName()));
            for (Map.Entry<String, List<DynamicObject>> entry : autoDealBillMap.entrySet()) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entry.getKey());
                Long[] ids = entry.getValue().stream().map(ele -> ele.getLong("id")).toArray(Long[]::new);
                // The reload makes the saves done earlier in this flow a precondition: changes
                // that were never saved would not be seen here.
                DynamicObject[] results = serviceHelper.loadDynamicObjectArray(ids);
                for (DynamicObject bill : results) {
                    // On a retry run, each reloaded bill's retrytimes counter goes up by one
                    // before it is passed on.
                    if (context.isBillRetry()) {
                        bill.set("retrytimes", bill.getInt("retrytimes") + 1); //重试次数加1
                    }
                }
                // The inherited pre-deal check and effect step receive this group's reloaded bills
                // as a list.
                checkPreDealResultAndEffect(serviceHelper, Lists.newArrayList(results));
            }
            LOG.info("autoDealBills_after2");
            costTimeHelper.logCostKey(HRLogTypeEnum.TYPE_HRCOORD_AUTODEALBILL.getMainTypeKey(), true,
                    HRLogTypeEnum.TYPE_HRCOORD_AUTODEALBILL.getSubTypeKey() + "autoDealBills.size：" + autoDealBills.size());
        }
    }

    /**
     * Merges each bill's engine output with its original input and runs the strategy rule on the
     * merged map. It then gives VERIF_DEAL bills a number and a name, and moves bills resolved as
     * needing no action into noDealList and out of verifBills.
     */
    private void handleStrategy(EmployeeCoordContext context,
            Map<Long, Pair<DynamicObject, DynamicObject>> cfgResultMap,
            Map<DynamicObject, Map<String, Object>> verifBills,
            Map<DynamicObject, SceneResult> sceneResultMap, List<DynamicObject> noDealList) {
        //调用规则引擎的策略
        Map<DynamicObject, Map<String, Object>> newVerifBills = Maps.newHashMapWithExpectedSize(verifBills.size());
        // Defaults are merged first and matched rule rows after them, and the original input is
        // merged last so that it overrides both. Example: a default {x:1}, a rule row {x:2} and an
        // input {x:3} give x=3.
        for (Map.Entry<DynamicObject, Map<String, Object>> entry : verifBills.entrySet()) {
            Map<String, Object> value = Maps.newHashMapWithExpectedSize(entry.getValue().size());
            // A bill with no entry here, or whose entry is null because callRuleEngine found no
            // field rules, contributes only its original input.
            SceneResult sceneResult = sceneResultMap.get(entry.getKey());
            if (sceneResult != null) {
                for (PolicyResult policyResult : sceneResult.getPolicyResults()) {
                    for (Map<String, Object> defaultMap : policyResult.getDefaultResultList()) {
                        value.putAll(defaultMap);
                    }
                    for (RuleResult ruleResult : policyResult.getRuleResults()) {
                        for (Map<String, Object> ruleResultMap : ruleResult.getMatchResultList()) {
                            value.putAll(ruleResultMap);
                        }
                    }
                }
            }
            value.putAll(entry.getValue());
            // 先把策略执行需要的规则结果传递给对应的传入参数
            newVerifBills.put(entry.getKey(), value);
        }
        // Sets dealway or dealresult, the strategy snapshot and any failmsg directly on the bill
        // objects that are keys of newVerifBills, which are the same objects as the keys of
        // verifBills.
        callRuleEngineByStrategy(newVerifBills, cfgResultMap);
        for (Map.Entry<DynamicObject, Map<String, Object>> entry : verifBills.entrySet()) {
            DynamicObject verifBill = entry.getKey();
            String dealWay = verifBill.getString("dealway");
            String dealresult = verifBill.getString("dealresult");
            // Bills already marked FAIL get neither a number nor a name and are not moved to
            // noDealList.
            if (!VerifBillDealResultEnum.FAIL.getValue().equalsIgnoreCase(dealresult)) {
                if (VerifBillDealWayEnum.VERIF_DEAL.getValue().equals(dealWay)) {
                    // 需要核定的单据生成编号和名称
                    DynamicObject cooRdBizObject = (DynamicObject)context.getCoordObjectMap()
                            .get(verifBill.getString("coordbizobject.number"));
                    //生成单据编号
                    CodeRuleInfo codeRule =
                            CodeRuleServiceHelper.getCodeRule(verifBill.getDataEntityType().getName(), verifBill, null);
                    // The number comes from the code rule configured for the bill's entity type
                    // and is computed from the bill's current field values.
                    verifBill.set("billno", CodeRuleServiceHelper.getNumber(codeRule, verifBill));
                    //编号_姓名_变动
                    DynamicObject rulePara = verifBill.getDynamicObject("coordruleparam");
                    // Builds the name in the form empnumber_name_actionname_objecttypename from
                    // the rule parameter's snapshot and the biz object found on the context by
                    // number.
                    StringBuilder name = new StringBuilder(rulePara.getString("employeev.empnumber"));
                    name.append("_").append(rulePara.getString("employeev.name"));
                    name.append("_").append(rulePara.getString("chgaction_z.name"));
                    //业务对象类型名称
                    name.append("_").append(cooRdBizObject.getString("objectype.name"));
                    verifBill.set("name", new LocaleString(name.toString()));
                }
                //无需处理的单到最后一起处理
                if (VerifBillDealResultEnum.NO_NEED.getValue().equals(dealresult)) {
                    // NO_NEED can come from the bill's default deal way through parseResult, or
                    // from a strategy result of "0".
                    noDealList.add(verifBill);
                }
            }
        }

        // 无需提交的单据
        for (DynamicObject dynamicObject : noDealList) {
            // Removing a bill that is already absent does nothing, so bills that earlier steps put
            // into noDealList are harmless here.
            verifBills.remove(dynamicObject);
        }
    }

    /**
     * Groups the bills by entity type, because the workflow check and the submit operation both
     * work per entity type. All bills, including failed ones, are saved once more at the
     * AFTER_BILL_SUBMIT stage.
     */
    private void submitBills(EmployeeCoordContext context, List<DynamicObject> submitDealBills) {
        if (!CollectionUtils.isEmpty(submitDealBills)) {
            Map<String, List<DynamicObject>> submitDealBillMap =
                    submitDealBills.stream().collect(Collectors.groupingBy(bill -> bill.getDataEntityType().getName()));
            for (Map.Entry<String, List<DynamicObject>> entry : submitDealBillMap.entrySet()) {
                // An entity type with no process definition cannot be submitted, so all of its
                // bills are marked FAIL and the submit call is skipped for that group.
                Boolean hasProcDef = WorkflowServiceHelper.existProcDefByEntityNumber(entry.getKey());
                if (!hasProcDef) {
                    String errMsg = ResManager.loadKDString("无可用的流程，请检查工作流配置。", "AbstractEmployeeCoordService_7",
                            "hrmp-hbp-business");
                    entry.getValue().forEach(bill -> {
                        bill.set("failmsg", errMsg);
                        bill.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
                    });
                    continue;
                } else {
                    // DEALING is set before the submit. A bill whose submit fails is changed to
                    // FAIL below, and every other bill keeps DEALING.
                    entry.getValue().forEach(
                            bill -> bill.set("dealresult", VerifBillDealResultEnum.DEALING.getValue()));
                }
                String submitMsg = ResManager.loadKDString("提交核定单异常", "AbstractEmployeeCoordService_4", "hrmp-hbp-business");
                // These option variables are set so that the submit operation skips its right and
                // data-permission checks.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
                operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                        entry.getKey(), entry.getValue().toArray(new DynamicObject[0]), operateOption);
                // A result that is null or unsuccessful triggers per-bill error handling.
                if (submitResult == null || !submitResult.isSuccess()) {
                    if (submitResult != null) {
                        List<IOperateInfo> errorList = submitResult.getAllErrorOrValidateInfo();
                        if (errorList != null && !errorList.isEmpty()) {
                            // Errors are grouped by primary key. A bill with no matching error
                            // keeps DEALING even when the overall result failed.
                            Map<Object, List<IOperateInfo>> errorMap =
                                    errorList.stream().collect(Collectors.groupingBy(IOperateInfo::getPkValue));
                            entry.getValue().forEach(bill -> {
                                // The messages for one bill are joined with no separator, so each
                                // bill gets a single failure text.
                                List<IOperateInfo> operateInfoList = errorMap.get(bill.getLong("id"));
                                if (!CollectionUtils.isEmpty(operateInfoList)) {
                                    bill.set("failmsg", operateInfoList.stream().map(IOperateInfo::getMessage)
                                            .collect(Collectors.joining("")));
                                    bill.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
                                }
                            });
                        }
                    } else {
                        // With no result at all there is no per-bill detail, so every bill in the
                        // group gets the generic submit-failure message.
                        entry.getValue().forEach(bill -> {
                            bill.set("failmsg", submitMsg);
                            bill.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
                        });
                    }
                }
            }
            // This save stores DEALING or FAIL and the failure texts for every bill in the submit
            // list.
            saveVerifBills(submitDealBills.toArray(new DynamicObject[0]), VerifBillStageEnum.AFTER_BILL_SUBMIT,
                    context); //再次更新核定处理结果和失败信息
            costTimeHelper.logCostKey(HRLogTypeEnum.TYPE_HRCOORD_SUBMITBILL.getMainTypeKey(), true,
                    HRLogTypeEnum.TYPE_HRCOORD_SUBMITBILL.getSubTypeKey() + "submitDealBills.size：" + submitDealBills.size());
        }
    }

    /**
     * Writes the keep-old values collected in ruleResult onto the bill and keeps the bill's deal
     * result, and records the raw map. Any exception is stored as a failmsg with a prefix rather
     * than thrown.
     */
    private void parseResult(DynamicObject verifBill, Map<String, Object> ruleResult,
            EmployeeCoordContext context) {
        try {
            LOG.info("{}({})parseResult_billId:{},ruleResult:{}",
                    HRLogTypeEnum.TYPE_HRCOORD_MATCHBIZOBJECT.getMainTypeKey(),
                    HRLogTypeEnum.TYPE_HRCOORD_MATCHBIZOBJECT.getSubTypeKey(), verifBill.getPkValue(), ruleResult);
            // dealway and dealresult are read before setVerifBill runs and dealresult is written
            // back afterwards, so the result chosen here replaces anything that setVerifBill put
            // into it.
            String dealWay = verifBill.getString("dealway");
            String dealresult = verifBill.getString("dealresult");
            // A bill whose deal way is NO_NEED and which has not failed is resolved as NO_NEED at
            // this point.
            if (!VerifBillDealResultEnum.FAIL.getValue().equalsIgnoreCase(dealresult) && VerifBillDealWayEnum.NO_NEED
                    .getValue().equals(dealWay)) {
                dealresult = VerifBillDealResultEnum.NO_NEED.getValue();
            }
            // Copies the result map onto the bill's properties. The third argument is true here
            // and also in callRuleEngine.
            HRCoordServiceHelper.setVerifBill(verifBill, ruleResult, true);
            // A blank value is not written, which leaves the field as setVerifBill left it.
            if (!StringUtils.isBlank(dealresult)) {
                verifBill.set("dealresult", dealresult);
            }
            // Stores the raw result as base64 only when it holds entries. An empty map leaves any
            // earlier value in place.
            if (!ruleResult.isEmpty()) {
                verifBill.set("resultbase64", SerializationUtils.serializeToBase64(ruleResult)); //记录rule原始结果
            }
        } catch (Exception ex) {
            // The error is logged and stored on the bill. The calling loop goes on to the next
            // bill.
            LOG.error("{}({})Error occurs when parseResult:{}",
                    HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getMainTypeKey(),
                    HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getSubTypeKey(), verifBill.getPkValue(), ex);
            verifBill.set("failmsg",
                    ResManager.loadKDString("解析规则结果:", "AbstractEmployeeCoordService_3", "hrmp-hbp-business") + ex.getMessage());
        }
    }

    /**
     * Calls the value policies of one scheme, applies their results to the bill right away, and
     * then reuses ruleResult to collect the keep-old values, which parseResult applies later. It
     * returns null without changing the bill when the context has no field rules for the scheme.
     */
    private SceneResult callRuleEngine(EmployeeCoordContext context, String tenantId, Entry<DynamicObject, Map<String, Object>> entry,
            DynamicObject rule, Map<String, Object> ruleResult) {
        //规则引擎调用入参到结果
        List<DynamicObject> fieldRules = context.getFieldRuleMap(rule.getLong("id"));
        // Field rules are cached on the context by matchCoordRuleAndStrategyOfOrg. They are
        // missing when the scheme loaded but has no field rules, and in that case the bill is
        // still marked TO_DEAL.
        if (fieldRules == null) {
            // 异常情况服务端日志
            LOG.warn("{}({})callRuleEngine_notMatchRuleID:{}", HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getMainTypeKey(),
                    HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getSubTypeKey(), rule.getLong("id"));
            return null;
        }
        // 把保持原值策略配置中保持原值字段（原始配置）
        Map<String, String> keepFieldRuleMap = Maps.newLinkedHashMapWithExpectedSize(fieldRules.size());
        // These maps start empty and are filled by matchOldValueField with the entity.field to
        // alias.field mapping and with the list of fields per entity.
        Map<String, List<String>> keepOldFieldMap = Maps.newLinkedHashMapWithExpectedSize(fieldRules.size());
        // The same request map is reused later for the keep-old call, which replaces its
        // executePolicyIds.
        Map<String, Object> requestMap = new HashMap<>(16);
        requestMap.put("tenantId", tenantId);
        requestMap.put("cloudId", context.getCloudId());
        requestMap.put("bizApp", context.getBizApp());
        requestMap.put("sceneNumber", this.sceneNumber());
        // The business-unit number sent to the engine is taken from the scheme's creating org.
        requestMap.put("buNumber", rule.getString("createorg.number"));

        requestMap.put("inputParams", entry.getValue());
        // Each field rule adds its value policy id. Duplicate ids are kept as they are.
        List<Long> executePolicyIds = Lists.newArrayListWithCapacity(fieldRules.size());
        for (DynamicObject fieldRule : fieldRules) {
            executePolicyIds.add(fieldRule.getLong("valuepolicy.id"));
        }
        requestMap.put("executePolicyIds", executePolicyIds);
        // Sends the bill's full input map together with the chosen policies to the brm rule
        // service.
        Map<String, Object> valueResponse = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("brm",
                "IBRMRuleService", "callRuleEngine", requestMap);
        LOG.info("{}({})callRuleEngineForOriginal_billId:{},valueResponse:{}",
                HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getMainTypeKey(),
                HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getSubTypeKey(), entry.getKey().getPkValue(),
                valueResponse);
        // resolveResult throws when the response code is not "200", and the catch in
        // matchEngineRule handles that.
        SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(valueResponse);
        // 解析协作规则结果
        resolveResult(context, sceneResult, ruleResult);
        // The field values are written onto the bill at this point, which is why ruleResult can be
        // cleared and reused for the keep-old values.
        HRCoordServiceHelper.setVerifBill(entry.getKey(), ruleResult, true);
        //解析保持原值字段，并从已有档案中取原值
        ruleResult.clear();
        // Fills the two keep-old maps, evaluating any keep-old policies with the same request. It
        // throws when that evaluation returns a code other than "200".
        matchOldValueField(context, fieldRules, keepFieldRuleMap, keepOldFieldMap, requestMap);
        // Fetches existing business records and puts one value per kept field into ruleResult
        // under its alias key.
        matchOldValue(entry, ruleResult, keepFieldRuleMap, keepOldFieldMap);
        // The returned scene result is what handleStrategy merges into the strategy input.
        return sceneResult;
    }

    /**
     * 执行处理策略规则，根据结果设置核定单的处理方式
     */
    private void callRuleEngineByStrategy(Map<DynamicObject, Map<String, Object>> verBillMap,
            Map<Long, Pair<DynamicObject, DynamicObject>> cfgResultMap) {
        // Builds one request for each bill whose configuration has a strategy, and sends all of
        // them in a single batch call. The bill id is sent as serialNumber so that each response
        // can be matched back to its bill.
        List<Map<String, Object>> resMapList = Lists.newArrayListWithExpectedSize(verBillMap.size());
        for (Entry<DynamicObject, Map<String, Object>> entry : verBillMap.entrySet()) {
            DynamicObject verifBill = entry.getKey();
            // Looks up the configuration by reference id first and by raw id second, as
            // matchEngineRule does.
            Pair<DynamicObject, DynamicObject> pair =
                    cfgResultMap.get(verifBill.getLong("coordapplyconf.id"));
            if (pair == null) {
                pair =
                        cfgResultMap.get(verifBill.getLong("coordapplyconf"));
            }
            if (pair == null || pair.getValue() == null) {
                continue;
            }
            DynamicObject strategy = pair.getValue();
            if (strategy == null) {
                continue;
            }
            // Records the strategy's current log on the bill, even when the strategy call later
            // fails for that bill.
            verifBill.set("coordstrategysnap", strategy.get("currentlog")); //生成单据时处理策略日志快照

            // The app and scene are taken from the strategy's biz object, not from the context,
            // and only the strategy's own policy is run.
            Map<String, Object> resMap = Maps.newHashMapWithExpectedSize(4);
            resMap.put("bizApp", strategy.getString("coordbizobject.coordapp.number"));
            resMap.put("sceneNumber", strategy.getString("coordbizobject.policyscene.number"));
            resMap.put("buNumber", strategy.getString("createorg.number"));
            resMap.put("inputParams", entry.getValue());
            resMap.put("executePolicyIds", Lists.newArrayList(strategy.getLong("policy.id")));
            // serialNumber is the only link between a batch response and its bill.
            resMap.put("serialNumber", verifBill.getString("id"));
            resMapList.add(resMap);
        }
        // When no bill has a strategy the remote call is skipped, and deal ways stay as they were
        // set earlier.
        if (resMapList.isEmpty()) {
            LOG.info("{}({})batchCallRuleEngineDif_strategy_isEmpty",
                    HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getMainTypeKey(),
                    HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getSubTypeKey());
            return;
        }
        // Returns one response per request. Each response is keyed back to its bill through its
        // serial number.
        List<Map<String, Object>> valueResponseList = (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService(
                "brm", "IBRMRuleService", "batchCallRuleEngineDif", resMapList);
        // 执行失败的核定单及错误信息
        Map<String, String> errorMsgMap = Maps.newHashMapWithExpectedSize(valueResponseList.size());
        // 策略规则结果值
        Map<String, Map<Long, String>> strategyResultMap = Maps.newHashMapWithExpectedSize(valueResponseList.size());
        for (Map<String, Object> valueResponse : valueResponseList) {
            SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(valueResponse);
            String serialNumber = sceneResult.getSerialNumber();
            // A response code other than "200" records the error message, or the response
            // description when the message is empty, under the bill's id.
            if (!"200".equals(sceneResult.getResponseCode())) {
                String errorMsg = sceneResult.getErrorMsg();
                if (HRStringUtils.isEmpty(errorMsg)) {
                    errorMsg = sceneResult.getResponseDesc();
                }
                errorMsgMap.put(serialNumber, errorMsg);
            } else {
                // For each policy, the last rule row's coordstrategy value wins, and a non-empty
                // default result then replaces it. Example: rows give "2" then "1", and the
                // default gives "0", so the policy maps to "0".
                Map<Long, String> resultMap = Maps.newHashMapWithExpectedSize(sceneResult.getPolicyResults().size());
                strategyResultMap.put(serialNumber, resultMap);
                for (PolicyResult policyResult : sceneResult.getPolicyResults()) {
                    Long policyId = policyResult.getPolicyId();
                    List<RuleResult> ruleResults = policyResult.getRuleResults();
                    for (RuleResult ruleResult : ruleResults) {
                        Map<String, Object> matchResults = ruleResult.getMatchResults();
                        // Assumes coordstrategy is a String. A rule row that lacks the key maps
                        // the policy to null.
                        String value = (String)matchResults.get("coordstrategy");
                        resultMap.put(policyId, value);
                    }
                    // 有默认结果时以默认结果为准
                    Map<String, Object> defaultResults = policyResult.getDefaultResults();
                    // A non-empty default result takes precedence over the matched rows, because
                    // it is written after them.
                    if (defaultResults != null && !defaultResults.isEmpty()) {
                        resultMap.put(policyId, (String)defaultResults.get("coordstrategy"));
                    }
                }
            }
        }
        // Only failmsg is set for failed bills. Their dealresult is left as it was, so they still
        // go through the later deal steps.
        if (!errorMsgMap.isEmpty()) {
            LOG.error("callRuleEngineByStrategy_error:{}", errorMsgMap);
            String errMsg =
                    ResManager.loadKDString("协作处理策略规则执行异常：未执行出处理策略，请检查配置。", "AbstractEmployeeCoordService_6", "hrmp-hbp-business");
            for (Entry<DynamicObject, Map<String, Object>> entry : verBillMap.entrySet()) {
                DynamicObject verifBill = entry.getKey();
                // The bill id as a string is the same serialNumber that was sent in the request.
                if (errorMsgMap.containsKey(verifBill.getString("id"))) {
                    verifBill.set("failmsg", errMsg);
                }
            }
        }
        for (Entry<DynamicObject, Map<String, Object>> entry : verBillMap.entrySet()) {
            DynamicObject verifBill = entry.getKey();
            Pair<DynamicObject, DynamicObject> pair =
                    cfgResultMap.get(verifBill.getLong("coordapplyconf.id"));
            if (pair == null) {
                pair =
                        cfgResultMap.get(verifBill.getLong("coordapplyconf"));
            }
            if (pair == null || pair.getValue() == null) {
                continue;
            }
            DynamicObject strategy = pair.getValue();
            if (strategy == null) {
                continue;
            }
            // A bill whose call failed, or which returned no policies, keeps its earlier deal way.
            Map<Long, String> resultMap = strategyResultMap.get(verifBill.getString("id"));
            if (resultMap == null || resultMap.isEmpty()) {
                continue;
            }
            // The strategy's own policy id selects the value. That value is written to the bill's
            // dealway property.
            String policyType = resultMap.get(strategy.getLong("policy.id"));
            verifBill.set("dealway", policyType);
            // A strategy value of "0" resolves the bill to NO_NEED, and handleStrategy then moves
            // it to the no-deal save.
            if ("0".equals(policyType)) {
                verifBill.set("dealresult", VerifBillDealResultEnum.NO_NEED.getValue());
            }
        }
    }

    /**
     * For each policy result that says to keep the old value, turns every recorded path of the
     * form entity.field.alias into a mapping entry and into a field to fetch. The paths are built
     * by parseKeepOldField, so fieldArr holds the entity, the field and the alias in that order.
     */
    private void parseKeepOldResult(List<DynamicObject> fieldRules,
            Map<String, String> keepFieldRuleMap, Map<String, List<String>> keepOldFieldMap,
            Map<Long, List<String>> keepOLdPolicyMap, SceneResult sceneResult) {
        // Each policy gets its own flag, so a keep-old answer from one policy never enables the
        // paths of another.
        sceneResult.getPolicyResults().forEach(result -> {
            AtomicBoolean isKeepOldValue = new AtomicBoolean(false);
            result.getRuleResults()
                    .forEach(ruleResult -> parseMatchResult(isKeepOldValue, ruleResult.getMatchResultList()));

            // Default rows are looked at only when no matched rule row has already set the flag.
            if (!isKeepOldValue.get()) {
                // 匹配没有结果走default
                parseMatchResult(isKeepOldValue, result.getDefaultResultList());
            }
            if (!isKeepOldValue.get()) {
                return;
            }
            // Paths are looked up by the policy id of the result. A policy that has no recorded
            // paths contributes nothing.
            List<String> fullPatchList = keepOLdPolicyMap.get(result.getPolicyId());
            if (CollectionUtils.isEmpty(fullPatchList)) {
                return;
            }
            fullPatchList.stream().forEach(fullPatch -> {
                if (StringUtils.isBlank(fullPatch)) {
                    return;
                }
                // Example: "ent.fld.al" splits into ent, fld and al, so keepFieldRuleMap maps
                // "ent.fld" to "al.fld" and keepOldFieldMap[ent] gains fld.
                String[] fieldArr = fullPatch.split("\\.");
                // The target key "alias.field" is later used as the key in ruleResult for the
                // value taken from the existing record.
                keepFieldRuleMap.put(fieldArr[0] + "." + fieldArr[1], fieldArr[2] + "." + fieldArr[1]);

                // Creates the field list for an entity the first time that entity appears, sized
                // by the number of field rules.
                List<String> keepOldFieldList = keepOldFieldMap.computeIfAbsent(fieldArr[0],
                        ky -> Lists.newArrayListWithExpectedSize(fieldRules.size()));

                keepOldFieldList.add(fieldArr[1]);
            });
        });
    }

    /**
     * Sets the flag when any row has field equal to iskeepoldvalue, compared without regard to
     * case, and a value that parses as true. The flag is only ever set, never cleared.
     */
    private void parseMatchResult(AtomicBoolean isKeepOldValue, List<Map<String, Object>> defaultResultList) {
        defaultResultList.forEach(ruleResult -> {
            // Rows whose field key is missing, empty or different are ignored.
            Object keepOldValueObj = ruleResult.get("field");
            if (ObjectUtils.isEmpty(keepOldValueObj) || !"iskeepoldvalue".equalsIgnoreCase(
                    String.valueOf(keepOldValueObj))) {
                // 当前行非保持原值结果
                return;
            }
            // Boolean.parseBoolean accepts only "true", in any case, so any other value leaves the
            // flag unchanged.
            if (Boolean.parseBoolean(String.valueOf(ruleResult.get("value")))) {
                isKeepOldValue.set(true);
            }
        });
    }

    /**
     * Asks the bill's biz object service for the existing records of each entity that has kept
     * fields. It records the ids of those records on the bill and puts one value per kept field
     * into ruleResult under its alias key.
     */
    private void matchOldValue(Entry<DynamicObject, Map<String, Object>> entry,
            Map<String, Object> ruleResult,
            Map<String, String> keepFieldRuleMap, Map<String, List<String>> keepOldFieldMap) {
        // With no keep-old fields at all the remote lookup is skipped, and ruleResult stays empty.
        if (keepOldFieldMap.isEmpty()) {
            // 未配置保持原值字段
            return;
        }
        // Adds "id" to the field list of the bill's own entity, creating the list if needed, so
        // that the ids of the matching records come back. This changes keepOldFieldMap, which is
        // walked again below.
        List<String> list = keepOldFieldMap.computeIfAbsent(entry.getKey().getString("coordbizobject.number"),
                ky -> Lists.newArrayList());
        list.add("id");
        // key-entityNumber value-需要保持原字段number
        Map<String, List<String>> requestMap = Maps.newHashMapWithExpectedSize(keepOldFieldMap.size());
        // The lists are copied so that the service receives lists separate from the ones this
        // method goes on to read.
        for (Entry<String, List<String>> propEntry : keepOldFieldMap.entrySet()) {
            requestMap.put(propEntry.getKey(), Lists.newArrayList(propEntry.getValue()));
        }

        // When the service fails, it marks the bill and throws, and the exception reaches
        // matchEngineRule through callRuleEngine.
        Map<String, List<DynamicObject>> bizObjectMap = matchExistBizObjectsService(entry.getKey(), requestMap);
        LOG.info("{}({})matchExistBizObjectsService_billId:{},requestMap:{}",
                HRLogTypeEnum.TYPE_HRCOORD_MATCHBIZOBJECT.getMainTypeKey(),
                HRLogTypeEnum.TYPE_HRCOORD_MATCHBIZOBJECT.getSubTypeKey(), entry.getKey().getPkValue(),
                keepOldFieldMap);
        LOG.debug("{}({})matchExistBizObjectsService_valueResponse:{}",
                HRLogTypeEnum.TYPE_HRCOORD_MATCHBIZOBJECT.getMainTypeKey(),
                HRLogTypeEnum.TYPE_HRCOORD_MATCHBIZOBJECT.getSubTypeKey(), bizObjectMap);
        if (CollectionUtils.isEmpty(bizObjectMap)) {
            return;
        }
        // 获取当前核定单业务实体已关联的业务单据id
        Set<Long> bizObjIdList = Sets.newHashSetWithExpectedSize(bizObjectMap.size());
        // Only records of the bill's own entity supply ids. The entity numbers are compared
        // without regard to case.
        bizObjectMap.entrySet().forEach(bizEntry -> {
            // 只取当前核定单对应的业务实体
            if (bizEntry.getKey().equalsIgnoreCase(entry.getKey().getString("coordbizobject.number"))) {
                bizObjIdList.addAll(bizEntry.getValue().stream().map(bizObj -> bizObj.getLong("id"))
                        .collect(Collectors.toSet()));
            }
        });
        // When no own-entity record matched, no values are filled and olddatarelated is left
        // unchanged.
        if (CollectionUtils.isEmpty(bizObjIdList)) {
            return;
        }
        // Stores the matched record ids as a comma-separated list.
        entry.getKey().set("olddatarelated", StringUtils.join(bizObjIdList.toArray(), ","));
        keepOldFieldMap.entrySet().forEach(keepEntry -> {
            String entityNumber = keepEntry.getKey();
            List<DynamicObject> bizObjectList = bizObjectMap.get(entityNumber);
            List<String> keepOldFieldList = keepEntry.getValue();
            if (CollectionUtils.isEmpty(keepOldFieldList)) {
                return;
            }
            // Entity metadata supplies the property type, which parseBizObjectValue uses to choose
            // how to read the value.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            for (String keepFiled : keepOldFieldList) {
                String fieldPatch = entityNumber + "." + keepFiled;
                // The alias key comes from keepFieldRuleMap, keyed by entity.field.
                String alisFiled = keepFieldRuleMap.get(fieldPatch);
                if (StringUtils.isBlank(alisFiled)) {
                    break;
                }
                // getProperty returns the field's definition, and parseBizObjectValue reads the
                // value according to whether it is a basedata, multi-basedata or plain field.
                DynamicProperty dynamicProperty = dataEntityType.getProperty(keepFiled);
                parseBizObjectValue(ruleResult, bizObjectList, fieldPatch, alisFiled, dynamicProperty, keepFiled);
            }
        });
    }

    /**
     * Reduces one field across all matched records to a single value under the alias key. It
     * stores null when there are no records or no values, stores the value when every record
     * agrees, and throws when the records hold different values.
     */
    private void parseBizObjectValue(Map<String, Object> ruleResult,
            List<DynamicObject> bizObjectList, String fieldPatch, String alisFiled,
            DynamicProperty dynamicProperty, String keepFiled) {
        // A null or empty record list still puts the alias key into the map, with a null value.
        if (CollectionUtils.isEmpty(bizObjectList)) {
            ruleResult.put(alisFiled, null);
        } else {
            Set<Object> keepFiledValueSet = Sets.newHashSetWithExpectedSize(bizObjectList.size());
            // Basedata values are reduced to their primary key, so two records that point to the
            // same basedata item count as one value.
            if (dynamicProperty instanceof BasedataProp) {
                for (DynamicObject bizObject : bizObjectList) {
                    if (bizObject.containsProperty(keepFiled)) {
                        Object value = bizObject.get(keepFiled);
                        if (value instanceof DynamicObject) {
                            keepFiledValueSet.add(((DynamicObject)value).getPkValue());
                        } else {
                            keepFiledValueSet.add(value);
                        }
                    }
                }
            }
            // 多基础资料
            else if (dynamicProperty instanceof MulBasedataProp) {
                // For multi-basedata, each row contributes its fbasedataid.id, so a record holding
                // several items adds several values.
                for (DynamicObject bizObject : bizObjectList) {
                    if (bizObject.containsProperty(keepFiled)) {
                        DynamicObjectCollection mulBases = bizObject.getDynamicObjectCollection(keepFiled);
                        for (DynamicObject mulBase : mulBases) {
                            keepFiledValueSet.add(mulBase.get("fbasedataid.id"));
                        }
                    }
                }
            } else {
                // Plain fields are compared with the values' own equals. Records that lack the
                // property are skipped.
                for (DynamicObject bizObject : bizObjectList) {
                    if (bizObject.containsProperty(keepFiled)) {
                        keepFiledValueSet.add(bizObject.get(keepFiled));
                    }
                }
            }
            // An empty set means no record had the property, so the alias is set to null.
            if (keepFiledValueSet.isEmpty()) {
                ruleResult.put(alisFiled, null);
            } else if (keepFiledValueSet.size() == 1) {
                // Example: two records holding 10 and 10 collapse to {10}, so 10 is stored.
                // Records holding 10 and 11 go to the error branch instead.
                Object firstElement = Iterables.getFirst(keepFiledValueSet, null);
                ruleResult.put(alisFiled, firstElement);
            } else {
                // Differing values are an error. The exception ends the engine call for this bill
                // in matchEngineRule, where its message becomes the failmsg.
                String error = ResManager.loadKDString(
                        "执行已有档案保持原值规则时，匹配到多个有效的档案，且档案该字段值不一致，结果置空，请手动填充。",
                        "AbstractEmployeeCoordService_5", "hrmp-hbp-business");
                LOG.error("{}({})parseBizObjectValue_error,fieldPatch:{},error:{}",
                        HRLogTypeEnum.TYPE_HRCOORD_MATCHBIZOBJECT.getMainTypeKey(),
                        HRLogTypeEnum.TYPE_HRCOORD_MATCHBIZOBJECT.getSubTypeKey(), fieldPatch, error);
                throw new KDBizException(error);
            }
        }
    }

    /**
     * Registers the keep-old targets of every field rule that has isuseoldvalue checked. A target
     * without a policy is registered directly. Targets under a keep-old policy are evaluated
     * through the brm service, and only those the policy confirms are registered. The resulting
     * maps drive matchOldValue.
     */
    private void matchOldValueField(EmployeeCoordContext context,
            List<DynamicObject> fieldRules, Map<String, String> fieldRuleMap,
            Map<String, List<String>> keepOldFieldMap, Map<String, Object> requestMap) {
        // Maps each keep-old policy id to the full entity.field.alias paths that depend on it.
        Map<Long, List<String>> keepOLdPolicyMap = Maps.newHashMapWithExpectedSize(fieldRules.size());
        for (DynamicObject fieldRule : fieldRules) {
            // Field rules without the old-value flag take no part in keep-old handling.
            if (!fieldRule.getBoolean("isuseoldvalue")) {
                // 未勾选原值，不处理
                continue;
            }
            // The biz field cache is filled in matchCoordRuleAndStrategyOfOrg. Fields missing from
            // it are skipped.
            DynamicObject cooRdBizField = context.getBizFieldMap(fieldRule.getLong("coordbizfield.id"));
            if (cooRdBizField == null) {
                continue;
            }
            // A field group lists its fields in realfields as a comma-separated string. Every
            // listed field is registered with the group's own alias and number as the alias and
            // the entity.
            if (cooRdBizField.getBoolean("isfieldgroup")) {
                // 字段组解析
                String alias = cooRdBizField.getString("fieldalias");
                String entityNumber = cooRdBizField.getString("number");
                String realFields = cooRdBizField.getString("realfields");
                if (StringUtils.isBlank(realFields)) {
                    continue;
                }
                // Example: realfields "a,b" with alias "g" and number "e" registers e.a.g and
                // e.b.g.
                String[] fieldNumberArr = realFields.split(",");
                Arrays.stream(fieldNumberArr)
                        .forEach(field -> parseKeepOldField(fieldRules, fieldRuleMap, keepOldFieldMap, keepOLdPolicyMap,
                                fieldRule, field, alias, entityNumber));
                continue;
            }
            // A single field takes its alias from its field group and its entity from the group's
            // basedata.
            String fieldNumber = cooRdBizField.getString("number");
            // Assumes the field's group is cached on the context and that the group has a basedata
            // reference.
            DynamicObject group = context.getFieldGrpMap(cooRdBizField.getLong("group.id"));
            String alias = group.getString("alias");
            // 基础资料字段
            DynamicObject baseData = group.getDynamicObject("basedata");
            String entityNumber = baseData.getString("number");
            parseKeepOldField(fieldRules, fieldRuleMap, keepOldFieldMap, keepOLdPolicyMap, fieldRule, fieldNumber,
                    alias, entityNumber);
        }
        // When every keep-old target is unconditional, the policy call is not needed.
        if (keepOLdPolicyMap.isEmpty()) {
            // 未配置策略不请求
            return;
        }
        // Replaces the value-policy list in the shared request map with the keep-old policies. The
        // other request entries are reused as they are.
        requestMap.put("executePolicyIds", new ArrayList<>(keepOLdPolicyMap.keySet()));
        // Calls callRuleEngineForOriginal on the brm rule service with the adjusted request.
        Map<String, Object> keepValueResponse = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("brm",
                "IBRMRuleService", "callRuleEngineForOriginal", requestMap);
        LOG.info("{}({})KeepOldValue_callRuleEngineForOriginal_requestMap:{},valueResponse:{}",
                HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getMainTypeKey(),
                HRLogTypeEnum.TYPE_HRCOORD_CALLRULEENGINE.getSubTypeKey(), keepOLdPolicyMap, keepValueResponse);
        SceneResult keepValueResult = RuleEngineResponseUtils.transferToSceneResult(keepValueResponse);
        // Any response code other than "200" throws, so one failure here fails the whole engine
        // step for the bill.
        if (!"200".equals(keepValueResult.getResponseCode())) {
            Object errorMsg = keepValueResult.getErrorMsg();
            if (errorMsg == null) {
                errorMsg = keepValueResult.getResponseDesc();
            }
            throw new KDBizException(String.valueOf(errorMsg));
        }
        // Only the paths whose policy answers keep-old are added to the maps.
        parseKeepOldResult(fieldRules, fieldRuleMap, keepOldFieldMap, keepOLdPolicyMap, keepValueResult);
    }

    /**
     * A field rule with a keep-old policy id above 0 is deferred: its path is stored under that
     * policy for later evaluation. Otherwise the field is registered right away in both maps.
     */
    private void parseKeepOldField(List<DynamicObject> fieldRules, Map<String, String> fieldRuleMap,
            Map<String, List<String>> keepOldFieldMap, Map<Long, List<String>> keepOLdPolicyMap,
            DynamicObject fieldRule, String fieldNumber, String alias, String entityNumber) {
        // Example: policy 0 with entity "e", field "f" and alias "a" puts "e.f" mapped to "a.f"
        // and adds f to e's list.
        Long keepOLdPolicyId = fieldRule.getLong("keepoldpolicy.id");
        String fullPatch = entityNumber + "." + fieldNumber + "." + alias;
        // The policy id is compared with 0, so any id that is 0 or below means the field is kept
        // without a policy.
        if (keepOLdPolicyId > 0) {
            List<String> fullPatchList = keepOLdPolicyMap.computeIfAbsent(keepOLdPolicyId,
                    ky -> Lists.newArrayListWithExpectedSize(fieldRules.size()));
            fullPatchList.add(fullPatch);
        } else {
            // This builds the same key form that parseKeepOldResult builds after a policy confirms
            // keep-old.
            fieldRuleMap.put(entityNumber + "." + fieldNumber, alias + "." + fieldNumber);
            List<String> keepOldFieldList = keepOldFieldMap.computeIfAbsent(entityNumber,
                    ky -> Lists.newArrayListWithExpectedSize(fieldRules.size()));
            keepOldFieldList.add(fieldNumber);
        }
    }

    /**
     * Loads the change records selected by the context filters and, on a normal run, drops those
     * that already have a rule parameter. It then sorts them per employee by effective time and
     * event sequence, and on a time-cursor run extends the batch end so that one employee's
     * records are never split across batches.
     */
    @Override
    protected List<DynamicObject> querySortChgRecords(EmployeeCoordContext context) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(chgRecordEntityName());
        // Only id, employee, effect time and event sequence are read, which is all the sort and
        // the batch boundary need.
        DynamicObject[] chgRecords =
                serviceHelper.queryOriginalArray("id,employee.id,effecttime,eventseq", context.getFilters().toArray(new QFilter[0]));
        if (ArrayUtils.isEmpty(chgRecords)) {
            return Collections.emptyList();
        }
        // On a retry run, records that already have parameters are kept so that
        // generateRuleParamsFromChgRecord can reload and update them.
        if (!context.isBillRetry()) {
            // 非重试时跳过已生成规则入参的变动记录
            Map<Long, DynamicObject> chgRecordMap =
                    Arrays.stream(chgRecords).collect(Collectors.toMap(cr -> cr.getLong("id"), cr -> cr));

            // Each existing parameter removes its change record from the map, so only records that
            // have no parameter yet remain.
            HRBaseServiceHelper paramServiceHelper = new HRBaseServiceHelper(ruleParamEntityName());
            DynamicObject[] oldParams = paramServiceHelper.queryOriginalArray("chgrecordid",
                    new QFilter[] {new QFilter("chgrecordid", "in", chgRecordMap.keySet())});
            if (oldParams.length > 0) {
                for (DynamicObject oldParam : oldParams) {
                    chgRecordMap.remove(oldParam.getLong("chgrecordid"));
                }
                // The array is rebuilt only when something was removed. The map's order replaces
                // the query order, but the sort below sets the final order anyway.
                chgRecords = chgRecordMap.values().toArray(new DynamicObject[0]);
            }
        }
        // Employee ids are sorted ascending first, so all records of one employee end up next to
        // each other.
        List<DynamicObject> result = Arrays.stream(chgRecords).sorted((ele1, ele2) -> {
            long employeeId1 = ele1.getLong("employee.id");
            long employeeId2 = ele2.getLong("employee.id");
            if (employeeId1 != employeeId2) {
                return employeeId1 > employeeId2 ? 1 : -1;
            }

            // Effective times are compared ascending, with null sorting after any date. Two nulls,
            // or equal dates, fall through to the event sequence.
            Date effectTime1 = ele1.getDate("effecttime");
            Date effectTime2 = ele2.getDate("effecttime");
            if (effectTime1 != null || effectTime2 != null) {
                if (effectTime1 == null) {
                    return 1;
                } else if (effectTime2 == null) {
                    return -1;
                } else if (effectTime1.before(effectTime2)) {
                    return -1;
                } else if (effectTime1.after(effectTime2)) {
                    return 1;
                }
            }

            // An empty event sequence sorts first. Two non-empty sequences are compared as
            // strings, so "10" sorts before "9".
            String eventSeq1 = ele1.getString("eventseq");
            String eventSeq2 = ele2.getString("eventseq");
            if (StringUtils.isEmpty(eventSeq1) && StringUtils.isEmpty(eventSeq2)) {
                return 0;
            } else if (kd.bos.util.StringUtils.isEmpty(eventSeq1)) {
                return -1;
            } else if (kd.bos.util.StringUtils.isEmpty(eventSeq2)) {
                return 1;
            } else {
                return eventSeq1.compareTo(eventSeq2);
            }
        }).collect(Collectors.toList());

        //设置批次结束边界，同一员工的变动记录不拆分到不同批次
        int batchSize = batchSize();
        // Batch splitting applies only on a time-cursor run with more records than one batch
        // holds.
        if (context.isTimeCursor() && result.size() > batchSize) {
            // The employee of the last record inside the nominal batch marks the start of the run
            // that must not be cut.
            long employeeId = result.get(batchSize - 1).getLong("employee.id");
            // Example: batch size 3 with employees [1,1,2,2,2,3] starts at employee 2. Indexes 3
            // and 4 still belong to employee 2, and index 5 holds employee 3, so the batch end
            // becomes 5.
            for (int index = batchSize; index < result.size(); index++) {
                if (result.get(index).getLong("employee.id") != employeeId) {
                    context.setBatchEndIndex(index);
                    break;
                }
            }
            // When every remaining record belongs to the same employee, no boundary is found and
            // the whole list becomes the batch.
            if (context.getBatchEndIndex() == 0) {
                context.setBatchEndIndex(result.size());
            }
            return result;
        }
        return result;
    }

    /**
     * The three factory overloads give the inherited flow an EmployeeCoordContext, built from
     * filters, from filters with a time, or from filters with bills grouped by change record.
     */
    @Override
    protected EmployeeCoordContext newCoordContext(List<QFilter> filters) {
        return new EmployeeCoordContext(filters);
    }

    @Override
    protected EmployeeCoordContext newCoordContext(List<QFilter> filters, Date now) {
        return new EmployeeCoordContext(filters, now);
    }

    @Override
    protected EmployeeCoordContext newCoordContext(List<QFilter> filters,
            Map<Long, List<DynamicObject>> billsOfChgRecord) {
        return new EmployeeCoordContext(filters, billsOfChgRecord);
    }

    /**
     * The service is registered under this interface, which is also the type used by matchService.
     */
    @Override
    public Class<? extends HrDataCoordService> coordServiceInterface() {
        return EmployeeCoordService.class;
    }

    /**
     * Change records are read from this entity by querySortChgRecords and getVerBillMap.
     */
    @Override
    public String chgRecordEntityName() {
        return "hpfs_chgrecord";
    }

    /**
     * 获取人事变动记录，根据规则将其转化为规则引擎入参
     */
    protected Map<DynamicObject, Map<String, Object>> generateRuleParamsFromChgRecord(
            DynamicObject[] chgRecords, EmployeeCoordContext context) {

        // Produces one rule parameter per (change record id, sub key) cell, each paired with its
        // mapped input. On a retry run, existing parameters are reused and updated, and those with
        // no matching cell are expired and saved. Parameters for any remaining cells are created
        // empty and filled.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ruleParamEntityName());
        //已生成的规则入参
        HashBasedTable<Long, String, DynamicObject> engineParamMap = HashBasedTable.create();

        //构建id和chgRecord的映射
        Map<Long, DynamicObject> chgRecordMap = Maps.newHashMapWithExpectedSize(chgRecords.length);
        // Indexes the records by id so that the retry query and the decorator can reach them.
        for (DynamicObject chgRecord : chgRecords) {
            chgRecordMap.put(chgRecord.getLong("id"), chgRecord);
        }

        //如果是重试流程，则把旧的规则入参查出来
        if (context.isBillRetry()) {
            // On a retry run, the stored parameters of these change records are loaded in full and
            // keyed by record id and sub key.
            DynamicObject[] oldParams = serviceHelper.loadDynamicObjectArray(
                    new QFilter[] {new QFilter("chgrecordid", "in", chgRecordMap.keySet())});
            if (!ArrayUtils.isEmpty(oldParams)) {
                for (DynamicObject oldParam : oldParams) {
                    String subKey = oldParam.getString("subkey");
                    // A missing sub key is stored as "", so it lines up with the empty sub key
                    // used by the resolved table.
                    subKey = StringUtils.isEmpty(subKey) ? "" : subKey;
                    engineParamMap.put(oldParam.getLong("chgrecordid"), subKey, oldParam);
                }
            }
        }

        //需要重试但不需要处理的Param
        List<DynamicObject> noNeedList = new LinkedList<>();

        //先获取需要generate Params
        HashBasedTable<Long, String, Map<String, Object>> params =
                HRCoordServiceHelper.resolveChgRecordToMap(chgRecordMap.values(), context);

        // The optional decorator can change the resolved table, with the record map and the
        // context available to it, before parameter objects are built.
        CoordRuleParamDecorator ruleParamDecorator = context.getRuleParamDecorator();
        if (ruleParamDecorator != null) {
            ruleParamDecorator.decorate(params, chgRecordMap, context);
        }

        // Collects each parameter, both reused and new, with its mapped input map. This is the map
        // the caller receives.
        Map<DynamicObject, Map<String, Object>> resultMap = Maps.newHashMapWithExpectedSize(params.size());

        //组装ruleParam对象
        //对于重试流程，不重试的ruleParam记录failmessage后由verifBill收集
        //对于重试流程，重试的ruleParam更新后由verifBill收集
        //对于正常流程，正常流程创建的参数生成后由verifBill收集
        for (Table.Cell<Long, String, DynamicObject> cell : engineParamMap.cellSet()) {
            // Removing the cell from params means the loop below creates new parameters only for
            // cells that have no existing parameter.
            Map<String, Object> remove = params.remove(cell.getRowKey(), cell.getColumnKey());
            // An existing parameter with no resolved cell gets this message and is saved below
            // with the EXPIRE_OLD stage. It is not placed in resultMap.
            if (remove == null) {
                //已有的engineParam对应的chgRecord的数据状态不对，这种情况下把engineParam的failmessage设置并保存
                DynamicObject value = cell.getValue();
                value.set("failmessage", "no need to deal after retry");
                noNeedList.add(value);
            } else {
                //需要重发核定，重新渲染
                initRuleParam(cell.getValue(), remove, cell.getColumnKey(), context, resultMap);
            }
        }
        if (!CollectionUtils.isEmpty(noNeedList)) {
            // The expired parameters are passed to saveVerifBills even though they are parameter
            // entities.
            saveVerifBills(noNeedList.toArray(new DynamicObject[0]), VerifBillStageEnum.EXPIRE_OLD, context);
        }

        //生成新的params
        for (Table.Cell<Long, String, Map<String, Object>> cell : params.cellSet()) {
            // Cells left after the retry matching, or every cell on a normal run, get a fresh
            // unsaved parameter object.
            Map<String, Object> value = cell.getValue();
            String subKey = cell.getColumnKey();
            // generateVerifBills later finds these new objects through their from-database flag
            // and saves them in the new-parameter batch.
            DynamicObject result = serviceHelper.generateEmptyDynamicObject();
            //初始化参数实体
            initRuleParam(result, value, subKey, context, resultMap);
        }

        return resultMap;
    }

    //初始化参数实体
    protected void initRuleParam(DynamicObject ruleParam, Map<String, Object> value, String subKey,
            EmployeeCoordContext context, Map<DynamicObject, Map<String, Object>> resultMap) {
        //初始化实体表头
        Map<String, Object> entityParams = (Map<String, Object>)value.get("entityParams");
        // entityParams must hold the change record under "hpfs_chgrecord". A missing entry fails
        // on getLong.
        DynamicObject chgRecord = (DynamicObject)entityParams.get("hpfs_chgrecord");
        ruleParam.set("chgrecord", chgRecord);
        // The change record id is stored as a plain value as well as the reference, and the
        // parameter queries elsewhere filter on chgrecordid.
        ruleParam.set("chgrecordid", chgRecord.getLong("id"));
        ruleParam.set("employee", chgRecord.getDynamicObject("employee"));
        ruleParam.set("chgaction_z", chgRecord.get("chgaction"));
        ruleParam.set("chgcategory_z", chgRecord.get("chgcategory"));
        //动作的事件
        ruleParam.set("chgevent_z", chgRecord.get("chgcategory.chgevent"));
        // These header fields take a snapshot of the change record's action, category, event,
        // time, batch and sequence at the moment of generation.
        ruleParam.set("effecttime_z", chgRecord.getDate("effecttime"));
        ruleParam.set("chgeventbatch_z", chgRecord.get("chgeventbatch"));
        ruleParam.set("eventseq_z", chgRecord.get("eventseq"));
        ruleParam.set("subkey", subKey);

        // Property lookups below are name-based. Names that are not defined on the parameter
        // entity are silently skipped.
        DataEntityPropertyCollection properties = ruleParam.getDataEntityType().getProperties();

        //更新固定实体参数
        Map<String, String> fixedEntities = context.getFixedEntities();
        // fixedEntities maps a parameter property name to an entityParams key. A basedata property
        // receives the whole object, and any other property receives the object's id.
        for (Map.Entry<String, String> entry : fixedEntities.entrySet()) {
            IDataEntityProperty property = properties.get(entry.getKey());
            if (property != null) {
                // A null entity value clears the property, so a retried parameter does not keep
                // stale data.
                Object obj = entityParams.get(entry.getValue());
                if (obj == null) {
                    ruleParam.set(entry.getKey(), obj);
                } else {
                    if (property instanceof BasedataProp) {
                        ruleParam.set(entry.getKey(), entityParams.get(entry.getValue()));
                    } else {
                        // Assumes the entity value is a DynamicObject whenever the target property
                        // is not basedata.
                        ruleParam.set(entry.getKey(), ((DynamicObject)obj).get("id"));
                    }
                }
            }
        }
        // A missing success flag counts as success. Only an explicit false copies the failure
        // message onto the parameter.
        boolean success = MapUtils.getBooleanValue(value, "success", true);
        if (!success) {
            ruleParam.set("failmessage", value.getOrDefault("failmessage", value.get("message")));
        }
        // A sub key containing a colon after its first character marks an object-level cell. Such
        // cells also carry the mode, type, id and before, after and diff data.
        if (subKey.indexOf(':') > 0) {
            //业务对象相关信息
            ruleParam.set("chgmode", value.get("chgmode"));
            ruleParam.set("chgobjecttype", value.get("chgobjecttype"));
            ruleParam.set("dataid", value.get("dataid"));
            ruleParam.set("databefore", value.get("databefore"));
            ruleParam.set("dataafter", value.get("dataafter"));
            ruleParam.set("datadiff", value.get("datadiff"));
        }
        //先渲染参数属性
        Map<String, Map<String, Object>> plainParams = (Map<String, Map<String, Object>>)value.get("plainParams");

        // The mapped plain parameters decide which properties are written to the parameter. The
        // entity-plus-plain mapping below becomes the engine input stored in resultMap.
        Map<String, Object> plainParamsMap = context.mappingPlainParams(plainParams);
        // The input map is keyed by the parameter object itself, so later lookups depend on that
        // exact instance.
        resultMap.put(ruleParam, context.mappingEntityParams(entityParams, plainParams));

        //更新参数属性
        Iterator<Map.Entry<String, Object>> iterator = plainParamsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            // The outer key names the parameter group. A null group value is skipped.
            String key = entry.getKey();
            if (entry.getValue() == null) {
                continue;
            }
            Map<String, Object> propMap = (Map<String, Object>)entry.getValue();
            Iterator<Map.Entry<String, Object>> propIterator = propMap.entrySet().iterator();
            while (propIterator.hasNext()) {
                Map.Entry<String, Object> propEntry = propIterator.next();
                String propKey = propEntry.getKey();
                if (StringUtils.isBlank(propKey)) {
                    continue;
                }
                // A property name configured in the context for this group and property takes
                // precedence over the derived name.
                String priorityPropKey = context.paramPropOfSceneParam(key, propKey);
                if (!StringUtils.isBlank(priorityPropKey)) {
                    propKey = priorityPropKey;
                } else {
                    // Example: group "g" with propKey "org.id" becomes "org", then "org_g". With a
                    // blank group the name stays "org".
                    if (propKey.endsWith(".id")) {
                        propKey = propKey.substring(0, propKey.length() - 3);
                    }
                    if (!StringUtils.isBlank(key)) {
                        propKey = propKey + "_" + key;
                    }
                }

                // Derived names with no matching property on the parameter entity are dropped
                // without error.
                IDataEntityProperty property = properties.get(propKey);
                if (property == null) {
                    continue;
                }
                Object propValue = propEntry.getValue();

                // Writes through the property descriptor.
                property.setValue(ruleParam, propValue);
            }
        }

        // The mapped plain parameters are kept as base64 only when there are any.
        if (plainParamsMap.size() > 0) {
            ruleParam.set("parambase64", SerializationUtils.serializeToBase64(plainParamsMap));
        }
    }

    /**
     * 根据规则入参和同意协同单规则生成协同单
     */
    protected Map<DynamicObject, Map<String, Object>> generateVerifBillsFromRuleParam(
            Map<DynamicObject, Map<String, Object>> engineParams, EmployeeCoordContext context) {
        //找出存在旧的核定单，在旧的核定单基础上更新， key1：变动记录ID，key2:流水类型, value:已有规则入参
        HashBasedTable<Long, String, DynamicObject> paramOfChgRecordIdFlowType = HashBasedTable.create();
        //key1：变动记录ID，key2:流水类型, value:需要生成的流水信息
        HashBasedTable<Long, String, Map<String, DynamicObject>> billMapOfChgRecordIdFlowType =
                HashBasedTable.create();

        // Every biz object on the context is a candidate for every parameter cell. Each cell
        // starts with its own copy of that map, and biz objects already covered by an existing
        // bill are removed from the copy so that no second bill is created for them.
        Map<String, DynamicObject> objectMap = context.getCoordObjectMap();
        // The change record ids collected here limit the query for existing bills to this batch.
        List<Long> chgRecordIds = Lists.newArrayListWithExpectedSize(engineParams.size());
        for (Map.Entry<DynamicObject, Map<String, Object>> entry : engineParams.entrySet()) {
            long chgRecordId = entry.getKey().getLong("chgrecordid");
            String subKey = entry.getKey().getString("subkey");
            paramOfChgRecordIdFlowType.put(chgRecordId, subKey, entry.getKey());
            chgRecordIds.add(chgRecordId);
            // Maps.newHashMap copies the map, so removing an entry for one cell leaves the other
            // cells unchanged.
            billMapOfChgRecordIdFlowType.put(chgRecordId, subKey, Maps.newHashMap(objectMap));
        }

        // 核定单
        Map<DynamicObject, Map<String, Object>> result =
                Maps.newHashMapWithExpectedSize(engineParams.size() * objectMap.size());

        // Loads the existing bills of these change records from every bill entity on the context,
        // grouped by entity name.
        Map<String, List<DynamicObject>> oldBillsMap = queryVerifBillsGroupByEntityName(objectMap.values(),
                Lists.newArrayList(new QFilter("coordruleparam.chgrecordid", "in", chgRecordIds)));
        // The current user becomes the creator and modifier of both the reset bills and the new
        // bills.
        long currUserId = RequestContext.get().getCurrUserId();
        if (!CollectionUtils.isEmpty(oldBillsMap)) {
            for (Entry<String, List<DynamicObject>> entry : oldBillsMap.entrySet()) {
                List<DynamicObject> oldBills = entry.getValue();
                for (DynamicObject oldBill : oldBills) {
                    DynamicObject coordRuleParam = oldBill.getDynamicObject("coordruleparam");
                    long chgRecordId = coordRuleParam.getLong("chgrecordid");
                    String subKey = coordRuleParam.getString("subkey");

                    DynamicObject cooRdBizObject = (DynamicObject)context.getCoordObjectMap()
                            .get(oldBill.getString("coordbizobject.number"));

                    // The cell may be missing when the old bill's sub key no longer appears among
                    // this run's parameters. In that case nothing is removed.
                    Map<String, DynamicObject> billMap =
                            billMapOfChgRecordIdFlowType.get(chgRecordId, subKey);

                    //现已有的记录
                    if (billMap != null) {
                        // Runs before the retry check, so on a normal run an existing bill still
                        // stops a new bill for the same change record, sub key and biz object.
                        billMap.remove(oldBill.getString("coordbizobject.number"));
                    }

                    // On a normal run an existing bill is left untouched and is not returned.
                    if (!context.isBillRetry()) {
                        //不是补发
                        continue;
                    }

                    //已完成的单据不处理
                    String dealResult = oldBill.getString("dealresult");
                    // A finished bill keeps its result and is not returned, even on a retry run.
                    if (VerifBillDealResultEnum.DONE.getValue().equals(dealResult)) {
                        continue;
                    }

                    DynamicObject coordBizObject =
                            objectMap.get(oldBill.getString("coordbizobject.number"));

                    // Finds the rule parameter generated in this run for the old bill's change
                    // record and sub key.
                    DynamicObject param = paramOfChgRecordIdFlowType.get(chgRecordId, subKey);

                    // The old bill goes into the result before the checks below, so bills that
                    // fail a check are returned too, carrying their failure state, and a missing
                    // parameter gives a null input map.
                    result.put(oldBill, engineParams.get(param));

                    // No parameter was generated for this cell in this run, so the bill fails with
                    // PARAM_FAIL.
                    if (param == null) {
                        //规则入参未生成
                        oldBill.set("failmsg", "param generate fail");
                        oldBill.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
                        oldBill.set("statuscode", VerifBillStatusCodeEnum.PARAM_FAIL.getValue());
                        continue;
                    }

                    //重试流程中更新旧核定单的数据
                    if (context.shouldSkipVerifBill(param, coordBizObject, engineParams.get(param),
                            oldBill.getString("group")) || !HRCoordServiceHelper
                            .shouldGenerateVerifBillByConfig(coordRuleParam, coordBizObject, engineParams.get(param),
                                    context)) {
                        // The bill is skipped when the context's skip rule or the configuration
                        // check rejects it. Such a bill is recorded as failed rather than being
                        // dropped.
                        oldBill.set("failmsg", "should skip");
                        oldBill.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
                        oldBill.set("statuscode", VerifBillStatusCodeEnum.PARAM_FAIL.getValue());
                        continue;
                    }

                    // A parameter that carries its own failure message passes that message on to
                    // the bill.
                    if (!StringUtils.isEmpty(param.getString("failmessage"))) {
                        oldBill.set("failmsg", param.getString("failmessage"));
                        oldBill.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
                        oldBill.set("statuscode", VerifBillStatusCodeEnum.PARAM_FAIL.getValue());
                        continue;
                    }

                    // Puts the bill back to its starting state: to coordinate, with the biz
                    // object's default deal way, and with no status code or failure message.
                    oldBill.set("dealresult", VerifBillDealResultEnum.TO_COORDINATE.getValue());
                    oldBill.set("dealway", cooRdBizObject.getString("defaultdealway"));
                    oldBill.set("statuscode", null);
                    oldBill.set("failmsg", null);

                    // Clearing the configuration and both snapshots means
                    // matchCoordRuleAndStrategyOfOrg matches this bill again from scratch, because
                    // isMatchConf requires an empty coordapplyconf.
                    oldBill.set("coordapplyconf", null);
                    oldBill.set("coordstrategysnap", null);
                    oldBill.set("coordruleschsnap", null);

                    // After the ownership fields are set, resetValue clears every property that an
                    // engine output would fill, so no earlier rule value survives.
                    oldBill.set("creator", currUserId);
                    oldBill.set("modifier", currUserId);

                    //重置需要重新获取规则执行结果的属性
                    //效果相当于删除旧的流水单，重新生成流水单
                    resetValue(oldBill, context);
                }
            }
        }

        //key1:变动记录ID, key2:bizId，value:撤回单据
        HashBasedTable<Long, Long, DynamicObject> revokeBillMap = HashBasedTable.create();

        //组装新核定单的参数
        for (Table.Cell<Long, String, Map<String, DynamicObject>> cell : billMapOfChgRecordIdFlowType.cellSet()) {
            // An empty map means existing bills already cover every biz object of this cell.
            Map<String, DynamicObject> value = cell.getValue();
            if (value.isEmpty()) {
                continue;
            }

            // A missing or failed parameter produces no new bills for its cell.
            DynamicObject coordRuleParam = paramOfChgRecordIdFlowType.get(cell.getRowKey(), cell.getColumnKey());
            if (coordRuleParam == null || !StringUtils.isEmpty(coordRuleParam.getString("failmessage"))) {
                continue;
            }
            Map<String, Object> plainMap = engineParams.get(coordRuleParam);

            for (Entry<String, DynamicObject> entry : value.entrySet()) {
                DynamicObject chgRecord = coordRuleParam.getDynamicObject("chgrecord");
                // The pair holds the id of the record being revoked, 0 when there is none, and the
                // group code for the bill.
                Pair<Long, String> record = resolveChgRecord(chgRecord);
                DynamicObject object = entry.getValue();

                // Skips the biz object when the context's skip rule rejects it or when its enable
                // value is "0".
                if (context.shouldSkipVerifBill(coordRuleParam, object, plainMap, record.getValue()) || ("0".equals(
                        object.getString("enable")))) {
                    //需跳过或业务对象已禁用时不生成核定单
                    continue;
                }
                //检查动作事件是否在业务对象中要屏蔽该协作
                Map<String, Set<String>> blackChgEventMap = context.getBlackChgEventMap();
                // The blacklist is keyed by bill type number and holds event numbers. A parameter
                // whose event is listed for this bill type gets no bill.
                String verifbilltypeNum = entry.getValue().getString("verifbilltype.number");
                Set<String> blackChgEventSet = blackChgEventMap.get(verifbilltypeNum);
                String blackChgEventNum = coordRuleParam.getString("chgevent_z.number");
                // A bill type with no blacklist entry blocks nothing.
                if (blackChgEventSet != null && blackChgEventSet.contains(blackChgEventNum)) {
                    continue;
                }
                // The same configuration check used for retried bills also filters new ones.
                if (!HRCoordServiceHelper.shouldGenerateVerifBillByConfig(coordRuleParam, object, plainMap,
                        context)) {
                    continue;
                }
                // The context supplies a helper for the bill entity named by this biz object's
                // key.
                HRBaseServiceHelper serviceHelper = context.verifServiceHelper(entry.getKey());
                DynamicObject bill = serviceHelper.generateEmptyDynamicObject();
                // Records a revoking bill under the revoked record id and the biz object id, so
                // that the revoked bill can be linked to it below.
                if (record.getKey() != 0) {
                    revokeBillMap.put(record.getKey(), object.getLong("id"), bill);
                }
                bill.set("coordbizobject", object);
                bill.set("coordruleparam", coordRuleParam);
                bill.set("employeev", coordRuleParam.get("employeev")); //待核员工
                bill.set("assignment", coordRuleParam.get("assignment")); //待核任职经历
                bill.set("empposorgrel", coordRuleParam.get("empposorgrel")); //待核岗位关系
                // The group code from resolveChgRecord is the value that matchEngineRule compares
                // with the change-back group.
                bill.set("group", record.getValue());
                bill.set("creator", currUserId);
                bill.set("modifier", currUserId);
                // The default deal way is only a starting value. parseResult and the strategy
                // result may change it later.
                bill.set("dealway", object.getString("defaultdealway")); //先赋规则处理方式的初始值
                if (VerifBillDealWayEnum.NO_NEED.getValue().equals(object.getString("defaultdealway"))) {
                    bill.set("dealresult", VerifBillDealResultEnum.NO_NEED.getValue());
                } else {
                    bill.set("dealresult", VerifBillDealResultEnum.TO_COORDINATE.getValue());
                }
                // New bills always start with billstatus "A".
                bill.set("billstatus", "A");
                result.put(bill, plainMap);
            }
        }

        // Links each new revoking bill to the existing bill that it revokes, matched on the
        // revoked record id and the same biz object.
        if (!revokeBillMap.isEmpty()) {
            //有新的撤回核定单被生成
            Set<Long> keySet = revokeBillMap.rowKeySet();
            // Only the ids of the revoked records' bills are queried, from every bill entity.
            Map<String, List<DynamicObject>> revokedBillMap = queryVerifBillsGroupByEntityName(objectMap.values(),
                    Lists.newArrayList(new QFilter("coordruleparam.chgrecordid", "in", keySet)), "id");
            for (Map.Entry<String, List<DynamicObject>> entry : revokedBillMap.entrySet()) {
                List<DynamicObject> revokedBills = entry.getValue();
                for (DynamicObject revokedBill : revokedBills) {
                    DynamicObject coordRuleParam = revokedBill.getDynamicObject("coordruleparam");
                    long chgRecordId = coordRuleParam.getLong("chgrecordid");
                    // Example: record 20 revokes record 10, and the new bill for biz object 5 is
                    // keyed (10, 5). If record 10's bill for biz object 5 has id 900, the new bill
                    // gets revokedbillid 900.
                    DynamicObject revokeChgRecord =
                            revokeBillMap.get(chgRecordId, revokedBill.getLong("coordbizobject.id"));
                    if (revokeChgRecord != null) {
                        // A revoked bill for a biz object that has no revoking counterpart is
                        // ignored.
                        revokeChgRecord.set("revokedbillid", revokedBill.getLong("id"));
                    }
                }
            }
        }

        //沿用之前的业务处理结果
        for (Map.Entry<DynamicObject, Map<String, Object>> entry : result.entrySet()) {
            DynamicObject bill = entry.getKey();
            // The context may hold an earlier business result for this change record and biz
            // object. It applies to reset old bills and new bills alike.
            Pair<String, String> prevRes = context.prevBizResult(bill.getLong("coordruleparam.chgrecordid"),
                    bill.getLong("coordbizobject.id"));
            // When such a result exists, its deal result and message replace the values set above.
            if (prevRes != null) {
                bill.set("dealresult", prevRes.getKey());
                bill.set("failmsg", prevRes.getValue());
            }
        }

        // Keys are old and new bill objects, and values are the rule input maps of their
        // parameters. An old bill whose parameter is missing maps to null.
        return result;
    }

    /**
     * Finds, for each bill, an enabled coordination app configuration whose org is the bill's HR
     * business unit, or otherwise an ancestor org. It stores the configuration id and scheme
     * snapshot on the bill, caches field rules, groups and fields on the context, and returns
     * configuration id mapped to (scheme, strategy).
     */
    protected Map<Long, Pair<DynamicObject, DynamicObject>> matchCoordRuleAndStrategyOfOrg(
            EmployeeCoordContext context, Map<DynamicObject, Map<String, Object>> verifBills) {
        // The bill objects are updated in place during matching, so the changes reach verifBills
        // directly.
        Set<DynamicObject> verifBillList = verifBills.keySet();
        LinkedHashMap<String, String> logParamLinkMap = new LinkedHashMap<>();
        // 待协作业务实体id
        Set<Long> cooRdBizObjectList = context.getCooRdBizObjectList();
        // 待协作业务实体对应业务分类
        Map<Long, Long> businessFieldMap = context.getBusinessFieldMap();
        // 行政组织对应的HR业务单元集合
        List<Map<String, Long>> queryHrBuResultList = context.getQueryHrBuResultList();
        // Groups the business-unit rows by unit id. A key present here means a unit that is still
        // waiting for a configuration.
        Map<Long, List<Map<String, Long>>> resultMap = queryHrBuResultList.stream()
                .collect(Collectors.groupingBy(result -> result.get("hrBuId")));
        // key：协作应用配置id，value：<规则方案id，处理策略id>
        Map<Long, Pair<Long, Long>> resultMapTemp = Maps.newHashMapWithExpectedSize(16);
        // Selects the enabled configurations on those units that target the batch's biz objects.
        HRBaseServiceHelper cfgServiceHelper = new HRBaseServiceHelper("hrcs_coordappcfg");
        // 查出HR业务单元下的协作应用配置
        DynamicObject[] array = cfgServiceHelper.queryOriginalArray(
                "id,org.id,coordrulesch.id,coordbizobject.id, coordstrategy.id",
                new QFilter[] {new QFilter("org.id", "in", resultMap.keySet()),
                        new QFilter("coordbizobject.id", "in", cooRdBizObjectList),
                        new QFilter("enable", "=", "1")});
        // Collects the scheme and strategy ids of every matched configuration, so that each is
        // loaded once below.
        Set<Long> ruleIds = Sets.newHashSetWithExpectedSize(verifBills.size());
        Set<Long> strategyIds = Sets.newHashSetWithExpectedSize(verifBills.size());
        // With no direct configuration, every unit goes to the ancestor search.
        if (!ArrayUtils.isEmpty(array)) {
            //已匹配上协作应用的组织
            List<Long> orgIdList = Lists.newArrayListWithExpectedSize(resultMap.size());
            // A unit may have several configurations, for example one per biz object. Each
            // configuration is tried against all bills and all rows of its unit.
            for (DynamicObject apply : array) {
                long orgId = apply.getLong("org.id");
                // A configuration whose org is not among the units is skipped.
                List<Map<String, Long>> resultList = resultMap.get(orgId);
                if (resultList == null || resultList.size() == 0) {
                    continue;
                }
                orgIdList.add(orgId);
                buildResultMapTemp(verifBillList, businessFieldMap, resultMapTemp, ruleIds, strategyIds, resultList,
                        apply);
            }
            // A unit with any configuration is removed from the ancestor search, even when none of
            // its configurations matched a bill.
            orgIdList.forEach(resultMap::remove);
        }
        // Units left without a configuration are searched again through their ancestor orgs.
        if (!CollectionUtils.isEmpty(resultMap)) {
            // 未匹配上的组织，再匹配其上级组织
            matchAllSuperOrg(verifBillList, cooRdBizObjectList, businessFieldMap, resultMap, resultMapTemp, ruleIds,
                    strategyIds);
        }

        // 根据rule Id 查出规则方案对象
        Map<Long, DynamicObject> ruleMap = Maps.newHashMapWithExpectedSize(ruleIds.size());
        // Without any matched scheme, ruleMap stays empty, no snapshot is rewritten, and the field
        // rule query below matches nothing.
        if (!CollectionUtils.isEmpty(ruleIds)) {
            HRBaseServiceHelper schServiceHelper = new HRBaseServiceHelper("hrcs_coordrulesch");
            // Only enabled schemes with status "C" are loaded. Configurations that point to any
            // other scheme get a null scheme in the result pair.
            array = schServiceHelper.loadDynamicObjectArray(
                    new QFilter[] {new QFilter("id", "in", ruleIds), new QFilter("enable", "=", "1"),
                            new QFilter("status", "=", "C")});
            // A scheme that was filtered out here makes matchEngineRule mark its bills as having
            // an unusable scheme.
            ruleMap = Arrays.stream(array).collect(Collectors.toMap(ele -> ele.getLong("id"), Function.identity()));

            // 协作规则当前日志ID（规则方案快照字段只允许赋当前日志）
            HRBaseServiceHelper schLogServiceHelper = new HRBaseServiceHelper("hrcs_coordruleschlog");
            // Each scheme is expected to have a single current log. toMap throws if a scheme has
            // two.
            DynamicObject[] logArray = schLogServiceHelper.queryOriginalArray("id,coordrulesch.id", new QFilter[] {
                    new QFilter("coordrulesch.id", "in", ruleIds), new QFilter("iscurrent", "=", "1")});
            // 规则方案快照赋值
            Map<Long, Long> logMap = Arrays.stream(logArray)
                    .collect(Collectors.toMap(ele -> ele.getLong("coordrulesch.id"), ele -> ele.getLong("id")));
            // A local copy is needed because the lambda below can only read effectively final
            // variables.
            Map<Long, DynamicObject> finalRuleMap = ruleMap;
            verifBillList.forEach(bill -> {
                // coordruleschsnap holds the scheme id written by buildResultMapTemp. It is
                // replaced by the scheme's current log id, or cleared when the scheme did not
                // load. Example: scheme 300 with current log 301 becomes 301.
                if (bill.get("coordruleschsnap") == null ||
                        !finalRuleMap.containsKey(bill.getLong("coordruleschsnap"))) {
                    // 未生成规则快照的，以及指定规则方案不可用的（失效、禁用、删除），清空
                    bill.set("coordruleschsnap", null);
                } else {
                    // When a loaded scheme has no current log, the lookup returns null and the
                    // snapshot is cleared.
                    bill.set("coordruleschsnap", logMap.get(bill.getLong("coordruleschsnap")));
                }
            });

        }
        // Field rules are loaded for the loaded schemes only. callRuleEngine reads them through
        // the context by scheme id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordfieldrule");
        DynamicObject[] fieldRules = serviceHelper.loadDynamicObjectArray(
                new QFilter[] {new QFilter("coordrulesch.id", "in", ruleMap.keySet())});

        // The caches below are filled whenever the load returns an array, even an empty one.
        if (fieldRules != null) {
            // Groups the field rules by scheme id, which is the key that callRuleEngine uses
            // through getFieldRuleMap.
            Map<Long, List<DynamicObject>> fieldRuleMap =
                    Arrays.stream(fieldRules).collect(Collectors.groupingBy(fieldRule -> {
                        return fieldRule.getLong("coordrulesch.id");
                    }));
            // Field groups are loaded for every biz object in the batch, not only for the matched
            // schemes.
            HRBaseServiceHelper fieldGrpServiceHelper = new HRBaseServiceHelper("hrcs_coordbizfieldgrp");
            DynamicObject[] fieldGrps = fieldGrpServiceHelper.loadDynamicObjectArray(
                    new QFilter[] {new QFilter("coordbizobject.id", "in", cooRdBizObjectList)});
            Map<Long, DynamicObject> fieldGrpMap = Arrays.stream(fieldGrps)
                    .collect(Collectors.toMap(fieldGrp -> fieldGrp.getLong("id"), Function.identity()));
            // The group ids limit the biz field query, so only fields of these groups are cached.
            Set<Long> fieldGrpId = Arrays.stream(fieldGrps).map(fieldGrp -> fieldGrp.getLong("id"))
                    .collect(Collectors.toSet());
            HRBaseServiceHelper fieldServiceHelper = new HRBaseServiceHelper("hrcs_coordbizfield");
            DynamicObject[] bizFields = fieldServiceHelper.loadDynamicObjectArray(
                    new QFilter[] {new QFilter("group.id", "in", fieldGrpId)});
            Map<Long, DynamicObject> bizFieldMap = Arrays.stream(bizFields)
                    .collect(Collectors.toMap(bizField -> bizField.getLong("id"), Function.identity()));

            // 缓存到上下文
            context.setFieldRuleMap(fieldRuleMap);
            // matchOldValueField reads the groups and fields by id, so these caches must be set
            // before the engine runs.
            context.setFieldGrpMap(fieldGrpMap);
            context.setBizFieldMap(bizFieldMap);
            LOG.debug("{}({})context_fieldRuleMap:{},fieldGrpMap:{},bizFieldMap:{}",
                    HRLogTypeEnum.TYPE_HRCOORD_MATCHCOORDRULE.getMainTypeKey(),
                    HRLogTypeEnum.TYPE_HRCOORD_MATCHCOORDRULE.getSubTypeKey(),
                    SerializationUtils.toJsonString(fieldRuleMap.keySet()),
                    SerializationUtils.toJsonString(fieldGrpMap.keySet()),
                    SerializationUtils.toJsonString(bizFieldMap.keySet()));
        }
        // coordstrategy表id
        serviceHelper = new HRBaseServiceHelper("hrcs_coordstrategy");
        // Strategies are loaded by id with no enable filter. An id that is missing gives a null
        // strategy in the pair.
        array = serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", strategyIds)});
        Map<Long, DynamicObject> strategyMap =
                Arrays.stream(array).collect(Collectors.toMap(ele -> ele.getLong("id"), Function.identity()));

        // Every matched configuration gets an entry, even when its scheme or strategy is null.
        // Callers check both sides.
        Map<Long, Pair<DynamicObject, DynamicObject>> cfgResultMap = Maps.newHashMapWithExpectedSize(resultMapTemp.size());
        for(Map.Entry<Long, Pair<Long, Long>> entry : resultMapTemp.entrySet()){
            // Example: configuration 77 with scheme 300 and strategy 400 becomes 77 mapped to
            // (scheme 300 object, strategy 400 object).
            cfgResultMap.put(entry.getKey(), new Pair(ruleMap.get(entry.getValue().getKey()), strategyMap.get(entry.getValue().getValue())));
        }
        logParamLinkMap.put("cfgResultMap:", SerializationUtils.toJsonString(cfgResultMap));
        costTimeHelper.logCostKey(HRLogTypeEnum.TYPE_HRCOORD_MATCHCOORDRULE.getMainTypeKey(), true,
                HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_HRCOORD_MATCHCOORDRULE, logParamLinkMap));

        return cfgResultMap;
    }

    /**
     * Clears every property of an old bill that an engine output would set, using the same name
     * pattern that handleResultsMap writes, so a retried bill starts with no earlier rule values.
     */
    private void resetValue(DynamicObject oldBill, EmployeeCoordContext context) {
        Map<String, Set<String>> sceneOutputParamPropsOfParam = context.getSceneOutputParamPropsOfParam();
        Set<String> keySet = Sets.newHashSetWithExpectedSize(sceneOutputParamPropsOfParam.size());

        // The keys are scene output parameter names, and the values are the sets of properties
        // taken from each parameter.
        for (Entry<String, Set<String>> entry : sceneOutputParamPropsOfParam.entrySet()) {
            String key = entry.getKey();
            // An empty property set means the whole parameter is stored under its own name.
            if (entry.getValue().isEmpty()) {
                keySet.add(key);
                continue;
            }
            // Example: parameter "p" with properties {a, b} clears "a_p" and "b_p".
            for (String prop : entry.getValue()) {
                keySet.add(prop + "_" + key);
            }
        }

        // Every property on the bill is checked by name. Names that are not in the set are left
        // alone.
        DataEntityPropertyCollection properties = oldBill.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String key = property.getName();
            if (keySet.contains(key)) {
                // Setting null through the property descriptor clears the stored value.
                oldBill.set(property, null);
            }
        }
    }

    /**
     * 解析ChgRecord，返回分组的group
     */
    private Pair<Long, String> resolveChgRecord(DynamicObject chgRecord) {
        // A record that revokes another gets the fixed group "9990_S" and returns the id of the
        // revoked record. Any other record returns 0.
        long revokeChgRecordId = chgRecord.getLong("recordrevoked.id");
        String group;
        if (revokeChgRecordId != 0L) {
            group = "9990_S";
        } else if (chgRecord.getBoolean("isappend")) {
            group = "9980_S";
        } else {
            // An ordinary record is grouped by the number of its change category's event.
            group = chgRecord.getString("chgcategory.chgevent.number");
        }
        // The key is used as the revoke marker, and the value becomes the bill's group.
        return new Pair<>(revokeChgRecordId, group);
    }

    /**
     * Throws unless the response code is "200". Otherwise it passes every entry to
     * handleResultsMap in a fixed order: each policy's default rows, then its matched rule rows,
     * then its roster results. How later entries override earlier ones is decided by
     * handleResultsMap.
     */
    private void resolveResult(EmployeeCoordContext context, SceneResult sceneResult, Map<String, Object> ruleResult) {
        // The error message is preferred, and the response description is used only when the
        // message is null.
        if (!"200".equals(sceneResult.getResponseCode())) {
            Object errorMsg = sceneResult.getErrorMsg();
            if (errorMsg == null) {
                errorMsg = sceneResult.getResponseDesc();
            }
            throw new KDBizException(String.valueOf(errorMsg));
        }
        // SceneResult -> 策略方案列表 -> （默认策略结果、多个规则结果 | 多个规则结果 | 默认策略结果）
        for (PolicyResult policyResult : sceneResult.getPolicyResults()) {
            // Defaults are applied first, so later entries for ordinary properties do not replace
            // them.
            for (Map<String, Object> defaultMap : policyResult.getDefaultResultList()) {
                for (Map.Entry<String, Object> entry : defaultMap.entrySet()) {
                    handleResultsMap(context, entry, ruleResult);
                }
            }
            // Every matched row of every rule is applied, in the order the engine returned them.
            for (RuleResult result : policyResult.getRuleResults()) {
                for (Map<String, Object> ruleMap : result.getMatchResultList()) {
                    for (Map.Entry<String, Object> entry : ruleMap.entrySet()) {
                        handleResultsMap(context, entry, ruleResult);
                    }
                }
            }
            // Roster results are applied last.
            for (Map.Entry<String, Object> entry : policyResult.getRosterResults().entrySet()) {
                handleResultsMap(context, entry, ruleResult);
            }
        }
    }

    /**
     * A plain value is stored under the parameter name and overwrites whatever was there. A
     * DynamicObject value is stored whole when the scene configures no properties for it, and
     * otherwise is split into one entry per configured property, named property_parameter.
     */
    private void handleResultsMap(EmployeeCoordContext context, Map.Entry<String, Object> entry, Map<String, Object> ruleResult) {
        String paramKey = entry.getKey();
        // Only DynamicObject values are split into properties. Strings, numbers and collections
        // are stored as they are.
        if (entry.getValue() instanceof DynamicObject) {
            Map<String, Set<String>> sceneOutputParamPropsOfParam = context.getSceneOutputParamPropsOfParam();
            Set<String> props = sceneOutputParamPropsOfParam.get(paramKey);
            DynamicObject dyn = (DynamicObject)entry.getValue();
            // Assumes the scene configuration holds an entry for every DynamicObject parameter the
            // engine returns.
            if (props.isEmpty()) {
                ruleResult.put(paramKey, entry.getValue());
            } else {
                // Every property of the returned object is visited, and only those in the
                // configured set are written.
                for (IDataEntityProperty property : dyn.getDataEntityType().getProperties()) {
                    Object value = dyn.get(property);
                    // The earlier value under the same key decides whether this value may replace
                    // it.
                    Object oldValue = ruleResult.get(property.getName() + "_" + paramKey);
                    if (props.contains(property.getName())) {
                        // An empty string counts as no value, so any later value replaces it.
                        if (oldValue instanceof String && HRStringUtils.isEmpty((String)oldValue)) {
                            ruleResult.put(property.getName() + "_" + paramKey, value);
                        } else if (property instanceof BooleanProp) {
                            // A boolean overwrites only when it differs from the property's
                            // default. Example: a default of false and a later true writes true,
                            // while a later false is ignored.
                            boolean isValue = (Boolean)((BooleanProp)property).getDefaultValue();
                            if (!Objects.equals(value, isValue)) {
                                // 非默认值时覆写
                                ruleResult.put(property.getName() + "_" + paramKey, value);
                            }
                        } else if (property instanceof DecimalProp) {
                            // A decimal overwrites only when it is non-null and not numerically
                            // zero, whatever its scale.
                            if (value != null && !(value instanceof BigDecimal
                                    && new BigDecimal("0").compareTo((BigDecimal)value) == 0)) {
                                ruleResult.put(property.getName() + "_" + paramKey, value);
                            }
                        } else {
                            // Other types fill only an empty slot. Example: a default gives "A"
                            // and a later rule gives "B", so "A" stays.
                            if (oldValue == null) {
                                ruleResult.put(property.getName() + "_" + paramKey, value);
                            }
                        }
                    }
                }
            }
        } else {
            // Non-object values simply replace any earlier value under the same key.
            ruleResult.put(paramKey, entry.getValue());
        }
    }

    /**
     * 匹配组织及其所有上级组织
     * 已根据组织id匹配到则跳过匹配上级组织
     */
    private void matchAllSuperOrg(Set<DynamicObject> verifBillList, Set<Long> cooRdBizObjectList,
            Map<Long, Long> businessFieldMap, Map<Long, List<Map<String, Long>>> resultMap,
            Map<Long, Pair<Long, Long>> resultMapTemp,
            Set<Long> ruleIds, Set<Long> strategyIds) {
        // For units that had no direct configuration, finds enabled configurations on their
        // ancestor orgs. When a unit has several ancestors, it narrows them to the one with the
        // largest level that also has a configuration, then matches bills against that ancestor's
        // configurations.
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        // Requests all ancestors of each remaining unit, passing the fixed view argument "11".
        Map<Long, List<Long>> allSuperiorOrg = orgService.getAllSuperiorOrgs("11", Lists.newArrayList(resultMap.keySet()));
        // With no ancestors known, those units stay unmatched and their bills later land in
        // noDealList.
        if (CollectionUtils.isEmpty(allSuperiorOrg)) {
            return;
        }

        LinkedHashMap<String, String> logParamLinkMap = new LinkedHashMap<>();
        logParamLinkMap.put("input:", SerializationUtils.toJsonString(resultMap));
        logParamLinkMap.put("output:", SerializationUtils.toJsonString(allSuperiorOrg));
        costTimeHelper.logCostKey(HRLogTypeEnum.TYPE_HRCOORD_MATCHCOORDRULE.getMainTypeKey(), true,
                HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_HRCOORD_MATCHCOORDRULE, logParamLinkMap) + "->getAllSuperiorOrgs");

        //所有上级组织的id
        Set<Long> orgIdParents = Sets.newHashSetWithExpectedSize(resultMap.size() * 3);
        // All ancestor ids are pooled so that configurations can be fetched in one query.
        for (Entry<Long, List<Long>> entry : allSuperiorOrg.entrySet()) {
            List<Long> superOrgIds = entry.getValue();
            if (!CollectionUtils.isEmpty(superOrgIds)) {
                orgIdParents.addAll(superOrgIds);
            }
        }
        // 查询上级组织的协作应用配置
        HRBaseServiceHelper cfgServiceHelper = new HRBaseServiceHelper("hrcs_coordappcfg");
        // Uses the same enable and biz object filters as the direct query, applied to the ancestor
        // orgs.
        DynamicObject[] array = cfgServiceHelper.queryOriginalArray(
                "id,org.id,coordrulesch.id,coordbizobject.id,coordstrategy.id",
                new QFilter[] {new QFilter("org.id", "in", orgIdParents),
                        new QFilter("coordbizobject.id", "in", cooRdBizObjectList),
                        new QFilter("enable", "=", "1")});
        if (ArrayUtils.isEmpty(array)) {
            return;
        }
        //同一个组织id可能对应多个不同的协作应用配置记录
        //应用配置信息缓存map
        Map<Long, List<DynamicObject>> applyMap =
                Arrays.stream(array).collect(Collectors.groupingBy(appcfg -> appcfg.getLong("org.id")));
        //获取bos_org_viewschema类型，number等于11的对象
        QFilter[] filters = {new QFilter("number", "=", "11")};
        // Loads the org view schema whose number is "11". Its id limits the structure query to
        // that view.
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "id", filters);
        long viewId = viewObj.getLong("id");
        QFilter filter = new QFilter("view", "=", viewId);
        QFilter orgFilter = new QFilter("org", "in", orgIdParents);
        HRBaseServiceHelper orgServiceHelper = new HRBaseServiceHelper("bos_org_structure");
        // Reads the level of each ancestor within that view.
        DynamicObject[] orgStructure = orgServiceHelper.queryOriginalArray("org.id,level", new QFilter[] {filter, orgFilter});
        // 从bos_org_structure获取各组织的层级，然后从中过滤出同时存在于applyMap中，并且级别最大的组织
        Map<Long, Integer> orgLevelMap = Arrays.stream(orgStructure)
                .collect(Collectors.toMap(orgLevel -> {
            // One entry per org. toMap throws if an org appears twice in this view.
            return orgLevel.getLong("org.id");
        }, orgLevel -> {
                    return orgLevel.getInt("level");
                }));
        //若组织有多个上级配置，取level最大的
        allSuperiorOrg.replaceAll((key, superiorOrg) -> {
            // 上级组织不超过一个时不处理
            if (superiorOrg.isEmpty() || superiorOrg.size() <= 1) {
                // A single ancestor, or none, is used as it is.
                return superiorOrg;
            }
            //过滤出同时存在于组织结构和应用配置中的组织，并返回其中level最大的
            return superiorOrg.stream()
                    .filter((org) -> orgLevelMap.containsKey(org) && applyMap.containsKey(org))
                    .max(Comparator.comparingInt(orgLevelMap::get))
                    .map(Collections::singletonList)
                    .orElse(superiorOrg);
        });

        // For each remaining unit, tries the configurations of its chosen ancestors against all
        // bills using that unit's business-unit rows.
        resultMap.entrySet().stream().forEach(entry -> {
            long orgId = entry.getKey();
            List<Map<String, Long>> resultList = entry.getValue();
            // A unit with no ancestor entry is skipped.
            List<Long> superOrgIds = allSuperiorOrg.get(orgId); // 上级组织id集合
            if (CollectionUtils.isEmpty(superOrgIds)) {
                return;
            }
            // When the narrowing above found nothing, every ancestor is tried, and the first
            // configuration to match a bill wins because matching requires an empty
            // coordapplyconf.
            for (Long superOrgId : superOrgIds) {
                List<DynamicObject> applyList = applyMap.get(superOrgId);
                if (CollectionUtils.isEmpty(applyList)) {
                    continue;
                }
                // Every configuration of the ancestor is tried in turn against all bills.
                applyList.stream().forEach(apply -> {
                    buildResultMapTemp(verifBillList, businessFieldMap, resultMapTemp, ruleIds, strategyIds, resultList,
                            apply);
                });
            }
        });
    }

    /**
     * Tries one configuration against every bill and business-unit row. It writes the
     * configuration id and scheme id onto each bill that matches and records the configuration's
     * scheme and strategy. A bill that already has a configuration is never reassigned, so the
     * first match wins.
     */
    private void buildResultMapTemp(Set<DynamicObject> verifBillList, Map<Long, Long> businessFieldMap,
            Map<Long, Pair<Long, Long>> resultMapTemp, Set<Long> ruleIds, Set<Long> strategyIds,
            List<Map<String, Long>> resultList,
            DynamicObject apply) {
        // Accumulates a trace of every comparison for the debug log. It grows with the number of
        // bills times the number of rows.
        StringBuilder matchConf = new StringBuilder();
        // Loops over all bills against all rows of the configuration's unit.
        verifBillList.stream().forEach(bill -> {
            resultList.stream().forEach(result -> {
                matchConf.append("verifBillID:").append(bill.getPkValue());
                matchConf.append("coordapplyconf:").append(bill.get("coordapplyconf"));
                matchConf.append("coordbizobject.id:").append(apply.getLong("coordbizobject.id")).append("==").append(bill.getLong("coordbizobject.id"));
                matchConf.append("adminOrgId+businessTypeId:").append(result.get("adminOrgId")).append(result.get("businessTypeId")).append("==").append(getAdminOrg(bill)).append(businessFieldMap.get(bill.getLong("coordbizobject.id")));
                // Skips the pair unless the bill has no configuration yet, the biz objects are the
                // same, and the org and business type agree.
                if (!isMatchConf(businessFieldMap, apply, bill, result)) {
                    return;
                }
                long ruleId = apply.getLong("coordrulesch.id");
                long strategyId = apply.getLong("coordstrategy.id");
                // The raw configuration id is stored, which is why later lookups also try
                // coordapplyconf as a plain id.
                bill.set("coordapplyconf", apply.getLong("id"));
                bill.set("coordruleschsnap", ruleId);
                ruleIds.add(ruleId);
                strategyIds.add(strategyId);
                // The entry is keyed by configuration, so several bills matched to the same
                // configuration share one entry.
                resultMapTemp.put(apply.getLong("id"), new Pair<>(ruleId, strategyId));
            });
        });
        // The trace is written only at debug level.
        LOG.debug("{}({})buildResultMapTemp:{}", HRLogTypeEnum.TYPE_HRCOORD_MATCHCOORDRULE.getMainTypeKey(),
                HRLogTypeEnum.TYPE_HRCOORD_MATCHCOORDRULE.getSubTypeKey(), matchConf.toString());
    }

    /**
     * Compares the admin org and business type by joining their string forms without a separator.
     * Example: a row with 100 and 50 gives "10050", and a bill with org 100 and business field 50
     * gives "10050", so they match.
     */
    private boolean isMatchConf(Map<Long, Long> businessFieldMap, DynamicObject apply, DynamicObject bill,
            Map<String, Long> result) {
        return bill.get("coordapplyconf") == null && (apply.getLong("coordbizobject.id") ==
                bill.getLong("coordbizobject.id")) &&
                (result.get("adminOrgId") + "" + result.get("businessTypeId"))
                        .equalsIgnoreCase(getAdminOrg(bill) + "" + businessFieldMap.get(bill.getLong("coordbizobject.id")));
    }


    /**
     * Reads the admin org from the bill's rule parameter. It accepts the raw id, the referenced
     * object, or the adminorg_c.id property, and returns 0 in every other case.
     */
    private Long getAdminOrg(DynamicObject bill) {
        DynamicObject coordRuleParam = bill.getDynamicObject("coordruleparam");
        // Assumes the bill's coordruleparam is loaded. A null parameter fails here.
        if (coordRuleParam.containsProperty("adminorg_c")) {
            Object adminOrg = coordRuleParam.get("adminorg_c");
            if (adminOrg instanceof Long) {
                return (Long)adminOrg;
            } else if (adminOrg instanceof DynamicObject) {
                return ((DynamicObject)adminOrg).getLong("id");
            }
        } else if (coordRuleParam.containsProperty("adminorg_c.id")) {
            // Used when the parameter exposes only the flattened id property.
            return coordRuleParam.getLong("adminorg_c.id");
        }
        // When an admin org is missing or has an unexpected type, the result is 0. Such bills are
        // grouped together and match only a unit row whose admin org is 0.
        return 0L;
    }

    /**
     * 匹配已有档案信息
     */
    protected Map<String, List<DynamicObject>> matchExistBizObjectsService(DynamicObject bill,
            Map<String, List<String>> keepOldFieldMap) {
        // Asks the service of the bill's biz object for the existing records that match the bill,
        // returning the requested fields per entity. The result is keyed by entity number.
        DynamicObject coordBizObject = bill.getDynamicObject("coordbizobject");
        DataEntityPropertyCollection properties = coordBizObject.getDataEntityType().getProperties();
        // When the loaded biz object lacks the coordservice property, it is reloaded in full so
        // that the service name and app numbers can be read.
        if (!properties.containsKey("coordservice")) {
            // 有些服务返回的数据子实体是没有这个字段的，所以可能要重新load一下
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
            coordBizObject = serviceHelper.loadOne(coordBizObject.get("id"));
        }
        try {
            // The target service is addressed by the lower-cased cloud number and app number, the
            // configured service name and the method matchExistBizObjectProp.
            return (Map<String, List<DynamicObject>>)HRMServiceHelper.invokeBizService(
                    coordBizObject.getString("bizapp.bizcloud.number").toLowerCase(Locale.ROOT),
                    coordBizObject.getString("bizapp.number").toLowerCase(Locale.ROOT),
                    coordBizObject.getString("coordservice"),
                    "matchExistBizObjectProp", bill, keepOldFieldMap);
        } catch (Exception ex) {
            LOG.error("{}({})matchExistBizObjectProp_billId:{},res:{}",
                    HRLogTypeEnum.TYPE_HRCOORD_MATCHBIZOBJECT.getMainTypeKey(),
                    HRLogTypeEnum.TYPE_HRCOORD_MATCHBIZOBJECT.getSubTypeKey(), bill.getPkValue(), ex);
            // The bill is given status OTHER before the error is rethrown, so the mark stays on
            // the bill after it fails.
            bill.set("statuscode", VerifBillStatusCodeEnum.OTHER.getValue());
            // The original exception is wrapped as a KDBizException carrying only its message, or
            // "null" when there is none. matchEngineRule turns that message into the bill's
            // failmsg.
            throw new KDBizException(String.valueOf(ex.getMessage()));
        }
    }

}
