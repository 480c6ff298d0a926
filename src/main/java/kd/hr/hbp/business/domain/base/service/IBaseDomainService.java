/*
 * Declares the data-access contract for one business entity: making blank records and entry rows,
 * reading by primary key or QFilter arrays, single-row and paged reads, cache reads, existence
 * checks, counting, saving and deleting. The implementation shown binds every call to one entity
 * number, so callers pass only field lists, filters and keys, never an entity name.
 */
package kd.hr.hbp.business.domain.base.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseDomainService {
    DynamicObject generateEmptyDynamicObject();

    DynamicObject generateEmptyEntryDynamicObject(String entryEntity);

    DynamicObject query(String select, Object pk);

    DynamicObject[] query(String select, Object[] pks);

    /**
     * Takes primary keys rather than filters; the abstract implementation turns them into an id-in
     * filter before querying.
     */
    DynamicObject[] queryOriginalArray(String select, Object[] pks);

    DynamicObject[] query(String select, QFilter[] qFilters);

    DynamicObject[] query(String select, QFilter[] qFilters, String order);

    DynamicObject[] query(String select, QFilter[] qFilters, String order, int top);

    DynamicObject queryOne(String select, QFilter[] qFilters);

    DynamicObject queryOne(String select, QFilter[] qFilters, String order);

    DynamicObject queryOne(String select, Object pk);

    boolean isExists(QFilter qFilter);

    Object save(DynamicObject dy);

    Object[] save(DynamicObject[] dys);

    void delete(Object pk);

    void delete(Object[] pks);

    int deleteByFilter(QFilter[] qFilters);

    List<DynamicObject> queryOriginalList(String select, QFilter[] qFilters);

    DynamicObject[] queryOriginalArray(String select, QFilter[] qFilters);

    DynamicObject queryOriginalOne(String select, Object pk);

    DynamicObject queryOriginalOne(String select, QFilter[] qFilters);

    List<DynamicObject> queryOriginalList(String select, QFilter[] qFilters, String order);

    Map<Object, DynamicObject> getMapFromCache(String select, QFilter[] qFilters);

    DynamicObject getSingleFromCache(String select, QFilter[] qFilters);

    /**
     * Takes no select list; the abstract implementation loads whole records after first collecting
     * the matching ids.
     */
    DynamicObject[] loadDynamicObjectArray(QFilter[] qFilter);

    DynamicObject[] queryPageCollection(String select, QFilter[] qFilter, int pageIndex, int pageSize);

    DynamicObject[] queryPageCollection(String select, QFilter[] qFilter, String orderBy, int pageIndex, int pageSize);

    int count(QFilter[] filters);
}
