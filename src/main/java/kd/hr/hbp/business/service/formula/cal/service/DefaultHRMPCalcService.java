/*
 * Runs compiled formulas over many data rows. calc asks FormulaAnalysis for a class name built
 * from the formula and function lists, then reuses or builds the generated FormulaParse class for
 * that name. It creates a fresh instance for each row id. Each instance gets that row's parameters
 * plus the shared section, proportion, precision, add-sum and data-grade maps, runs calculate and
 * then calAddSumValueAfterAllCal, and its output is packed into a CalResultDetailVO. The class
 * cache is the only state, and all callers share it through the singleton.
 */
package kd.hr.hbp.business.service.formula.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.business.service.formula.cal.FormulaAnalysis;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;

/**
 * 公式平台默认计算服务：由公式与函数生成一个计算类（同样的代码只生成一次），再对每条数据各建一个实例计算
 */
public class DefaultHRMPCalcService {

    private static final DefaultHRMPCalcService INSTANCE = new DefaultHRMPCalcService();

    /**
     * 计算类名 - 生成的计算类
     */
    private final Map<String, Class<? extends FormulaParse>> formulaClassMap = new ConcurrentHashMap<>();

    public static DefaultHRMPCalcService getInstance() {
        return INSTANCE;
    }

    /**
     * 计算指定数据：每条数据的参数复制后交给计算类，计算后再算“所有计算结束后合计”的合计项
     *
     * @param paramVO     计算参数
     * @param paramIdList 要计算的数据 id，null 为全部；无参数的 id 不计算
     * @return 数据 id - 计算结果；没有可执行的公式时为空
     */
    public Map<String, CalResultDetailVO> calc(CalAllParamVO paramVO, List<String> paramIdList) throws Exception {
        Map<String, CalResultDetailVO> resultMap = new LinkedHashMap<>();
        String className = FormulaAnalysis.generateClassName(paramVO.getFormulaList(), paramVO.getFunctionList());
        // A null class name means nothing to execute, and the empty map is returned.
        if (className == null) {
            return resultMap;
        }
        Class<? extends FormulaParse> formulaClass = formulaClassMap.get(className);
        if (formulaClass == null) {
            // The instance built here serves only to obtain its class; later rows create their own
            // instances from that class.
            formulaClass = FormulaAnalysis.getFormulaExecuteInstance(className, paramVO.getFormulaList(),
                    paramVO.getFunctionList()).getClass();
            formulaClassMap.put(className, formulaClass);
        }
        // Null ids mean every row in paramMap is calculated; ids given without an entry in
        // paramMap are skipped below.
        List<String> ids = paramIdList == null ? new ArrayList<>(paramVO.getParamMap().keySet()) : paramIdList;
        for (String id : ids) {
            Map<String, Object> params = paramVO.getParamMap().get(id);
            if (params == null) {
                continue;
            }
            // A new instance per row keeps each row's params, results and exit flag apart from the
            // others.
            FormulaParse formulaParse = formulaClass.getDeclaredConstructor().newInstance();
            formulaParse.setClassNameKey(className);
            // The row's params are copied into a new map, so results written back by the formulas
            // do not change the caller's map.
            formulaParse.setParams(new HashMap<>(params));
            Map<String, Object> originalParams = paramVO.getOriginalParamMap().get(id);
            formulaParse.setOriginalParams(originalParams == null ? new HashMap<>() : originalParams);
            formulaParse.setItemSectionMap(paramVO.getItemSectionMap());
            // Section mode turns on when any item has two or more sections; an item mapped to [s1,
            // s2] is enough.
            formulaParse.setSection(formulaParse.getItemSectionMap().values().stream().anyMatch(list -> list.size() >= 2));
            formulaParse.setSectionParamMap(paramVO.getSectionParamMap().get(id));
            // The proportion map is set only when present, so a null never replaces what the
            // instance already holds.
            if (paramVO.getProportionMap() != null) {
                formulaParse.setProportionMap(paramVO.getProportionMap());
            }
            formulaParse.setUniqueCodeCalItemMap(paramVO.getCalItemMap());
            formulaParse.setAddSumMap(paramVO.getAddSumMap());
            formulaParse.setDataGradeMap(paramVO.getDataGradeMap());
            formulaParse.calculate();
            // After-calculation sums run only once calculate has finished for this row.
            formulaParse.calAddSumValueAfterAllCal();
            // Each add-sum total is read after both steps, keyed by the add-sum item's unique
            // code.
            Map<String, BigDecimal> addSumValueMap = new HashMap<>();
            for (AddSumVO addSumVO : formulaParse.getAddSumMap().values()) {
                addSumValueMap.put(addSumVO.getUniqueCode(), addSumVO.getTotalValue());
            }
            resultMap.put(id, new CalResultDetailVO(formulaParse.getResultMap(), addSumValueMap,
                    formulaParse.getOutputCustomCalItemValueMap()));
        }
        return resultMap;
    }
}
