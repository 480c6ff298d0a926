/*
 * Checks that one configured field is filled on every entity being validated, whether the field
 * sits on the bill header, an entry row or a sub-entry row. validate calls initData once to read
 * the field key and error level from bizRuleLibrary and resolve the property. It then walks the
 * rows and passes each one to handleFieldProp with its zero-based indices, using -1 where a level
 * does not apply. handleFieldProp picks a check by property kind, and the buildErrMessage
 * overloads format the localized message and register a FieldPos for the prompt.
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.FieldPos;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.IValueComparator;
import kd.bos.entity.validate.ValidPromtType;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 单据必录字段校验器，支持单据头、分录和子分录字段
 */
public class BatchFieldMustInputValidate extends AbstractHRBizRuleBaseValidator {

	/**
	 * Used only to log the exceptions that validate catches.
	 */
	private static final Log LOG = LogFactory.getLog(BatchFieldMustInputValidate.class);

	/**
	 * Resource project id passed to ResManager.loadKDString for every message in this class.
	 */
	private static final String BOS_EXT_HR = "bos-ext-hr";

	/**
	 * 必录字段
	 */
	private DynamicProperty property;

	/**
	 * 必录字段key
	 */
	private String fieldKey;

	/**
	 * 必录字段名称
	 */
	private String fieldName;

	/**
	 * 字段的比较器，特殊字段校验时使用
	 */
	private IValueComparator valueComparator;//IValueComparator需要的是动态属性的值

	/**
	 * Adds the configured field key to the inherited property set so the field's value is
	 * requested along with the entities.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.add(bizRuleLibrary.getString("field"));
		return fields;
	}

	@Override
	public void validate() {
		// Any exception, such as a non-numeric level or a key that resolves to no property, is
		// logged and swallowed, so the rule adds no further messages instead of failing the whole
		// validation.
		try {
			initData();

			for (ExtendedDataEntity extendedDataEntity : dataEntities) {
				DynamicObject dataEntity = extendedDataEntity.getDataEntity();
				// The parent type of the property decides the walk: a SubEntryType is nested in an
				// entry, so its rows are reached through each row of that entry.
				IDataEntityType entryentity = property.getParent();
				if (entryentity instanceof EntryType) {
					//分录处理
					if (entryentity instanceof SubEntryType) {//子级
						// Entry rows are found under the name of the sub-entry type's parent;
						// index is the entry row, and subIndex restarts at 0 for each entry row.
						DynamicObjectCollection entryentityCol =
								dataEntity.getDynamicObjectCollection(entryentity.getParent().getName());
						for (int index = 0; index < entryentityCol.size(); index++) { //一级分录
							DynamicObject entryDy = entryentityCol.get(index);
							DynamicObjectCollection subEntryentityCol =
									entryDy.getDynamicObjectCollection(entryentity.getName());
							int subIndex = 0;
							for (DynamicObject subDy : subEntryentityCol) {
								this.handleFieldProp(subDy, extendedDataEntity, index, subIndex);
								subIndex++;
							}
						}
					} else {//普通分录
						// Plain entry rows pass -1 as the sub-entry index, which buildErrMessage
						// does not use for plain entries.
						DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(entryentity.getName());
						for (int index = 0; index < dynamicObjectCollection.size(); index++) {
							DynamicObject entryDy = dynamicObjectCollection.get(index);
							this.handleFieldProp(entryDy, extendedDataEntity, index, -1);
						}
					}
				} else {
					//单据头处理
					this.handleFieldProp(dataEntity, extendedDataEntity, -1, -1);
				}
			}
		} catch (Exception e) {
			LOG.error("BatchFieldMustInputValidate.error", e);
		}

	}

	private void initData() {
		this.fieldKey = bizRuleLibrary.getString("field");
		String level = bizRuleLibrary.getString("level");

		// level holds the numeric code of an ErrorLevel; an empty level keeps the default, and
		// Integer.parseInt throws on a non-numeric value, which validate catches.
		if (StringUtils.isNotEmpty(level)) {
			this.errorLevel = ErrorLevel.valueOf(Integer.parseInt(level));
		}

		ExtendedDataEntity[] dataEntities = getDataEntities();

		// The type of the first entity is used for all of them, so at least one entity must be
		// present.
		EntityType entityType = (EntityType) dataEntities[0].getDataEntity().getDataEntityType();
		EntityType mainEntityType = entityType;
		// Climbs to the root entity type so the key is looked up from the top of the entity tree,
		// not from wherever the first entity's type sits.
		while (mainEntityType.getParent() != null) {
			mainEntityType = (EntityType) mainEntityType.getParent();
		}

		this.property = (DynamicProperty) mainEntityType.findProperty(this.fieldKey);
		// The display name is kept for every message; a key with no matching property fails here
		// with a NullPointerException that ends in validate's catch.
		this.fieldName = property.getDisplayName().toString();

		//值比较器用于检查基础资料和自定义类型是否为空
		if (property instanceof IValidatorHanlder) {
			//某些自定义类型支持自定义判空，需要借助IValueComparator
			this.valueComparator = ((IValidatorHanlder) property).getValueComparator();
		}
	}

	/**
	 * entryEntityIndex and subEntryIndex are zero-based row positions, or -1 for a level the field
	 * is not on; they are used only to build messages.
	 */
	private void handleFieldProp(DynamicObject dataEntity, ExtendedDataEntity extendedDataEntity, int entryEntityIndex, int subEntryIndex) {
		//基础资料改为检查其比较属性的值
		if (this.property instanceof BasedataProp) {
			// The assignment replaces the stored property itself, so from the first row on, every
			// later row and both message builders work with the compare property.
			this.property = ((BasedataProp) this.property).getCompareProp();
		}

		Object value = this.property.getValue(dataEntity);
		boolean enableNull = property.isEnableNull();

		// Returns early so the generic check below does not also run on the composite value.
		if (this.property instanceof GeoPointProp) {
			//经纬度的校验单独处理，因为有三个属性
			this.geoPointValidator(property.isEnableNull(), extendedDataEntity, dataEntity, entryEntityIndex, subEntryIndex);
			return;
		}
		if (property instanceof MuliLangTextProp) {
			//处理多语字段
			this.handleMuliLangTextProp(extendedDataEntity, valueComparator, enableNull, value, entryEntityIndex, subEntryIndex);
		} else {
			// A message is added when a non-nullable field's comparator reports the value as
			// empty, or when a nullable field holds null; a non-nullable field without a
			// comparator is never reported.
			if (!(property instanceof MuliLangTextProp) && (!enableNull && valueComparator != null && valueComparator.compareValue(value)
					|| enableNull && value == null)) {
				String content = this.buildErrMessage(entryEntityIndex, subEntryIndex);
				super.addMessage(extendedDataEntity, content, getErrorLevl());
			}
		}
	}

	/**
	 * 处理多语字段
	 */
	private void handleMuliLangTextProp(ExtendedDataEntity extDataEntity, IValueComparator valueComparator, boolean enableNull, Object value,
										int entryEntityIndex, int subEntryIndex) {
		// Required languages come from the shared validateContext; when none are set, the field
		// gets the same emptiness check as any other field.
		List<String> mustInputLang = validateContext.getMustInputLang();
		List<String> mustInputLan = new ArrayList<>(5);
		String valuelan;
		if (CollectionUtils.isNotEmpty(mustInputLang)) {
			for (String lan : mustInputLang) {
				// A blank value adds the generic message once and skips the per-language lookup.
				if (StringUtils.isBlank(value)) {
					String content = this.buildErrMessage(entryEntityIndex, subEntryIndex);
					super.addMessage(extDataEntity, content, getErrorLevl());
					break;
				}
				if (value != null) {
					// The value is read as an ILocaleString; each required language whose text is
					// blank is collected once.
					valuelan = (String) ((ILocaleString) value).get(lan);
					if (StringUtils.isBlank(valuelan)) {
						if (!mustInputLan.contains(lan)) {
							mustInputLan.add(lan);
						}
					}
				}
			}
			// All missing languages go into one message, for example two required languages that
			// are both blank give a single message naming both.
			if (!mustInputLan.isEmpty()) {
				String promptContent = this.buildErrMessage(entryEntityIndex, subEntryIndex, mustInputLan);
				super.addMessage(extDataEntity, promptContent, getErrorLevl());
			}
		} else {
			// Same emptiness rule as in handleFieldProp, applied to the whole multi-language
			// value.
			if (!enableNull && valueComparator != null && valueComparator.compareValue(value)
					|| enableNull && value == null) {
				String content = this.buildErrMessage(entryEntityIndex, subEntryIndex);
				super.addMessage(extDataEntity, content, getErrorLevl());
			}
		}
	}

	/**
	 * Longitude, latitude and address are checked separately, each with its own comparator, so one
	 * empty point can add up to three identical messages. All three are read from the given row
	 * (header, entry or sub-entry), and enableNull is the flag of the point property.
	 */
	private void geoPointValidator(boolean enableNull, ExtendedDataEntity extDataEntity, DynamicObject row, int entryEntityIndex, int subEntryIndex) {

		GeoPointProp property = (GeoPointProp) this.property;
		DecimalProp longitudeProp = property.getLongitudeProp();
		Object longitudeValue = longitudeProp.getValue(row);

		if (!enableNull && longitudeProp.getValueComparator().compareValue(longitudeValue) || enableNull && longitudeValue == null) {
			String content = this.buildErrMessage(entryEntityIndex, subEntryIndex);
			super.addMessage(extDataEntity, content, getErrorLevl());
		}

		DecimalProp latitudeProp = property.getLatitudeProp();
		Object latitudeValue = latitudeProp.getValue(row);

		if (!enableNull && latitudeProp.getValueComparator().compareValue(latitudeValue) || enableNull && latitudeValue == null) {
			String content = this.buildErrMessage(entryEntityIndex, subEntryIndex);
			super.addMessage(extDataEntity, content, getErrorLevl());
		}

		TextProp addressProp = property.getAddressProp();
		Object addressValue = addressProp.getValue(row);

		if (!enableNull && addressProp.getValueComparator().compareValue(addressValue) || enableNull && addressValue == null) {
			String content = this.buildErrMessage(entryEntityIndex, subEntryIndex);
			super.addMessage(extDataEntity, content, getErrorLevl());
		}
	}

	/**
	 * Formats the localized message. For the header or a plain entry it also registers a FieldPos
	 * so the prompt can point at the field; sub-entry messages register none. Indices are shown
	 * one-based, so entry index 2 with sub index 0 reads as entry row 3, sub-entry row 1.
	 */
	protected String buildErrMessage(int entryEntityIndex, int subEntryIndex) {
		String errorMsg;
		if (this.property.getParent() instanceof EntryType) {
			EntryType entryType = (EntryType) this.property.getParent();
			if (entryType instanceof SubEntryType) {
				String entryName = entryType.getParent().getDisplayName().toString();
				String subEntryName = entryType.getDisplayName().toString();
				errorMsg = String.format(
						ResManager.loadKDString("请填写“%1$s”：“%2$s”第%3$s行，“%4$s”第%5$s行。",
								"BatchFieldMustInputValidate_0", BOS_EXT_HR), this.fieldName, entryName, entryEntityIndex + 1, subEntryName, subEntryIndex + 1);
			} else {
				errorMsg = String.format(
						ResManager.loadKDString("请填写“%1$s”第%2$s行：“%3$s”。",
								"BatchFieldMustInputValidate_1", BOS_EXT_HR), entryType.getDisplayName().toString(), entryEntityIndex + 1, this.fieldName);

				String fieldTips = String.format(
						ResManager.loadKDString("请填写“%s”。",
								"BatchFieldMustInputValidate_3", BOS_EXT_HR), this.fieldName);
				// fieldTips is the short prompt for the cell, while setFullMsg keeps the full row
				// message.
				FieldPos fieldPos = new FieldPos(entryType.getName(), entryEntityIndex, fieldKey, fieldTips, ValidPromtType.NOT_NULL.getType(),
						getValidatorId());
				fieldPos.setFullMsg(errorMsg);
				super.addPromptInfo(fieldPos);
				return errorMsg;
			}

		} else {
			errorMsg = String.format(
					ResManager.loadKDString("请填写“%s”。",
							"BatchFieldMustInputValidate_3", BOS_EXT_HR), this.fieldName);
			//单据头的必录字段，补录上字段信息，方便前端取数
			super.addPromptInfo(new FieldPos(fieldKey, errorMsg, ValidPromtType.NOT_NULL.getType(), getValidatorId()));
		}
		return errorMsg;
	}

	/**
	 * 构建多语字段缺少指定语言值时的提示信息
	 */
	private String buildErrMessage(int entryEntityIndex, int subEntryIndex, List<String> langBillParams) {
		// switchLang turns the collected language codes into the text that is placed in the
		// message.
		String promptLang = ValidateContext.switchLang(langBillParams);
		String errorMsg;
		// Follows the two-argument overload, with the missing languages added to each template.
		if (this.property.getParent() instanceof EntryType) {
			EntryType entryType = (EntryType) this.property.getParent();
			if (entryType instanceof SubEntryType) {
				String entryName = entryType.getParent().getDisplayName().toString();
				String subEntryName = entryType.getDisplayName().toString();
				errorMsg = String.format(
						ResManager.loadKDString("请填写“%1$s”：“%2$s”第%3$s行，“%4$s”第%5$s行的“%6$s”值。",
								"BatchFieldMustInputValidate_5", BOS_EXT_HR), this.fieldName, entryName, entryEntityIndex + 1, subEntryName,
						subEntryIndex + 1, promptLang);
			} else {
				errorMsg = String.format(
						ResManager.loadKDString("请填写“%1$s”第%2$s行：“%3$s”的“%4$s”值。",
								"BatchFieldMustInputValidate_4", BOS_EXT_HR), entryType.getDisplayName().toString(), entryEntityIndex + 1, this.fieldName,
						promptLang);

				String fieldTips = String.format(
						ResManager.loadKDString("请填写“%1$s”的“%2$s”值。",
								"BatchFieldMustInputValidate_6", BOS_EXT_HR), this.fieldName, promptLang);
				FieldPos fieldPos = new FieldPos(entryType.getName(), entryEntityIndex, fieldKey, fieldTips, ValidPromtType.NOT_NULL.getType(),
						getValidatorId());
				fieldPos.setFullMsg(errorMsg);
				super.addPromptInfo(fieldPos);
				return errorMsg;
			}

		} else {
			errorMsg = String.format(
					ResManager.loadKDString("请填写“%1$s”的“%2$s”值。",
							"BatchFieldMustInputValidate_6", BOS_EXT_HR), this.fieldName, promptLang);
			//单据头的必录字段，补录上字段信息，方便前端取数
			super.addPromptInfo(new FieldPos(fieldKey, errorMsg, ValidPromtType.NOT_NULL.getType(), getValidatorId()));
		}
		return errorMsg;
	}

}
