/*
 * Describes one calculation item in the formula tree, on top of the tree-node fields it inherits:
 * flags for custom and global items, field codes, sub-table filters and sort order, an array
 * index, and two flags for time checks and assignment. Every constructor ends by routing the
 * unique code through setUniqueCode, which throws a KDBizException for a code that
 * checkCodeValidate rejects. Query filters are kept twice, as QFilter objects and as their
 * serialized strings, and the string list wins whenever it is non-empty.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class CalItem extends TreeNodeItem {
    private static final long serialVersionUID = -555101180661151292L;

    /*是否通过自定义过程模型配置项*/
    protected boolean isCustomItem;

    /*是否全局生效的*/
    protected boolean isGlobalEffect;

    /*字段代码*/
    protected String propertyField;

    /*字段代码*/
    protected String fieldNum;

    /*取子表的过滤条件*/
    protected QFilter[] qFilters;

    /*取子表的排序条件*/
    protected String orders;

    /**
     * Serialized form of qFilters, filled by setqFilters; when it is non-empty, getqFilters
     * rebuilds the filters from it instead of reading qFilters.
     */
    private List<String> serializeQFilters;

    private boolean checkHourMinSec = false;

    /**
     * Starts true, so an item counts as assignable unless setCanAssignment(false) is called.
     */
    private boolean isCanAssignment = true;

    /*取数组中第几个*/
    protected String arrIndex;

    /**
     * Delegates with both flags false and a null code, then sets the given code, so the value kept
     * is the one passed through setUniqueCode here.
     */
    public CalItem(String itemCategory,String id, String parentId, String name, String uniqueCode,DataTypeEnum dataType) {
        this(itemCategory,id,parentId,name,null,dataType,false,false);
        this.setUniqueCode(uniqueCode);
    }

    public CalItem(String itemCategory,String id, String parentId, String name, String uniqueCode,DataTypeEnum dataType,boolean isCustomItem) {
        this(itemCategory,id,parentId,name,null,dataType,isCustomItem,false);
        this.setUniqueCode(uniqueCode);
    }

    public CalItem(String itemCategory,String id, String parentId, String name, String uniqueCode,boolean isCustomItem,boolean isGlobalEffect,DataTypeEnum dataType) {
        this(itemCategory,id,parentId,name,null,dataType,isCustomItem,isGlobalEffect);
        this.setUniqueCode(uniqueCode);
    }

    /**
     * The parent receives a null code and the real one is set through the final setUniqueCode, so
     * the check always runs and no subclass can replace it.
     */
    public CalItem(String itemCategory,String id, String parentId, String name, String uniqueCode,DataTypeEnum dataType,boolean isCustomItem,boolean isGlobalEffect) {
        super(itemCategory,id,parentId,name,null);
        this.setUniqueCode(uniqueCode);
        this.dataType = dataType;
        this.isCustomItem = isCustomItem;
        this.isGlobalEffect = isGlobalEffect;
    }

    public CalItem(){}

    public boolean isCustomItem() {
        return isCustomItem;
    }

    public void setCustomItem(boolean customItem) {
        isCustomItem = customItem;
    }

    public boolean isGlobalEffect() {
        return isGlobalEffect;
    }

    public void setGlobalEffect(boolean globalEffect) {
        isGlobalEffect = globalEffect;
    }

    public String getPropertyField() {
        return propertyField;
    }

    public void setPropertyField(String propertyField) {
        this.propertyField = propertyField;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public void setFieldNum(String fieldNum) {
        this.fieldNum = fieldNum;
    }

    /**
     * Each call builds new QFilter objects from the stored strings, so changes made to the
     * returned filters are not kept; the qFilters array is returned as stored only when the string
     * list is null or empty.
     */
    public QFilter[] getqFilters() {
        if (serializeQFilters != null && serializeQFilters.size() > 0) {
            return serializeQFilters.stream().map(value -> QFilter.fromSerializedString(value)).toArray(value -> new QFilter[value]);
        }
        return qFilters;
    }

    /**
     * Serializes each filter, in the same order, into a fresh list, and a null element fails on
     * toSerializedString. A null or empty array leaves any earlier string list in place, and
     * because getqFilters prefers that list it keeps returning the earlier filters.
     */
    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
        if (qFilters != null && qFilters.length > 0) {
            serializeQFilters = Lists.newArrayListWithExpectedSize(qFilters.length);
            for (QFilter filter : qFilters) {
                serializeQFilters.add(filter.toSerializedString());
            }
        }
    }

    public List<String> getSerializeQFilters() {
        return serializeQFilters;
    }

    /**
     * Replacing the list directly changes what getqFilters returns, while the qFilters array is
     * left as it was.
     */
    public void setSerializeQFilters(List<String> serializeQFilters) {
        this.serializeQFilters = serializeQFilters;
    }

    public String getOrders() {
        return orders;
    }

    public void setOrders(String orders) {
        this.orders = orders;
    }

    public boolean isCheckHourMinSec() {
        return checkHourMinSec;
    }

    public void setCheckHourMinSec(boolean checkHourMinSec) {
        this.checkHourMinSec = checkHourMinSec;
    }

    public boolean isCanAssignment() {return isCanAssignment;}

    public void setCanAssignment(boolean canAssignment) {isCanAssignment = canAssignment;}

    public String getArrIndex() {return arrIndex;}

    public void setArrIndex(String arrIndex) {this.arrIndex = arrIndex;}

    /**
     * Final so no subclass can skip the check, which matters because the constructors call it. A
     * code that checkCodeValidate rejects leaves the stored code unchanged and throws
     * KDBizException, with the rejected value placed into the localized message.
     */
    @Override
    public final void setUniqueCode(String uniqueCode) {
        if (checkCodeValidate(uniqueCode)){
            this.uniqueCode = uniqueCode;
        }else{
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString(
                    "uniqueCode的值{0}不规范,uniqueCode只支持$_以及英文和数字。", "CalItem_0", "hrmp-hbp-business", new Object[0]), uniqueCode));
        }

    }
}
