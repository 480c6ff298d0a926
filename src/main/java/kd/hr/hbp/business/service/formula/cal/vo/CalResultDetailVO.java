/*
 * The result of one row, built by DefaultHRMPCalcService.calc after the row's calculation instance
 * has run. It holds the item results, the add-sum totals keyed by each add-sum unique code, and
 * the custom item outputs. All three maps are stored as passed, so they are the instance's own
 * maps rather than copies.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 一条数据的计算结果：各计算项的结果、各合计项的合计值与自定义计算项的输出值
 */
public class CalResultDetailVO implements Serializable {

    private static final long serialVersionUID = -8196183442016125203L;

    private final Map<String, Object> resultMap;

    private final Map<String, BigDecimal> addSumValueMap;

    private final Map<String, Object> outputCustomCalItemValueMap;

    public CalResultDetailVO(Map<String, Object> resultMap, Map<String, BigDecimal> addSumValueMap,
                             Map<String, Object> outputCustomCalItemValueMap) {
        this.resultMap = resultMap;
        this.addSumValueMap = addSumValueMap;
        this.outputCustomCalItemValueMap = outputCustomCalItemValueMap;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public Map<String, BigDecimal> getAddSumValueMap() {
        return addSumValueMap;
    }

    public Map<String, Object> getOutputCustomCalItemValueMap() {
        return outputCustomCalItemValueMap;
    }
}
