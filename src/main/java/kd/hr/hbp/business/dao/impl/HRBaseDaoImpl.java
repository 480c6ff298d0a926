/*
 * Implements IHRBaseDao for one entity by forwarding to an HRBaseServiceHelper created for the
 * same entity name. Overloads taking a single QFilter wrap it in a one-element array and call the
 * array overload, so each kind of query reaches the helper through one method. Ordered
 * single-record lookups reuse the ordered multi-record query. DataSet lookups close what they
 * open, and the save methods turn saved objects back into primary keys. dot, comma and id are
 * string-joining helpers.
 */
package kd.hr.hbp.business.dao.impl;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;

public class HRBaseDaoImpl implements IHRBaseDao {

	/**
	 * Bound to entityName at construction and never replaced. All data access goes through it.
	 */
	protected HRBaseServiceHelper dao;
	protected String entityName;

	public HRBaseDaoImpl(String entityName) {
		this.dao = new HRBaseServiceHelper(entityName);
		this.entityName = entityName;
	}

	// 查询单条
	@Override
	public DynamicObject queryOne(Object id) {
		return this.dao.queryOne(id);
	}

	@Override
	public DynamicObject queryOne(String properties, Object id) {
		// Builds an equality filter on the id field and reuses the property-selecting filter
		// lookup.
		return queryOne(properties, new QFilter("id", "=", id));
	}

	@Override
	public DynamicObject queryOne(QFilter filter) {
		return queryOne(new QFilter[] { filter });
	}

	@Override
	public DynamicObject queryOne(QFilter[] filters) {
		return this.dao.queryOne(filters);
	}

	@Override
	public DynamicObject queryOne(String properties, QFilter filter) {
		return queryOne(properties, new QFilter[] { filter });
	}

	@Override
	public DynamicObject queryOne(String properties, QFilter[] filters) {
		return this.dao.queryOne(properties, filters);
	}

	@Override
	public DynamicObject queryOne(QFilter filter, String orderBy) {
		// Loads every match in the given order and keeps only the first, so the order decides
		// which record is returned.
		DynamicObject[] dobjs = query(filter, orderBy);
		if (dobjs != null && dobjs.length > 0) {
			return dobjs[0];
		}
		return null;
	}

	@Override
	public DynamicObject queryOne(QFilter[] filters, String orderBy) {
		DynamicObject[] dobjs = query(filters, orderBy);
		if (dobjs != null && dobjs.length > 0) {
			return dobjs[0];
		}
		return null;
	}

	@Override
	public DynamicObject queryOne(String properties, QFilter filter, String orderBy) {

		DynamicObject[] dobjs = query(properties, filter, orderBy);
		if (dobjs != null && dobjs.length > 0) {
			return dobjs[0];
		}
		return null;
	}

	@Override
	public DynamicObject queryOne(String properties, QFilter[] filters, String orderBy) {
		DynamicObject[] dobjs = query(properties, filters, orderBy);
		if (dobjs != null && dobjs.length > 0) {
			return dobjs[0];
		}
		return null;
	}

	@Override
	public DynamicObject queryOriginalOne(String properties, QFilter[] filters) {
		return this.dao.queryOriginalOne(properties, filters);
	}

	// 查询多条
	@Override
	public DynamicObject[] query(QFilter filter) {
		return query(new QFilter[] { filter });
	}

	@Override
	public DynamicObject[] query(QFilter[] filters) {
		return this.dao.query(filters);
	}

	@Override
	public DynamicObject[] query(String properties, QFilter filter) {
		return query(properties, new QFilter[] { filter });
	}

	@Override
	public DynamicObject[] query(String properties, QFilter[] filters) {
		return this.dao.query(properties, filters);
	}

	// 按排序查询多条
	@Override
	public DynamicObject[] query(QFilter filter, String orderBy) {
		return query(new QFilter[] { filter }, orderBy);
	}

	@Override
	public DynamicObject[] query(QFilter[] filters, String orderBy) {
		return this.dao.query(filters, orderBy);
	}

	@Override
	public DynamicObject[] query(String properties, QFilter filter, String orderBy) {
		return query(properties, new QFilter[] { filter }, orderBy);
	}

	@Override
	public DynamicObject[] query(String properties, QFilter[] filters, String orderBy) {
		return this.dao.query(properties, filters, orderBy);
	}

	@Override
	public DynamicObjectCollection queryColl(String properties, QFilter[] filters, String orderBy) {
		// Returns the helper's collection result rather than an array of objects.
		return this.dao.queryOriginalCollection(properties, filters, orderBy);
	}

	// ---- DataSet相关 ----

	@Override
	public DataSet queryDataSet(String algoKey, String properties) {
		return this.dao.queryDataSet(algoKey, properties);
	}

	@Override
	public DataSet queryDataSet(String algoKey, String properties, QFilter[] filters) {
		// Passes a null order to the four-argument overload.
		return queryDataSet(algoKey, properties, filters, null);
	}

	@Override
	public DataSet queryDataSet(String algoKey, String properties, QFilter[] filters, String orderBy) {
		return this.dao.queryDataSet(algoKey, properties, filters, orderBy);
	}

	@Override
	public Row queryDataSetOne(String algoKey, String properties, QFilter[] filters) {
		DataSet dataSet = queryDataSet(algoKey, properties, filters);
		// The finally block closes the DataSet even when reading the first row throws.
		try {
			return queryDataSetOne(dataSet);
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	@Override
	public Row queryDataSetOne(String algoKey, String properties, QFilter[] filters, String orderBy) {
		DataSet dataSet = queryDataSet(algoKey, properties, filters, orderBy);
		try {
			return queryDataSetOne(dataSet);
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	// 删除数据
	@Override
	public void deleteOne(Object id) {
		this.dao.deleteOne(id);
	}

	@Override
	public void delete(Object[] ids) {
		this.dao.delete(ids);
	}

	@Override
	public void delete(QFilter[] filters) {
		this.dao.deleteByFilter(filters);
	}

	// 保存数据
	@Override
	public Object saveOne(DynamicObject data) {
		Object obj = this.dao.saveOne(data);
		Object id = null;
		// A result that is not a DynamicObject, including null, leaves the returned id null.
		if (obj instanceof DynamicObject) {
			id = ((DynamicObject) obj).getPkValue();
		}
		return id;
	}

	@Override
	public Object[] save(DynamicObject[] datas) {
		Object[] objs = this.dao.save(datas);
		// Sized by the input, with each slot filled from the same index of the helper's result.
		// For example, saving three objects yields three ids in input order, and null marks any
		// slot whose result is not a DynamicObject.
		Object[] ids = new Object[datas.length];
		for (int index = 0; index < ids.length; index++) {
			Object obj = objs[index];
			if (obj instanceof DynamicObject) {
				ids[index] = ((DynamicObject) obj).getPkValue();
			}
		}
		return ids;
	}

	// 更新数据
	@Override
	public void updateOne(DynamicObject data) {
		this.dao.updateDataOne(data);

	}

	@Override
	public void update(DynamicObject[] datas) {
		this.dao.updateDatas(datas);
	}

	// 其他
	@Override
	public boolean isExists(Object id) {
		return this.dao.isExists(id);
	}

	@Override
	public boolean isExists(QFilter filter) {
		return isExists(new QFilter[] { filter });
	}

	@Override
	public boolean isExists(QFilter[] filters) {
		return this.dao.isExists(filters);
	}

	@Override
	public DynamicObject getEmptyDynamicObject() {
		return this.dao.generateEmptyDynamicObject();
	}

	@Override
	public DynamicObject getEmptyDynamicObject(String entryEntity) {
		return this.dao.generateEmptyEntryDynamicObject(entryEntity);
	}

	public String dot(String... s) {
		return HRBaseUtils.join(".", s);
	}

	public String comma(String... s) {
		return HRBaseUtils.join(",", s);
	}

	public String id(String s) {
		// Passes s and the literal Id to HRBaseUtils.join with an underscore separator.
		return HRBaseUtils.join("_", s, "Id");
	}

	/**
	 * Reads at most one row and does not close the DataSet. Both callers close it in their finally
	 * blocks.
	 */
	private Row queryDataSetOne(DataSet dataSet) {
		Iterator iterator = dataSet.iterator();
		if (iterator.hasNext()) {
			return (Row) iterator.next();
		}
		return null;
	}
}
