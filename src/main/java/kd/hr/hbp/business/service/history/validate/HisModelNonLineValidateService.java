/*
 * Drops each new version whose boid has no current data in boDataMap, moving it into the return
 * data's fail list with an error message keyed by the version id, so the caller's list keeps only
 * versions that can proceed.
 */
package kd.hr.hbp.business.service.history.validate;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.service.history.util.HisModelValidateUtil;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.model.history.param.HisBaseReturnData;

public class HisModelNonLineValidateService implements HisModelConstants {

    public void validateBoDataExist(Map<Long, DynamicObject> boDataMap,
                                    List<DynamicObject> newVersionList,
                                    HisBaseReturnData returnData) {
        Iterator<DynamicObject> iterator = newVersionList.iterator();

        while (iterator.hasNext()) {
            DynamicObject newVersion = iterator.next();

            long boId = newVersion.getLong("boid");
            DynamicObject boDy = boDataMap.get(boId);

            // A missing key and a key mapped to null are treated alike; removal goes through the
            // iterator so the list can shrink while it is being walked.
            if (boDy == null) {
                returnData.addFailData(newVersion);

                HisModelValidateUtil.addErrorMsg(returnData, newVersion.getLong("id"),
                        ResManager.loadKDString("版本的当前数据不存在，请检查。","HisModelLineValidateService_5", "hrmp-hbp-business", new Object[0]));

                iterator.remove();
            }
        }
    }
}
