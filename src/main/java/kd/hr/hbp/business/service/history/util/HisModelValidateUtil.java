/*
 * Appends errorMsg to the list kept for id in returnData's fail-message map, creating that list on
 * the first message for the id. Later messages for the same id are added in call order.
 */
package kd.hr.hbp.business.service.history.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.history.param.HisBaseReturnData;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisModelValidateUtil {

    public static void addErrorMsg(HisBaseReturnData returnData, Long id, String errorMsg) {
        Map<Long, List<String>> failMsg = returnData.getFailMsg();
        List<String> errorMsgList = failMsg.getOrDefault(id, Lists.newArrayListWithCapacity(10));
        errorMsgList.add(errorMsg);
        failMsg.putIfAbsent(id, errorMsgList);
    }
}
