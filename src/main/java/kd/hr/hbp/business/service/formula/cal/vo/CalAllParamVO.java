/*
 * Carries everything one calc call needs. The per-row maps (paramMap, originalParamMap,
 * sectionParamMap) start empty and have no setters, so callers fill them through their getters.
 * The shared maps start null and are set by the caller. calc reads itemSectionMap without a null
 * check but skips a null proportionMap. formulaList and functionList decide which generated class
 * runs.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次计算的全部参数：公式与函数（生成一个计算类），按数据 id 的参数、原始值与分段参数，
 * 以及各数据共用的分段、比例、精度、合计项与数据分级
 */
public class CalAllParamVO implements Serializable {

    private static final long serialVersionUID = -1263104994520433190L;

    /**
     * Together with functionList this decides the generated class name, so equal lists share one
     * class.
     */
    private List<FormulaVO> formulaList;

    private List<FunctionVO> functionList;

    /*数据id - 参数*/
    private Map<String, Map<String, Object>> paramMap = new HashMap<>();

    /*数据id - 计算前的原始值*/
    private Map<String, Map<String, Object>> originalParamMap = new HashMap<>();

    /*数据id - 段 - 分段参数*/
    private Map<String, Map<String, Map<String, Object>>> sectionParamMap = new HashMap<>();

    /*计算项 - 段*/
    private Map<String, List<String>> itemSectionMap;

    /*比例项 - 段 - 比例*/
    private Map<String, Map<String, BigDecimal>> proportionMap;

    /*计算项 - 精度*/
    private Map<String, CalItemVO> calItemMap;

    /*合计项*/
    private Map<String, AddSumVO> addSumMap;

    /*数据分级*/
    private Map<String, DataGradeVO> dataGradeMap;

    public List<FormulaVO> getFormulaList() {
        return formulaList;
    }

    public void setFormulaList(List<FormulaVO> formulaList) {
        this.formulaList = formulaList;
    }

    public List<FunctionVO> getFunctionList() {
        return functionList;
    }

    public void setFunctionList(List<FunctionVO> functionList) {
        this.functionList = functionList;
    }

    public Map<String, Map<String, Object>> getParamMap() {
        return paramMap;
    }

    public Map<String, Map<String, Object>> getOriginalParamMap() {
        return originalParamMap;
    }

    public Map<String, Map<String, Map<String, Object>>> getSectionParamMap() {
        return sectionParamMap;
    }

    public Map<String, List<String>> getItemSectionMap() {
        return itemSectionMap;
    }

    public void setItemSectionMap(Map<String, List<String>> itemSectionMap) {
        this.itemSectionMap = itemSectionMap;
    }

    public Map<String, Map<String, BigDecimal>> getProportionMap() {
        return proportionMap;
    }

    public void setProportionMap(Map<String, Map<String, BigDecimal>> proportionMap) {
        this.proportionMap = proportionMap;
    }

    public Map<String, CalItemVO> getCalItemMap() {
        return calItemMap;
    }

    public void setCalItemMap(Map<String, CalItemVO> calItemMap) {
        this.calItemMap = calItemMap;
    }

    public Map<String, AddSumVO> getAddSumMap() {
        return addSumMap;
    }

    public void setAddSumMap(Map<String, AddSumVO> addSumMap) {
        this.addSumMap = addSumMap;
    }

    public Map<String, DataGradeVO> getDataGradeMap() {
        return dataGradeMap;
    }

    public void setDataGradeMap(Map<String, DataGradeVO> dataGradeMap) {
        this.dataGradeMap = dataGradeMap;
    }
}
