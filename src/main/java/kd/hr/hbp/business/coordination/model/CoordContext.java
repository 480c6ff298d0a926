/*
 * Carries the shared state of one coordination translation run. The constructor fixes the
 * generation mode from which of the pull date and the bill map it is given. Loaders then fill
 * caches: coordination objects, rule, group and field snapshots, scene parameter maps and skip
 * snapshots. The mapping methods, the blacklist check and the skip check read these caches.
 * Service helpers, entity meta info and matchers are built lazily and cached on first request. The
 * run also accumulates the minimum and maximum effective dates and the previous per-record
 * results. Most getters return the live collections.
 */
package kd.hr.hbp.business.coordination.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.hr.hbp.business.coordination.api.ChangeDetailMatcher;
import kd.hr.hbp.business.coordination.api.ext.CoordRuleParamDecorator;
import kd.hr.hbp.business.coordination.api.ext.VerifBillBeforeSaveHandler;
import kd.hr.hbp.business.coordination.impl.AbstractEmployeeCoordService;
import kd.hr.hbp.business.coordination.impl.matcher.BaseMatcher;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 协同语义转译执行时所需要的上下文
 */
@SdkPublic
public abstract class CoordContext {

    private static final Log LOG = LogFactory.getLog(AbstractEmployeeCoordService.class);

    /**
     * 属性黑名单: 全局
     */
    protected final Set<String> propBlackList;

    /**
     * 属性黑名单: 单实体
     */
    protected final Map<String, Set<String>> propBlackListOfEntity;

    /**
     * 值用之前的实体
     */
    protected final Set<String> beforeDataEntities;

    /**
     * 固定实体
     */
    protected final Map<String, String> fixedEntities;

    /**
     * 云ID
     */
    private String cloudId;

    /**
     * 应用
     */
    private String bizApp;

    /**
     * 业务场景
     */
    private String sceneNumber;

    /**
     * 变量变化记录根实体
     */
    private String chgRecordType;

    /**
     * 生成协同参数实体
     */
    private String ruleParamType;

    /**
     * 检索记录用的过滤条件
     */
    private final List<QFilter> filters;

    /**
     * 变动日期时间游标，为空时将按照过滤条件批量检索变量变化记录
     */
    private final Date currentPullDate;

    /**
     * 检索过程中的最小生效日期
     */
    private Date minEffectiveDate;

    /**
     * 检索过程中的最大生效日期
     */
    private Date maxEffectiveDate;

    /**
     * 变量记录校验重试，即按照变动记录ID指定重试范围
     */
    private final Map<Long, List<DynamicObject>> billsOfChgRecord;

    /**
     * 实体变动记录类型
     */
    private String objectType;

    /**
     * 实体变动记录类型-对象名称
     */
    private final Map<String, DynamicObject> coordObjectMap;

    /**
     * 协同校验规则快照
     * key - 协同场景ID
     * value - 规则快照
     */
    private final Map<Long, List<DynamicObject>> fieldRuleMap;

    /**
     * 协同字段分组快照
     * key - 协同字段分组ID
     * value - 分组信息
     */
    private final Map<Long, DynamicObject> fieldGrpMap;

    /**
     * 协同业务字段快照
     * key - 协同字段ID
     * value - 字段信息
     */
    private final Map<Long, DynamicObject> bizFieldMap;

    /**
     * 协同对象验证服务
     * key - 对象类型
     * value - 对应服务
     */
    private final Map<String, HRBaseServiceHelper> verifServiceHelperOfObj;

    /**
     * 场景参数-输入参数属性映射-按实体
     */
    private final Map<String, Set<String>> sceneInputParamPropsOfEntity;

    /**
     * 场景参数-输出参数属性映射-按参数
     */
    private final Map<String, Set<String>> sceneOutputParamPropsOfParam;


    /**
     * 场景参数-敏感字段映射-按实体
     */
    private final Map<String, Set<String>> secretPropsOfEntity;

    /**
     * 场景参数-输入参数属性映射-按参数名
     */
    private final Map<String, List<String>> sceneInputParamPropsOfName;

    /**
     * 场景参数-输入参数实体映射-按参数名
     */
    private final Map<String, String> sceneInputParamTypeOfName;

    /**
     * 实体名称对应的拓展信息
     */
    private final Map<String, EntityMetaInfo> entityMetaInfoMap;

    /**
     * 原始业务记录处理结果
     */
    private final HashBasedTable<Long, Long, Pair<String, String>> prevBizResult;

    /**
     * key1 - 场景参数
     * key2 - 场景参数字段
     * value - 实体属性名称
     */
    private final HashBasedTable<String, String, String> propPairsMap;

    /**
     * 生成模式
     */
    private GenerateModeEnum generateMode;

    /**
     * 处理结果
     */
    private Map<String, Object> result;

    /**
     * 失败的原因
     */
    private String failMessage;

    /**
     * 批量处理结束位置
     */
    private int batchEndIndex;

    /**
     * 跳过校验的协同校验分组
     */
    private final Map<String, Set<String>> skipGroupsOfBizObj;

    /**
     * 跳过校验的变更实体类型
     */
    private final Map<String, Set<String>> skipChangeTypesOfBizObj;

    /**
     * 跳过校验的BU
     * key - 协同业务对象编码
     * value - BU ID 集合
     */
    private final Map<String, Set<Long>> skipBusOfBizObj;

    /**
     * 协同业务对象对应的BU存档
     * key1 - 行政组织ID
     * key2 - 协同业务对象编码
     * value - BU
     */
    private final HashBasedTable<Long, String, Long> buIdOfAdminOrgAndBizObj;

    /**
     * 跳过的校验分组
     */
    private final Map<String, Set<String>> skipValidateGroup;

    /**
     * 自定义数据容器
     */
    private final Map<String, Object> customParamMap;

    /**
     * 协同参数装饰器
     */
    private CoordRuleParamDecorator ruleParamDecorator;

    /**
     * 实体-变更记录匹配器
     */
    private final Map<String, ChangeDetailMatcher> matcherMap;

    /**
     * 保存事件处理器
     */
    private final Map<VerifBillStageEnum, List<VerifBillBeforeSaveHandler>> verifyBillBeforeSaveHandlerMap;

    private Set<Long> cooRdBizObjectList;

    private Map<Long, Long> businessFieldMap;

    private List<Map<String, Long>> queryHrBuResultList;

    /**
     * 由数据源类型和数据源id构成的黑名单 map
     */
    private Map<String, Set<String>> blackChgEventMap;

    /**
     * 协同配置信息
     */
    private Map<Long, DynamicObject> empCoordConfigMap;

    public Map<String, Set<String>> getBlackChgEventMap() {
        return blackChgEventMap;
    }

    public void setBlackChgEventMap(Map<String, Set<String>> blackChgEventMap) {
        this.blackChgEventMap = blackChgEventMap;
    }

    public Map<Long, DynamicObject> getEmpCoordConfigMap() {
        return empCoordConfigMap;
    }

    public void setEmpCoordConfigMap(Map<Long, DynamicObject> empCoordConfigMap) {
        this.empCoordConfigMap = empCoordConfigMap;
    }

    public Map<String, Set<String>> getSkipValidateGroup() {
        return skipValidateGroup;
    }

    public Set<Long> getCooRdBizObjectList() {
        return cooRdBizObjectList;
    }

    public void setCooRdBizObjectList(Set<Long> cooRdBizObjectList) {
        this.cooRdBizObjectList = cooRdBizObjectList;
    }

    public Map<Long, Long> getBusinessFieldMap() {
        return businessFieldMap;
    }

    public void setBusinessFieldMap(Map<Long, Long> businessFieldMap) {
        this.businessFieldMap = businessFieldMap;
    }

    public List<Map<String, Long>> getQueryHrBuResultList() {
        return queryHrBuResultList;
    }

    public void setQueryHrBuResultList(List<Map<String, Long>> queryHrBuResultList) {
        this.queryHrBuResultList = queryHrBuResultList;
    }

    /**
     * With neither a pull date nor a bill map, this constructor always selects PRIORITY_BATCH
     * mode.
     */
    public CoordContext(List<QFilter> filters) {
        this(filters, null, null);
    }

    protected CoordContext(List<QFilter> filters, Date currentPullDate) {
        this(filters, currentPullDate, null);
    }

    protected CoordContext(List<QFilter> filters, Map<Long, List<DynamicObject>> billsOfChgRecord) {
        this(filters, null, billsOfChgRecord);
    }

    /**
     * Every collection is created here. The filters, the pull date and the bill map are stored as
     * passed in.
     */
    protected CoordContext(List<QFilter> filters,
                           Date currentPullDate,
                           Map<Long, List<DynamicObject>> billsOfChgRecord) {
        // 全局属性黑名单
        this.propBlackList = Sets.newHashSetWithExpectedSize(8);
        // These names are ignored for every entity. isPropBlackList also ignores any property
        // whose name ends in "_id".
        this.propBlackList.add("creator");
        this.propBlackList.add("createtime");
        this.propBlackList.add("modifier");
        this.propBlackList.add("modifytime");
        this.propBlackList.add("initdatasource");
        this.propBlackList.add("id");
        this.propBlackListOfEntity = Maps.newHashMapWithExpectedSize(8);
        this.coordObjectMap = Maps.newHashMapWithExpectedSize(8);
        this.fieldRuleMap = Maps.newHashMapWithExpectedSize(16);
        this.fieldGrpMap = Maps.newHashMapWithExpectedSize(16);
        this.bizFieldMap = Maps.newHashMapWithExpectedSize(16);
        this.verifServiceHelperOfObj = Maps.newHashMapWithExpectedSize(8);
        this.sceneInputParamPropsOfEntity = Maps.newLinkedHashMapWithExpectedSize(16);
        this.sceneOutputParamPropsOfParam = Maps.newLinkedHashMapWithExpectedSize(16);
        this.secretPropsOfEntity = Maps.newHashMapWithExpectedSize(16);
        this.sceneInputParamPropsOfName = Maps.newHashMapWithExpectedSize(16);
        this.sceneInputParamTypeOfName = Maps.newHashMapWithExpectedSize(16);
        this.entityMetaInfoMap = Maps.newHashMapWithExpectedSize(16);
        this.prevBizResult = HashBasedTable.create();
        this.propPairsMap = HashBasedTable.create();
        // 值用之前的实体
        this.beforeDataEntities = Sets.newHashSetWithExpectedSize(8);
        this.fixedEntities = Maps.newHashMapWithExpectedSize(8);
        // skip
        this.skipGroupsOfBizObj = Maps.newHashMapWithExpectedSize(8);
        this.skipChangeTypesOfBizObj = Maps.newHashMapWithExpectedSize(8);
        this.skipBusOfBizObj = Maps.newHashMapWithExpectedSize(8);
        this.buIdOfAdminOrgAndBizObj = HashBasedTable.create();
        // 跳过校验的分组
        this.skipValidateGroup = Maps.newHashMapWithExpectedSize(4);
        this.customParamMap = Maps.newHashMapWithExpectedSize(16);
        this.matcherMap = Maps.newHashMapWithExpectedSize(16);
        this.verifyBillBeforeSaveHandlerMap = Maps.newHashMapWithExpectedSize(16);
        // 检索记录用的过滤条件
        this.filters = filters;
        // 变动日期时间游标
        this.currentPullDate = currentPullDate;
        // 变量记录
        this.billsOfChgRecord = billsOfChgRecord;
        // 确定生成模式
        if (currentPullDate == null && billsOfChgRecord == null) {
            // Neither argument gives PRIORITY_BATCH, and only a bill map gives BILL_RETRY. A
            // non-null pull date always gives TIME_CURSOR, even when a bill map is also passed.
            this.generateMode = GenerateModeEnum.PRIORITY_BATCH;
        } else if (currentPullDate == null) {
            this.generateMode = GenerateModeEnum.BILL_RETRY;
        } else {
            this.generateMode = GenerateModeEnum.TIME_CURSOR;
        }
    }

    /**
     * 转译映射参数列表为键值对形式
     */
    public Map<String, Object> mappingPlainParams(Map<String, Map<String, Object>> plainParams) {
        // For each scene input parameter name, this finds the parameter's entity type, takes that
        // entity's flat values from plainParams and copies only the configured properties.
        // Example: name "p" has type "e" and properties [a, b], and plainParams is {e: {a: 1, c:
        // 3}}. The result is {p: {a: 1, b: null}}, and c is dropped.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(plainParams.size());
        // 输入参数属性映射
        for (Map.Entry<String, List<String>> entry : sceneInputParamPropsOfName.entrySet()) {
            Map<String, Object> values = plainParams.get(sceneInputParamTypeOfName.get(entry.getKey()));
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(entry.getValue().size());
            result.put(entry.getKey(), params);
            // Every configured parameter name still gets an entry. When its entity is missing from
            // plainParams, that entry holds each property with a null value.
            if (values == null) {
                for (String prop : entry.getValue()) {
                    params.put(prop, null);
                }
                continue;
            }
            for (String prop : entry.getValue()) {
                params.put(prop, values.get(prop));
            }
        }
        return result;

    }

    /**
     * 转译映射实体列表为键值对形式
     *
     * @param entityParams 实体参数
     * @return 映射后的参数
     */
    public Map<String, Object> mappingEntityParams(Map<String, Object> entityParams,
                                                   Map<String, Map<String, Object>> plainParams) {
        // A parameter with an entity type takes that entity's object from entityParams. If that
        // object is absent or null, the parameter is left out of the result.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(entityParams.size());
        for (Map.Entry<String, String> entry : sceneInputParamTypeOfName.entrySet()) {
            // A parameter with no entity type is filled from the flat values. Every configured
            // parameter's values are scanned, and within each one the first listed property that
            // is present is taken. Each match overwrites the result, so the last matching
            // parameter visited decides the value.
            if (entry.getValue() == null) {
                for (Map.Entry<String, List<String>> entryProp
                        : sceneInputParamPropsOfName.entrySet()) {
                    Map<String, Object> values = plainParams.get(
                            sceneInputParamTypeOfName.get(entryProp.getKey()));
                    if (values == null) {
                        continue;
                    }
                    // 遍历所有的属性
                    for (String prop : entryProp.getValue()) {
                        if (values.containsKey(prop)) {
                            result.put(entry.getKey(), values.get(prop));
                            break;
                        }
                    }
                }
                continue;
            }
            Object value = entityParams.get(entry.getValue());
            if (value == null) {
                // 实体里找不到
                continue;
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    /**
     * 判定指定字段是否忽略
     *
     * @param chgObjectType 实体名称
     * @param propName      字段名称
     * @return 是否忽略
     */
    public boolean isPropBlackList(String chgObjectType, String propName) {
        // The global list and the "_id" suffix are checked before the per-entity list, so "org_id"
        // is ignored for every entity. propName must not be null, because endsWith would throw.
        if (this.propBlackList.contains(propName) || propName.endsWith("_id")) {
            return true;
        }
        // When the entity has no entry of its own, only the global rules apply.
        Set<String> props = propBlackListOfEntity.get(chgObjectType);
        if (props == null) {
            return false;
        }
        return props.contains(propName);
    }

    /**
     * 设置属性映射
     * 从 chgRecord / ruleParam 到 param
     * 即：平铺参数到实体参数
     */
    public void registerPropMappingChgToParam(String sceneParamName, String sceneParamProp, String paramPropName) {
        // The table is keyed by (scene parameter name, scene parameter property). Registering the
        // same pair again replaces the earlier entity property name.
        this.propPairsMap.put(sceneParamName, sceneParamProp, paramPropName);
    }

    /**
     * 获取原始属性名称
     * 即：从参数分组返回实体原本字段
     */
    public String paramPropOfSceneParam(String sceneParamName, String sceneParamProp) {
        // Returns null for a pair that was never registered.
        return this.propPairsMap.get(sceneParamName, sceneParamProp);
    }

    /**
     * 更新业务记录上一次处理的结果
     */
    public void prevBizResult(Long chgRecordId, Long objectId, String dealResult, String dealMessage) {
        // Results are keyed by (change record id, object id), and a later call for the same pair
        // replaces the stored result and message.
        this.prevBizResult.put(chgRecordId, objectId, new Pair<>(dealResult, dealMessage));
    }

    /**
     * 获取原始业务记录处理结果
     */
    public Pair<String, String> prevBizResult(long chgRecordId, long objectId) {
        // The primitive ids are boxed for the lookup. Returns null when no result was recorded for
        // the pair.
        return this.prevBizResult.get(chgRecordId, objectId);
    }


    /**
     * 根据校验单据里的规则快照以及BU进行过滤
     *
     * @param coordRuleParam  协同参数
     * @param coordBizObject  协同对象
     * @param plainMap        平铺的协同参数
     * @param verifBillGroup  校验单据协同字段分组
     */
    public boolean shouldSkipVerifBill(DynamicObject coordRuleParam,
                                       DynamicObject coordBizObject,
                                       Map<String, Object> plainMap,
                                       String verifBillGroup) {
        // Three snapshots are checked in order, each keyed by the business object's number:
        // skipped field groups, skipped change object types, then skipped BUs. The first match
        // returns true. The change record id is read only for debug logging.
        String bizObjectNumber = coordBizObject.getString("number");
        // 校验组快照
        Set<String> skipGroups = this.skipGroupsOfBizObj.get(bizObjectNumber);
        if (skipGroups != null && skipGroups.contains(verifBillGroup)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Skip by verif bill group: {} - {} - {}",
                        coordRuleParam.getLong("chgrecord.id"),
                        bizObjectNumber, verifBillGroup);
            }
            return true;
        }
        // 实体类型快照
        String chgObjectType = coordRuleParam.getString("chgobjecttype.number");
        Set<String> skipChgTypes = this.skipChangeTypesOfBizObj.get(bizObjectNumber);
        if (skipChgTypes != null && skipChgTypes.contains(chgObjectType)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Skip by change object type: {} - {} - {}",
                        coordRuleParam.getLong("chgrecord.id"),
                        bizObjectNumber, chgObjectType);
            }
            return true;
        }
        // BU快照
        long adminOrgId = coordRuleParam.getLong("adminorg_c.id");
        // The BU comes from the (admin org, business object) table. If no BU is stored for the
        // pair, the BU check cannot skip. Example: the table maps (10, "X") to 5 and the skip set
        // for "X" is {5}, so the bill is skipped.
        Long buId = this.buIdOfAdminOrgAndBizObj.get(adminOrgId, bizObjectNumber);
        Set<Long> skipBuIds = this.skipBusOfBizObj.get(bizObjectNumber);
        if (buId != null && skipBuIds != null && skipBuIds.contains(buId)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Skip by bu: {} - {} - {}",
                        coordRuleParam.getLong("chgrecord.id"),
                        bizObjectNumber, buId);
            }
            return true;
        }
        return false;
    }

    /**
     * BO类型设定校验单据业务实体（默认）
     */
    public HRBaseServiceHelper verifServiceHelper(String objectType) {
        // Builds and caches one helper per object type, bound to the verifbilltype.number of the
        // coordination object loaded by initCoordObjects. If that type was never loaded, the
        // lookup yields null, the getString call throws inside computeIfAbsent, and nothing is
        // cached.
        return this.verifServiceHelperOfObj.computeIfAbsent(objectType, ky ->
                new HRBaseServiceHelper(this.coordObjectMap.get(objectType).getString("verifbilltype.number")));
    }

    /**
     * 当前是否按照优先级、批量生成模式
     */
    public boolean isPriorityBatch() {
        return this.generateMode == GenerateModeEnum.PRIORITY_BATCH;
    }

    /**
     * 当前是否按照指定ID、单次重试模式
     */
    public boolean isBillRetry() {
        return this.generateMode == GenerateModeEnum.BILL_RETRY;
    }

    /**
     * 当前是否按照时间游标、增量模式
     */
    public boolean isTimeCursor() {
        return this.generateMode == GenerateModeEnum.TIME_CURSOR;
    }

    /**
     * This is the only mode change possible after construction. It lets a time-cursor or retry run
     * fall back to batch mode.
     */
    public void switchToPriorityBatch() {
        this.generateMode = GenerateModeEnum.PRIORITY_BATCH;
    }

    /**
     * 协同实体简化查询信息
     */
    public void initCoordObjects(DynamicObject[] coordObjects) {
        // Objects are keyed by number, so when two objects share a number the later one wins.
        for (DynamicObject coordObject : coordObjects) {
            this.coordObjectMap.put(coordObject.getString("number"), coordObject);
        }
    }

    /**
     * 添加实体的对应的元信息
     */
    public void addEntityMetaInfo(EntityMetaInfo metaInfo) {
        // Replaces any earlier meta info stored for the same entity number.
        this.entityMetaInfoMap.put(metaInfo.getEntityNumber(), metaInfo);
    }

    /**
     * 获取实体对应的元信息
     */
    public EntityMetaInfo entityMetaInfo(String entityName) {
        // On a cache miss, this asks BaseMatcher for a matcher with no meta info, derives the meta
        // info from it and caches both. A later detailMatcher call then reuses that matcher. When
        // no matcher exists it returns null and caches nothing, so the next call tries again.
        EntityMetaInfo metaInfo = this.entityMetaInfoMap.get(entityName);
        if (metaInfo == null) {
            ChangeDetailMatcher matcher = BaseMatcher.matcher(entityName, null);
            if (matcher != null) {
                metaInfo = matcher.metaInfo(entityName);
                this.entityMetaInfoMap.put(entityName, metaInfo);
                this.matcherMap.put(entityName, matcher);
            }
        }
        return metaInfo;
    }

    /**
     * 尝试更新
     * 最大生效日期
     */
    public void tryReplaceMaxEffectiveDate(Date effectTime) {
        // Null is ignored, the first non-null date is taken, and after that only a strictly later
        // date replaces it. Example: calls with t2, t1 and t3, where t1 < t2 < t3, leave the
        // maximum at t3.
        if (effectTime == null) {
            return;
        }
        if (this.maxEffectiveDate == null || effectTime.after(this.maxEffectiveDate)) {
            this.maxEffectiveDate = effectTime;
        }
    }

    /**
     * 尝试更新
     * 最小生效日期
     */
    public void tryReplaceMinEffectiveDate(Date effectTime) {
        // Works the same way as the maximum: with t2, t1 and t3 passed in, the minimum ends at t1.
        if (effectTime == null) {
            return;
        }
        if (this.minEffectiveDate == null || effectTime.before(this.minEffectiveDate)) {
            this.minEffectiveDate = effectTime;
        }
    }

    /**
     * 根据实体名称 获取 ChangeDetailMatcher
     *
     * @param entityName 实体名称
     */
    public ChangeDetailMatcher detailMatcher(String entityName) {
        // On a miss, entityMetaInfo runs first and may itself cache a matcher. That entry is then
        // overwritten by a new matcher built with the resolved meta info. A null result is stored,
        // but the next call sees null again and rebuilds.
        ChangeDetailMatcher changeDetailMatcher = this.matcherMap.get(entityName);
        if (changeDetailMatcher == null) {
            changeDetailMatcher = BaseMatcher.matcher(entityName, entityMetaInfo(entityName));
            this.matcherMap.put(entityName, changeDetailMatcher);
        }
        return changeDetailMatcher;
    }

    public Map<VerifBillStageEnum, List<VerifBillBeforeSaveHandler>> getVerifyBillBeforeSaveHandlerMap() {
        return verifyBillBeforeSaveHandlerMap;
    }

    public void addVerifyBillBeforeSaveHandler(VerifBillStageEnum stage, VerifBillBeforeSaveHandler handler) {
        // A list is created per stage on first use. Handlers keep their insertion order, and a
        // null handler is not rejected.
        List<VerifBillBeforeSaveHandler> handlers = verifyBillBeforeSaveHandlerMap.computeIfAbsent(stage, v -> Lists.newLinkedList());
        handlers.add(handler);
    }

    public List<VerifBillBeforeSaveHandler> verifyBillBeforeSaveHandler(VerifBillStageEnum stage) {
        // Returns null when no handler was added for the stage.
        return verifyBillBeforeSaveHandlerMap.get(stage);
    }

    /**
     * 根据实体名称 修改 ChangeDetailMatcher
     *
     * @param matcher 协同对象匹配器
     */
    public void replaceDetailMatcher(String entityName, ChangeDetailMatcher matcher) {
        // Overrides any cached or lazily built matcher, so later detailMatcher calls return this
        // one.
        this.matcherMap.put(entityName, matcher);
    }

    public Map<String, Object> getCustomParamMap() {
        return customParamMap;
    }

    public void addCustomParam(String key, Object value) {
        this.customParamMap.put(key, value);
    }

    public <T> T getCustomParam(String paramName) {
        // The cast is unchecked, so a wrong type only fails as a ClassCastException where the
        // caller assigns the result.
        return (T) this.customParamMap.get(paramName);
    }

    public boolean isFixedEntity(String entityName) {
        // The name is matched against the map's values, not its keys.
        return this.fixedEntities.containsValue(entityName);
    }

    public boolean isSecretField(String entityName, String prop) {
        // An entity with no entry has no sensitive fields, so the method returns false.
        Set<String> props = this.secretPropsOfEntity.get(entityName);
        return props != null && props.contains(prop);
    }

    public Set<String> secretFieldsOfEntity(String entityName) {
        // May return null. It returns the same live set as secretPropsOf.
        return this.secretPropsOfEntity.get(entityName);
    }

    public boolean isBeforeDataEntity(String entityName) {
        return this.beforeDataEntities.contains(entityName);
    }

    public Set<String> secretPropsOf(String entityName) {
        return this.secretPropsOfEntity.get(entityName);
    }

    public Map<String, String> getFixedEntities() {
        return fixedEntities;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public Date getCurrentPullDate() {
        return currentPullDate;
    }

    public Date getMinEffectiveDate() {
        return minEffectiveDate;
    }

    /**
     * Overwrites the accumulated value. Later tryReplaceMinEffectiveDate calls compare against
     * this value, and null restarts the accumulation.
     */
    public void setMinEffectiveDate(Date minEffectiveDate) {
        this.minEffectiveDate = minEffectiveDate;
    }

    public Date getMaxEffectiveDate() {
        return maxEffectiveDate;
    }

    /**
     * Overwrites the accumulated value. Later tryReplaceMaxEffectiveDate calls compare against
     * this value, and null restarts the accumulation.
     */
    public void setMaxEffectiveDate(Date maxEffectiveDate) {
        this.maxEffectiveDate = maxEffectiveDate;
    }

    public Map<Long, List<DynamicObject>> getBillsOfChgRecord() {
        return billsOfChgRecord;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public Map<String, DynamicObject> getCoordObjectMap() {
        return coordObjectMap;
    }

    public Map<String, Set<String>> getSceneInputParamPropsOfEntity() {
        return sceneInputParamPropsOfEntity;
    }

    public Map<String, Set<String>> getSecretPropsOfEntity() {
        return secretPropsOfEntity;
    }

    public Map<String, List<String>> getSceneInputParamPropsOfName() {
        return sceneInputParamPropsOfName;
    }

    public Map<String, String> getSceneInputParamTypeOfName() {
        return sceneInputParamTypeOfName;
    }

    public int getBatchEndIndex() {
        return batchEndIndex;
    }

    public void setBatchEndIndex(int batchEndIndex) {
        this.batchEndIndex = batchEndIndex;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getBizApp() {
        return bizApp;
    }

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getChgRecordType() {
        return chgRecordType;
    }

    public void setChgRecordType(String chgRecordType) {
        this.chgRecordType = chgRecordType;
    }

    public String getRuleParamType() {
        return ruleParamType;
    }

    public void setRuleParamType(String ruleParamType) {
        this.ruleParamType = ruleParamType;
    }

    public CoordRuleParamDecorator getRuleParamDecorator() {
        return ruleParamDecorator;
    }

    public void setRuleParamDecorator(CoordRuleParamDecorator ruleParamDecorator) {
        this.ruleParamDecorator = ruleParamDecorator;
    }

    public Map<String, Set<String>> getSkipGroupsOfBizObj() {
        return skipGroupsOfBizObj;
    }

    public Map<String, Set<String>> getSkipChangeTypesOfBizObj() {
        return skipChangeTypesOfBizObj;
    }

    public Map<String, Set<Long>> getSkipBusOfBizObj() {
        return skipBusOfBizObj;
    }

    public HashBasedTable<Long, String, Long> getBuIdOfAdminOrgAndBizObj() {
        return buIdOfAdminOrgAndBizObj;
    }

    /**
     * Despite the name, returns the rule list for one coordination scene id, or null when that id
     * has none.
     */
    public List<DynamicObject> getFieldRuleMap(Long coordRuleSchId) {
        return fieldRuleMap.get(coordRuleSchId);
    }

    /**
     * Merges into the existing map, replacing entries with the same key and never clearing older
     * ones.
     */
    public void setFieldRuleMap(Map<Long, List<DynamicObject>> fieldRuleMap) {
        this.fieldRuleMap.putAll(fieldRuleMap);
    }

    public DynamicObject getFieldGrpMap(Long fieldGrpId) {
        return fieldGrpMap.get(fieldGrpId);
    }

    /**
     * Merges in the same way: same-key groups are replaced and the rest are kept.
     */
    public void setFieldGrpMap(Map<Long, DynamicObject> fieldGrpMap) {
        this.fieldGrpMap.putAll(fieldGrpMap);
    }

    public DynamicObject getBizFieldMap(Long bizFieldId) {
        return bizFieldMap.get(bizFieldId);
    }

    /**
     * Merges in the same way: same-key fields are replaced and the rest are kept.
     */
    public void setBizFieldMap(Map<Long, DynamicObject> bizFieldMap) {
        this.bizFieldMap.putAll(bizFieldMap);
    }

    /**
     * 用以决定是否打印debug日志
     *
     * @param stageFlag 阶段标志
     * @param bizFlag   业务标志
     * @return true-打印
     */
    public boolean printDebugLog(String stageFlag, String bizFlag) {
        // Returns true for any arguments. Because the method is not final, a subclass can narrow
        // it.
        return true;
    }

    /**
     * The map is insertion-ordered and returned live.
     */
    public Map<String, Set<String>> getSceneOutputParamPropsOfParam() {
        return sceneOutputParamPropsOfParam;
    }
}
