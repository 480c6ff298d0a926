/*
 * Declares the history-model operations: creating temporary or data versions, enabling and
 * disabling BOs, deleting BOs and revising versions. Each takes one parameter object and returns a
 * matching return-data object.
 */
package kd.hr.hbp.business.service.history.core;

import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.hr.hbp.common.model.history.param.HisEnableDisableParam;
import kd.hr.hbp.common.model.history.param.HisEnableDisableReturnData;
import kd.hr.hbp.common.model.history.param.HisReviseParam;
import kd.hr.hbp.common.model.history.param.HisReviseReturnData;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public interface IHisModelService {
    /**
     * createTempVersions and createDataVersions take the same parameter and return types, so one
     * HisCreateVersionParam can be built for either call.
     */
    HisCreateVersionReturnData createTempVersions(HisCreateVersionParam saveHistoryVersionParam);

    HisCreateVersionReturnData createDataVersions(HisCreateVersionParam saveHistoryVersionParam);

    /**
     * enableBo and disableBo likewise share HisEnableDisableParam and HisEnableDisableReturnData.
     */
    HisEnableDisableReturnData enableBo(HisEnableDisableParam enableHistoryVersionParam);

    HisEnableDisableReturnData disableBo(HisEnableDisableParam disableHistoryVersionParam);

    HisDeleteReturnData deleteBo(HisDeleteParam historyVersionParam);

    HisReviseReturnData reviseVersions(HisReviseParam hisReviseParam);
}
