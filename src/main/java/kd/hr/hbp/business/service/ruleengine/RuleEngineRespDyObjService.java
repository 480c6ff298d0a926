/*
 * Rewrites a rule-engine response map in place so that each policy's match, default and roster
 * results stop being lists of raw field/value entries and become one map from field name to built
 * dynamic objects. generateDynamicObjectInResp walks every policy result and passes each list to
 * processResultList. processResultList folds all entries of a list into a single shared map
 * through buildReturnObject. Entries with the same leading field name land on the same object, so
 * later entries add properties to an object an earlier entry created. Every object starts empty
 * from the entity type named in its entry, and only ids and the listed properties are filled in.
 */
package kd.hr.hbp.business.service.ruleengine;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class RuleEngineRespDyObjService {

	private RuleEngineRespDyObjService(){

	}

	/**
	 * 将响应结果处理为带动态对象的返回参数
	 * @param responseMap ruleEngine返回结果
	 */
	@SuppressWarnings("unchecked")
	public static void generateDynamicObjectInResp(Map<String, Object> responseMap) {
		// The cast assumes a list of maps under this key, and any other type throws
		// ClassCastException; a missing or empty list leaves the response untouched.
		List<Map<String, Object>> policyResultList = (List<Map<String, Object>>) responseMap.get("policyResults");
		if (policyResultList == null || policyResultList.isEmpty()) {
			return;
		}
		
		policyResultList.forEach(policyResult -> {
			List<Map<String, Object>> ruleResultList = (List<Map<String, Object>>) policyResult.get("ruleResults");
			if (ruleResultList != null && !ruleResultList.isEmpty()) {

				ruleResultList.forEach(ruleResult -> {

					List<Map<String, Object>> matchResultList = (List<Map<String, Object>>) ruleResult
							.get("matchResults");
					// Unlike default and roster results, matchResults is always replaced; a
					// missing or empty list becomes null under this key, because processResultList
					// returns null for it.
					ruleResult.put("matchResults", processResultList(matchResultList));
				});
			}

			List<Map<String, Object>> defaultResultList = (List<Map<String, Object>>) policyResult
					.get("defaultResults");
			if (defaultResultList != null && !defaultResultList.isEmpty()) {
				policyResult.put("defaultResults", processResultList(defaultResultList));
			}

			List<Map<String, Object>> rosterResultList = (List<Map<String, Object>>) policyResult.get("rosterResults");
			if (rosterResultList != null && !rosterResultList.isEmpty()) {
				policyResult.put("rosterResults", processResultList(rosterResultList));
			}
		});
	}

	/**
	 * Returns null for null or empty input, otherwise one map keyed by top-level field name, built
	 * by applying the entries in list order.
	 */
	private static Map<String, Object> processResultList(List<Map<String, Object>> resultList){
		if(resultList == null || resultList.isEmpty()){
			return null;
		}
		Map<String, Object> resultObjectMap = Maps.newHashMapWithExpectedSize(16);
		resultList.forEach(singleResultOriginMap -> buildReturnObject(singleResultOriginMap, resultObjectMap));
		return resultObjectMap;
	}

	private static void buildReturnObject(Map<String, Object> singleResultOriginMap, Map<String, Object> resultObjectMap){
		String field = (String)singleResultOriginMap.get("field");
		String entityType = (String)singleResultOriginMap.get("entityType");
		String fieldType = (String)singleResultOriginMap.get("fieldType");
		String originValue = (String)singleResultOriginMap.get("value");

		// An entry without an entity type is a plain value: the raw string goes in under the full
		// field name and overwrites any earlier value there.
		if(HRStringUtils.isEmpty(entityType)){
			resultObjectMap.put(field,originValue);
			return;
		}

		// 去掉".id"
		if (field.endsWith(".id")) {
			// For example "dept.id" becomes "dept", so the value becomes the id of the object
			// itself rather than a property named id.
			field = field.substring(0, field.lastIndexOf(".id"));
		}
		// A field with no dot now names the whole object, and the value holds its id or ids.
		if (!field.contains(".")) {
			if(originValue == null){
				resultObjectMap.put(field, null);
				return;
			}else if(originValue.contains(",")){
				// A comma-separated value such as "1,2" yields two objects of entityType with ids
				// "1" and "2". They are appended to a collection already stored under this field,
				// so any existing value there must be a collection.
				DynamicObjectCollection collection = (DynamicObjectCollection)
						resultObjectMap.getOrDefault(field,new DynamicObjectCollection());

				for(String id : originValue.split(",")){
					DynamicObject entityObj = generateDynamicObject(entityType);
					entityObj.set("id",id);
					collection.add(entityObj);
				}

				resultObjectMap.put(field,collection);
				return;
			}else {
				// A single id reuses the object already stored under this field, so an id entry
				// and later entries such as "dept.name" fill the same object.
				DynamicObject entityObj = (DynamicObject)resultObjectMap.getOrDefault(field,generateDynamicObject(entityType));
				entityObj.set("id",originValue);
				resultObjectMap.put(field,entityObj);
				return;
			}
		}


		// The split is at the first dot: "dept.name" gives key "dept" and property "name", while
		// "a.b.c" gives property "b.c".
		String dynamicObjectName = field.substring(0, field.indexOf('.'));
		String fieldProperty = field.substring(field.indexOf('.') + 1);
		DynamicObject entityObj = (DynamicObject) resultObjectMap.getOrDefault(dynamicObjectName,
				generateDynamicObject(entityType));

		// A null value clears the property but still records the object under its key.
		if (null == originValue) {
			entityObj.set(fieldProperty, null);
			resultObjectMap.put(dynamicObjectName, entityObj);
			return;
		}

		if ("dynamicObject".equals(fieldType)) {
			// With a dynamicObject field type, the value holds ids of the base data the property
			// points to. The object's type must be a MainEntityType. Any property other than
			// single or multiple base data raises KDBizException.
			DynamicProperty prop = ((MainEntityType) entityObj.getDataEntityType()).getProperty(fieldProperty);
			if (prop instanceof BasedataProp) {
				String entityNumber = ((BasedataProp) prop).getBaseEntityId();
				HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
				DynamicObject dyObject = helper.generateEmptyDynamicObject();
				dyObject.set("id", originValue);
				entityObj.set(fieldProperty, dyObject);
			} else if (prop instanceof MulBasedataProp) {
				String entityNumber = ((MulBasedataProp) prop).getBaseEntityId();
				DynamicObjectCollection collection = new DynamicObjectCollection();
				HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
				// Each comma-separated id becomes its own empty base data object in a new
				// collection, which replaces whatever the property held.
				for (String id : originValue.split(",")) {
					DynamicObject dyObject = helper.generateEmptyDynamicObject();
					dyObject.set("id", id);
					collection.add(dyObject);
				}
				entityObj.set(fieldProperty, collection);
			} else {
				throw new KDBizException("prop type error:" + prop.getClass().getName());
			}
		} else if ("date".equals(fieldType)) {
			try {
				// Dates must be in yyyy-MM-dd form; an unparseable value sets the property to null
				// instead of failing the conversion.
				Date date = HRDateTimeUtils.parseDate(originValue, "yyyy-MM-dd");
				entityObj.set(fieldProperty, date);
			} catch (ParseException e) {
				entityObj.set(fieldProperty, null);
			}
		} else if ("number".equals(fieldType)) {
			// A non-numeric value makes BigDecimal throw NumberFormatException, which aborts the
			// whole response conversion; any other field type keeps the raw string.
			entityObj.set(fieldProperty, new BigDecimal(originValue));
		} else {
			entityObj.set(fieldProperty, originValue);
		}
		resultObjectMap.put(dynamicObjectName, entityObj);
	}

	/**
	 * 根据类型，生成动态对象
	 * @param entityType 实体类型
	 * */
	private static DynamicObject generateDynamicObject(String entityType){
		// Builds a fresh empty object of the named entity type on every call, so objects are never
		// shared between map keys.
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityType);
		return helper.generateEmptyDynamicObject();
	}
	
	
}
