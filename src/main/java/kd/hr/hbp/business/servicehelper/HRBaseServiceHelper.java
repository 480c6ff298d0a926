/*
 * Gives callers one object bound to an entity name for creating empty entity and entry objects,
 * loading or querying records, saving, deleting, counting and checking existence. Each call
 * forwards to the platform's BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper,
 * DeleteServiceHelper or ORM. The only shared state is the entity name, which every overload
 * without an explicit name reads afresh, so changing it with the setter redirects all later calls.
 * Single-pk forms build an "id = pk" filter, single-filter forms wrap it in a one-element array,
 * and the "one" forms take the first element of a batch result or return null. The two
 * entry-update methods load a record by pk, rebuild named entries through a DynCollHandler and
 * save it back.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.function.DynCollHandler;
import kd.hr.hbp.common.util.HRAssert;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 单体增删改查
 * <p>
 * 1.  查询
 * queryOne(key)
 * queryOne(selectProperties, key)
 * queryOne(selectProperties, filter)
 * queryOne(filters)
 * queryOne(selectProperties, filters)
 * queryOne(selectProperties, filters, order)
 *
 * <p>
 * 2.  更新
 * updateOne(obj)
 *
 * <p>
 * 3.  删除
 * deleteOne(key)
 *
 * <p>
 * 4.  新增或更新
 * saveOne(obj)
 *
 * <p>
 * <p>
 * 批量增删改查
 * <p>
 * 1.  查询
 * query(filters)
 * query(selectProperties, filters)
 * query(filters, order)
 * query(selectProperties, filters, order)
 * query(selectProperties, filters, order, top)
 *
 * <p>
 * 2.  删除
 * delete(keys)
 * deleteByFilter(filters)
 *
 * <p>
 * 3.  新增更新
 * save(dobjs)
 * save(dobjColl)
 */

@SdkPublic(scriptName = "HR基础数据访问工具类")
public class HRBaseServiceHelper {
    /**
     * Logger used only to warn when an entry-update handler supplies no rows and the delete branch
     * runs.
     */
    private static final Log logger = LogFactory.getLog(HRBaseServiceHelper.class);
    /**
     * Entity key used by every method that takes no entity name argument; it is mutable and
     * nothing here checks it, so a wrong name is only met when a platform call uses it.
     */
    private String entityName;

    /**
     * Static factory, equivalent to calling the constructor.
     */
    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 生产一个空的子分录动态对象
     *
     * @param entryEntity 分录名称
     * @return 动态对象
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        // Delegates with the instance's entity name as the main entity.
        return this.generateEmptyEntryDynamicObject(this.getEntityName(), entryEntity);
    }

    /**
     * 生产一个空的子分录动态对象
     *
     * @param entityName  主实体名称
     * @param entryEntity 分录名称
     * @return 动态对象
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entityName, String entryEntity) {
        // The entry is looked up by key among all entities of the main type, so entryEntity must
        // be an entry key of that main entity; this method never adds the new row to a parent
        // collection, so callers must add it themselves.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        EntityType type = mainType.getAllEntities().get(entryEntity);
        return (DynamicObject) type.createInstance();
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dy, String entryEntity) {
        // The cast requires dy to be an object of a main entity type; the entry type is then
        // resolved from that same metadata.
        MainEntityType mainType = (MainEntityType) dy.getDataEntityType();

        EntityType type = mainType.getAllEntities().get(entryEntity);

        // A new collection with dy as its parent replaces whatever entry value dy held, so
        // existing rows of that entry are dropped from dy and the returned empty collection is the
        // one now stored on it.
        DynamicObjectCollection dyColl = new DynamicObjectCollection(type, dy);
        dy.set(entryEntity, dyColl);

        return dyColl;
    }

    /**
     * 生成子单据体为空的新增的子表字段名，统一调用此处的方法
     *
     * @param dynObj    需要添加到的对象
     * @param entryName 子单据的字段名
     * @return 生成的字段为空的单据体
     */
    @Deprecated
    public Pair<DynamicObjectCollection, DynamicObjectType> genEmptyEntryColl(DynamicObject dynObj, String entryName) {
        // The current collection is read only to take its row type, so the entry must already
        // exist on dynObj; it is then swapped for a new empty collection with the same type and
        // parent.
        DynamicObjectCollection dyCollPre = dynObj.getDynamicObjectCollection(entryName);
        DynamicObjectType dataEntityType = dyCollPre.getDynamicObjectType();

        DynamicObjectCollection dyCollNew = new DynamicObjectCollection(dataEntityType, dynObj);
        dynObj.set(entryName, dyCollNew);
        // Returns the collection read back from dynObj after the set, paired with the row type
        // that DynCollHandler needs to build rows.
        return Pair.of(dynObj.getDynamicObjectCollection(entryName), dataEntityType);
    }

    /**
     * 生成指定大小的字子单据体
     */
    @Deprecated
    public DynamicObjectCollection genEmptyEntryCollWithSize(DynamicObject dynObj, String entryName, int size) {
        // Works like generateEmptyEntryCollection but pre-fills the collection with size blank
        // rows of the entry type before it replaces the entry; size 3 yields three empty rows, and
        // zero or less yields an empty collection.
        MainEntityType mainType = (MainEntityType) dynObj.getDataEntityType();
        EntityType type = mainType.getAllEntities().get(entryName);
        DynamicObjectCollection dyColl = new DynamicObjectCollection(type, dynObj);
        for (int i = 0; i < size; i++) {
            dyColl.add(new DynamicObject(type));
        }
        dynObj.set(entryName, dyColl);
        return dyColl;
    }

    /**
     * 生产一个空的主表动态对象
     */
    public DynamicObject generateEmptyDynamicObject() {
        return this.generateEmptyDynamicObject(this.getEntityName());
    }

    /**
     * 生成一个空的动态对象
     *
     * @param entityName 实体名称
     */
    public DynamicObject generateEmptyDynamicObject(String entityName) {
        // Creates a new in-memory object for the given entity; nothing is persisted until one of
        // the save methods is called.
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 根据主键加载包含指定字段的动态对象
     */
    @SdkInternal
    public DynamicObject generateDynamicObject(Object pk, String selectProperties) {
        // Loads by pk only the properties listed in selectProperties, via the four-argument
        // overload.
        return this.generateDynamicObject(this.getEntityName(), pk, selectProperties);
    }

    @SdkInternal
    public DynamicObject generateDynamicObject(DynamicObject dobj, String selectProperties) {
        return this.generateDynamicObject(this.getEntityName(), dobj, selectProperties);
    }

    @SdkInternal
    public DynamicObject generateDynamicObject(String entityName, DynamicObject dobj, String selectProperties) {
        // Only the pk of dobj is used; its other field values are ignored and the result is a
        // freshly loaded object.
        return this.generateDynamicObject(entityName, dobj.getPkValue(), selectProperties);
    }

    @SdkInternal
    public DynamicObject generateDynamicObject(String entityName, Object pk, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
    }


    /**
     * 根据ID更新当前数据
     */
    public Object updateOne(DynamicObject dobj) {
        // Saves a single object through the batch save and returns the first returned pk, which
        // for a one-element array belongs to dobj; saveOne does exactly the same.
        Object[] pks = SaveServiceHelper.save(new DynamicObject[]{dobj});
        return pks[0];
    }

    /**
     * 根据pkId、子单据体标识、子单据体的表单编码，更新单据
     *
     * @param dynCollHandler 入参为空，执行删除操作，如果不为空，执行更新操作
     */
    @Deprecated
    public Object updateSingleDynObjColl(String pkId, String entryName, DynCollHandler<List<Map<String, Object>>> dynCollHandler) {
        // Flow: validate arguments, load the full record by pk, fetch the handler's rows, replace
        // the entry with an empty collection, let the handler fill or clear it, then save the
        // whole record.
        HRAssert.notBlank(pkId, "pkId must not be blank");
        HRAssert.notBlank(entryName, "entryName must not be blank");

        DynamicObject dynamicObject = this.queryOne(pkId);

        HRAssert.notNull(dynamicObject, String.format("dynamicObject：pkid{%s} queryDB result is null", pkId));

        // Rows are fetched before the entry is emptied; the handler always receives a brand-new
        // empty collection, so existing entry rows survive only if the handler re-adds them.
        List<Map<String, Object>> paramList = dynCollHandler.getParams();

        Pair<DynamicObjectCollection, DynamicObjectType> pair = this.genEmptyEntryColl(dynamicObject, entryName);
        // A null or empty row list chooses the delete branch, where the handler gets the empty
        // collection and its row type but no parameters.
        if (CollectionUtils.isEmpty(paramList)) {
            logger.warn("DynCollHandler result is null, execute delete entry");
            dynCollHandler.buildDelEntryCollection(pair.getLeft(), pair.getRight());
        } else {
            dynCollHandler.buildEntryCollection(pair.getLeft(), pair.getRight(), paramList);
        }
        return this.updateOne(dynamicObject);
    }

    /**
     * <b>多子表更新基础方法</b>
     *
     * @param pkId           父实体ID,如果为批量更新可以单独拆分构造此处，传入某一值
     * @param dynCollHandler 入参构造，主要用于更新子表，如果是更新父参数值辅助完成
     * @param entryNames     子表标识列表；主实体参数通过入参中的键"MAIN_ENTITY_PARAMS"传入
     * @return 返回结果
     */
    @Deprecated
    public Object updateMultDynObjColl(String pkId, DynCollHandler<Map<String, List<Map<String, Object>>>> dynCollHandler, String... entryNames) {
        // entryNames is only asserted non-null; an empty varargs array skips the entry loop, so
        // only main-entity values, if any, are applied before saving.
        HRAssert.notBlank(pkId, "pkId must not be blank");
        HRAssert.notNull(entryNames, "entryNames must not be blank");

        Map<String, List<Map<String, Object>>> params = dynCollHandler.getParams();

        // params must be non-empty before the record is even loaded, so a handler returning no map
        // fails here rather than clearing all entries.
        HRAssert.notEmpty(params, "params cannot be empty");

        DynamicObject dynamicObject = this.queryOne(pkId);

        HRAssert.notNull(dynamicObject, String.format("dynamicObject：pkid{%s} queryDB result is null", pkId));

        for (String entryName : entryNames) {
            //空白的子表标识略过不执行
            if (StringUtils.isBlank(entryName)) {
                continue;
            }
            // A name absent from params yields null, which takes the delete branch; for example,
            // params {"a": rows} with entryNames ("a", "b") rebuilds entry a from rows and hands
            // entry b to buildDelEntryCollection.
            List<Map<String, Object>> paramList = MapUtils.getObject(params, entryName);
            Pair<DynamicObjectCollection, DynamicObjectType> pair = this.genEmptyEntryColl(dynamicObject, entryName);
            if (CollectionUtils.isEmpty(paramList)) {
                logger.warn("DynCollHandler result is null, execute delete entry");
                dynCollHandler.buildDelEntryCollection(pair.getLeft(), pair.getRight());
            } else {
                dynCollHandler.buildEntryCollection(pair.getLeft(), pair.getRight(), paramList);
            }
        }
        // Main-entity values are looked up under the fixed key "MAIN_ENTITY_PARAMS" and applied
        // after all entries are rebuilt; a missing or empty list leaves the main fields untouched.
        List<Map<String, Object>> mainEntityParams = MapUtils.getObject(params, "MAIN_ENTITY_PARAMS");
        if (CollectionUtils.isNotEmpty(mainEntityParams)) {
            dynCollHandler.setMainEntityVal(dynamicObject, mainEntityParams);
        }
        return this.updateOne(dynamicObject);
    }

    /**
     * 更新
     */
    public Object[] update(DynamicObject[] dobjs) {
        // Returns the pks produced by the batch save; updateDatas and updateDataOne make the same
        // save call but discard the result.
        return SaveServiceHelper.save(dobjs);
    }

    /**
     * 批量更新
     */
    public void updateDatas(DynamicObject[] dobjs) {
        SaveServiceHelper.save(dobjs);
    }

    /**
     * 更新
     */
    public void updateDataOne(DynamicObject dobj) {
        SaveServiceHelper.save(new DynamicObject[]{dobj});
    }

    @Deprecated
    public DynamicObject queryOne(Object pk) {
        // Loads the complete entity object for pk under the instance's entity name.
        return BusinessDataServiceHelper.loadSingle(pk, this.getEntityName());
    }

    /**
     * 根据查询字段单个查询
     */
    @Deprecated
    public DynamicObject queryOne(String selectProperties, Object pk) {
        // Filters on the "id" field, so pk must be the entity's primary key value.
        QFilter filter = new QFilter("id", "=", pk);
        return this.queryOne(selectProperties, new QFilter[]{filter});
    }

    @Deprecated
    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return this.queryOne(selectProperties, new QFilter[]{filter});
    }

    @Deprecated
    public DynamicObject queryOne(QFilter[] filters) {
        // Goes through load(filters), which selects only "id", so the returned object carries just
        // what that selection loads; use an overload with selectProperties to get other fields.
        DynamicObject[] dobjs = this.load(filters);
        if (dobjs.length > 0) {
            return dobjs[0];
        }

        return null;
    }

    /**
     * 查询一个
     */
    @Deprecated
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        // Loads every match and keeps the first, so with several matches the result follows the
        // load order; the overload below takes an order string to decide which match comes first.
        DynamicObject[] dobjs = BusinessDataServiceHelper
                .load(this.getEntityName(), selectProperties, filters);
        if (dobjs.length > 0) {
            return dobjs[0];
        }

        return null;
    }

    /**
     * 根据单据N=条件查询DynamicObject
     *
     * @param selectProperties 字段集合
     * @param filters          过滤条件
     * @param order            排序条件
     */
    @Deprecated
    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String order) {
        // Same as the previous overload, but the order string decides which match is first; for
        // example, a field name followed by "desc" returns the row with the highest value of that
        // field.
        DynamicObject[] dobjs = BusinessDataServiceHelper
                .load(this.getEntityName(), selectProperties, filters, order);
        if (dobjs.length > 0) {
            return dobjs[0];
        }

        return null;
    }

    /**
     * 根据查询字段单个查询
     *
     * @param selectProperties 查询字段
     * @param pk               ID字段
     */
    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        // The "Original" methods go through QueryServiceHelper rather than
        // BusinessDataServiceHelper, returning query rows read by the selected field names or
        // their aliases, as queryTranPropList does.
        QFilter filter = new QFilter("id", "=", pk);
        return this.queryOriginalOne(selectProperties, new QFilter[]{filter});
    }

    /**
     * 根据过滤条件查询——全量查询字段查询
     */
    public DynamicObject queryOriginalOne(QFilter filter) {
        return this.queryOriginalOne(null, new QFilter[]{filter});
    }

    /**
     * 根据过滤条件查询——全量查询字段查询
     */
    public DynamicObject queryOriginalOne(QFilter[] filters) {
        return this.queryOriginalOne(null, filters);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter filter) {
        return this.queryOriginalOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        // All filter-based single-row "Original" lookups without an order end here.
        return QueryServiceHelper.queryOne(this.getEntityName(), selectFields, filters);
    }

    /**
     * 带有排序的单条数据查询
     *
     * @param selectFields 查询字段
     */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBys) {
        // Fetches every matching row and returns the first, or null when none match; the whole
        // result is read even though only one row is kept.
        DynamicObjectCollection collection = QueryServiceHelper.query(this.getEntityName(), selectFields, filters, orderBys);
        if (collection.size() > 0) {
            return collection.get(0);
        }
        return null;
    }

    /**
     * 批量查询结果集
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(this.getEntityName(), selectFields, filters);
    }

    /**
     * 批量查询结果数组
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        // Copies the query rows into an array in result order; an empty result gives a zero-length
        // array, never null.
        DynamicObjectCollection dyColl = this.queryOriginalCollection(selectFields, filters);
        DynamicObject[] dys = new DynamicObject[dyColl.size()];
        for (int i = 0, l = dyColl.size(); i < l; i++) {
            dys[i] = dyColl.get(i);
        }
        return dys;
    }

    /**
     * 批量查询结果数组
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection dyColl = this.queryOriginalCollection(selectFields, filters, orderBys);
        DynamicObject[] dys = new DynamicObject[dyColl.size()];
        for (int i = 0, l = dyColl.size(); i < l; i++) {
            dys[i] = dyColl.get(i);
        }
        return dys;
    }


    /**
     * 带有排序的多条数据查询
     *
     * @param selectFields 查询字段
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.query(this.getEntityName(), selectFields, filters, orderBys);
    }

    /**
     * The deprecated query overloads are plain aliases of the matching load overloads, so
     * query(filters) and query(filters, orderBys) also select only "id".
     */
    @Deprecated
    public DynamicObject[] query(QFilter[] filters) {
        return this.load(filters);
    }

    @Deprecated
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return this.load(selectProperties, filters);
    }

    @Deprecated
    public DynamicObject[] query(QFilter[] filters, String orderBys) {
        return this.load(filters, orderBys);
    }

    @Deprecated
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        return this.load(selectProperties, filters, orderBys);
    }

    /**
     * 最大返回行数
     *
     * @param selectProperties 查询字段
     * @param filters          过滤条件
     * @param orderby          排序条件
     * @param top              最大返回行数
     */
    @Deprecated
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderby, int top) {
        return this.load(selectProperties, filters, orderby, top);
    }

    /**
     * 算子查询
     *
     * @param selectFields 算子字段，必须在对应实体中能够找的到
     * @param filters      过滤条件
     * @param orderBys     排序
     * @param isLimitCount 是否限制返回条数
     * @param start        起始
     * @param limit        每页记录数
     */
    @SdkInternal
    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBys, boolean isLimitCount, int start, int limit) {
        // The cast requires the entity name to denote a query entity; only a null metadata result
        // returns null, and the paging arguments are handed unchanged to HRQueryEntityHelper.
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(this.getEntityName());
        if (queryEntityType == null) {
            return null;
        }
        return HRQueryEntityHelper.getInstance().getQueryDataSet(queryEntityType, selectFields, filters, orderBys, isLimitCount, start, limit);
    }

    @SdkInternal
    public DataSet queryDataSet(String algoKey, String selectFields) {
        // The algo key is passed through as given, with filters and order sent as explicit nulls;
        // the caller owns the returned DataSet and should close it, as loadDynamicObjectArray does
        // in its finally block.
        return QueryServiceHelper.queryDataSet(algoKey, this.getEntityName(), selectFields, (QFilter[]) null, (String) null);
    }

    @SdkInternal
    public DataSet queryDataSet(String algoKey, String selectFields, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, this.getEntityName(), selectFields, (QFilter[]) null, orderBys);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, this.getEntityName(), selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, this.getEntityName(), selectFields, filters, orderBys);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys, int top) {
        return QueryServiceHelper.queryDataSet(algoKey, this.getEntityName(), selectFields, filters, orderBys, top);
    }

    /**
     * 批量查询结果到字段集
     *
     * @param type 目前只支持String和Long，当属性为bigInt或int类型时请返回Long类型
     */
    @SdkInternal
    @SuppressWarnings("unchecked")
    public <T> List<T> queryTranPropList(String selectFields, QFilter[] filters, String propName, Class<T> type) {
        // The field list is split on commas and each item trimmed; propName matches an item equal
        // to it ignoring case, or an item ending in a space plus propName, which covers aliases:
        // with selectFields "id, name as ename" and propName "ename", the upper-cased item "name
        // as ename" ends with " ENAME".
        boolean isMatch = Arrays.stream(StringUtils.split(selectFields, ","))
                .anyMatch(item -> propName.equalsIgnoreCase(item.trim()) || item.trim().toUpperCase().endsWith(" ".concat(propName).toUpperCase()));
        //字段集中必须包含param propName
        HRAssert.isTrue(isMatch, String.format("selectFields[%s] must contain propName[%s]", selectFields, propName));
        // The query runs only after the field-list check has passed.
        DynamicObject[] dynamicObjects = this.queryOriginalArray(selectFields, filters);
        if (ArrayUtils.isNotEmpty(dynamicObjects)) {
            return Stream.of(dynamicObjects).map(item -> {
                // For Long.class the value is read with getLong and boxed; every other type reads
                // getString, so the list holds strings, consistent with the parameter doc allowing
                // only String and Long.
                if (type.equals(Long.class)) {
                    return (T) Long.valueOf(item.getLong(propName));
                }
                return (T) item.getString(propName);
            }).collect(Collectors.toList());
        }
        // No rows gives a new empty list rather than null.
        return new ArrayList<>();
    }

    /**
     * 判断在数据库中该单据 是否存在 这条数据
     *
     * @param pk 主键
     * @return true 表示存在，false表示不存在
     */
    public boolean isExists(Object pk) {
        // Checks by primary key under the instance's entity; the filter overloads wrap a single
        // filter into an array and check by condition instead.
        return QueryServiceHelper.exists(this.getEntityName(), pk);
    }

    /**
     * 判断在数据库中该单据 是否存在 这条数据
     *
     * @param filter 查询条件
     * @return true 表示存在，false表示不存在
     */
    public boolean isExists(QFilter filter) {
        return this.isExists(new QFilter[]{filter});
    }

    /**
     * @param filters 查询条件
     * @return true 表示存在，false表示不存在
     */
    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(this.getEntityName(), filters);
    }

    /**
     * 根据主键删除
     *
     * @param pk 主键
     */
    public void deleteOne(Object pk) {
        // All public deletes route to the private delete overloads with the instance's entity
        // name.
        this.delete(this.getEntityName(), pk);
    }

    /**
     * 根据主键集合删除
     *
     * @param pks 主键集合
     */
    public void delete(Object[] pks) {
        this.delete(this.getEntityName(), pks);
    }

    /**
     * 根据过滤条件删除
     */
    public int deleteByFilter(QFilter[] filters) {
        // Returns the int result of DeleteServiceHelper.delete for the filters, passed back
        // unchanged.
        return this.delete(this.getEntityName(), filters);
    }

    /**
     * 保存输入的数据
     *
     * @return 返回ID
     */
    public Object saveOne(DynamicObject dobj) {
        Object[] pks = SaveServiceHelper.save(new DynamicObject[]{dobj});
        return pks[0];
    }

    /**
     * 保存输入的数据
     */
    public Object[] save(DynamicObject[] dobjs) {
        return SaveServiceHelper.save(dobjs);
    }

    /**
     * 保存输入的数据
     */
    public Object[] save(DynamicObjectCollection dobjColl) {
        // A null or empty collection returns null, not an empty array, so callers must null-check;
        // otherwise the rows are copied in order into an array and saved in one batch.
        Object[] result = null;
        if (dobjColl != null) {
            int size = dobjColl.size();
            if (size > 0) {
                DynamicObject[] dobjs = new DynamicObject[size];
                for (int i = 0; i < size; i++) {
                    dobjs[i] = (DynamicObject) dobjColl.get(i);
                }
                result = SaveServiceHelper.save(dobjs);
            }
        }
        return result;
    }

    /**
     * 统计数量
     *
     * @param entityName 实体名称
     * @param filters    过滤条件
     * @return int
     */
    public int count(String entityName, QFilter[] filters) {
        // Uses the entityName argument, not the instance field, and builds the algo key as
        // "QueryServiceHelper." plus that name, so counting another entity needs no separate
        // helper.
        ORM orm = ORM.create();
        return orm.count("QueryServiceHelper." + entityName, entityName, filters);
    }

    /**
     * 根据单据N=条件查询DynamicObject
     *
     * @param filters 过滤条件
     * @return 动态对象数组
     */
    public DynamicObject[] load(QFilter[] filters) {
        // Selects only "id"; loadOne(filters), queryOne(filters) and query(filters) all inherit
        // this narrow selection.
        return BusinessDataServiceHelper.load(this.getEntityName(), "id", filters);
    }

    /**
     * 根据单据N=条件查询DynamicObject
     *
     * @param selectProperties 字段集合
     * @param filters          过滤条件
     */
    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(
                this.getEntityName(),
                selectProperties,
                filters);
    }

    /**
     * 根据单据N=条件查询DynamicObject
     *
     * @param filters  过滤条件
     * @param orderBys 排序条件
     * @return 动态对象数组
     */
    public DynamicObject[] load(QFilter[] filters, String orderBys) {
        return BusinessDataServiceHelper.load(this.getEntityName(), "id", filters, orderBys);
    }

    /**
     * 根据单据N=条件查询DynamicObject
     *
     * @param selectProperties 字段集合
     * @param filters          过滤条件
     * @param orderBys         排序条件
     */
    public DynamicObject[] load(String selectProperties, QFilter[] filters, String orderBys) {
        return BusinessDataServiceHelper.load(
                this.getEntityName(),
                selectProperties,
                filters, orderBys);
    }

    /**
     * 根据单据N=条件查询DynamicObject
     *
     * @param selectProperties 字段集合
     * @param filters          过滤条件
     * @param orderby          排序条件
     * @param top              最大返回行数
     */
    public DynamicObject[] load(String selectProperties, QFilter[] filters, String orderby,
                                int top) {
        // Passes top through as the maximum number of rows returned.
        return BusinessDataServiceHelper.load(
                this.getEntityName(),
                selectProperties, filters, orderby, top);
    }

    /**
     * 删除数据
     *
     * @param entityName 删除的类型
     * @param pk         主键
     */
    private void delete(String entityName, Object pk) {
        // Wraps the single pk in an array and deletes through the entity's metadata, the same path
        // as the pk-array overload below.
        Object[] pks = {pk};
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        DeleteServiceHelper.delete(dt, pks);
    }

    /**
     * 删除数据
     *
     * @param entityName 实体类型
     * @param pks        主键数组
     */
    private void delete(String entityName, Object[] pks) {
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        DeleteServiceHelper.delete(dt, pks);
    }

    /**
     * 根据查询条件删除数据
     *
     * @param entityName 实体类型
     * @param filters    查询条件
     */
    private int delete(String entityName, QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    /**
     * 根据查询条件加载实体
     *
     * @param filters 条件
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return this.loadDynamicObjectArray(this.getEntityName(), filters);
    }

    /**
     * 先按查询条件查出主键，再按主键加载完整实体
     *
     * @param entityName 实体类型
     * @param filters    查询条件
     */
    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        DataSet ds = null;
        List<Object> listIds = new ArrayList<>();
        try {
            // Two steps: first query only the ids matching the filters, then load full objects by
            // those ids through the entity type. The DataSet is closed in finally, so it is
            // released even if iteration throws; the null check covers queryDataSet failing before
            // ds is assigned.
            ds = QueryServiceHelper.queryDataSet("BusinessDataServiceHelper.LoadFromCache", entityName, "id", filters, null);
            // row.get(0) is the single selected "id" column; ids are gathered in dataset order.
            ds.forEach(row -> listIds.add(row.get(0)));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // All matched ids are loaded in one call; with no match, the id array is empty.
        return BusinessDataServiceHelper.load(listIds.toArray(new Object[listIds.size()]), type);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return this.loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        // Takes the first fully loaded object, or null when no row matches.
        DynamicObject[] dobjs = this.loadDynamicObjectArray(this.getEntityName(), filters);
        if (dobjs.length > 0) {
            return dobjs[0];
        } else {
            return null;
        }
    }

    /**
     * 根据单据条件查询DynamicObject
     *
     * @param pk 键
     * @return 动态对象
     */
    public DynamicObject loadSingle(Object pk) {
        return this.loadSingle(this.getEntityName(), pk);
    }

    public DynamicObject loadSingle(String entityName, Object pk) {
        // Loads by pk through the resolved entity type, whereas loadOne(pk) passes the entity name
        // directly; both return the full object.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    /**
     * 根据单据条件查询DynamicObject
     *
     * @param pk 键
     * @return 动态对象
     */
    public DynamicObject loadOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, this.getEntityName());
    }

    /**
     * 根据查询字段查询单个DynamicObject
     *
     * @param selectProperties 查询字段
     * @param pk               键
     */
    public DynamicObject loadOne(String selectProperties, Object pk) {
        // Uses the same "id = pk" filter as queryOne, but the returned object holds only
        // selectProperties.
        QFilter filter = new QFilter("id", "=", pk);
        return this.loadOne(selectProperties, new QFilter[]{filter});
    }

    /**
     * 根据N个条件查询，只取第一个
     *
     * @param selectProperties 字段集合
     * @param filter           过滤条件
     * @return 动态结构对象
     */
    public DynamicObject loadOne(String selectProperties, QFilter filter) {
        return this.loadOne(selectProperties, new QFilter[]{filter});
    }

    /**
     * 根据N=条件查询DynamicObject
     *
     * @param filters 查询条件
     * @return 动态对象
     */
    public DynamicObject loadOne(QFilter[] filters) {
        // Like queryOne(filters), this relies on load(filters) and so selects only "id".
        DynamicObject[] dobjs = this.load(filters);
        if (dobjs.length > 0) {
            return dobjs[0];
        } else {
            return null;
        }
    }

    /**
     * 根据单据N=条件查询DynamicObject
     *
     * @param selectProperties 查询字段
     * @param filters          过滤条件
     */
    public DynamicObject loadOne(String selectProperties, QFilter[] filters) {
        // Returns the first match or null; without an order string, which match comes first is not
        // fixed here.
        DynamicObject[] dobjs = BusinessDataServiceHelper
                .load(this.getEntityName(), selectProperties, filters);
        if (dobjs.length > 0) {
            return dobjs[0];
        } else {
            return null;
        }
    }

    /**
     * 根据单据N=条件查询DynamicObject
     *
     * @param selectProperties 字段集合
     * @param filters          过滤条件
     * @param order            排序条件
     */
    public DynamicObject loadOne(String selectProperties, QFilter[] filters, String order) {
        DynamicObject[] dobjs = BusinessDataServiceHelper
                .load(this.getEntityName(), selectProperties, filters, order);
        if (dobjs.length > 0) {
            return dobjs[0];
        } else {
            return null;
        }
    }


    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        // Loads full objects for the given pks under the instance's entity; the next overload does
        // the same for any entity name.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.getEntityName());
        return BusinessDataServiceHelper.load(pkArray, type);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, Object[] pkArray) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        return BusinessDataServiceHelper.load(pkArray, type);
    }

}
