/*
 * Describes one summed item: when it sums (AddSumTypeEnum), which calculation items it adds up
 * with a proportion and a sign for each, and the scale and rounding of the total. addItem fills
 * the three item collections together, so they always share the same keys. The original, current
 * and total values are filled in during calculation, and DefaultHRMPCalcService reads the total
 * back after each row.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;

/**
 * 合计项：计算方式、合计的计算项及其比例与加减、结果精度，计算后填入原始值、本次计算值与合计值
 */
public class AddSumVO implements Serializable {

    private static final long serialVersionUID = -3651127011860934411L;

    private final String uniqueCode;

    private final AddSumTypeEnum addSumType;

    /*合计的计算项*/
    private final Set<String> addSumItemUniqueCodeSet = new LinkedHashSet<>();

    /*计算项的比例，缺省为 1*/
    private final Map<String, BigDecimal> itemProportionMap = new HashMap<>();

    /*计算项是否加，缺省为加，false 为减*/
    private final Map<String, Boolean> itemIsAddMap = new HashMap<>();

    /**
     * Null until setScale is called.
     */
    private Integer scale;

    private RoundingMode roundingMode;

    private Object originalValue;

    private Object currentCalValue;

    /**
     * Null until setTotalValue is called.
     */
    private BigDecimal totalValue;

    public AddSumVO(String uniqueCode, AddSumTypeEnum addSumType) {
        this.uniqueCode = uniqueCode;
        this.addSumType = addSumType;
    }

    /**
     * 加入一个合计的计算项
     *
     * @param itemUniqueCode 计算项
     * @param proportion     比例，null 为 1
     * @param isAdd          是否加，false 为减
     */
    public void addItem(String itemUniqueCode, BigDecimal proportion, boolean isAdd) {
        // The LinkedHashSet keeps insertion order and drops duplicates; adding the same code again
        // keeps its first position but overwrites its proportion and sign below.
        addSumItemUniqueCodeSet.add(itemUniqueCode);
        // A null proportion is stored as null; nothing in this class replaces it with 1.
        itemProportionMap.put(itemUniqueCode, proportion);
        itemIsAddMap.put(itemUniqueCode, isAdd);
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public AddSumTypeEnum getAddSumType() {
        return addSumType;
    }

    public Set<String> getAddSumItemUniqueCodeSet() {
        return addSumItemUniqueCodeSet;
    }

    public Map<String, BigDecimal> getItemProportionMap() {
        return itemProportionMap;
    }

    public Map<String, Boolean> getItemIsAddMap() {
        return itemIsAddMap;
    }

    public Integer getScale() {
        return scale;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    /**
     * Scale and rounding mode are set in one call, so one is never set without the other.
     */
    public void setScale(Integer scale, RoundingMode roundingMode) {
        this.scale = scale;
        this.roundingMode = roundingMode;
    }

    public void setOriginalValue(Object originalValue) {
        this.originalValue = originalValue;
    }

    public void setCurrentCalValue(Object currentCalValue) {
        this.currentCalValue = currentCalValue;
    }

    public BigDecimal getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(BigDecimal totalValue) {
        this.totalValue = totalValue;
    }
}
