/*
 * Static entry point to formula calculation. calc hands the parameter object and the requested
 * parameter ids to the DefaultHRMPCalcService singleton, returns its per-key results, and lets any
 * exception propagate.
 */
package kd.sdk.hr.hbp.business.helper.formula;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.sdk.annotation.SdkService;

@SdkService(name = "公式平台服务")
public class FormulaServiceHelper {

    public static Map<String, CalResultDetailVO> calc(CalAllParamVO paramVO, List<String> paramIdList) throws Exception {
        return DefaultHRMPCalcService.getInstance().calc(paramVO, paramIdList);
    }

}
