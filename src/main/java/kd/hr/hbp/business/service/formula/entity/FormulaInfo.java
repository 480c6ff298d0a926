/*
 * Holds one formula's compile inputs and what compilation collects. The inputs (id, result item,
 * proration flag, enum and base-data lookup maps) are set through setters. The collected parts are
 * final collections created empty that only grow through the add methods. The two sets drop
 * repeated codes and keep first-seen order, while the lists keep duplicates. Among the collected
 * parts, only originalKeys can be read back here.
 */
package kd.hr.hbp.business.service.formula.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * 公式信息：编译的输入（结果项、是否比例项公式、枚举值与基础资料实体的计算项）与编译中记下的内容
 * （引用的节点、枚举与基础资料编码、输出项、被赋值的项）
 */
public class FormulaInfo implements Serializable {

    private static final long serialVersionUID = -7002853683264711096L;

    /*公式id*/
    private String id;

    /*结果项*/
    private ResultItem resultItem;

    /*是否比例项公式*/
    private boolean isProrateItemFormula;

    /*枚举显示值对应的计算项*/
    private Map<String, List<CalItem>> enumValueToCalItemMap;

    /*基础资料实体编码对应的计算项*/
    private Map<String, CalItem> entityNumberBaseDataCalItemMap;

    /*编译中引用的节点*/
    private final List<OriginalNode> originalKeys = new ArrayList<>();

    /*引用的枚举编码*/
    private final Set<String> enumUniqueCodeSet = new LinkedHashSet<>();

    /*引用的基础资料编码*/
    private final Set<String> baseDataUniqueCodeSet = new LinkedHashSet<>();

    /*输出的计算项*/
    private final List<CalItem> outputCalItems = new ArrayList<>();

    /*输出的自定义计算项*/
    private final List<CalItem> outputCustomCalItems = new ArrayList<>();

    /*被赋值的计算项*/
    private final List<CalItem> calItemValueChanges = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ResultItem getResultItem() {
        return resultItem;
    }

    public void setResultItem(ResultItem resultItem) {
        this.resultItem = resultItem;
    }

    public boolean isProrateItemFormula() {
        return isProrateItemFormula;
    }

    public void setProrateItemFormula(boolean prorateItemFormula) {
        isProrateItemFormula = prorateItemFormula;
    }

    public Map<String, List<CalItem>> getEnumValueToCalItemMap() {
        return enumValueToCalItemMap;
    }

    public void setEnumValueToCalItemMap(Map<String, List<CalItem>> enumValueToCalItemMap) {
        this.enumValueToCalItemMap = enumValueToCalItemMap;
    }

    public Map<String, CalItem> getEntityNumberBaseDataCalItemMap() {
        return entityNumberBaseDataCalItemMap;
    }

    public void setEntityNumberBaseDataCalItemMap(Map<String, CalItem> entityNumberBaseDataCalItemMap) {
        this.entityNumberBaseDataCalItemMap = entityNumberBaseDataCalItemMap;
    }

    public List<OriginalNode> getOriginalKeys() {
        return originalKeys;
    }

    public void addOriginalKey(OriginalNode node) {
        originalKeys.add(node);
    }

    public void addEnumUniqueCodeSet(String uniqueCode) {
        enumUniqueCodeSet.add(uniqueCode);
    }

    public void addBaseDataUniqueCodeSet(String uniqueCode) {
        baseDataUniqueCodeSet.add(uniqueCode);
    }

    public void addOutputCalItem(CalItem calItem) {
        outputCalItems.add(calItem);
    }

    public void addOutputCustomCalItem(CalItem calItem) {
        outputCustomCalItems.add(calItem);
    }

    public void addCalItemValueChange(CalItem calItem) {
        calItemValueChanges.add(calItem);
    }
}
