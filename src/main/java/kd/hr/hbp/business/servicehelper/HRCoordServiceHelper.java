/*
 * Turns HR change records (hpfs_chgrecord) into parameter maps for a rule-engine scene, and
 * supports the verification bills that come out of that scene. Resolution is a three-step pipeline
 * that mutates shared item maps in place: resolveChgRecordToMap builds one item per record (or per
 * entity row or per empposorgrel) holding entityParams, plainParams and changeDetails.
 * matchKeyRefObject then binds employee, assignment and empposorgrel, loading from the database
 * what the change data lacks. matchPlainProp then copies the scene's configured input properties
 * into plainParams. prepareSceneParam must fill the EmployeeCoordContext before any of this runs.
 * The other helpers save bills through the business object's service, copy rule output onto a
 * bill, and decide from configuration and the rule engine whether a bill is generated.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.hr.hbp.business.coordination.api.ChangeDetailMatcher;
import kd.hr.hbp.business.coordination.api.ext.CoordExtRegister;
import kd.hr.hbp.business.coordination.impl.matcher.EmployeeMatcher;
import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.hr.hbp.business.coordination.model.EmployeeCoordContext;
import kd.hr.hbp.business.coordination.model.EntityMetaInfo;
import kd.hr.hbp.business.coordination.model.VerifBillDealResultEnum;
import kd.hr.hbp.business.coordination.model.VerifBillStatusCodeEnum;
import kd.hr.hbp.business.coordination.util.CoordDynamicObjValDisplayUtil;
import kd.hr.hbp.business.service.coordination.bean.AssignmentEmpInfo;
import kd.hr.hbp.business.service.coordination.bean.AssignmentTableResult;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.enums.logging.HRLogTypeEnum;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.HRTypesContainer;

import org.apache.commons.collections.MapUtils;

/**
 * Stateless holder of static helpers; all state travels in the EmployeeCoordContext and in the
 * item maps passed between methods.
 */
public class HRCoordServiceHelper {

    private static final Log LOG = LogFactory.getLog(HRCoordServiceHelper.class);

    /**
     * 调用协同业务对象保存服务
     *
     * @param bill 单据
     */
    public static void saveBizObjectService(DynamicObject bill) {
        // A bill may carry only a partial reference to its coordination business object; when the
        // loaded type has no coordservice property, the full row is reloaded by id so the service
        // name and app numbers below can be read.
        DynamicObject coordBizObject = bill.getDynamicObject("coordbizobject");
        DataEntityPropertyCollection properties = coordBizObject.getDataEntityType().getProperties();
        if (!properties.containsKey("coordservice")) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
            coordBizObject = serviceHelper.loadOne(coordBizObject.get("id"));
        }
        try {
            // Calls the saveBizObject method of the service named in coordservice, addressed by
            // the lower-cased cloud and app numbers; Locale.ROOT keeps the lower-casing
            // independent of the server locale. A null response makes res.get throw, which lands
            // in the catch block and marks the bill failed.
            Map<String, Object> res = (Map<String, Object>) HRMServiceHelper.invokeBizService(coordBizObject.getString("bizapp.bizcloud.number").toLowerCase(Locale.ROOT), coordBizObject.getString("bizapp.number").toLowerCase(Locale.ROOT), coordBizObject.getString("coordservice"), "saveBizObject", bill);
            LOG.debug("{}({})saveBizObjectService_bill:{}", HRLogTypeEnum.TYPE_HRCOORD_AUTODEALBILL.getMainTypeKey(),HRLogTypeEnum.TYPE_HRCOORD_AUTODEALBILL.getSubTypeKey(),SerializationUtils.toJsonString(bill));
            LOG.debug("{}({})saveBizObjectService_res:{}",HRLogTypeEnum.TYPE_HRCOORD_AUTODEALBILL.getMainTypeKey(),HRLogTypeEnum.TYPE_HRCOORD_AUTODEALBILL.getSubTypeKey(),SerializationUtils.toJsonString(res));
            // The response is read as a map with a success flag and a message; the three outcomes
            // map to dealresult/statuscode pairs: missing flag gives FAIL/OTHER, false gives
            // FAIL/BIZ_FAIL, true gives DONE with a single-space status code.
            Boolean success = (Boolean) ObjectConverter.convert(res.get("success"), Boolean.class, true);
            String message = (String) res.get("message");
            if (success == null) {
                // 未返回结果时按失败处理
                bill.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
                bill.set("statuscode", VerifBillStatusCodeEnum.OTHER.getValue());
            } else if (!success) {
                bill.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
                bill.set("statuscode", VerifBillStatusCodeEnum.BIZ_FAIL.getValue());
            } else {
                bill.set("dealresult", VerifBillDealResultEnum.DONE.getValue());
                bill.set("statuscode", " ");
            }
            // failmsg is always written, so a message left from an earlier attempt is cleared when
            // this call returns none.
            if (!StringUtils.isEmpty(message)) {
                bill.set("failmsg", message);
            } else {
                bill.set("failmsg", "");
            }
        } catch (Exception ex) {
            LOG.error("{}({})saveBizObjectService_billId:{},res:{}",HRLogTypeEnum.TYPE_HRCOORD_AUTODEALBILL.getMainTypeKey(),HRLogTypeEnum.TYPE_HRCOORD_AUTODEALBILL.getSubTypeKey(),bill.getPkValue(),ex);
            bill.set("dealresult", VerifBillDealResultEnum.FAIL.getValue());
            bill.set("statuscode", VerifBillStatusCodeEnum.OTHER.getValue());
            bill.set("failmsg", ex.getMessage());
        }
    }

    public static Map<String, Object> revokeValidate(Long chgRecordId) {
        return null;
    }

    /**
     * Public entry for a batch of records: builds a fixed context, loads the scene configuration
     * into it (this must come before resolution, which reads the scene's property sets), resolves,
     * and flattens the result table into a list in table iteration order.
     */
    public static List<Map<String, Object>> resolveChgRecordToMap(Collection<DynamicObject> chgRecords, String sceneNumber, boolean flowTypeDiv) {
        EmployeeCoordContext context = mockEmployeeCoordContext(sceneNumber, flowTypeDiv);
        prepareSceneParam(context);
        return Lists.newArrayList(resolveChgRecordToMap(chgRecords, context).values());
    }

    /**
     * Builds an EmployeeCoordContext from the scene number and the flow-type flag; the business
     * app is fixed to hrcs, which prepareSceneParam later uses to find the scene's extension
     * registration by coordapp.number, and the cloud to hrmp.
     */
    private static EmployeeCoordContext mockEmployeeCoordContext(String sceneNumber, boolean flowTypeDiv) {
        EmployeeCoordContext context = new EmployeeCoordContext(Lists.newArrayList(new QFilter("1", "=", 2)));
        context.setSceneNumber(sceneNumber);
        context.setFlowTypeDiv(flowTypeDiv);
        context.setBizApp("hrcs");// 固定
        context.setCloudId("hrmp");
        return context;
    }

    /**
     * Single-record variant without flow-type division; returns null when the record produced no
     * item, for example when it has no employee or only personflow data changed, otherwise the
     * first item in the table's iteration order.
     */
    public static Map<String, Object> resolveChgRecordToMap(DynamicObject chgRecord, String sceneNumber) {
        final Collection<Map<String, Object>> res = resolveChgRecordToMap(Collections.singletonList(chgRecord), sceneNumber, false);
        if (CollectionUtils.isEmpty(res)) {
            return null;
        }
        return res.iterator().next();
    }


    /**
     * Same as the variant above but passes a null scene number to prepareSceneParam.
     */
    public static Map<String, Object> resolveChgRecordToMap(DynamicObject chgRecord) {
        final Collection<Map<String, Object>> res = resolveChgRecordToMap(Collections.singletonList(chgRecord), null, false);
        if (CollectionUtils.isEmpty(res)) {
            return null;
        }
        return res.iterator().next();
    }

    /**
     * 查询员工变量池参数
     *
     * @param mainObjType   主实体
     * @param mainId        主实体ID
     * @param effectTime    生效日期
     * @return 变量池参数
     */
    public static Map<String, Object> queryEmployeeParamAsMap(String mainObjType, Long mainId, Date effectTime) {
        // Wraps the single id and date into the batch call with the default scene; returns null
        // when the main object could not be loaded, because the batch result then has no entries.
        Map<Long, Date> effectTimeOfMainId = new HashMap<>(4);
        effectTimeOfMainId.put(mainId, effectTime);
        Map<Long, Map<String, Object>> res = queryEmployeeParamAsMap(mainObjType, effectTimeOfMainId, null);
        if (res.isEmpty()) {
            return null;
        }
        return res.get(mainId);
    }

    /**
     * 查询员工变量池参数
     *
     * @param mainObjType         主实体
     * @param effectTimeOfMainId 主实体ID及其生效日期
     * @param sceneNumber         场景编码
     * @return 变量池参数
     */
    public static Map<Long, Map<String, Object>> queryEmployeeParamAsMap(String mainObjType, Map<Long, Date> effectTimeOfMainId, String sceneNumber) {
        // An empty scene number falls back to hrcs_empcoordination so a scene configuration is
        // always looked up.
        if (StringUtils.isEmpty(sceneNumber)) {
            sceneNumber = "hrcs_empcoordination";
        }
        EmployeeCoordContext context = mockEmployeeCoordContext(sceneNumber, false);
        prepareSceneParam(context);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(mainObjType);
        // Ids that match no row are simply absent from the result map, since items are created
        // only for loaded objects.
        DynamicObject[] mainObject = serviceHelper.loadDynamicObjectArray(effectTimeOfMainId.keySet().toArray(new Long[0]));
        HRBaseServiceHelper recordServiceHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        Map<Long, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(mainObject.length);
        for (DynamicObject obj : mainObject) {
            long id = obj.getLong("id");
            Map<String, Object> item = Maps.newHashMapWithExpectedSize(8);
            result.put(id, item);
            // Each item gets the main object plus an unsaved hpfs_chgrecord whose only value is
            // effecttime, so the later date-based employee matching works as it does for a real
            // change record.
            Map<String, DynamicObject> entityParams = Maps.newHashMapWithExpectedSize(context.getSceneInputParamPropsOfName().size());
            item.put("entityParams", entityParams);
            item.put("plainParams", Maps.newHashMapWithExpectedSize(context.getSceneInputParamTypeOfName().size()));
            entityParams.put(mainObjType, obj);
            DynamicObject chgRecord = recordServiceHelper.generateEmptyDynamicObject();
            chgRecord.set("effecttime", effectTimeOfMainId.get(id));
            entityParams.put("hpfs_chgrecord", chgRecord);
            // Related references are taken straight from the main object so matchKeyRefObject
            // finds them already bound and does not query for them.
            if ("hrpi_empposorgrel".equals(mainObjType)) {
                entityParams.put("hrpi_assignment", obj.getDynamicObject("assignment"));
                entityParams.put("hrpi_employee", obj.getDynamicObject("employee"));
            } else if ("hrpi_assignment".equals(mainObjType)) {
                entityParams.put("hrpi_employee", obj.getDynamicObject("employee"));
            }
        }
        // No before-change data exists here, so an empty map is passed; putEntityParams then gets
        // a null table and adds no "#before" entries.
        matchKeyRefObject(result.values(), context, Maps.newHashMapWithExpectedSize(0));
        matchPlainProp(result.values(), context, Maps.newHashMapWithExpectedSize(0));
        return result;
    }

    /**
     * 匹配主对象，将变更数据、关联数据、plainParams等准备好
     *
     * @param chgRecords 变更单组
     * @param context    EmployeeCoordContext
     * @return 跨实体变量池参数
     */
    public static HashBasedTable<Long, String, Map<String, Object>> resolveChgRecordToMap(Collection<DynamicObject> chgRecords, EmployeeCoordContext context) {
        // Result table: row key is the change record id, column key is "entity:dataid" for the
        // per-entity branch, the empposorgrel id with flow-type division, or "" otherwise. Each
        // value is an item map with entityParams (entity number to object, plus "#before"
        // companions), plainParams, changeDetails and, depending on the branch, chgmode, dataid,
        // objectType, assignmentId and diff fields. Before-change objects per record are kept in
        // entityBeforeOfChgRecord and passed on to the two matching steps.
        HashBasedTable<Long, String, Map<String, Object>> result = HashBasedTable.create();
        ChangeDetailMatcher employeeMatcher = context.detailMatcher("hrpi_employee");
        Map<Long, HashBasedTable<String, Long, DynamicObject>> entityBeforeOfChgRecord = Maps.newHashMapWithExpectedSize(chgRecords.size());
        for (DynamicObject chgRecord : chgRecords) {
            // Records without an employee produce no item at all, so they never reach the matching
            // steps.
            if (chgRecord.get("employee") == null) {
                // 没有员工时跳过，不处理
                continue;
            }
            DynamicObjectCollection entries = chgRecord.getDynamicObjectCollection("entryentity");
            String eventNum = chgRecord.getString("chgcategory.chgevent.number");
            // Records with this event number are handled per changed entity; entries whose entity
            // number is empty are dropped while grouping.
            if ("1120_S".equals(eventNum)) {
                // 1120_S 事件按实体分别处理
                Map<String, List<DynamicObject>> collect = Maps.newHashMapWithExpectedSize(32);
                for (DynamicObject entry : entries) {
                    String entityType = entry.getString("chgentity.number");
                    if (StringUtils.isEmpty(entityType)) {
                        continue;
                    }
                    List<DynamicObject> list = collect.computeIfAbsent(entityType, k -> Lists.newLinkedList());
                    list.add(entry);
                }
                // A record whose only changed entity is hpfs_personflow yields nothing.
                if (collect.size() == 1 && collect.containsKey("hpfs_personflow")) {
                    // 人事异动只有人事异动数据更新，不触发事件
                    LOG.info("Skip resolveChgRecordToMap for hpfs_personflow changed only", chgRecord.get("id"));
                    continue;
                }
                DynamicObject billSource = chgRecord.getDynamicObject("billsource");
                // Records with no bill source, or whose bill source is hrpi_employeetaxcn, yield
                // nothing.
                if (billSource == null || "hrpi_employeetaxcn".equals(billSource.getString("number"))) {
                    // 变更单来源实体为空或者来源实体为hrpi_employeetaxcn时跳过
                    continue;
                }
                // Only the group whose entity equals the bill source number becomes items; every
                // other changed entity in the record is ignored, so at most one entity type is
                // used per record.
                for (Map.Entry<String, List<DynamicObject>> typeEntry : collect.entrySet()) {
                    String objectType = typeEntry.getKey();
                    if (!HRStringUtils.equals(billSource.getString("number"), objectType)) {
                        // 只保留变更单来源实体
                        continue;
                    }
                    EntityMetaInfo info = context.entityMetaInfo(objectType);
                    // Entities whose meta info has model type "1" are merged into a single item:
                    // matchBeforeAndAfterOfHisModel picks one before and one after version out of
                    // all entries of that entity.
                    if (info != null && "1".equals(info.getModelType())) {
                        List<DynamicObject> value = typeEntry.getValue();
                        // 处理历史型
                        Pair<DynamicObject, DynamicObject> pair = matchBeforeAndAfterOfHisModel(chgRecord, objectType, value);
                        DynamicObject objectAfter = pair.getValue();
                        DynamicObject objectBefore = pair.getKey();
                        if (objectAfter == null && objectBefore == null) {
                            continue;
                        }
                        // chgmode comes from which versions exist: no before gives "0" with the
                        // after object's boid, both give "1" with the before boid, only before
                        // gives "2" with the before boid; all entries of one entity therefore
                        // share the key "entity:boid".
                        String chgMode;
                        Object dataId;
                        if (objectBefore == null) {
                            chgMode = "0";
                            dataId = objectAfter.get("boid");
                        } else if (objectAfter != null) {
                            chgMode = "1";
                            dataId = objectBefore.get("boid");
                        } else {
                            chgMode = "2";
                            dataId = objectBefore.get("boid");
                        }
                        Map<String, Object> item = Maps.newHashMapWithExpectedSize(16);
                        item.put("chgobjecttype", value.get(0).getDynamicObject("chgentity"));
                        item.put("dataid", dataId);
                        item.put("chgmode", chgMode);
                        // Fills datadiff, databefore and dataafter, or marks the item
                        // success=false when nothing effective changed; later keys are added after
                        // the item is stored, which works because the table holds the same map
                        // instance.
                        diffDynamicObject(context, item, objectType, objectBefore, objectAfter);
                        result.put(chgRecord.getLong("id"), objectType + ":" + item.get("dataid"), item);
                        item.put("plainParams", Maps.newHashMapWithExpectedSize(context.getSceneInputParamTypeOfName().size()));
                        item.put("changeDetails", Maps.newHashMapWithExpectedSize(0));
                        Map<String, DynamicObject> entityParams = Maps.newHashMapWithExpectedSize(context.getSceneInputParamTypeOfName().size());
                        item.put("entityParams", entityParams);
                        item.put("objectType", objectType);
                        // assignmentId comes from the first entry and objectType is recorded;
                        // getAssignmentTable reads both when the assignment has to be looked up
                        // later.
                        item.put("assignmentId", value.get(0).getLong("assignment"));
                        entityParams.put("hpfs_chgrecord", chgRecord);
                        // The entity parameter prefers the after version and uses the before
                        // version only for removals.
                        entityParams.put(objectType, objectAfter == null ? objectBefore :objectAfter);
                    } else {
                        // Other model types give one item per entry, keyed by the entry's dataid,
                        // with chgmode taken as stored on the entry and both versions parsed from
                        // the JSON tags.
                        for (DynamicObject entry : typeEntry.getValue()) {
                            String dataAfter = entry.getString("dataafter_tag");
                            String dataBefore = entry.getString("databefore_tag");
                            DynamicObject objectAfter = StringUtils.isEmpty(dataAfter) ? null : CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord, dataAfter, objectType);
                            DynamicObject objectBefore = StringUtils.isEmpty(dataBefore) ? null : CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord, dataBefore, objectType);
                            Map<String, Object> item = Maps.newHashMapWithExpectedSize(16);
                            item.put("chgmode", entry.getString("chgmode"));
                            item.put("chgobjecttype", entry.getDynamicObject("chgentity"));
                            item.put("dataid", entry.getLong("dataid"));
                            diffDynamicObject(context, item, objectType, objectBefore, objectAfter);
                            result.put(chgRecord.getLong("id"), objectType + ":" + entry.getString("dataid"), item);
                            item.put("plainParams", Maps.newHashMapWithExpectedSize(context.getSceneInputParamTypeOfName().size()));
                            item.put("changeDetails", Maps.newHashMapWithExpectedSize(0));
                            Map<String, DynamicObject> entityParams = Maps.newHashMapWithExpectedSize(context.getSceneInputParamTypeOfName().size());
                            item.put("objectType", objectType);
                            item.put("assignmentId", entry.getLong("assignment"));
                            item.put("entityParams", entityParams);
                            entityParams.put(objectType, objectAfter == null ? objectBefore : objectAfter);
                            entityParams.put("hpfs_chgrecord", chgRecord);
                        }
                    }
                }
                // These records never get a before table in entityBeforeOfChgRecord, so later
                // putEntityParams calls for them add no "#before" entries.
                continue;
            }
            // 其他变更事件使用
            Map<String, List<DynamicObject>> changeDetails = new HashMap<>(entries.size());
            // 变更前的实体只收集场景需要的数据实体
            HashBasedTable<String, Long, DynamicObject> entityBefore = HashBasedTable.create();
            // The before table is registered before it is filled, so the matching steps later see
            // every before object collected for this record.
            entityBeforeOfChgRecord.put(chgRecord.getLong("id"), entityBefore);
            for (DynamicObject entry : entries) {
                String objectType = entry.getString("chgentity.number");
                String dataBefore = entry.getString("databefore_tag");
                String dataAfter = entry.getString("dataafter_tag");
                // The list is created even when both tags are blank, so changeDetails has a key
                // for every entity type in the entries; the personflow-only check below counts
                // these keys.
                List<DynamicObject> changeDetail = changeDetails.computeIfAbsent(objectType, k -> new LinkedList<>());
                if (!StringUtils.isBlank(dataBefore)) {
                    // 撤销且没有变更后数据时，使用变更前数据
                    boolean revokeUseBefore = chgRecord.getLong("recordrevoked_id") != 0 && StringUtils.isBlank(dataAfter);
                    // Before data is also kept when the scene treats this entity as a before-data
                    // entity; it is stored in the before table by entity and dataid so
                    // putEntityParams can attach it as "entity#before".
                    boolean beforeDataEntity = context.isBeforeDataEntity(objectType);
                    if (revokeUseBefore|| beforeDataEntity) {
                        DynamicObject before = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord, dataBefore, objectType);
                        if (beforeDataEntity) {
                            entityBefore.put(objectType, entry.getLong("dataid"), before);
                        }
                        if (revokeUseBefore) {
                            changeDetail.add(before);
                            continue;
                        }
                    }
                }
                if (!StringUtils.isBlank(dataAfter)) {
                    DynamicObject object = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord, dataAfter, objectType);
                    changeDetail.add(object);
                }
            }
            List<DynamicObject> personFlows = changeDetails.get("hpfs_personflow");
            // As in the per-entity branch, a personflow-only change yields nothing, except on
            // revocation records, which are still resolved.
            if (personFlows != null && changeDetails.size() == 1 && chgRecord.getLong("recordrevoked_id") == 0) {
                // 人事异动只有人事异动数据更新，不触发事件
                LOG.info("Skip resolveChgRecordToMap for hpfs_personflow changed only", chgRecord.get("id"));
                continue;
            }
            List<DynamicObject> employeeList = changeDetails.get("hrpi_employee");
            // The employee matcher chooses one employee version from the changed employee rows for
            // this record, or null.
            DynamicObject employeeVersion = employeeMatcher.match(employeeList, chgRecord);
            List<DynamicObject> empPosOrgRelList = changeDetails.get("hrpi_empposorgrel");
            // Personflow rows are indexed by the empposorgrel they belong to; a later row for the
            // same relation replaces an earlier one.
            Map<Long, DynamicObject> personFlowMap = Maps.newHashMapWithExpectedSize(4);
            if (personFlows != null) {
                for (DynamicObject personFlow : personFlows) {
                    long relId = personFlow.getLong("empposorgrel.id");
                    personFlowMap.put(relId, personFlow);
                }
            }
            // With flow-type division, each active changed empposorgrel becomes its own item keyed
            // by its id, so one record can produce several items.
            if (context.isFlowTypeDiv() && CollectionUtils.isNotEmpty(empPosOrgRelList)) {
                for (DynamicObject empPosOrgRel : empPosOrgRelList) {
                    // 分变更类型触发事件
                    boolean isQuitAssignment = empPosOrgRel.getBoolean("isquitassignment");
                    if (isQuitAssignment) {
                        // 已停用的任职跳过
                        continue;
                    }
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(16);
                    item.put("plainParams", Maps.newHashMapWithExpectedSize(context.getSceneInputParamTypeOfName().size()));
                    result.put(chgRecord.getLong("id"), empPosOrgRel.getString("id"), item);
                    // 这里复制是浅拷贝就行了，没必要复制对象
                    item.put("changeDetails", Maps.newHashMap(changeDetails));
                    Map<String, DynamicObject> entityParams = Maps.newHashMapWithExpectedSize(context.getSceneInputParamTypeOfName().size());
                    item.put("entityParams", entityParams);
                    entityParams.put("hpfs_chgrecord", chgRecord);
                    if (employeeVersion != null) {
                        putEntityParams(entityParams, "hrpi_employee", employeeVersion, entityBefore);
                    }
                    DynamicObject personFlow = personFlowMap.get(empPosOrgRel.getLong("id"));
                    // The personflow key is put even when no flow matched, leaving a null value
                    // under that key.
                    entityParams.put("hpfs_personflow", personFlow);
                    putEntityParams(entityParams, "hrpi_empposorgrel", empPosOrgRel, entityBefore);
                    // The assignment for the item is the changed assignment version with the
                    // relation's assignment id; only when none matches is the reference carried on
                    // the relation used.
                    long assignmentId = empPosOrgRel.getLong("assignment.id");
                    List<DynamicObject> assignmentList = changeDetails.get("hrpi_assignment");
                    boolean notMatch = true;
                    if (CollectionUtils.isNotEmpty(assignmentList)) {
                        for (DynamicObject assignment : assignmentList) {
                            if (assignment.getLong("id") == assignmentId) {
                                putEntityParams(entityParams, "hrpi_assignment", assignment, entityBefore);
                                notMatch = false;
                                break;
                            }
                        }
                    }
                    if (notMatch) {
                        putEntityParams(entityParams, "hrpi_assignment", empPosOrgRel.getDynamicObject("assignment"), entityBefore);
                    }
                }
            } else {
                // Without flow-type division the record yields exactly one item, keyed by "".
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(16);
                item.put("plainParams", Maps.newHashMapWithExpectedSize(context.getSceneInputParamTypeOfName().size()));
                result.put(chgRecord.getLong("id"), "", item);
                item.put("changeDetails", changeDetails);
                Map<String, DynamicObject> entityParams = Maps.newHashMapWithExpectedSize(context.getSceneInputParamTypeOfName().size());
                item.put("entityParams", entityParams);
                entityParams.put("hpfs_chgrecord", chgRecord);
                if (employeeVersion != null) {
                    putEntityParams(entityParams, "hrpi_employee", employeeVersion, entityBefore);
                }
                // The matcher picks one changed empposorgrel and the personflow of that relation;
                // when no relation changed, the first personflow row, if any, is used instead.
                ChangeDetailMatcher empPosOrgRelMatcher = context.detailMatcher("hrpi_empposorgrel");
                if (!CollectionUtils.isEmpty(empPosOrgRelList)) {
                    DynamicObject empPosOrgRel = empPosOrgRelMatcher.match(empPosOrgRelList, chgRecord);
                    if (empPosOrgRel != null) {
                        putEntityParams(entityParams, "hrpi_empposorgrel", empPosOrgRel, entityBefore);
                        DynamicObject personFlow = personFlowMap.get(empPosOrgRel.getLong("id"));
                        entityParams.put("hpfs_personflow", personFlow);
                    }
                } else if (personFlows != null && !personFlows.isEmpty()) {
                    entityParams.put("hpfs_personflow", personFlows.get(0));
                }
                ChangeDetailMatcher assignmentMatcher = context.detailMatcher("hrpi_assignment");
                List<DynamicObject> assignmentList = changeDetails.get("hrpi_assignment");
                if (!CollectionUtils.isEmpty(assignmentList)) {
                    // Changed assignments are sorted by startdate ascending before matching; the
                    // sort mutates the list held in changeDetails.
                    assignmentList.sort(Comparator.comparing(ele -> ele.getDate("startdate")));
                    DynamicObject assignment = assignmentMatcher.match(assignmentList, chgRecord);
                    if (assignment != null) {
                        putEntityParams(entityParams, "hrpi_assignment", assignment, entityBefore);
                    }
                }
                // When neither assignments nor relations changed, assignmentId is taken from the
                // entries, the last nonzero value winning; e.g. entries with 0, 7, 9 give 9.
                if (CollectionUtils.isEmpty(assignmentList) && CollectionUtils.isEmpty(empPosOrgRelList)) {
                    for (DynamicObject entry : entries) {
                        long assignmentId = entry.getLong("assignment");
                        if (assignmentId != 0) {
                            item.put("assignmentId", assignmentId);
                        }
                    }
                }
            }
        }
        // Reference binding must run first: matchPlainProp reads the objects it binds and skips
        // items it marked success=false.
        matchKeyRefObject(result.values(), context, entityBeforeOfChgRecord);
        matchPlainProp(result.values(), context, entityBeforeOfChgRecord);
        return result;
    }

    /**
     * Non-forcing form: an entity already present in entityParams is kept and the new object is
     * ignored.
     */
    private static void putEntityParams(Map<String, DynamicObject> entityParams, String objectType, DynamicObject objectAfter, HashBasedTable<String, Long, DynamicObject> entityBefore) {
        putEntityParams(entityParams, objectType, objectAfter, entityBefore, false);
    }

    /**
     * Stores objectAfter under objectType and, when it was actually stored, attaches the before
     * version with the same id from the record's before table under "objectType#before". A null
     * object changes nothing. With force the object replaces any existing one, and a "#before"
     * left from the replaced object is removed when no before version exists for the new id, so
     * the companion never describes a different row.
     */
    private static void putEntityParams(Map<String, DynamicObject> entityParams, String objectType, DynamicObject objectAfter, HashBasedTable<String, Long, DynamicObject> entityBefore, boolean force) {
        if (objectAfter == null) {
            return;
        }
        DynamicObject oldValue = force ? entityParams.put(objectType, objectAfter) : entityParams.putIfAbsent(objectType, objectAfter);
        if (force || oldValue == null) {
            if (entityBefore != null) {
                DynamicObject dataBefore = entityBefore.get(objectType, objectAfter.getLong("id"));
                if (dataBefore != null) {
                    entityParams.put(objectType + "#before", dataBefore);
                } else if (force) {
                    entityParams.remove(objectType + "#before");
                }
            } else if (force) {
                entityParams.remove(objectType + "#before");
            }
        }
    }

    /**
     * Chooses one before and one after version for a history-model entity from its change entries;
     * entries without after data, or whose after data does not parse, are skipped. The result pair
     * is (before, after), either of which may be null.
     */
    private static Pair<DynamicObject, DynamicObject> matchBeforeAndAfterOfHisModel(DynamicObject chgRecord, String objectType, List<DynamicObject> entries) {
        DynamicObject before = null;
        DynamicObject after = null;
        boolean beforeIsCurrent = false;
        for (DynamicObject entry : entries) {
            String dataAfter = entry.getString("dataafter_tag");
            if (StringUtils.isEmpty(dataAfter)) {
                continue;
            }
            DynamicObject object = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord, dataAfter, objectType);
            if (object == null) {
                continue;
            }
            // The first current-version entry supplies the after object, and its before data, if
            // present, becomes the before object; beforeIsCurrent records that origin.
            if (object.getBoolean("iscurrentversion")) {
                if (after == null) {
                    after = object;
                }
                if (before == null) {
                    String dataBefore = entry.getString("databefore_tag");
                    if (!StringUtils.isEmpty(dataBefore)) {
                        before = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord, dataBefore, objectType);
                        beforeIsCurrent = true;
                    }
                }
                continue;
            }
            String chgMode = entry.getString("chgmode");
            // A non-current entry with chgmode "0" replaces the after object, even one taken from
            // a current-version entry earlier in the loop.
            if ("0".equals(chgMode)) {
                // 新增直接找
                after = object;
            } else if (beforeIsCurrent || before == null || before.getDate("bsed").after(object.getDate("bsed"))) {
                String dataBefore = entry.getString("databefore_tag");
                if (!StringUtils.isEmpty(dataBefore)) {
                    before = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord, dataBefore, objectType);
                }
            }
        }
        return new Pair<>(before, after);
    }

    /**
     * Writes into item a readable diff and JSON snapshots for one changed object. With both
     * versions, only non-blacklisted properties whose values differ are kept: a property only on
     * the before type counts when its value is non-null, one only on the after type always counts.
     * With one version, all non-blacklisted properties are snapshotted. With no change, or no
     * versions, the item gets a failure message and success=false.
     */
    private static void diffDynamicObject(EmployeeCoordContext context, Map<String, Object> item, String objectType, DynamicObject objectBefore, DynamicObject objectAfter) {
        if (objectBefore != null && objectAfter != null) {
            DataEntityPropertyCollection beforeProperties = objectBefore.getDataEntityType().getProperties();
            DataEntityPropertyCollection afterProperties = objectAfter.getDataEntityType().getProperties();
            Map<String, Pair<Object, Object>> values = Maps.newHashMapWithExpectedSize(beforeProperties.size());
            for (IDataEntityProperty beforeProperty : beforeProperties) {
                if (context.isPropBlackList(objectType, beforeProperty.getName())) {
                    continue;
                }
                Object valueBefore = beforeProperty.getValue(objectBefore);
                IDataEntityProperty afterProperty = afterProperties.get(beforeProperty.getName());
                if (afterProperty == null) {
                    if (valueBefore != null) {
                        values.put(beforeProperty.getName(), new Pair<>(valueBefore, null));
                    }
                } else {
                    Object valueAfter = afterProperty.getValue(objectAfter);
                    if (!equals(valueBefore, valueAfter)) {
                        values.put(beforeProperty.getName(), new Pair<>(valueBefore, valueAfter));
                    }
                }
            }
            for (IDataEntityProperty afterProperty : afterProperties) {
                String propName = afterProperty.getName();
                if (!beforeProperties.containsKey(propName) && !context.isPropBlackList(objectType, propName)) {
                    values.put(propName, new Pair<>(null, afterProperty.getValue(objectAfter)));
                }
            }
            if (!values.isEmpty()) {
                // A sub-type holding only the changed properties keeps the JSON snapshots limited
                // to what changed.
                DynamicObjectType entityType = EntityMetadataCache.getSubDataEntityType(objectType, Sets.newHashSet(values.keySet()));
                DynamicObject dataBefore = (DynamicObject) entityType.createInstance();
                DynamicObject dataAfter = (DynamicObject) entityType.createInstance();
                StringBuilder datadiff = new StringBuilder();
                for (Map.Entry<String, Pair<Object, Object>> entry : values.entrySet()) {
                    Pair<Object, Object> value = entry.getValue();
                    String key = entry.getKey();
                    dataBefore.set(key, value.getKey());
                    dataAfter.set(key, value.getValue());
                    // The display name comes from the before type if it has the property, else the
                    // after type; properties without a display name are copied into the snapshots
                    // but left out of the text.
                    IDataEntityProperty property = beforeProperties.get(key);
                    property = property == null ? afterProperties.get(key) : property;
                    if (property.getDisplayName() == null) {
                        // 系统字段不处理
                        continue;
                    }
                    String valBefore = CoordDynamicObjValDisplayUtil.getDynamicObjectValueForString(dataBefore, key);
                    valBefore = valBefore == null ? "" : valBefore;
                    String valAfter = CoordDynamicObjValDisplayUtil.getDynamicObjectValueForString(dataAfter, key);
                    valAfter = valAfter == null ? "" : valAfter;
                    // Each changed field appends "Name(old -> new) ", with nulls shown as empty;
                    // e.g. a name changed from A to B gives "Name(A -> B) ".
                    datadiff.append(property.getDisplayName().getLocaleValue()).append('(').append(valBefore).append(" -> ").append(valAfter).append(") ");
                }
                // The diff text is cut to 2000 characters.
                if (datadiff.length() > 2000) {
                    datadiff.setLength(2000);
                }
                item.put("datadiff", datadiff.toString());
                item.put("dataafter", CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(dataAfter));
                item.put("databefore", CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(dataBefore));
            } else {
                item.put("failmessage", ResManager.loadKDString("数据未发生有效变化", "HRCoordServiceHelper_0", "hrmp-hbp-business"));
                item.put("success", false);
            }
        } else if (objectBefore != null) {
            DataEntityPropertyCollection properties = objectBefore.getDataEntityType().getProperties();
            Map<String, Object> values = Maps.newHashMapWithExpectedSize(properties.size());
            for (IDataEntityProperty property : properties) {
                if (context.isPropBlackList(objectType, property.getName())) {
                    continue;
                }
                values.put(property.getName(), property.getValue(objectBefore));
            }
            DynamicObjectType entityType = EntityMetadataCache.getSubDataEntityType(objectType, Sets.newHashSet(values.keySet()));
            DynamicObject instance = (DynamicObject) entityType.createInstance();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                instance.set(entry.getKey(), entry.getValue());
            }
            // Removal: datadiff is only the entity display name with the localized deletion
            // suffix, and the full before snapshot goes to databefore.
            item.put("datadiff", ResManager.loadKDString("{0}（删除）", "HRCoordServiceHelper_2", "hrmp-hbp-business", entityType.getDisplayName().getLocaleValue()));
            item.put("databefore", CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(instance));
        } else if (objectAfter != null) {
            DataEntityPropertyCollection properties = objectAfter.getDataEntityType().getProperties();
            Map<String, Object> values = Maps.newHashMapWithExpectedSize(properties.size());
            for (IDataEntityProperty property : properties) {
                if (context.isPropBlackList(objectType, property.getName())) {
                    continue;
                }
                values.put(property.getName(), property.getValue(objectAfter));
            }
            DynamicObjectType entityType = EntityMetadataCache.getSubDataEntityType(objectType, Sets.newHashSet(values.keySet()));
            DynamicObject instance = (DynamicObject) entityType.createInstance();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                instance.set(entry.getKey(), entry.getValue());
            }
            // Addition: datadiff is the entity display name with the localized addition suffix,
            // and the full after snapshot goes to dataafter.
            item.put("datadiff", ResManager.loadKDString("{0}（新增）", "HRCoordServiceHelper_1", "hrmp-hbp-business", entityType.getDisplayName().getLocaleValue()));
            item.put("dataafter", CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(instance));
        }else {
            item.put("failmessage", ResManager.loadKDString("数据未发生有效变化", "HRCoordServiceHelper_0", "hrmp-hbp-business"));
            item.put("success", false);
        }
    }

    /**
     * Value comparison used by the diff. Two values that ObjectUtils.isEmpty treats as empty are
     * equal. Two DynamicObjects compare by id when both types have id, else by pkid, else by plain
     * equality, so two references to row 100 with different loaded names count as unchanged. Maps
     * must have the same size and equal values per key (not recursive); lists are compared element
     * by element with this same method.
     */
    private static boolean equals(Object valueBefore, Object valueAfter) {
        if (ObjectUtils.isEmpty(valueBefore) && ObjectUtils.isEmpty(valueAfter)) {
            return true;
        }
        if (valueBefore instanceof DynamicObject && valueAfter instanceof DynamicObject) {
            DynamicObject objectBefore = (DynamicObject) valueBefore;
            DynamicObject objectAfter = (DynamicObject) valueAfter;
            DataEntityPropertyCollection propertiesBefore = objectBefore.getDataEntityType().getProperties();
            DataEntityPropertyCollection propertiesAfter = objectAfter.getDataEntityType().getProperties();
            if (propertiesBefore.containsKey("id") && propertiesAfter.containsKey("id")) {
                return ObjectUtils.nullSafeEquals(objectBefore.get("id"), objectAfter.get("id"));
            } else if (propertiesBefore.containsKey("pkid") && propertiesAfter.containsKey("pkid")) {
                // 没有id时按pkid比较
                return ObjectUtils.nullSafeEquals(objectBefore.get("pkid"), objectAfter.get("pkid"));
            } else {
                return ObjectUtils.nullSafeEquals(valueBefore, valueAfter);
            }
        } else if (valueBefore == null && valueAfter == null) {
            return true;
        } else if (valueBefore instanceof Map && valueAfter instanceof Map) {
            Map<String, Object> mapBefore = (Map<String, Object>) valueBefore;
            Map<String, Object> mapAfter = (Map<String, Object>) valueAfter;
            if (mapBefore.size() != mapAfter.size()) {
                return false;
            }
            for (Map.Entry<String, Object> entry : mapBefore.entrySet()) {
                if (!ObjectUtils.nullSafeEquals(entry.getValue(), mapAfter.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        } else if (valueBefore instanceof List && valueAfter instanceof List) {
            List<Object> listBefore = (List<Object>) valueBefore;
            List<Object> listAfter = (List<Object>) valueAfter;
            if (listBefore.size() != listAfter.size()) {
                return false;
            }
            for (int i = 0; i < listBefore.size(); i++) {
                if (!equals(listBefore.get(i), listAfter.get(i))) {
                    return false;
                }
            }
            return true;
        } else {
            return ObjectUtils.nullSafeEquals(valueBefore, valueAfter);
        }
    }

    /**
     * For each entity with configured scene input properties, binds the entity to every item and
     * copies the property values into plainParams[entity]. Items that cannot be bound at all are
     * filled from master data by the entity's matcher; bound objects that lack a property, or have
     * an empty secret property, are reloaded from the database in one query per entity and
     * replaced with an extended copy.
     */
    private static void matchPlainProp(Collection<Map<String, Object>> result, EmployeeCoordContext context, Map<Long, HashBasedTable<String, Long, DynamicObject>> entityBeforeOfChgRecord) {
        for (Map.Entry<String, Set<String>> entry : context.getSceneInputParamPropsOfEntity().entrySet()) {
            if (StringUtils.isEmpty(entry.getKey())) {
                continue;
            }
            Set<String> props = entry.getValue();
            // 找不到匹配元素；但是key存在
            List<Map<String, Object>> totalNotReady = Lists.newLinkedList();
            // 有匹配元素，但是没有想要的参数
            // key是entity.id，value是对应的Map(具体包含entityParams)组
            Map<Object, List<Map<String, Object>>> partNotReadyIds = Maps.newHashMapWithExpectedSize(16);
            // 有匹配元素，但是没有想要的参数；key是entity.id，老实体数据
            Map<Object, DynamicObject> partNotReadyObjects = Maps.newHashMapWithExpectedSize(16);
            // 有匹配元素，但是没有想要的参数，想要的参数名
            Set<String> partNotReadyProps = Sets.newLinkedHashSetWithExpectedSize(props.size());
            String entityName = entry.getKey();
            // 从变更单匹配这个对象的
            ChangeDetailMatcher matcher = context.detailMatcher(entityName);

            // 基础资料字段缓存
            Set<String> baseDataPropSet = Sets.newHashSetWithExpectedSize(props.size());
            // Properties configured with an ".id" suffix mark base-data references; e.g.
            // "position.id" records "position", used below to skip nested properties when the
            // reference is empty.
            for (String prop : props) {
                if (prop.endsWith(".id")) {
                    prop = prop.substring(0, prop.length() - 3);
                    baseDataPropSet.add(prop);
                }
            }
            for (Map<String, Object> map : result) {
                // Failed items are skipped unless the context marks the entity as fixed.
                if (!MapUtils.getBooleanValue(map, "success", true) && !context.isFixedEntity(entityName)) {
                    continue;
                }
                Map<String, List<DynamicObject>> changeDetails = (Map<String, List<DynamicObject>>) map.getOrDefault("changeDetails", Maps.newHashMap());
                Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) map.get("entityParams");
                DynamicObject chgRecord = entityParams.get("hpfs_chgrecord");
                HashBasedTable<String, Long, DynamicObject> entityBefore = entityBeforeOfChgRecord.get(chgRecord.getLong("id"));
                // 先检查是否存在
                DynamicObject match = entityParams.get(entityName);
                if (match == null) {
                    List<DynamicObject> list = changeDetails.get(entityName);
                    match = matcher.match(list, chgRecord);
                    if (match == null) {
                        totalNotReady.add(map);
                        continue;
                    }
                }
                putEntityParams(entityParams, entityName, match, entityBefore);
                boolean ready = true;
                Map<String, Map<String, Object>> plainParams = (Map<String, Map<String, Object>>) map.getOrDefault("plainParams", Maps.newHashMap());
                Map<String, Object> plainParam = plainParams.computeIfAbsent(entityName, ky -> Maps.newHashMapWithExpectedSize(props.size()));
                DataEntityPropertyCollection properties = match.getDataEntityType().getProperties();
                for (String prop : props) {
                    String directProp;
                    if (prop.endsWith(".id")) {
                        directProp = prop.substring(0, prop.length() - 3);
                    } else {
                        directProp = prop;
                    }
                    // Properties are checked against the matched object's type with the ".id"
                    // suffix removed; a property the loaded type lacks puts the item on the reload
                    // list.
                    if (!properties.containsKey(directProp)) {
                        ready = false;
                        // partNotReadyProps collects the missing property names shared by all
                        // items of this entity; it holds only names from props, so it never
                        // exceeds that set.
                        if (partNotReadyProps.size() < props.size()) {
                            partNotReadyProps.add(prop);
                        }
                        continue;
                    }
                    Object proVal = match.get(prop);
                    if (!ObjectUtils.isEmpty(proVal)) {
                        plainParam.put(prop, proVal);
                    } else if (context.isSecretField(entityName, directProp)) {
                        ready = false;
                        if (partNotReadyProps.size() < props.size()) {
                            partNotReadyProps.add(prop);
                        }
                    }
                }
                if (!ready) {
                    Object matchId = match.get("id");
                    List<Map<String, Object>> id = partNotReadyIds.computeIfAbsent(matchId, ky -> Lists.newLinkedList());
                    id.add(map);
                    partNotReadyObjects.put(matchId, match);
                }
            }
            // 从主数据补充找不到匹配元素的
            if (!CollectionUtils.isEmpty(totalNotReady)) {
                // The matcher fills entityParams for these items; afterwards every configured
                // property is copied from whatever object is now bound, overwriting earlier values
                // and storing nulls too.
                matcher.fillDataFormMasterData(totalNotReady, entityName, props, context);
                for (Map<String, Object> map : totalNotReady) {
                    Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) map.get("entityParams");
                    DynamicObject object = entityParams.get(entityName);
                    if (object != null) {
                        Map<String, Map<String, Object>> plainParams = (Map<String, Map<String, Object>>) map.getOrDefault("plainParams", Maps.newHashMap());
                        Map<String, Object> plainParam = plainParams.computeIfAbsent(entityName, ky -> Maps.newHashMapWithExpectedSize(props.size()));
                        for (String prop : props) {
                            plainParam.put(prop, object.get(prop));
                        }
                    }
                }
            }

            if (!partNotReadyIds.isEmpty()) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
                // id is always loaded so the rows can be matched back to waiting items.
                partNotReadyProps.add("id");
                DynamicObject[] loads = serviceHelper.load(Joiner.on(',').join(partNotReadyProps), new QFilter[]{new QFilter("id", QCP.in, partNotReadyIds.keySet())});
                if (ArrayUtils.isEmpty(loads)) {
                    // When no rows come back the entity is skipped entirely, including its debug
                    // logging.
                    continue;
                }
                DynamicObjectType typeLoad = loads[0].getDynamicObjectType();
                DataEntityPropertyCollection propertiesLoad = typeLoad.getProperties();
                // The type of the first not-ready object is cloned and extended with the missing
                // DynamicProperty definitions taken from the loaded type; on a clone failure the
                // type is used unchanged.
                DynamicObjectType notReadyEntityType = partNotReadyObjects.values().iterator().next().getDynamicObjectType();
                try {
                    // 补充缺少的属性
                    notReadyEntityType = (DynamicObjectType) notReadyEntityType.clone();
                    DataEntityPropertyCollection properties = notReadyEntityType.getProperties();
                    for (String prop : partNotReadyProps) {
                        if (prop.endsWith(".id")) {
                            prop = prop.substring(0, prop.length() - 3);
                        }
                        if (!properties.containsKey(prop) && propertiesLoad.containsKey(prop)) {
                            IDataEntityProperty property = propertiesLoad.get(prop);
                            // 仅添加DynamicProperty类型的属性
                            if (property instanceof DynamicProperty) {
                                notReadyEntityType.addProperty((DynamicProperty) property);
                            }
                        }
                    }
                } catch (CloneNotSupportedException ex) {
                    LOG.error("clone not ready entity type error", ex);
                }
                for (DynamicObject load : loads) {
                    List<Map<String, Object>> maps = partNotReadyIds.get(load.get("id"));
                    if (!CollectionUtils.isEmpty(maps)) {
                        for (Map<String, Object> map : maps) {
                            Map<String, Map<String, Object>> plainParams = (Map<String, Map<String, Object>>) map.getOrDefault("plainParams", Maps.newHashMap());
                            Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) map.get("entityParams");
                            DynamicObject object = entityParams.get(entityName);
                            // Each waiting item gets a new instance of the extended type copied
                            // from its current object, force-stored so it replaces the bound
                            // object and its "#before" companion is refreshed.
                            DynamicObject newObject = (DynamicObject) notReadyEntityType.createInstance();
                            HRDynamicObjectUtils.copy(object, newObject);
                            newObject.set("id", object.get("id"));
                            DynamicObject chgRecord = entityParams.get("hpfs_chgrecord");
                            putEntityParams(entityParams, entityName, newObject, entityBeforeOfChgRecord.get(chgRecord.getLong("id")), true);
                            DataEntityPropertyCollection properties = object.getDynamicObjectType().getProperties();
                            Map<String, Object> plainParam = plainParams.computeIfAbsent(entityName, ky -> Maps.newHashMapWithExpectedSize(props.size()));
                            for (String prop : partNotReadyProps) {
                                // Loaded values only fill plainParams keys that are still absent,
                                // so values already taken from the change data win.
                                plainParam.putIfAbsent(prop, load.get(prop));
                                String directProp;
                                if (prop.endsWith(".id")) {
                                    directProp = prop.substring(0, prop.length() - 3);
                                } else {
                                    directProp = prop;
                                    // A nested property such as "position.name" is skipped when
                                    // "position.id" is configured and the new object's position is
                                    // empty.
                                    int index = directProp.lastIndexOf(".");
                                    if (index != -1) {
                                        String baseDataKey = directProp.substring(0, index);
                                        if (baseDataPropSet.contains(baseDataKey) && newObject.get(baseDataKey) == null) {
                                            continue;
                                        }
                                    }
                                }
                                // Only properties the original type lacked are written onto the
                                // new object, so values from the change data are not overwritten
                                // by the database row.
                                if (!properties.containsKey(directProp)) {
                                    newObject.set(directProp, load.get(directProp));
                                }
                            }
                        }
                    }
                }
            }
            printDebugLogOfMatchPlainProp(result, context, entityName);
        }
    }

    /**
     * When the context enables debug output for this step and entity, logs per item the change
     * record id, the bound object id and the plainParams keys (not their values).
     */
    private static void printDebugLogOfMatchPlainProp(Collection<Map<String, Object>> result, EmployeeCoordContext context, String entityName) {
        if (context.printDebugLog("matchPlainProp", entityName)) {
            for (Map<String, Object> map : result) {
                Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) map.get("entityParams");
                Map<String, Map<String, Object>> plainParams = (Map<String, Map<String, Object>>) map.getOrDefault("plainParams", Maps.newHashMap());
                DynamicObject chgRecord = entityParams.get("hpfs_chgrecord");
                LOG.debug("matchPlainProp {} start, chgRecordId is {}", entityName, chgRecord.getLong("id"));
                DynamicObject object = entityParams.get(entityName);
                if (object != null) {
                    LOG.debug("matchPlainProp entity {}'id: {}", entityName, object.getLong("id"));
                }
                Map<String, Object> plainParam = plainParams.get(entityName);
                if (plainParam == null) {
                    LOG.debug("matchPlainProp is null");
                    continue;
                }
                for (Map.Entry<String, Object> objectEntry : plainParam.entrySet()) {
                    LOG.debug("matchPlainProp entity {},{}", entityName, objectEntry.getKey());
                }
            }
        }
    }

    /**
     * 匹配关联的实体，包括员工、任职、岗位任职等，不论是否配置成参数都会做绑定
     *
     * @param result   结果收集
     * @param context  上下文
     * @param entityBeforeOfChgRecord 本次变更前实体
     */
    private static void matchKeyRefObject(Collection<Map<String, Object>> result, EmployeeCoordContext context, Map<Long, HashBasedTable<String, Long, DynamicObject>> entityBeforeOfChgRecord) {
        // 员工没有匹配到
        Map<Long, List<Map<String, Object>>> employeeNotReadyIds = new HashMap<>(result.size());
        // 有效期日期最大和最小值
        Date minEffectiveDate = null;
        Date maxEffectiveDate = null;
        // 任职没有匹配到
        Map<Long, List<Map<String, Object>>> assignmentNotReadyChgIds = new HashMap<>(result.size());
        // 兼职没有匹配到
        Map<Long, List<Map<String, Object>>> empPosOrgRelNotReadyAssignmentIds = new HashMap<>(result.size());
        // 任职和兼职的变更明细匹配器
        ChangeDetailMatcher assignmentMatcher = context.detailMatcher("hrpi_assignment");
        ChangeDetailMatcher empPosOrgRelMatcher = context.detailMatcher("hrpi_empposorgrel");
        for (Map<String, Object> map : result) {
            Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) map.get("entityParams");
            DynamicObject chgRecord = entityParams.get("hpfs_chgrecord");
            DynamicObject employee = entityParams.get("hrpi_employee");
            DynamicObject assignment = entityParams.get("hrpi_assignment");
            DynamicObject empPosOrgRel = entityParams.get("hrpi_empposorgrel");
            HashBasedTable<String, Long, DynamicObject> entityBefore = entityBeforeOfChgRecord.get(chgRecord.getLong("id"));
            // An item without an effect date falls back to the record's employee reference and
            // fails at once, since no version can be chosen.
            Date effectTime = chgRecord.getDate("effecttime");
            // 生效日期为空时标记失败
            if (effectTime == null) {
                putEntityParams(entityParams, "hrpi_employee", chgRecord.getDynamicObject("employee"), entityBefore);
                map.put("success", false);
                map.put("message", "effect date out of range");
                continue;
            }
            // The context's date range grows with every dated item, while the local min/max only
            // cover items still missing an employee and bound the employee version query below.
            context.tryReplaceMaxEffectiveDate(effectTime);
            context.tryReplaceMinEffectiveDate(effectTime);
            if (employee == null) {
                if (minEffectiveDate == null || effectTime.before(minEffectiveDate)) {
                    minEffectiveDate = effectTime;
                }
                if (maxEffectiveDate == null || effectTime.after(maxEffectiveDate)) {
                    maxEffectiveDate = effectTime;
                }
                // Items missing an employee are grouped by the record's employee id, which the
                // query below matches against boid.
                List<Map<String, Object>> list = employeeNotReadyIds.computeIfAbsent(chgRecord.getLong("employee.id"), ky -> Lists.newLinkedList());
                list.add(map);
            }
            Map<String, List<DynamicObject>> changeDetails = (Map<String, List<DynamicObject>>) map.getOrDefault("changeDetails", Maps.newHashMap());
            if (assignment == null) {
                // 已有兼职数据时，直接用兼职数据的任职
                if (empPosOrgRel != null) {
                    assignment = empPosOrgRel.getDynamicObject("assignment");
                    putEntityParams(entityParams, "hrpi_assignment", assignment, entityBefore);
                } else {
                    List<DynamicObject> assignments = changeDetails.get("hrpi_assignment");
                    assignment = assignmentMatcher.match(assignments, chgRecord);
                    if (assignment == null) {
                        List<Map<String, Object>> list = assignmentNotReadyChgIds.computeIfAbsent(chgRecord.getLong("id"), ky -> Lists.newLinkedList());
                        list.add(map);
                    } else {
                        putEntityParams(entityParams, "hrpi_assignment", assignment, entityBefore);
                    }
                }
            }
            // An item with an assignment but no relation takes the matcher's relation from the
            // change details; if none, it is queued under the assignment id, which requires a
            // local assignment.
            if (empPosOrgRel == null && entityParams.containsKey("hrpi_assignment")) {
                // 有任职但没有兼职时，先从变更明细中匹配兼职
                List<DynamicObject> empPosOrgRelList = changeDetails.get("hrpi_empposorgrel");
                empPosOrgRel = empPosOrgRelMatcher.match(empPosOrgRelList, chgRecord);
                if (empPosOrgRel == null) {
                    if (assignment != null) {
                        // 兼职不存在，需要通过任职来查询
                        List<Map<String, Object>> list = empPosOrgRelNotReadyAssignmentIds.computeIfAbsent(assignment.getLong("id"), ky -> Lists.newLinkedList());
                        list.add(map);
                    }
                } else {
                    // A matched relation's own assignment becomes the local assignment; it is
                    // stored only if no assignment is bound yet, since the put does not force.
                    assignment = empPosOrgRel.getDynamicObject("assignment");
                    putEntityParams(entityParams, "hrpi_empposorgrel", empPosOrgRel, entityBefore);
                    putEntityParams(entityParams, "hrpi_assignment", assignment, entityBefore);
                }
            }
        }
        // 查出员工数据，根据生效日期进行匹配
        if (!employeeNotReadyIds.isEmpty()) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_employee");
            Set<String> set = context.getSceneInputParamPropsOfEntity().get("hrpi_employee");
            Set<String> props = Sets.newHashSet();
            if (set != null) {
                props.addAll(set);
            }
            props.add("id");
            props.add("boid");
            props.add("empnumber");
            props.add("name");
            props.add("bsed");
            props.add("bsled");
            props.add("isdeleted");//这些字段默认带出
            // Loads employee versions for the queued boids whose validity [bsed, bsled] overlaps
            // [min date, max date] of the queued items, excluding the current-version flag and
            // restricted to datastatus 1 or 0. E.g. items dated D1 and D3 give bsed <= D3 and
            // bsled >= D1. The scene's employee properties are loaded along with id, boid,
            // empnumber, name, bsed, bsled and isdeleted.
            DynamicObject[] employeeArr = serviceHelper.load(Joiner.on(",").join(props), new QFilter[]{new QFilter("boid", QCP.in, employeeNotReadyIds.keySet())
                    , new QFilter("bsed", QCP.less_equals, maxEffectiveDate), new QFilter("bsled", QCP.large_equals, minEffectiveDate)
                    , new QFilter("iscurrentversion", QCP.not_equals, "1"), new QFilter("datastatus", QCP.in, new String[]{"1", "0"})});
            if (!ArrayUtils.isEmpty(employeeArr)) {
                Map<Long, List<DynamicObject>> employeeGroupByBo = Arrays.stream(employeeArr).collect(Collectors.groupingBy(ele -> ele.getLong("boid")));
                EmployeeMatcher matcher = EmployeeMatcher.getInstance();
                for (Map.Entry<Long, List<DynamicObject>> entry : employeeGroupByBo.entrySet()) {
                    List<Map<String, Object>> list = employeeNotReadyIds.get(entry.getKey());
                    if (list == null) {
                        continue;
                    }
                    for (Map<String, Object> map : list) {
                        Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) map.get("entityParams");
                        DynamicObject chgRecord = entityParams.get("hpfs_chgrecord");
                        HashBasedTable<String, Long, DynamicObject> entityBefore = entityBeforeOfChgRecord.get(chgRecord.getLong("id"));
                        // EmployeeMatcher picks the version for each record from that boid's rows;
                        // without a match the item falls back to the record's employee reference
                        // and fails.
                        DynamicObject match = matcher.match(entry.getValue(), chgRecord);
                        if (match != null) {
                            putEntityParams(entityParams, "hrpi_employee", match, entityBefore);
                            // 已匹配到，移除
                            employeeNotReadyIds.remove(entry.getKey());
                        } else {
                            putEntityParams(entityParams, "hrpi_employee", chgRecord.getDynamicObject("employee"), entityBefore);
                            map.put("success", false);
                            map.put("message", "effect date out of range");
                        }
                    }
                }
            }

            // Boids for which no version was loaded fall back to the record's employee reference
            // and fail.
            if (!employeeNotReadyIds.isEmpty()) {
                for (Map.Entry<Long, List<Map<String, Object>>> entry : employeeNotReadyIds.entrySet()) {
                    List<Map<String, Object>> maps = entry.getValue();
                    for (Map<String, Object> map : maps) {
                        Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) map.get("entityParams");
                        DynamicObject chgRecord = entityParams.get("hpfs_chgrecord");
                        HashBasedTable<String, Long, DynamicObject> entityBefore = entityBeforeOfChgRecord.get(chgRecord.getLong("id"));
                        putEntityParams(entityParams, "hrpi_employee", chgRecord.getDynamicObject("employee"), entityBefore);
                        map.put("success", false);
                        map.put("message", "effect date out of range");
                    }
                }
            }
        }
        // When anything was queued, unresolved assignments are handled first; then the primary,
        // active, not-deleted relation of each queued assignment id is loaded.
        if (!assignmentNotReadyChgIds.isEmpty() || !empPosOrgRelNotReadyAssignmentIds.isEmpty()) {
            handleAssignmentNotReady(context, assignmentNotReadyChgIds, entityBeforeOfChgRecord);
            if (!empPosOrgRelNotReadyAssignmentIds.isEmpty()) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
                DynamicObject[] empPosOrgRelArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("assignment.id", QCP.in, empPosOrgRelNotReadyAssignmentIds.keySet())
                        , new QFilter("isprimary", QCP.equals, true), new QFilter("isquitassignment", QCP.equals, false)
                        , new QFilter("isdeleted", QCP.equals, false)});
                if (!ArrayUtils.isEmpty(empPosOrgRelArr)) {
                    for (DynamicObject empPosOrgRel : empPosOrgRelArr) {
                        // Removing the list on the first row means only the first loaded relation
                        // for an assignment is bound; relations of assignments still in the map
                        // afterwards mark their items failed.
                        List<Map<String, Object>> list = empPosOrgRelNotReadyAssignmentIds.remove(empPosOrgRel.getLong("assignment.id"));
                        if (list != null) {
                            for (Map<String, Object> object : list) {
                                Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) object.get("entityParams");
                                DynamicObject chgRecord = entityParams.get("hpfs_chgrecord");
                                HashBasedTable<String, Long, DynamicObject> entityBefore = entityBeforeOfChgRecord.get(chgRecord.getLong("id"));
                                putEntityParams(entityParams, "hrpi_empposorgrel", empPosOrgRel, entityBefore);
                            }
                        }
                    }
                }
                if (!empPosOrgRelNotReadyAssignmentIds.isEmpty()) {
                    for (Map.Entry<Long, List<Map<String, Object>>> entry : empPosOrgRelNotReadyAssignmentIds.entrySet()) {
                        List<Map<String, Object>> maps = entry.getValue();
                        for (Map<String, Object> map : maps) {
                            map.put("success", false);
                            map.put("message", "effect date out of range");
                        }
                    }
                }
            }
        } else {
            // 处理人员状态
            resetEmpStage(result);
        }
    }


    /**
     * Loads the brm_scene with the context's scene number and records in the context what the
     * later steps need. This includes input properties per entity and per parameter, output
     * properties per parameter, entity meta info from the hrpi model configuration, and handlers
     * from the scene's registered extension class. It also records secret fields per entity. With
     * no such scene it returns at once and the context stays empty.
     */
    public static void prepareSceneParam(CoordContext context) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_scene");
        DynamicObject scene = serviceHelper.loadDynamicObject(new QFilter("number", QCP.equals, context.getSceneNumber()));
        if (scene == null) {
            return;
        }
        DynamicObjectCollection inputParams = scene.getDynamicObjectCollection("sceneinputparams");
        Map<String, Set<String>> propsOfEntity = context.getSceneInputParamPropsOfEntity();
        Map<String, List<String>> propsOfName = context.getSceneInputParamPropsOfName();
        Map<String, String> paramTypeOfName = context.getSceneInputParamTypeOfName();
        for (DynamicObject inputParam : inputParams) {
            String inputNumber = inputParam.getString("inputnumber");
            // Object-typed parameters map the parameter number to its entity, and the "Name" of
            // each item in the parameter's JSON property list is added to both the entity's
            // property set (in configuration order) and the parameter's property list.
            if ("dynamicObject".equals(inputParam.getString("inputparamstype"))) {
                String objectType = inputParam.getString("inputobject.number");
                String inputDynProp = inputParam.getString("inputdynprop");
                paramTypeOfName.put(inputNumber, objectType);
                List<Map<String, Object>> props = SerializationUtils.fromJsonStringToList(inputDynProp, Map.class);
                Set<String> entityProps = propsOfEntity.computeIfAbsent(objectType, ky -> Sets.newLinkedHashSetWithExpectedSize(props.size()));
                List<String> paramProps = propsOfName.computeIfAbsent(inputNumber, ky -> Lists.newArrayListWithExpectedSize(props.size()));
                for (Map<String, Object> prop : props) {
                    String name = (String) prop.get("Name");
                    entityProps.add(name);
                    paramProps.add(name);
                }
            } else {
                // Parameters of any other type are listed under the "" key with a null type.
                List<String> dirProps = propsOfName.computeIfAbsent("", ky -> Lists.newArrayListWithExpectedSize(10));
                dirProps.add(inputNumber);
                paramTypeOfName.put(inputNumber, null);
            }
        }
        paramTypeOfName.put("", "");
        // 旧员工编号
        Set<String> employeeProps = propsOfEntity.computeIfAbsent("hrpi_employee", ky -> Sets.newHashSetWithExpectedSize(1));
        employeeProps.add("oldempnumber");
        // 行政组织
        Set<String> empPosOrgRelProps = propsOfEntity.computeIfAbsent("hrpi_empposorgrel", ky -> Sets.newHashSetWithExpectedSize(1));
        empPosOrgRelProps.add("adminorg");
        // 人员状态
        Set<String> assignmentProps = propsOfEntity.computeIfAbsent("hrpi_assignment", ky -> Sets.newHashSetWithExpectedSize(1));
        assignmentProps.add("empstage");

        Map<String, Set<String>> outPropsOfParam = context.getSceneOutputParamPropsOfParam();
        DynamicObjectCollection outputParams = scene.getDynamicObjectCollection("sceneoutputparams");
        for (DynamicObject outputParam : outputParams) {
            String outputNumber = outputParam.getString("outputnumber");
            if ("dynamicObject".equals(outputParam.getString("outputparamstype"))) {
                String outputDynProp = outputParam.getString("outputdynprop");
                List<Map<String, Object>> props = SerializationUtils.fromJsonStringToList(outputDynProp, Map.class);
                Set<String> entityProps = outPropsOfParam.computeIfAbsent(outputNumber, ky -> Sets.newLinkedHashSetWithExpectedSize(props.size()));
                for (Map<String, Object> prop : props) {
                    String name = (String) prop.get("Name");
                    entityProps.add(name);
                }
            } else {
                // 空的也放一个，不然都收集不到
                outPropsOfParam.put(outputNumber, Sets.newHashSet());
            }
        }
        // Meta info is requested for every entity that has input properties, after the three fixed
        // entities were added; configuration rows without entityNumber are skipped. modelType and
        // employeeModel from this info steer the per-entity and assignment lookups.
        final List<Map<String, Object>> modelConfig = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeModelConfigService", "queryConfigByEntityNumberList"
                , Lists.newArrayList(context.getSceneInputParamPropsOfEntity().keySet()));
        LOG.info("HRCoord_modelConfig:{}",modelConfig);
        for (Map<String, Object> config : modelConfig) {
            if (config.get("entityNumber") == null) {
                continue;
            }
            context.addEntityMetaInfo(EntityMetaInfo.from(config));
        }

        // 加载协同应用注册的插件
        serviceHelper = new HRBaseServiceHelper("hrcs_coordsceneconf");
        // The extension class registered for this scene and business app is created once as a
        // singleton and registers its handlers on the context.
        DynamicObject sceneConfig = serviceHelper.queryOriginalOne("coordextregister", new QFilter[]{new QFilter("scene.number", QCP.equals, context.getSceneNumber())
                , new QFilter("coordapp.number", QCP.equals, context.getBizApp())});
        if (sceneConfig != null) {
            String coordExtRegister = sceneConfig.getString("coordextregister");
            if (!kd.bos.util.StringUtils.isEmpty(coordExtRegister)) {
                CoordExtRegister instance = HRTypesContainer.getOrRegisterSingletonInstance(coordExtRegister);
                if (instance != null) {
                    instance.registerHandler(context);
                }
            }
        }

        // 隐私字段，变更单隐藏字段
        String privacyPropStr = (String) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDevParamConfigService", "queryChgRecordFieldBlackList");
        if (HRStringUtils.isNotEmpty(privacyPropStr)) {
            Map<String, Set<String>> secretPropsOfEntity = context.getSecretPropsOfEntity();
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(privacyPropStr, Map.class);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                secretPropsOfEntity.put(entry.getKey(), Sets.newHashSet(entry.getValue().split(",")));
            }
        }
    }

    /**
     * 设置业务数据到核销单
     *
     * @param verifBill  核销单
     * @param ruleResult 规则结果
     * @param allowEmpty 是否允许空值
     */
    public static void setVerifBill(DynamicObject verifBill, Map<String, Object> ruleResult, boolean allowEmpty) {
        Iterator<Map.Entry<String, Object>> iterator = ruleResult.entrySet().iterator();
        DataEntityPropertyCollection properties = verifBill.getDataEntityType().getProperties();
        Map<String, Object> remainValues = Maps.newHashMapWithExpectedSize(ruleResult.size());
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            if (StringUtils.isBlank(key) || (value == null && !allowEmpty)) {
                // ignore
            } else {
                if (key.indexOf(".") > 0) {
                    // 带点号的键转换为“第二段_第一段”形式的字段名
                    String[] prop = key.split("\\.");
                    // Keys with two or three dot segments become "second_first"; e.g.
                    // "adminorg.name" becomes "name_adminorg", and "a.b.c" becomes "b_a" with the
                    // third segment dropped.
                    if (prop.length == 2 || prop.length == 3) {
                        key = prop[1] + "_" + prop[0];
                    }
                }
                IDataEntityProperty property = properties.get(key);
                if (property != null) {
                    // Integer and long properties accept decimal text: the value is parsed as a
                    // decimal and truncated, so "12.0" or 12.7 become 12.
                    if (property instanceof IntegerProp && value != null) {
                        // 提前处理掉小数点问题
                        value = new BigDecimal(value.toString().trim()).intValue();
                    } else if (property instanceof LongProp && value != null) {
                        // 提前处理掉小数点问题
                        value = new BigDecimal(value.toString().trim()).longValue();
                    }
                    property.setValue(verifBill, ObjectConverter.convert(value, property.getPropertyType(), true));
                } else {
                    remainValues.put(key, value);
                }
                iterator.remove();
            }
        }
        if (!remainValues.isEmpty()) {
            ruleResult.putAll(remainValues);
        }
    }


    /**
     * 查询黑名单
     *
     * @return 黑名单
     */
    public static DynamicObject[] queryBlackList() {
        // Loads every blacklist row (empty filter) with id, chgevent and verifbilltype.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_chgeventblacklist");
        return serviceHelper.load("id,chgevent,verifbilltype", new QFilter[]{});
    }

    /**
     * 批量查询员工协同配置
     *
     * @param coordBizObjectIds 协同业务对象ID
     * @return map
     */
    public static Map<Long, DynamicObject> queryEmpCoordConfigByBizObjects(Set<Long> coordBizObjectIds) {
        // Returns an immutable empty map for no ids or no configuration; when several
        // configurations share a business object, the first one loaded is kept.
        if (CollectionUtils.isEmpty(coordBizObjectIds)) {
            return Collections.emptyMap();
        }
        HRBaseServiceHelper configServiceHelper = new HRBaseServiceHelper("hrcs_empcoordconfig");
        DynamicObject[] configs = configServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("coordbizobject.id", QCP.in, coordBizObjectIds)});
        if (ArrayUtils.isEmpty(configs)) {
            return Collections.emptyMap();
        }
        return Arrays.stream(configs).collect(Collectors.toMap(config -> config.getLong("coordbizobject.id"), config -> config, (a, b) -> a));
    }

    /**
     * 根据配置判断是否生成核销单
     *
     * @param coordRuleParam   协同规则参数
     * @param coordBizObject   协同业务对象
     * @param inputParams      输入参数
     * @param context          上下文
     * @return boolean
     */
    public static boolean shouldGenerateVerifBillByConfig(DynamicObject coordRuleParam, DynamicObject coordBizObject, Map<String, Object> inputParams, EmployeeCoordContext context) {//判断是否生成核销单
        // Decision order: no configuration for the business object, no change-type rows, or no row
        // listing the rule's change event number all mean generate. A configuration with
        // isgeneratechgrecord off, or a matching row with enablefilter off, means do not generate.
        // Only a matching row with filtering on calls the rule engine.
        long coordBizObjectId = coordBizObject.getLong("id");
        Map<Long, DynamicObject> empCoordConfigMap = context.getEmpCoordConfigMap();
        DynamicObject config = empCoordConfigMap.get(coordBizObjectId);
        if (config == null) {
            return true; // 无配置，按默认
        } else if (!config.getBoolean("isgeneratechgrecord")) {
            return false; // 未启用生成核销单
        }

        // 检查变更类型是否配置
        String chgCategoryNum = coordRuleParam.getString("chgevent_z.number");
        DynamicObjectCollection entryEntities = config.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return true; //无变更类型配置，按默认
        }
        DynamicObject matchedEntry = null;
        // 遍历配置行，查找变更类型是否配置
        for (DynamicObject entryRow : entryEntities) {
            // A row's chgcategory is a comma-separated list compared by exact text with the rule
            // parameter's chgevent_z number.
            String[] chgCategories = entryRow.getString("chgcategory").split(",");
            if (Arrays.asList(chgCategories).contains(chgCategoryNum)) {
                matchedEntry = entryRow;
                break;
            }
        }

        if (matchedEntry == null) {
            return true; // 未配置该变更类型，按默认
        }

        //已配置该变更类型
        if (!matchedEntry.getBoolean("enablefilter")) {
            return false; // 未启用条件过滤，不生成核销单
        }

        //启用条件过滤
        //通过规则引擎处理条件过滤
        long policyId = config.getLong("policy.id");
        // The serial number joins the rule parameter id and business object id, e.g. 10 and 20
        // give "10_20"; buNumber is the number of the root organization.
        String serialNumber = coordRuleParam.getLong("id") + "_" + coordBizObjectId;
        Map<String, Object> resMap = Maps.newHashMapWithExpectedSize(6);
        resMap.put("bizApp", context.getBizApp());
        resMap.put("sceneNumber", context.getSceneNumber());
        OrgService orgService = new OrgService();
        long rootOrgId = orgService.getRootOrgId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org");
        DynamicObject dynamicObject = serviceHelper.loadOne(rootOrgId);
        resMap.put("buNumber", dynamicObject.getString("number"));
        resMap.put("inputParams", inputParams);
        resMap.put("executePolicyIds", Lists.newArrayList(policyId));
        resMap.put("serialNumber", serialNumber);

        Map<String, Object> valueResponse;
        try {
            valueResponse = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService", "callRuleEngine", resMap);
        } catch (Exception e) {
            LOG.error("shouldGenerateVerifBillByConfig_ruleEngine_error, coordBizObjectId:{}",coordBizObjectId,e);
            return true;
        }

        if (valueResponse == null || valueResponse.isEmpty()) {
            return true;
        }
        SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(valueResponse);
        if (!"200".equals(sceneResult.getResponseCode())) {
            LOG.error("shouldGenerateVerifBillByConfig_ruleEngine_responseError:{}, coordBizObjectId:{}", sceneResult.getErrorMsg(), coordBizObjectId);
            return true;
        }

        List<PolicyResult> policyResults = sceneResult.getPolicyResults();
        if (CollectionUtils.isEmpty(policyResults)) {
            return true;
        }

        // 遍历策略结果，提取 isgenerate 值
        for (PolicyResult policyResult : policyResults) {
            List<RuleResult> ruleResults = policyResult.getRuleResults();
            if (CollectionUtils.isEmpty(ruleResults)) {
                continue;
            }
            for (RuleResult ruleResult : ruleResults) {
                Map<String, Object> matchResults = ruleResult.getMatchResults();
                if (matchResults != null) {
                    Object value = matchResults.get("isgenerate");
                    // Any rule whose match results hold isgenerate equal to the String "true"
                    // means generate; if no rule does, the bill is not generated.
                    if (Boolean.TRUE.toString().equals(value)) {
                        return true;
                    }
                }
            }
        }
        // 未找到 true，不生成核销单
        return false;
    }

    /**
     * 核心逻辑：任职实体取数逻辑判断
     */
    private static AssignmentTableResult getAssignmentTable(Map<Long, List<Map<String, Object>>> assignmentNotReadyChgIds, EmployeeCoordContext context) {
        // 员工任职未准备好
        Map<Long, Long> noAssignmentEmpMap = Maps.newHashMapWithExpectedSize(assignmentNotReadyChgIds.size());
        // 任职未准备好
        Map<Long, AssignmentEmpInfo> assignmentEmpMap = Maps.newHashMapWithExpectedSize(assignmentNotReadyChgIds.size());
        // Splits queued items by how their primary relation is found. Items whose entity
        // (objectType, or failing that the first changed entity) has employee model "1" go to
        // assignmentEmpMap with the assignment id and that entity's row id; all others go to
        // noAssignmentEmpMap with the record's employee id. Both maps are keyed by change record
        // id, so a later item of the same record replaces an earlier one.
        for (Map.Entry<Long, List<Map<String, Object>>> entry : assignmentNotReadyChgIds.entrySet()) {
            Long chgId = entry.getKey();
            for (Map<String, Object> map : entry.getValue()) {
                Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) map.get("entityParams");
                Map<String, List<DynamicObject>> changeDetails = (Map<String, List<DynamicObject>>) map.getOrDefault("changeDetails", Maps.newHashMap());

                DynamicObject chgRecord = entityParams.get("hpfs_chgrecord");

                // 设置实体和id
                long employeeId = chgRecord.getLong("employee.id");
                String entityName = (String) map.get("objectType");
                Long assignmentId = (Long) map.get("assignmentId");

                if (!HRStringUtils.isEmpty(entityName)) {// 按实体为任职员工实体取数
                    DynamicObject dynamicObject = entityParams.get(entityName);
                    EntityMetaInfo metaInfo = context.entityMetaInfo(entityName);
                    if (metaInfo != null && "1".equals(metaInfo.getEmployeeModel())) {
                        assignmentEmpMap.put(chgId, new AssignmentEmpInfo(assignmentId, entityName, dynamicObject.get("id")));
                    } else {
                        noAssignmentEmpMap.put(chgId, employeeId);
                    }
                } else {
                    // 查询该事件下是否存在职务任职
                    for (Map.Entry<String, List<DynamicObject>> chdEntry : changeDetails.entrySet()) {
                        EntityMetaInfo metaInfo = context.entityMetaInfo(chdEntry.getKey());
                        if (metaInfo != null && "1".equals(metaInfo.getEmployeeModel()) && !chdEntry.getValue().isEmpty()) {
                            assignmentEmpMap.put(chgId, new AssignmentEmpInfo(assignmentId, chdEntry.getKey(), chdEntry.getValue().get(0).get("id")));
                            break;
                        }
                    }
                    // 没有匹配到任职类实体时按员工处理
                    if (!assignmentEmpMap.containsKey(chgId)) {
                        noAssignmentEmpMap.put(chgId, employeeId);
                    }
                }
            }
        }

        return new AssignmentTableResult(noAssignmentEmpMap, assignmentEmpMap);
    }

    private static void handleAssignmentNotReady(EmployeeCoordContext context, Map<Long, List<Map<String, Object>>> assignmentNotReadyChgIds, Map<Long, HashBasedTable<String, Long, DynamicObject>> entityBeforeOfChgRecord) {

        if (!assignmentNotReadyChgIds.isEmpty()) {
            // 查询被选入事件的字段
            String assignmentEmpStageField = findEmpStageField("hrpi_assignment");
            Set<String> set = context.getSceneInputParamPropsOfEntity().get("hrpi_empposorgrel");
            Set<String> props = Sets.newHashSet();
            if (set != null) {
                props.addAll(set);
            }
            props.add("id");
            props.add("employee");
            props.add("empstage");
            props.add("assignment");
            if (assignmentEmpStageField != null) {
                props.add("assignment." + assignmentEmpStageField);
            }
            // 获取核心逻辑数据，即根据事件的不同，在事件中获取本该获取的数据实体与存在的任职id
            AssignmentTableResult assignmentTableResult = getAssignmentTable(assignmentNotReadyChgIds, context);
            Map<Long, AssignmentEmpInfo> assignmentEmpMap = assignmentTableResult.getAssignmentEmpMap();
            Map<Long, Long> noAssignmentEmpMap = assignmentTableResult.getNoAssignmentEmpMap();
            // For assignment-based items the empstage to match is read from the entity row itself
            // when its type has an empstage field and the row exists, otherwise from the
            // assignment. assignmentEmpStageMap then lists, per assignment id, the empstage ids a
            // relation must carry to count.
            if (!assignmentEmpMap.isEmpty()) {
                // 查询出所有实体
                Map<String, Set<AssignmentEmpInfo>> entityIdsByName = Maps.newHashMapWithExpectedSize(assignmentEmpMap.size());
                for (AssignmentEmpInfo info : assignmentEmpMap.values()) {
                    entityIdsByName.computeIfAbsent(info.getEntityName(), k -> Sets.newHashSet()).add(info);
                }
                // 员工任职的实体人员状态
                Set<Long> empStageIdSet = Sets.newHashSetWithExpectedSize(entityIdsByName.size());
                // 员工任职的实体中存在人员状态的实体对应的任职id和人员状态id
                Map<Long, Set<Long>> assignmentEmpStageMap = Maps.newHashMapWithExpectedSize(entityIdsByName.size());

                // 需要从任职实体取人员状态的任职id
                Set<Long> assignmentIdSet = Sets.newHashSetWithExpectedSize(entityIdsByName.size());

                // 根据实体信息到数据库中查询人员状态
                for (Map.Entry<String, Set<AssignmentEmpInfo>> entry : entityIdsByName.entrySet()) {
                    Map<Object, Set<Long>> dataIdAssIdMap = Maps.newHashMapWithExpectedSize(entry.getValue().size());
                    for (AssignmentEmpInfo assignmentEmpInfo : entry.getValue()) {
                        dataIdAssIdMap.computeIfAbsent(assignmentEmpInfo.getEntityId(), k -> Sets.newHashSet()).add(assignmentEmpInfo.getAssignmentId());
                    }
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entry.getKey());
                    String entityEmpStageField = findEmpStageField(entry.getKey());
                    // 实体不存在人员状态字段时，改从任职取
                    if (entityEmpStageField == null) {
                        for (Map.Entry<Object, Set<Long>> dataIdEntry : dataIdAssIdMap.entrySet()) {
                            assignmentIdSet.addAll(dataIdEntry.getValue());
                        }
                        continue;
                    }
                    DynamicObject[] records = serviceHelper.load(entityEmpStageField + ",assignment", new QFilter[]{new QFilter("id", QCP.in, dataIdAssIdMap.keySet())});

                    // 查询出实体中的任职id与任职人员状态
                    Set<Object> dataIdSet = Sets.newHashSetWithExpectedSize(records.length);
                    for (DynamicObject record : records) {
                        long empStageId = record.getLong(entityEmpStageField + ".id");
                        empStageIdSet.add(empStageId);
                        assignmentEmpStageMap.computeIfAbsent(record.getLong("assignment.id"), v -> Sets.newHashSet()).add(empStageId);
                        dataIdSet.add(record.get("id"));
                    }
                    // Entity rows not returned by the query also fall back to the assignment
                    // lookup.
                    for (Map.Entry<Object, Set<Long>> dataIdEntry : dataIdAssIdMap.entrySet()) {
                        if (!dataIdSet.contains(dataIdEntry.getKey())) {
                            assignmentIdSet.addAll(dataIdEntry.getValue());
                        }
                    }

                }
                HRBaseServiceHelper serviceHelper0 = new HRBaseServiceHelper("hrpi_assignment");
                String assignmentLoadProps = assignmentEmpStageField != null ? assignmentEmpStageField + ",id" : "id";
                // 取出需要从任职获取人员状态的任职数据
                DynamicObject[] assignments = serviceHelper0.load(assignmentLoadProps, new QFilter[]{new QFilter("id", QCP.in, assignmentIdSet)});
                for (DynamicObject assignment : assignments) {
                    if (assignmentEmpStageField != null) {
                        long empStageId = assignment.getLong(assignmentEmpStageField + ".id");
                        empStageIdSet.add(empStageId);
                        assignmentEmpStageMap.computeIfAbsent(assignment.getLong("id"), v -> Sets.newHashSet()).add(empStageId);
                    }
                }

                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
                List<QFilter> empPosOrgRelFilters = new ArrayList<>();
                empPosOrgRelFilters.add(new QFilter("assignment.id", QCP.in, assignmentEmpStageMap.keySet()));
                // 存在人员状态时按人员状态筛选
                if (!empStageIdSet.isEmpty()) {
                    empPosOrgRelFilters.add(new QFilter("empstage.id", QCP.in, empStageIdSet));
                }
                empPosOrgRelFilters.add(new QFilter("isprimary", QCP.equals, true));
                empPosOrgRelFilters.add(new QFilter("isquitassignment", QCP.equals, false));
                empPosOrgRelFilters.add(new QFilter("isdeleted", QCP.equals, false));
                // 按开始日期倒序，优先取最新数据
                DynamicObject[] empPosOrgRelArr = serviceHelper.load(Joiner.on(",").join(props), empPosOrgRelFilters.toArray(new QFilter[0]), "startdate desc");

                for (DynamicObject empPosOrgRel : empPosOrgRelArr) {
                    long assignmentId = empPosOrgRel.getLong("assignment.id");
                    long empStageId = empPosOrgRel.getLong("empstage.id");
                    Set<Long> validEmpStageIds = assignmentEmpStageMap.get(assignmentId);
                    if (validEmpStageIds != null && validEmpStageIds.contains(empStageId)) {
                        Iterator<Map.Entry<Long, AssignmentEmpInfo>> iterator = assignmentEmpMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Long, AssignmentEmpInfo> entry = iterator.next();
                            if (Objects.equals(assignmentId, entry.getValue().getAssignmentId())) {
                                List<Map<String, Object>> list = assignmentNotReadyChgIds.remove(entry.getKey());
                                if (list != null) {
                                    for (Map<String, Object> object : list) {
                                        Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) object.get("entityParams");
                                        DynamicObject chgRecord = entityParams.get("hpfs_chgrecord");
                                        HashBasedTable<String, Long, DynamicObject> entityBefore = entityBeforeOfChgRecord.get(chgRecord.getLong("id"));
                                        putEntityParams(entityParams, "hrpi_empposorgrel", empPosOrgRel, entityBefore);
                                        DynamicObject assignment = empPosOrgRel.getDynamicObject("assignment");
                                        // A relation without an assignment reference still gets
                                        // bound, but its item is marked failed.
                                        if (assignment == null) {
                                            object.put("success", false);
                                            object.put("message", "effect date out of range");
                                        } else {
                                            putEntityParams(entityParams, "hrpi_assignment", assignment, entityBefore);
                                        }
                                    }
                                }
                                iterator.remove();
                            }
                        }
                    }
                }
            }

            // 没有任职类实体的，按员工查询主任职
            if (!noAssignmentEmpMap.isEmpty()) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
                // 按开始日期倒序，优先取最新数据
                DynamicObject[] empPosOrgRelArr = serviceHelper.load(Joiner.on(",").join(props), new QFilter[]{new QFilter("employee.id", QCP.in, noAssignmentEmpMap.values()), new QFilter("assignment.isprimary", QCP.equals, true), new QFilter("isprimary", QCP.equals, true), new QFilter("isquitassignment", QCP.equals, false), new QFilter("ismaxtimeseqrecord", QCP.equals, true), new QFilter("isdeleted", QCP.equals, false)}, "startdate desc");
                for (DynamicObject empPosOrgRel : empPosOrgRelArr) {
                    long empId = empPosOrgRel.getLong("employee.id");
                    Iterator<Map.Entry<Long, Long>> iterator = noAssignmentEmpMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Long, Long> entry = iterator.next();
                        if (Objects.equals(empId, entry.getValue())) {
                            List<Map<String, Object>> list = assignmentNotReadyChgIds.remove(entry.getKey());
                            if (list != null) {
                                for (Map<String, Object> object : list) {
                                    Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) object.get("entityParams");
                                    DynamicObject chgRecord = entityParams.get("hpfs_chgrecord");
                                    HashBasedTable<String, Long, DynamicObject> entityBefore = entityBeforeOfChgRecord.get(chgRecord.getLong("id"));
                                    putEntityParams(entityParams, "hrpi_empposorgrel", empPosOrgRel, entityBefore);
                                    DynamicObject assignment = empPosOrgRel.getDynamicObject("assignment");
                                    if (assignment == null) {
                                        object.put("success", false);
                                        object.put("message", "effect date out of range");
                                    } else {
                                        putEntityParams(entityParams, "hrpi_assignment", assignment, entityBefore);
                                    }
                                }
                            }
                            iterator.remove();
                        }
                    }
                }
            }
            // Records still pending after both lookups mark all their items failed.
            if (!assignmentNotReadyChgIds.isEmpty()) {
                for (Map.Entry<Long, List<Map<String, Object>>> entry : assignmentNotReadyChgIds.entrySet()) {
                    List<Map<String, Object>> maps = entry.getValue();
                    for (Map<String, Object> map : maps) {
                        map.put("success", false);
                        map.put("message", "effect date out of range");
                    }
                }
            }
        }
    }


    /**
     * Overwrites empstage on each bound empposorgrel with the value now stored in the database,
     * matched by id; objects whose row is not found keep their value.
     */
    private static void resetEmpStage(Collection<Map<String, Object>> result) {
        Map<Long,DynamicObject> empPosOrgRelMap = Maps.newHashMapWithExpectedSize(result.size());
        for (Map<String, Object> map : result) {
            Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) map.get("entityParams");
            DynamicObject empPosOrgRel = entityParams.get("hrpi_empposorgrel");
            if (empPosOrgRel != null) {
                empPosOrgRelMap.put(empPosOrgRel.getLong("id"), empPosOrgRel);
            }
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
        final DynamicObject[] empPosOrgRelArr = serviceHelper.load("id, empstage", new QFilter[]{new QFilter("id", QCP.in, empPosOrgRelMap.keySet())});
        for (DynamicObject empPosOrgRel : empPosOrgRelArr) {
            DynamicObject oldEmpPosOrgRel = empPosOrgRelMap.get(empPosOrgRel.getLong("id"));
            if (oldEmpPosOrgRel != null) {
                oldEmpPosOrgRel.set("empstage", empPosOrgRel.get("empstage"));
            }
        }
    }

    /**
     * Returns the name of the first property on the entity that references hrpi_empstage, as multi
     * or single base data, or null when there is none, the type is not found or reading the
     * metadata throws; a null makes callers take the empstage from the assignment instead.
     */
    private static String findEmpStageField(String entityNumber) {
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType == null) {
                return null;
            }
            for (IDataEntityProperty property : entityType.getProperties()) {
                if (property instanceof MulBasedataProp) {
                    if ("hrpi_empstage".equals(((MulBasedataProp) property).getBaseEntityId())) {
                        return property.getName();
                    }
                } else if (property instanceof BasedataProp) {
                    if ("hrpi_empstage".equals(((BasedataProp) property).getBaseEntityId())) {
                        return property.getName();
                    }
                }
            }
        } catch (Exception ex) {
            // Ignore
        }
        return null;
    }
}
