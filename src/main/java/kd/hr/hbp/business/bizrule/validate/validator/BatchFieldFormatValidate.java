/*
 * Checks one text field, named by the rule library, against a regular expression on every record
 * being validated, whether the field sits on the bill header, in entry rows, or in sub-entry rows
 * nested inside entries. preparePropertys adds the field so it gets loaded. validate reads the
 * rule settings through initData, walks the records and calls handleFieldPropFormat for each row.
 * That method reads the value, tests it with checkFieldFormat and adds a message naming the entry
 * and row. Exceptions during validation are logged.
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单据数据校验-文本格式校验
 *
 */
public class BatchFieldFormatValidate extends AbstractHRBizRuleBaseValidator {

    private static final Log LOG = LogFactory.getLog(BatchFieldFormatValidate.class);

    private static final String BOS_EXT_HR = "bos-ext-hr";
    /**
     * Resolved from the root entity type, so its parent tells which level of the record holds the
     * field.
     */
    private DynamicProperty property;
    private String fieldKey;
    private Pattern pattern;
    private String validatemsg;
    /**
     * Return value of checkFieldFormat for a null or empty value: true lets blanks pass, false
     * reports them.
     */
    private boolean checknull;

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        // 获取需要校验字段
        fields.add(this.bizRuleLibrary.getString("field"));
        return fields;
    }

    @Override
    public void validate() {
        try {
            // initData takes its entity type from the first data entity, so all records are
            // checked against that type's field.
            initData();
            if (this.pattern == null) {// 非文本字段，不校验格式
                return;
            }
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                IDataEntityType entryentity = this.property.getParent();
                if (entryentity instanceof EntryType) {// 分录实体
                    if (entryentity instanceof SubEntryType) {
                        // For a sub-entry field, the entry collection is read by the parent
                        // entry's name, then each row's sub-entry collection by the sub-entry's
                        // own name. The zero-based indexes are passed along for the message.
                        DynamicObjectCollection entryentityCol = dataEntity.getDynamicObjectCollection(entryentity.getParent().getName());
                        for (int index = 0; index < entryentityCol.size(); index++) {
                            DynamicObject entryDy = entryentityCol.get(index);
                            DynamicObjectCollection subEntryentityCol = entryDy.getDynamicObjectCollection(entryentity.getName());
                            int subIndex = 0;
                            for (DynamicObject subDy : subEntryentityCol) {
                                this.handleFieldPropFormat(subDy, extendedDataEntity, index, subIndex);
                                subIndex++;
                            }
                        }
                    } else {
                        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(entryentity.getName());
                        for (int index = 0; index < dynamicObjectCollection.size(); index++) {
                            DynamicObject entryDy = dynamicObjectCollection.get(index);
                            // -1 marks an index level that does not apply to the field.
                            this.handleFieldPropFormat(entryDy, extendedDataEntity, index, -1);
                        }
                    }

                } else {// 单据头
                    this.handleFieldPropFormat(dataEntity, extendedDataEntity, -1, -1);
                }
            }
        } catch (Exception e) {
            LOG.error("BatchFieldFormatValidate.error", e);
        }

    }

    private void initData() {
        this.fieldKey = this.bizRuleLibrary.getString("field");
        String level = this.bizRuleLibrary.getString("level");
        // Sets the inherited errorLevel directly. The final addMessage call uses the
        // three-argument override, which passes this level straight through.
        if (StringUtils.isNotEmpty(level)) {
            errorLevel = ErrorLevel.valueOf(Integer.parseInt(level));
        }
        String expression = this.bizRuleLibrary.getString("expression");
        this.validatemsg = this.bizRuleLibrary.getString("validatemsg");
        // Walks up from the first record's type to the root, so findProperty can see entry and
        // sub-entry fields as well as header fields.
        EntityType entityType = (EntityType) this.dataEntities[0].getDataEntity().getDataEntityType();
        EntityType mainEntityType = entityType;
        while (mainEntityType.getParent() != null) {
            mainEntityType = (EntityType) mainEntityType.getParent();
        }
        // 文本字段
        this.property = (DynamicProperty) mainEntityType.findProperty(fieldKey);
        if (!(this.property instanceof TextProp)) {
            return;
        }
        this.checknull = this.bizRuleLibrary.getBoolean("checknull");
        // 字段格式不符合要求，请修改
        if (StringUtils.isEmpty(validatemsg)) {
            // Without a configured message, the default names the field by its display name.
            this.validatemsg = String.format(ResManager.loadKDString("“%s”格式不符合要求，请修改。",
                    "BatchFieldFormatValidate_1", BOS_EXT_HR),
                    mainEntityType.findProperty(this.fieldKey).getDisplayName());
        }
        // Compiled once per validate call. checkFieldFormat uses matches(), so the whole value
        // must match: "\\d+" accepts "123" but rejects "12a".
        this.pattern = Pattern.compile(expression);
    }

    private void handleFieldPropFormat(DynamicObject subDy, ExtendedDataEntity extendedDataEntity, int entryEntityIndex, int subEntryIndex) {
        Object value = this.property.getValue(subDy);
        String fieldValue;
        // Multilingual values are checked through toString. Any other value, including null, is
        // logged and treated as empty.
        if (value instanceof ILocaleString) {
            fieldValue = value.toString();
        } else if (value instanceof String) {
            fieldValue = (String) value;
        } else {
            LOG.info("BatchFieldFormatValidate.value={}", value);
            fieldValue = null;
        }
        if (this.checkFieldFormat(fieldValue)) {
            return;
        }
        String errorMsg = validatemsg;
        if (this.property.getParent() instanceof EntryType) {
            EntryType entryType = (EntryType) this.property.getParent();
            if (entryType instanceof SubEntryType) {
                String entryName = entryType.getParent().getDisplayName().toString();
                String subEntryName = entryType.getDisplayName().toString();
                // Row numbers shown are one-based: entry index 0 with sub-entry index 2 prints row
                // 1 and row 3.
                errorMsg = String.format(ResManager.loadKDString("%1$s：“%2$s”第%3$s行，“%4$s”第%5$s行。",
                        "BatchFieldFormatValidate_0", BOS_EXT_HR), validatemsg, entryName, entryEntityIndex + 1, subEntryName, subEntryIndex + 1);

            } else {
                errorMsg = String.format(ResManager.loadKDString("“%1$s”第%2$s行：%3$s。",
                        "BatchFieldFormatValidate_2", BOS_EXT_HR), entryType.getDisplayName().toString(), entryEntityIndex + 1, validatemsg);
            }
        }
        this.addMessage(extendedDataEntity, errorMsg, this.errorLevel);
    }

    /**
     * A non-empty value must match the full pattern; a null or empty value passes exactly when
     * checknull is true.
     */
    private boolean checkFieldFormat(String value) {
        if (StringUtils.isNotEmpty(value)) {
            Matcher matcher = this.pattern.matcher(value);
            return matcher.matches();
        }
        return this.checknull;
    }
}
