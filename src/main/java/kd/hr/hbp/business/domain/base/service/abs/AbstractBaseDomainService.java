/*
 * Gives each subclass a ready-made implementation of the entity data-access contract. The
 * constructor reads the entity number from the subclass's EntityNumber annotation and builds one
 * HRBaseServiceHelper for that number. Most methods forward straight to that helper. Cache reads,
 * paged loads and the id-first full load instead call the platform's BusinessDataServiceHelper and
 * QueryServiceHelper with the stored number. Subclasses reach the helper through getServiceHelper
 * for operations the contract lacks.
 */
package kd.hr.hbp.business.domain.base.service.abs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hbp.common.util.HRStringUtils;

public abstract class AbstractBaseDomainService
        implements IBaseDomainService {
    /**
     * Built once in the constructor for the annotated entity and shared by every forwarding
     * method.
     */
    private HRBaseServiceHelper hrBaseServiceHelper;
    /**
     * Annotation value, checked for emptiness in the constructor; used directly by the cache,
     * paging, load and count methods.
     */
    private String entityNumber;

    protected AbstractBaseDomainService() {
        // getClass returns the concrete subclass, so the annotation is looked up there; since
        // EntityNumber is @Inherited, an annotation on an intermediate superclass also passes the
        // check.
        Class<? extends AbstractBaseDomainService> CLAZZ = getClass();
        HRAssert.isTrue(CLAZZ.isAnnotationPresent(EntityNumber.class), "must be annotation EntityNumber present", new Object[0]);

        EntityNumber entityNumberAnnotation = CLAZZ.getAnnotation(EntityNumber.class);
        String entityNumber = entityNumberAnnotation.value();
        // The empty-value check runs before the helper is created from this number.
        HRAssert.isFalse(HRStringUtils.isEmpty(entityNumber), "must be annotation EntityNumber value is empty", new Object[0]);
        this.entityNumber = entityNumber;

        this.hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
    }


    public DynamicObject generateEmptyDynamicObject() {
        return this.hrBaseServiceHelper.generateEmptyDynamicObject();
    }


    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        return this.hrBaseServiceHelper.generateEmptyEntryDynamicObject(entryEntity);
    }


    /**
     * A single-key lookup is expressed as an id-equals filter and handed to queryOne.
     */
    public DynamicObject query(String selectProperties, Object pk) {
        return this.hrBaseServiceHelper.queryOne(selectProperties, new QFilter("id", "=", pk));
    }


    public DynamicObject[] query(String selectProperties, Object[] pks) {
        // The keys become one id-in filter; toArray wraps that single QFilter into the array form
        // the helper takes.
        return this.hrBaseServiceHelper.query(selectProperties, (new QFilter("id", "in", pks)).toArray());
    }


    public DynamicObject[] queryOriginalArray(String selectProperties, Object[] pks) {
        return this.hrBaseServiceHelper.queryOriginalArray(selectProperties, (new QFilter("id", "in", pks)).toArray());
    }


    public DynamicObject[] query(String selectProperties, QFilter[] qFilters) {
        return this.hrBaseServiceHelper.query(selectProperties, qFilters);
    }


    public DynamicObject[] query(String selectProperties, QFilter[] qFilters, String orderBy) {
        return this.hrBaseServiceHelper.query(selectProperties, qFilters, orderBy);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy, int top) {
        return this.hrBaseServiceHelper.query(selectProperties, filters, orderBy, top);
    }


    public DynamicObject queryOne(String selectProperties, QFilter[] qFilters) {
        return this.hrBaseServiceHelper.queryOne(selectProperties, qFilters);
    }


    public DynamicObject queryOne(String selectProperties, QFilter[] qFilters, String orderBy) {
        return this.hrBaseServiceHelper.queryOne(selectProperties, qFilters, orderBy);
    }


    /**
     * Unlike query(String, Object), the key is passed to the helper as-is rather than wrapped in
     * an id filter.
     */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        return this.hrBaseServiceHelper.queryOne(selectProperties, pk);
    }


    public boolean isExists(QFilter qFilter) {
        return this.hrBaseServiceHelper.isExists(qFilter);
    }


    public Object save(DynamicObject dy) {
        return this.hrBaseServiceHelper.saveOne(dy);
    }


    public Object[] save(DynamicObject[] dys) {
        return this.hrBaseServiceHelper.save(dys);
    }


    public void delete(Object pk) {
        this.hrBaseServiceHelper.deleteOne(pk);
    }


    public void delete(Object[] pks) {
        this.hrBaseServiceHelper.delete(pks);
    }


    public int deleteByFilter(QFilter[] qFilters) {
        return this.hrBaseServiceHelper.deleteByFilter(qFilters);
    }


    public List<DynamicObject> queryOriginalList(String selectProperties, QFilter[] qFilters) {
        return this.hrBaseServiceHelper.queryOriginalCollection(selectProperties, qFilters);
    }


    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] qFilters) {
        return this.hrBaseServiceHelper.queryOriginalArray(selectProperties, qFilters);
    }


    /**
     * Reads through queryOriginalList with an id-equals filter and returns null on an empty
     * result, else the first element.
     */
    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        List<DynamicObject> dynamicObjectList = queryOriginalList(selectProperties, (new QFilter("id", "=", pk)).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        return dynamicObjectList.get(0);
    }


    /**
     * Same empty-to-null rule; with several matches only the first row in list order is returned
     * and the rest are dropped.
     */
    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] qFilters) {
        List<DynamicObject> dynamicObjectList = queryOriginalList(selectProperties, qFilters);
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        return dynamicObjectList.get(0);
    }


    public List<DynamicObject> queryOriginalList(String selectProperties, QFilter[] qFilters, String orderBys) {
        return this.hrBaseServiceHelper.queryOriginalCollection(selectProperties, qFilters, orderBys);
    }


    /**
     * Goes to the platform cache loader with the stored entity number instead of through the
     * helper.
     */
    public Map<Object, DynamicObject> getMapFromCache(String selectProperties, QFilter[] qFilters) {
        return BusinessDataServiceHelper.loadFromCache(this.entityNumber, selectProperties, qFilters);
    }


    public DynamicObject getSingleFromCache(String selectProperties, QFilter[] qFilters) {
        return BusinessDataServiceHelper.loadSingleFromCache(this.entityNumber, selectProperties, qFilters);
    }


    public DynamicObject[] queryPageCollection(String selectProperties, QFilter[] qFilters, int pageIndex, int pageSize) {
        // Orders by id so page boundaries follow a fixed key order; pageIndex and pageSize pass
        // through unchanged.
        return BusinessDataServiceHelper.load(this.entityNumber, selectProperties, qFilters, "id", pageIndex, pageSize);
    }


    public DynamicObject[] queryPageCollection(String selectProperties, QFilter[] qFilters, String orderBy, int pageIndex, int pageSize) {
        return BusinessDataServiceHelper.load(this.entityNumber, selectProperties, qFilters, orderBy, pageIndex, pageSize);
    }


    /**
     * Works in two steps: a query selecting only the id column collects matching keys, then those
     * keys are loaded as complete records of the entity's type.
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        DataSet ds = null;
        List<Object> listIds = new ArrayList();
        try {
            ds = QueryServiceHelper.queryDataSet("BusinessDataServiceHelper.LoadFromCache", this.entityNumber, "id", filters, null);
            // Column 0 is id, the only field selected, so each row adds one key.
            ds.forEach(row -> listIds.add(row.get(0)));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // Loading by the entity's DynamicObjectType rather than a select string brings back the
        // records with the type's full set of properties.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.entityNumber);
        return BusinessDataServiceHelper.load(listIds.toArray(new Object[listIds.size()]), type);
    }

    
    public int count(QFilter[] filters) {
        // Passes the entity number explicitly even though the helper was already built with it.
        return this.hrBaseServiceHelper.count(this.entityNumber, filters);
    }


    /**
     * Hands subclasses the shared helper for calls the contract does not expose.
     */
    protected HRBaseServiceHelper getServiceHelper() {
        return this.hrBaseServiceHelper;
    }
}
