/*
 * Base for the public coordination service: loads change records from the entity named by the
 * subclass, and turns either a change record or employee effective dates into parameter maps for a
 * scene through HRCoordServiceHelper.
 */
package kd.hr.hbp.business.coordination.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.api.EmployeeCoordPubService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCoordServiceHelper;

/**
 * HR数据协调公共接口抽象基类
 *
 */
public abstract class AbstractHrDataCoordPubService implements EmployeeCoordPubService
{

	@Override
	public DynamicObject queryChgRecordById(Long chgRecordId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(chgRecordEntityName());
		return serviceHelper.loadOne(chgRecordId);
	}

	@Override
	public Map<String, Object> generateParamByChgRecordId(Long chgRecordId, String sceneNumber) {
		DynamicObject chgRecord = queryChgRecordById(chgRecordId);
		// A missing record yields null rather than an empty map, so callers must null-check the
		// result.
		if (chgRecord == null) {
			// 不存在的变更记录，返回空
			return null;
		}

		return HRCoordServiceHelper.resolveChgRecordToMap(chgRecord, sceneNumber);
	}

	@Override
	public Map<Long, Map<String, Object>> generateParamByEmployeeInfo(String mainObjectType,
																	  Map<Long, Date> effectDateOfMainObjectId,
																	  String sceneNumber) {
		return HRCoordServiceHelper.queryEmployeeParamAsMap(mainObjectType, effectDateOfMainObjectId, sceneNumber);
	}

	@Override
	public void notifyVerifBillCahnge(DynamicObject verifBill, boolean firstTime) {
		// 默认不进行任何操作
		// 各业务域可根据需要进行扩展
	}

	/**
	 * Subclasses supply the change-record entity name; every change-record lookup in this class
	 * reads from it.
	 */
	protected abstract String chgRecordEntityName();
}
