/*
 * Adds a single-employee shortcut over the batch parameter builder. It wraps one id and effective
 * date in a map, calls the batch method with no extra parameter, and returns that id's entry.
 */
package kd.hr.hbp.business.coordination.api;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

/**
 * 人员协同——公共接口
 */
public interface EmployeeCoordPubService extends HrDataCoordPubService {

    default Map<String, Object> generateParamByEmployeeInfo(String mainObjectType, Long mainObjectId, Date effectDate) {
        Map<Long, Date> effectDateOfMainObjectId = Maps.newHashMapWithExpectedSize(4);
        effectDateOfMainObjectId.put(mainObjectId, effectDate);
        Map<Long, Map<String, Object>> result =
                generateParamByEmployeeInfo(mainObjectType, effectDateOfMainObjectId, null);
        // Returns null when the batch result is null, and also when the result has no entry for
        // this id.
        return result == null ? null : result.get(mainObjectId);
    }

    Map<Long, Map<String, Object>> generateParamByEmployeeInfo(String mainObjectType,
                                                               Map<Long, Date> effectDateOfMainObjectId,
                                                               String extraParam);
}
