/*
 * Lookup table of grades. addGrade appends a condition array and a result map at the same index,
 * so both lists stay the same length. getDataGradeResult scans the grades in insertion order and
 * returns the named value of the first grade whose conditions all match the arguments, position by
 * position.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据分级：若干档，每档有按参数位置匹配的条件与按 key 取的返回值。条件为一个值时要求相等（数值按大小、
 * 基础资料按 id），为 BigDecimal[]{下限, 上限} 时要求 下限 <= 参数 < 上限（null 为不限）
 */
public class DataGradeVO implements Serializable {

    private static final long serialVersionUID = 6380925306575771262L;

    private final String uniqueCode;

    private final List<Object[]> conditionList = new ArrayList<>();

    private final List<Map<String, Object>> resultList = new ArrayList<>();

    public DataGradeVO(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    /**
     * 加入一档
     *
     * @param conditions 按参数位置的条件
     * @param results    返回值
     */
    public void addGrade(Object[] conditions, Map<String, Object> results) {
        conditionList.add(conditions);
        resultList.add(results);
    }

    /**
     * 取第一个条件全部满足的档的返回值；无档满足为 null
     *
     * @param resultKey 返回值 key
     * @param params    参数
     * @return 返回值
     */
    public Object getDataGradeResult(String resultKey, Object... params) {
        // The first match wins, so earlier grades take priority when ranges overlap.
        for (int i = 0; i < conditionList.size(); i++) {
            if (isMatch(conditionList.get(i), params)) {
                // A matching grade that lacks the key also yields null, just like no match.
                return resultList.get(i).get(resultKey);
            }
        }
        return null;
    }

    private boolean isMatch(Object[] conditions, Object[] params) {
        // The argument count must equal the condition count; two conditions against three
        // arguments never match.
        if (params == null || conditions.length != params.length) {
            return false;
        }
        for (int i = 0; i < conditions.length; i++) {
            if (!isMatch(conditions[i], params[i])) {
                return false;
            }
        }
        return true;
    }

    private boolean isMatch(Object condition, Object param) {
        if (condition instanceof BigDecimal[]) {
            BigDecimal[] range = (BigDecimal[]) condition;
            if (param == null) {
                return false;
            }
            // The bounds are half-open: range {3000, 5000} matches 3000 and 4999.99 but not 5000,
            // and a null bound is open. Argument text that is not a number throws
            // NumberFormatException.
            BigDecimal value = new BigDecimal(param.toString());
            return (range[0] == null || value.compareTo(range[0]) >= 0) && (range[1] == null || value.compareTo(range[1]) < 0);
        }
        // compareTo ignores scale, so condition 5 matches 5.00 and the text "5".
        if (condition instanceof BigDecimal && param != null) {
            return ((BigDecimal) condition).compareTo(new BigDecimal(param.toString())) == 0;
        }
        // Base data matches by primary key as text; a record with pk 100 matches a condition of
        // 100 or "100".
        if (param instanceof DynamicObject) {
            return Objects.equals(String.valueOf(((DynamicObject) param).getPkValue()), String.valueOf(condition));
        }
        // Anything else uses equals, so the types must agree (Integer 1 does not equal Long 1),
        // and two nulls match.
        return Objects.equals(condition, param);
    }
}
