/*
 * Reads and updates ES release configuration rows in hrcs_entityesconfig, which are keyed by a
 * query entity id. A query entity name is resolved to its metadata id through MetadataDao, and
 * that id is used to fetch the single release row. The status update methods load that row, stamp
 * modifier and time, and save it back. All reads and writes go through one shared static
 * HRBaseServiceHelper bound to that entity.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.enums.query.EnumQueryEntityReleaseStatus;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

/**
 *
 * @Description 实体ES发布配置服务
 *
 */
@Deprecated
public class EntityEsConfigService {

	private static String entityesconfigEntityName = "hrcs_entityesconfig";

	/**
	 * Built once at class load and shared by every method, so all calls target the same entity.
	 */
	private static HRBaseServiceHelper serviceHelper= new HRBaseServiceHelper(entityesconfigEntityName);


	public static DynamicObject getEntityReleaseInfoByName(String queryEntityName){

		QueryEntity queryEntity = getQueryEntity(queryEntityName);
		if(queryEntity == null){
			// Unlike getQueryEntity, which returns null for an unknown name, this method throws,
			// so callers never receive null for a missing query entity; a missing release row
			// still returns null.
			throw new KDBizException("QueryEntity["+queryEntityName+"] not exists");
		}
		String queryEntityId = queryEntity.getId();

		return getEntityReleaseInfoById(queryEntityId);

	}


	public static QueryEntity getQueryEntity(String entityName){

		QueryEntity queryEntity = null;

		// An empty id means no form metadata has that number, and null is returned before any
		// metadata read.
		String queryFormId = MetadataDao.getIdByNumber(entityName, MetaCategory.Form);
				
		if (StringUtils.isEmpty(queryFormId)) {
			return queryEntity;
		}
		
		// The root entity is cast to QueryEntity, so a name whose root entity is another type
		// throws ClassCastException.
		EntityMetadata entityMeta=(EntityMetadata)MetadataDao.readMeta(queryFormId, MetaCategory.Entity);

		queryEntity = (QueryEntity)entityMeta.getRootEntity();

		return queryEntity;
	}

	/**
	 * 根据实体发布信息查询当前对应实体的发布信息，查询结果为空时返回null，大于1行数据视为异常
	 */
	public static DynamicObject getEntityReleaseInfoById(String queryEntityId){

		QFilter filterQueryEntity = new QFilter("queryEntity","=",queryEntityId);

		DynamicObject[] dyReleaseInfoList = serviceHelper.query(
				"queryentity,status,version,modifytime,onetomanyentity,manytooneentity,relationtype,"
						+ "essynctime,modifier,modifytime,syncmode,fixedimportdatatime",
				new QFilter[]{filterQueryEntity});
		if(dyReleaseInfoList == null || dyReleaseInfoList.length==0){
			return null;
		}
		// More than one row for a query entity breaks the one-row-per-entity rule and fails with
		// the ES error code rather than picking one.
		if(dyReleaseInfoList.length>1){
			throw new 	KDException(BosEsErrorCode.esException,"Query entity id: (" + queryEntityId +
					"),release infomation data has more than 1 row!");
		}

		return dyReleaseInfoList[0];

	}

	/**
	 * 实体是否存在该实体的发布信息
	 */
	public static boolean existEntityRelease(String queryEntityId){
		QFilter filterQueryEntity = new QFilter("queryEntity","=",queryEntityId);
		// Counts rows instead of loading them, so only existence is checked.
		int count = serviceHelper.count(entityesconfigEntityName,new QFilter[]{filterQueryEntity});
		if(count > 0){
			return true;
		}
		return false;
	}

	public static DynamicObject loadSingle(Object pkValue){

		return serviceHelper.loadSingle(pkValue);
	}

	public static DynamicObject[] loadDynamicObjectArray(Object[] pkArray){

		return serviceHelper.loadDynamicObjectArray(pkArray);
	}


	public static void updateEsReleaseStatus(String queryEntityId, String status){

		if (StringUtils.isEmpty(queryEntityId) || StringUtils.isEmpty(status)) {
			return ;
		}

		// Only the NONE, BATCH_IMPORTED and BATCH_IMPORTING statuses are written; any other value
		// is ignored without error.
		if (!status.equals(EnumQueryEntityReleaseStatus.NONE.getStatus()) && !status.equals(EnumQueryEntityReleaseStatus.BATCH_IMPORTED.getStatus())
				&& !status.equals(EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus())) {
			return ;

		}

		Date modifyDate = new Date();

		// Validation runs before the lookup, so rejected input never touches the database; a query
		// entity without a release row is skipped silently.
		DynamicObject dynamicObject = getEntityReleaseInfoById(queryEntityId);

		if (dynamicObject == null) {
			return;
		}

		dynamicObject.set("modifytime", modifyDate);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		dynamicObject.set("modifier", userId);
		dynamicObject.set("status", status);
		// 重置固定值导入的时间
		dynamicObject.set("fixedimportdatatime", null);

		serviceHelper.saveOne(dynamicObject);

	}

	public static void esBatchImported(String queryEntityId, String status){

		if (StringUtils.isEmpty(queryEntityId) || StringUtils.isEmpty(status)) {
			return ;
		}

		if (!status.equals(EnumQueryEntityReleaseStatus.NONE.getStatus()) && !status.equals(EnumQueryEntityReleaseStatus.BATCH_IMPORTED.getStatus())
				&& !status.equals(EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus())) {
			return ;

		}

		Date modifyDate = new Date();

		DynamicObject dynamicObject = getEntityReleaseInfoById(queryEntityId);

		if (dynamicObject == null) {
			return;
		}

		dynamicObject.set("modifytime", modifyDate);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		dynamicObject.set("modifier", userId);
		dynamicObject.set("status", status);
		// 重置固定值导入的时间
		dynamicObject.set("fixedimportdatatime", null);
		// This is the only difference from updateEsReleaseStatus: the ES sync time is set to the
		// same timestamp as modifytime.
		dynamicObject.set("essynctime", modifyDate);
		
		serviceHelper.saveOne(dynamicObject);

	}
	public static Object saveOne(DynamicObject dobj){

		return serviceHelper.saveOne(dobj);

	}

	public static Object save(DynamicObject[] dynamicObjects){
		return serviceHelper.save(dynamicObjects);
	}

	public static DynamicObject generateEmptyDynamicObject(){

		DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
		return dynamicObject;
	}


}
