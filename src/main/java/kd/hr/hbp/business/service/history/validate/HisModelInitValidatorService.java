/*
 * Rejects deleting current-version (BO) rows during initialization: each one gets a failure
 * message and is added to the fail data. The whole list is then passed to the delete-version
 * handler's effect-version check.
 */
package kd.hr.hbp.business.service.history.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.service.history.core.handler.HisDeleteVersionHandler;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisModelInitValidatorService implements HisModelConstants {

	public void validateDeleteVersions(List<DynamicObject> dataList, HisDeleteReturnData returnData) {
		for (DynamicObject data : dataList) {
			if (data.getBoolean("iscurrentversion")) {
				long id = data.getLong("id");
				returnData.addFailMsg(id, ResManager.loadKDString("不允许删除BO数据。", "HisModelInitValidatorService_1", "hrmp-hbp-business"));
				returnData.addFailData(data);
			}
		}
		// The list is not filtered here, so the rows flagged above still reach the handler.
		HisDeleteVersionHandler.getInstance().validateDeleteEffectVersions(dataList, returnData);
	}

}
