/*
 * Turns a quoted text constant from a formula into a select-item expression when it names an
 * existing base-data record or a combo-field option of the given calculation item, and otherwise
 * keeps it as a string expression. Both public methods first strip the quotes through unquote.
 * Base data is then found by a query on the item's property field, and enums by reading the
 * entity's runtime metadata. Either way the method builds a SelectItem whose key joins a code and
 * the found value with "_". No state is kept, so the methods can be called in any order.
 */
package kd.hr.hbp.business.service.formula;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ValueMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.SelectItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.StrExpression;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式解析服务：把公式中的文本常量转换为枚举或基础资料的选值
 */
public class FormulaParseService {

    /**
     * 文本常量按基础资料项的属性字段找基础资料：找到一条时转换为基础资料选值（执行值为其 id），否则仍为字符串常量
     *
     * @param node    常量节点，文本带引号
     * @param calItem 基础资料计算项（实体编码与属性字段）
     * @return 选值表达式或字符串表达式
     */
    public static Expression getBaseDataOrStrExpression(OriginalNode node, CalItem calItem) {
        // Quotes are removed only when FormulaUtils.isString accepts the text, and the bare value
        // is what gets compared with the stored property.
        String value = unquote(node.getNodeText());
        // Only the id column is selected, with an equality filter of the item's property field
        // against the unquoted value.
        DynamicObject baseData = QueryServiceHelper.queryOne(calItem.getEntityNumber(), "id",
                new QFilter[] {new QFilter(calItem.getPropertyField(), "=", value)});
        // With no matching record the constant stays plain text, so the formula still compiles and
        // compares strings.
        if (baseData == null) {
            return new StrExpression(node);
        }
        // The long id is turned into text; for entity X and id 42 the select key becomes X_42 and
        // the execution value is "42".
        String id = String.valueOf(baseData.getLong("id"));
        SelectItem selectItem = new SelectItem(calItem.getEntityNumber() + "_" + id, id, DataTypeEnum.BASE,
                calItem.getEntityNumber());
        return new SelectItemExpression(node, selectItem);
    }

    /**
     * 文本常量按枚举项的下拉字段找显示名相同的枚举值：找到时转换为枚举选值（执行值为枚举值），否则仍为字符串常量
     *
     * @param node    常量节点，文本带引号
     * @param calItem 枚举计算项（实体编码与字段）
     * @return 选值表达式或字符串表达式
     */
    public static Expression getEnumOrStrExpression(OriginalNode node, CalItem calItem) {
        String value = unquote(node.getNodeText());
        // The runtime metadata is looked up through the id that the entity number maps to; a null
        // result skips the loop and falls through to the string expression.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(calItem.getEntityNumber(), MetaCategory.Entity), MetaCategory.Entity);
        // The field key is the item's field number when it is set, and otherwise its unique code.
        String fieldId = HRStringUtils.isEmpty(calItem.getFieldNum()) ? calItem.getUniqueCode() : calItem.getFieldNum();
        ComboField comboField = entityMetadata == null ? null : (ComboField) entityMetadata.getFieldByKey(fieldId);
        List<ValueMapItem> items = comboField == null ? null : comboField.getItems();
        if (items != null) {
            for (ValueMapItem item : items) {
                // The text is compared with the option's name in the current locale, exactly and
                // case-sensitively, and the first matching option wins.
                if (value.equals(item.getName().getLocaleValue())) {
                    // The key is the unique code plus "_" plus the option value, and the option
                    // value itself becomes the execution value, typed TEXT.
                    SelectItem selectItem = new SelectItem(calItem.getUniqueCode() + "_" + item.getValue(),
                            item.getValue(), DataTypeEnum.TEXT, calItem.getEntityNumber());
                    return new SelectItemExpression(node, selectItem);
                }
            }
        }
        return new StrExpression(node);
    }

    /**
     * Drops the first and last character only when FormulaUtils.isString treats the text as a
     * string literal; any other text comes back unchanged.
     */
    private static String unquote(String text) {
        return FormulaUtils.isString(text) ? text.substring(1, text.length() - 1) : text;
    }
}
