/*
 * Checks history-model records before confirm-change, edit, enable, disable and delete operations.
 * A current-version row (iscurrentversion true) is treated as the business object, and every other
 * row as one of its versions. Single-record checks return a localized message, or null when the
 * record passes. List checks write failures into a return-data object, and the delete checks also
 * remove failing records from the caller's list, so later steps only see records that passed.
 * Deleting business objects looks up their effecting version rows, runs the platform reference
 * check on those versions, and turns each reference into a message that names the referencing
 * entity and field.
 */
package kd.hr.hbp.business.service.history.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.history.util.HisModelValidateUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.param.HisBaseReturnData;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisModelCommonValidateService implements HisModelConstants {

	private static final Log LOGGER = LogFactory.getLog(HisModelCommonValidateService.class);

	/**
	 * volatile lets other threads see a fully built instance once the reference is non-null;
	 * without it, double-checked locking could hand out a half-constructed object.
	 */
	private volatile static HisModelCommonValidateService service = null;

	public static HisModelCommonValidateService getInstance() {
		if (service == null) {
			synchronized (HisModelCommonValidateService.class) {
				// The second null check inside the lock stops two threads that both passed the
				// outer check from creating two instances.
				if (service == null) {
					service = new HisModelCommonValidateService();
				}
			}
		}
		return service;
	}

	/**
	 * 确认变更，确认数据只能是未生效状态（现有数据、暂存）
	 * 
	 * @param data 待确认变更的数据
	 * @return 不允许变更时返回错误信息，允许变更时返回 null
	 */
	public String validateConfirmChange(DynamicObject data) {
		boolean fromDatabase = data.getDataEntityState().getFromDatabase();
		String dataStatus = data.getString("datastatus");
		boolean isCurrentVersion = data.getBoolean("iscurrentversion");
		// A current version always fails. A loaded record fails when its status is non-empty and
		// not TEMP. A new, unsaved record, or one with an empty status, passes. Example: a loaded
		// row with EFFECTING status fails, while a loaded TEMP row returns null.
		if (isCurrentVersion || (fromDatabase && HRStringUtils.isNotEmpty(dataStatus)
				&& !HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.TEMP.getStatus()))) {
			String errorMsg = String.format(ResManager
					.loadKDString("确认变更失败，仅支持操作“暂存”的数据版本。", "HisModelCommonValidateService_1", "hrmp-hbp-business"));
			LOGGER.debug("validateConfirmChange: " + errorMsg + " id: {}, iscurrentversion: {}, fromDatabase: {}, datastatus: {}",
					data.getLong("id"), isCurrentVersion, fromDatabase, dataStatus);
			return errorMsg;
		}
		return null;
	}

	/**
	 * 校验数据是否可以编辑
	 */
	public boolean validateBoRepeatChange(DynamicObject data, List<DynamicObject> allEffectVersions,
			HisBaseReturnData returnData) {
		// A current record fails only when the caller found at least one effective version. The
		// failure is added to the fail data and to the error messages under the record id, and
		// false tells the caller to skip the record.
		if (data.getBoolean("iscurrentversion") && !allEffectVersions.isEmpty()) {
			returnData.addFailData(data);
			String errorMsg =
					ResManager.loadKDString("已经生效的BO数据不能重复变更。", "HisModelCommonValidateService_2", "hrmp-hbp-business");
			LOGGER.debug(
					"validateBoRepeatChange: " + errorMsg + " id: {}, iscurrentversion: {}, allEffectVersions size: {}",
					data.getLong("id"), data.getBoolean("iscurrentversion"), allEffectVersions.size());
			HisModelValidateUtil.addErrorMsg(returnData, data.getLong("id"), errorMsg);
			return false;
		}
		return true;
	}
	
	/**
	 * 校验数据是否可以编辑
	 */
	public boolean validateBoRepeatChange(DynamicObject data, HisBaseReturnData returnData) {
		long sourceVid = data.getLong("sourcevid");
		// Same rule, but a non-zero sourcevid on a current record stands for an existing version.
		// A sourcevid of 0 means none, so the record passes.
		if (data.getBoolean("iscurrentversion") && sourceVid != 0) {
			returnData.addFailData(data);
			String errorMsg =
					ResManager.loadKDString("已经生效的BO数据不能重复变更。", "HisModelCommonValidateService_3", "hrmp-hbp-business");
			LOGGER.debug("validateBoRepeatChange: " + errorMsg + " id: {}, iscurrentversion: {}, sourceVid: {}",
					data.getLong("id"), data.getBoolean("iscurrentversion"), sourceVid);
			HisModelValidateUtil.addErrorMsg(returnData, data.getLong("id"), errorMsg);
			return false;
		}
		return true;
	}

	public String validateEnable(DynamicObject data) {
		String enable = data.getString("enable");
		// The flag is compared as the string "1", so any other value, including null, passes.
		if (HRStringUtils.equals(enable, "1")) {
			return ResManager.loadKDString("数据已为启用状态。", "HisModelCommonValidateService_4", "hrmp-hbp-business");
		}
		return null;
	}

	public String validateDisable(DynamicObject data) {
		String enable = data.getString("enable");
		// Only the string "0" counts as already disabled; any other value passes.
		if (HRStringUtils.equals(enable, "0")) {
			return ResManager.loadKDString("数据已为禁用状态。", "HisModelCommonValidateService_5", "hrmp-hbp-business");
		}
		return null;
	}

	public String validateMustBeBoData(DynamicObject data) {
		boolean isCurrentVersion = data.getBoolean("iscurrentversion");
		// Only current-version rows pass; any version row returns the message.
		if (!isCurrentVersion) {
			String errorMsg =
					ResManager.loadKDString("操作数据不能是版本数据。", "HisModelCommonValidateService_9", "hrmp-hbp-business");
			LOGGER.debug("validateMustBeBoData: " + errorMsg + " id {}, iscurrentversion: {}", data.getLong("id"),
					data.getBoolean("iscurrentversion"));
			return errorMsg;
		}
		return null;
	}

	public void validateDeleteVersions(List<DynamicObject> dataList, HisDeleteReturnData returnData) {
		Iterator<DynamicObject> iterator = dataList.iterator();
		// The explicit iterator allows failing records to be removed during the loop. The caller's
		// list is changed in place, so it must be modifiable.
		while (iterator.hasNext()) {
			DynamicObject data = iterator.next();
			String errorMsg = validateDeleteVersion(data);
			if (HRStringUtils.isNotEmpty(errorMsg)) {
				returnData.addFailData(data);
				HisModelValidateUtil.addErrorMsg(returnData, data.getLong("id"), errorMsg);
				iterator.remove();
			}
		}
	}

	public String validateDeleteVersion(DynamicObject data) {
		// A current record always passes here; a version row passes only with TEMP status.
		if (!data.getBoolean("iscurrentversion")
				&& !HRStringUtils.equals(data.getString("datastatus"), HisModelDataStatusEnum.TEMP.getStatus())) {
			String errorMsg =
					ResManager.loadKDString("只能删除暂存版本的数据。", "HisModelCommonValidateService_6", "hrmp-hbp-business");
			LOGGER.debug("validateDeleteVersion: " + errorMsg + " id: {}, iscurrentversion: {}, datastatus: {}",
					data.getLong("id"), data.getBoolean("iscurrentversion"), data.getString("datastatus"));
			return errorMsg;
		}
		return null;
	}

	public void validateDeleteBo(List<DynamicObject> dataList, Map<Long, List<String>> errorMsgMap) {
		Map<Long, Long> versionIdMap = Maps.newHashMapWithExpectedSize(dataList.size());
		// getDeleteCheckResult fills versionIdMap as a side effect, so the map must exist before
		// the call and is read afterwards to turn version ids back into boids.
		Map<Object, BaseDataCheckRefrenceResult> checkResult = getDeleteCheckResult(dataList, versionIdMap);
		if (checkResult == null || checkResult.isEmpty()) {
			return;
		}
		Map<String, MainEntityType> entityTypeMap = Maps.newHashMapWithExpectedSize(16);
		checkResult.forEach((id, refResult) -> {
			if (refResult.isRefence()) {
				Long boId = versionIdMap.get(id);
				// getOrDefault followed by putIfAbsent appends to the list already stored for the
				// boid, or stores a new one. A business object with several referenced versions
				// collects one message per reference.
				List<String> errorMsgList =
						errorMsgMap.getOrDefault(boId, Lists.newArrayListWithCapacity(10));
				errorMsgList.add(buildRefMessage(refResult, entityTypeMap));
				errorMsgMap.putIfAbsent(boId, errorMsgList);
			}
		});
	}

	public void validateDeleteBo(List<DynamicObject> dataList, HisDeleteReturnData returnData) {
		Map<Long, Long> versionIdMap = Maps.newHashMapWithExpectedSize(dataList.size());
		Map<Object, BaseDataCheckRefrenceResult> checkResult = getDeleteCheckResult(dataList, versionIdMap);
		if (checkResult == null) {
			checkResult = Collections.emptyMap();
		}
		Set<Long> failBoDataId = Sets.newHashSetWithExpectedSize(16);
		Map<String, MainEntityType> entityTypeMap = Maps.newHashMapWithExpectedSize(16);
		checkResult.forEach((id, refResult) -> {
			if (refResult.isRefence()) {
				Long boId = versionIdMap.get(id);
				failBoDataId.add(boId);
				HisModelValidateUtil.addErrorMsg(returnData, boId, buildRefMessage(refResult, entityTypeMap));
			}
		});
		// The audit setting is read from the first record's entity, so all records are expected to
		// share one entity type. The list must be non-empty, because getDeleteCheckResult already
		// reads its first element.
		Map<String, Object> status = HRBaseDataConfigUtil.getStatus(dataList.get(0).getDataEntityType().getName());
		// The config must hold a Boolean under auditcheck; a null would fail on unboxing.
		boolean needAudit = (Boolean) status.get("auditcheck");
		if (needAudit && HisModelCommonUtil.hasStatusField(dataList.get(0))) {
			for (DynamicObject data : dataList) {
				// Only current records whose status is not "A" get this message. They are also
				// added to failBoDataId, so they are moved to the fail list and removed below.
				if (!data.getBoolean("iscurrentversion") || HRStringUtils.equals(data.getString("status"), "A")) {
					continue;
				}
				failBoDataId.add(data.getLong("id"));
				HisModelValidateUtil.addErrorMsg(returnData, data.getLong("id"),
						ResManager.loadKDString("只能删除暂存的数据。", "HisModelCommonValidateService_7", "hrmp-hbp-business"));
			}
		}
		// Failing business objects are copied into the fail list before being removed from
		// dataList. Reversing the two steps would leave nothing to copy.
		returnData.getFailDataList()
				.addAll(dataList.stream().filter(boData -> failBoDataId.contains(boData.getLong("id")))
						.collect(Collectors.toList()));
		dataList.removeIf(boData -> failBoDataId.contains(boData.getLong("id")));
	}

	private Map<Object, BaseDataCheckRefrenceResult> getDeleteCheckResult(List<DynamicObject> dataList,
			Map<Long, Long> versionIdMap) {
		BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
		IDataEntityType dataEntityType = dataList.get(0).getDataEntityType();
		Object[] deleteBoIds =
				dataList.stream().map(deleteData -> deleteData.getLong("id")).toArray();
		HRBaseServiceHelper helper = new HRBaseServiceHelper(dataEntityType.getName());
		// Keeps only rows whose boid is among the given ids, that are not current, and that have
		// EFFECTING status.
		DynamicObjectCollection versionDys = helper.queryOriginalCollection("id, boid",
				new QFilter[] {new QFilter("boid", "in", deleteBoIds),
						new QFilter("iscurrentversion", "=", Boolean.FALSE),
						new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus())});
		// An empty result means there are no references.
		if (versionDys.isEmpty()) {
			return Collections.emptyMap();
		}
		// Each key is a version id and each value its boid. Collectors.toMap would throw on a
		// repeated id.
		versionIdMap.putAll(versionDys.stream()
				.collect(Collectors.toMap(versionDy -> versionDy.getLong("id"),
						versionDy -> versionDy.getLong("boid"))));
		// The reference check runs on version ids, so results are keyed by version id. The cast
		// requires the entity type to be a BasedataEntityType.
		return checker.checkRef((BasedataEntityType) dataEntityType, versionIdMap.keySet().toArray(new Object[0]));
	}

	private String buildRefMessage(BaseDataCheckRefrenceResult refResult, Map<String, MainEntityType> entityTypeMap) {
		Map<String, String> refMessageFieldMap = getRefMessageFieldMap(refResult, entityTypeMap);
		// The referencing entity's display name fills %1$s and the field's display name (or raw
		// column) fills %2$s.
		return String.format(
				ResManager.loadKDString("“%1$s”的字段“%2$s”引用了此数据的版本数据，无法删除。", "HisModelCommonValidateService_8",
						"hrmp-hbp-business"),
				refMessageFieldMap.get("billName"), refMessageFieldMap.get("fieldName"));
	}

	public Map<String, String> getRefMessageFieldMap(BaseDataCheckRefrenceResult refResult,
			Map<String, MainEntityType> entityTypeMap) {
		// The supplied map is checked first, with EntityMetadataCache as the fallback. The method
		// never writes to the map.
		MainEntityType refMainType = entityTypeMap.get(refResult.getRefenceKey().getRefEntityKey());
		if (refMainType == null) {
			refMainType = EntityMetadataCache.getDataEntityType(refResult.getRefenceKey().getRefEntityKey());
		}
		String billName = refMainType.getDisplayName().toString();
		String tableName = refResult.getRefenceKey().getRefTable();
		// If no property matches, the message shows the raw column name.
		String fieldName = refResult.getRefenceKey().getRefCol();
		// The first property that matches either rule supplies the display name, and the loop
		// stops there.
		for (IDataEntityProperty property : refMainType.getAllFields().values()) {
			if (equalsFieldName(property, tableName, fieldName)) {
				fieldName = property.getDisplayName().toString();
				break;
			}
			if (equalsMulBasedataFieldName(property, tableName, fieldName)) {
				fieldName = property.getDisplayName().toString();
				break;
			}
		}
		Map<String, String> refMessageFieldMap = Maps.newHashMapWithExpectedSize(2);
		refMessageFieldMap.put("billName", billName);
		refMessageFieldMap.put("fieldName", fieldName);
		return refMessageFieldMap;
	}

	private boolean equalsFieldName(IDataEntityProperty property, String tableName, String fieldName) {
		// Only field properties with an aliased parent can match; anything else is skipped.
		if (!(property instanceof IFieldHandle) || property.getParent() == null
				|| property.getParent().getAlias() == null) {
			return false;
		}
		if (!StringUtils.equalsIgnoreCase(property.getAlias(), fieldName)) {
			return false;
		}
		// The expected table is the parent alias, plus "_" and the table group when one is set.
		// Example: parent alias T_BILL with group G gives T_BILL_G; both comparisons ignore case.
		String propTableName = property.getParent().getAlias();
		if (StringUtils.isNotBlank(property.getTableGroup())) {
			propTableName = propTableName + "_" + property.getTableGroup();
		}
		return StringUtils.equalsIgnoreCase(propTableName, tableName);
	}

	private boolean equalsMulBasedataFieldName(IDataEntityProperty property, String tableName, String fieldName) {
		if (!(property instanceof MulBasedataProp)) {
			return false;
		}
		MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
		if (mulBasedataProp.getItemType() == null || mulBasedataProp.getItemType().getAlias() == null) {
			return false;
		}
		// A multi-select base-data field matches when the column is fbasedataid and the table is
		// its item type's alias.
		return StringUtils.equalsIgnoreCase(fieldName, "fbasedataid")
				&& StringUtils.equalsIgnoreCase(tableName, mulBasedataProp.getItemType().getAlias());
	}

}
