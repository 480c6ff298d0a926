/*
 * Declares data access for a single entity. It covers single- and multi-record queries with
 * optional selected properties, filters and order, DataSet queries keyed by an algo key, deletes,
 * saves, updates, existence checks and blank object creation. HRBaseDaoImpl implements it by
 * forwarding to HRBaseServiceHelper.
 */
package kd.hr.hbp.business.dao;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "人力云基础Dao工具类")
public interface IHRBaseDao {

	// 查询单条

	DynamicObject queryOne(Object id);

	DynamicObject queryOne(String properties, Object id);

	DynamicObject queryOne(QFilter filter);

	DynamicObject queryOne(QFilter[] filters);

	DynamicObject queryOne(String properties, QFilter filter);

	DynamicObject queryOne(String properties, QFilter[] filters);

	/**
	 * In HRBaseDaoImpl, the ordered single-record variants run the full ordered query and return
	 * its first record, or null when nothing matches.
	 */
	DynamicObject queryOne(QFilter filter, String orderBy);

	DynamicObject queryOne(QFilter[] filters, String orderBy);

	DynamicObject queryOne(String properties, QFilter filter, String orderBy);

	DynamicObject queryOne(String properties, QFilter[] filters, String orderBy);

	DynamicObject queryOriginalOne(String properties, QFilter[] filters);

	// 查询多条

	DynamicObject[] query(QFilter filter);

	DynamicObject[] query(QFilter[] filters);

	DynamicObject[] query(String properties, QFilter filter);

	DynamicObject[] query(String properties, QFilter[] filters);

	DynamicObject[] query(QFilter filter, String orderBy);

	DynamicObject[] query(QFilter[] filters, String orderBy);

	DynamicObject[] query(String properties, QFilter filter, String orderBy);

	DynamicObject[] query(String properties, QFilter[] filters, String orderBy);

	DynamicObjectCollection queryColl(String properties, QFilter[] filters, String orderBy);

	// DataSet相关
	DataSet queryDataSet(String algoKey, String properties);

	DataSet queryDataSet(String algoKey, String properties, QFilter[] filters);

	DataSet queryDataSet(String algoKey, String properties, QFilter[] filters, String orderBy);

	/**
	 * In HRBaseDaoImpl, these open a DataSet, return its first row or null, and close the DataSet
	 * in a finally block.
	 */
	Row queryDataSetOne(String algoKey, String properties, QFilter[] filters);

	Row queryDataSetOne(String algoKey, String properties, QFilter[] filters, String orderBy);

	// 删除数据

	void deleteOne(Object id);

	void delete(Object[] ids);

	void delete(QFilter[] filters);

	// 保存数据

	Object saveOne(DynamicObject data);

	Object[] save(DynamicObject[] datas);

	// 更新数据
	void updateOne(DynamicObject data);

	void update(DynamicObject[] datas);

	// 其他

	boolean isExists(Object id);

	boolean isExists(QFilter filter);

	boolean isExists(QFilter[] filters);

	DynamicObject getEmptyDynamicObject();

	/**
	 * Builds a blank row for the named entry entity rather than for the main entity.
	 */
	DynamicObject getEmptyDynamicObject(String entryEntity);

}
