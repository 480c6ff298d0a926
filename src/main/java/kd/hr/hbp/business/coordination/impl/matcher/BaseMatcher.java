/*
 * Loads one entity's detail rows for a batch of coordination parameters and writes, into each
 * parameter's entityParams map, the row that fits its change record. fillDataFormMasterData groups
 * parameters by their main property value and builds an id "in" filter plus an optional
 * not-deleted filter. It then lets the subclass add filters and fields through prepareFilters,
 * loads everything in one query, regroups the rows by main id and calls match, which asks doMatch
 * only when several rows share a key. matcher chooses which handler a caller uses.
 */
package kd.hr.hbp.business.coordination.impl.matcher;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.coordination.api.ChangeDetailMatcher;
import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.hr.hbp.business.coordination.model.EntityMetaInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 联动数据匹配器默认实现 具体匹配过程可由不同的子类实现
 */
public abstract class BaseMatcher implements ChangeDetailMatcher {

    /**
     * Lookup order is a handler registered under the entity name, then one under "matcher_" plus
     * the model type, then the default handler. For example, model type "2" is looked up as
     * "matcher_2". A null metaInfo skips the second step.
     */
    public static ChangeDetailMatcher matcher(String entityName, EntityMetaInfo metaInfo) {
        // 根据实体匹配处理器
        ChangeDetailMatcher matcher = ChangeDetailMatcher.byName(entityName);
        if (matcher != null) {
            return matcher;
        }
        if (metaInfo == null) {
            return DefaultMatcher.getInstance();
        }
        // 根据实体类型处理器
        String name = "matcher_" + metaInfo.getModelType();
        matcher = ChangeDetailMatcher.byName(name);
        if (matcher != null) {
            return matcher;
        }
        return DefaultMatcher.getInstance();
    }

    @Override
    public DynamicObject match(List<DynamicObject> list, DynamicObject chgRecord) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // A single candidate is returned without calling doMatch, so subclass date or flag checks
        // apply only when two or more rows share the main key.
        if (list.size() == 1) {
            return list.get(0);
        }

        // chgRecord is read only here, so it must be non-null when more than one candidate is
        // given. List order decides which passing row wins, and null comes back when none pass.
        Date effectTime = chgRecord.getDate("effecttime");
        for (DynamicObject object : list) {
            if (doMatch(object, effectTime, chgRecord)) {
                return object;
            }
        }
        return null;
    }

    @Override
    public void fillDataFormMasterData(List<Map<String, Object>> params, String entityName, Set<String> props, CoordContext context) {
        // 1. 从主实体中取得数据
        EntityMetaInfo metaInfo = context.entityMetaInfo(entityName);
        // Entities without metadata in the context are left untouched, so no entityParams entry is
        // written for them.
        if (metaInfo == null) {
            return;
        }
        // 2. 按主属性值分组
        Map<Object, List<Map<String, Object>>> collect = Maps.newHashMapWithExpectedSize(params.size());
        for (Map<String, Object> param : params) {
            Object mainProValue = metaInfo.getMainProValue(param);
            // Parameters with a null main value are dropped, so they never receive an entry.
            if (mainProValue == null) {
                continue;
            }
            List<Map<String, Object>> list = collect.computeIfAbsent(mainProValue, k -> Lists.newLinkedList());
            list.add(param);
        }

        // 3. 基本 qfilter 及查询字段填充
        List<QFilter> filterList = new ArrayList<>(10);
        // The main property is a reference field, so its ".id" is compared with the grouped keys,
        // and one query covers the whole batch.
        filterList.add(new QFilter(metaInfo.getMainProField() + ".id", "in", collect.keySet()));
        if (metaInfo.isSupportDeleted()) {
            filterList.add(new QFilter("isdeleted", "=", false));
        }

        // 4. 根据实体特性填充过滤器和查询字段
        prepareFilters(filterList, params, metaInfo, props, context);

        // 5. 数据匹配
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(metaInfo.getEntityNumber());
        // id and the main field are added after prepareFilters so they are loaded whatever the
        // subclass asked for. props is the caller's set and keeps these additions.
        props.add("id");
        props.add(metaInfo.getMainProField());
        // 5.1 加载数据
        DynamicObject[] loads = serviceHelper.load(Joiner.on(",").join(props), filterList.toArray(new QFilter[0]));
        Map<Object, List<DynamicObject>> map = Maps.newHashMapWithExpectedSize(loads.length);
        for (DynamicObject load : loads) {
            // Rows are regrouped by the same main id used to group parameters, so both maps share
            // keys. Rows without a main reference are ignored.
            Object mainKey = load.get(metaInfo.getMainProField() + ".id");
            if (mainKey == null) {
                continue;
            }
            List<DynamicObject> list = map.computeIfAbsent(mainKey, k -> Lists.newLinkedList());
            list.add(load);
        }
        // Only keys that returned rows are visited, so a parameter whose key found nothing keeps
        // its old entry. A key with rows but no fitting row gets null stored under the entity
        // number.
        for (Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()) {
            List<Map<String, Object>> maps = collect.get(entry.getKey());
            if (CollectionUtils.isEmpty(maps)) {
                continue;
            }
            for (Map<String, Object> mapItem : maps) {
                // Every grouped parameter must carry an entityParams map. Its "hpfs_chgrecord"
                // entry is the change record given to match, and the chosen row is stored under
                // the entity number.
                Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) mapItem.get("entityParams");
                entityParams.put(metaInfo.getEntityNumber(), this.match(entry.getValue(), entityParams.get("hpfs_chgrecord")));
            }
        }
    }

    /**
     * Subclass hook that adds query filters and field names before the single load. It runs once
     * per batch and receives all parameters, including those dropped for a null main value.
     */
    protected abstract void prepareFilters(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props, CoordContext context);

    /**
     * Decides whether one loaded row fits the change. effectTime is the change record's
     * "effecttime".
     */
    protected abstract boolean doMatch(DynamicObject object, Date effectTime, DynamicObject chgRecord);

    /**
     * Restricts the entity's stage reference to the empstage ids found on each parameter's
     * "hrpi_empposorgrel" record and loads that field. It does nothing when the entity has no such
     * field or no parameter carries that record.
     */
    protected void addEmpStageQFilter(List<QFilter> filterList, List<Map<String, Object>> params, EntityMetaInfo metaInfo, Set<String> props) {
        String empStageField = findEmpStageField(metaInfo.getEntityNumber());
        if (empStageField == null) {
            return;
        }

        props.add(empStageField);

        Set<Long> empStageIdSet = Sets.newHashSetWithExpectedSize(params.size());
        for (Map<String, Object> param : params) {
            Map<String, DynamicObject> entityParams = (Map<String, DynamicObject>) param.get("entityParams");
            DynamicObject empPoSogRel = entityParams.get("hrpi_empposorgrel");
            if (empPoSogRel != null) {
                empStageIdSet.add(empPoSogRel.getLong("empstage.id"));
            }
        }
        if (!empStageIdSet.isEmpty()) {
            filterList.add(new QFilter(empStageField, "in", empStageIdSet));
        }
    }

    /**
     * Returns the first single or multi reference property whose base entity is "hrpi_empstage".
     * Any exception while reading metadata counts as no field, which turns the stage filter off.
     */
    private static String findEmpStageField(String entityNumber) {
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType == null) {
                return null;
            }
            for (IDataEntityProperty property : entityType.getProperties()) {
                if (property instanceof MulBasedataProp) {
                    if (EMP_STAGE_BASE_ENTITY_ID.equals(((MulBasedataProp) property).getBaseEntityId())) {
                        return property.getName();
                    }
                } else if (property instanceof BasedataProp) {
                    if (EMP_STAGE_BASE_ENTITY_ID.equals(((BasedataProp) property).getBaseEntityId())) {
                        return property.getName();
                    }
                }
            }
            return null;
        } catch (Exception exception) {
            return null;
        }
    }

    private static final String EMP_STAGE_BASE_ENTITY_ID = "hrpi_empstage";
}
