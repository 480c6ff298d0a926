/*
 * Turns formula calculation items into three kinds of dynamic form pieces: layout control
 * descriptions as maps, runtime edit controls bound to a form view, and entity properties that
 * hold the entered values. Scalar items become a single field. Scalar array types become an entry
 * grid with one column of the element type. Dynamic and object types become an entry whose columns
 * are the child items looked up by parent id in childCalItemsOfArr. The control side and the
 * property side build keys by the same rules, so control keys match registered property names;
 * every field is required and every property is kept out of the database schema.
 */
package kd.hr.hbp.business.service.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class FormulaCreateControlService {

    /**
     * Scalar array types: each becomes an entry keyed by the lower-cased unique code plus "entry",
     * with one column whose type convertDataType derives from the array type.
     */
    private static final ArrayList<DataTypeEnum> typeEnumArrayList = Lists.newArrayList(DataTypeEnum.ARRAY_STRING, DataTypeEnum.ARRAY_INT, DataTypeEnum.ARRAY_NUM, DataTypeEnum.ARRAY_BOOLEAN, DataTypeEnum.ARRAY_DATE);
    /**
     * Types whose entry columns come from child items in childCalItemsOfArr; their entry key is
     * the lower-cased unique code without a suffix.
     */
    private static final ArrayList<DataTypeEnum> speTypeEnumArrayList = Lists.newArrayList(DataTypeEnum.ARRAY_DYNAMIC, DataTypeEnum.DYNAMIC_OBJECT);

    /* ################## Map<String, Object> 创建字段控件 ################## */
    // 创建字段控件
    public static List<Map<String, Object>> dynCreateControlBatch(List<CalItem> calItems, Map<String, List<CalItem>> childCalItemsOfArr) {
        // Capacity is only an upper bound, because ARRAY_OBJECT items are skipped below.
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(calItems.size());
        for(CalItem calItem : calItems) {
            // ARRAY_OBJECT items yield no control, so the returned list can be shorter than
            // calItems and its positions need not match them.
            if (DataTypeEnum.ARRAY_OBJECT == calItem.getDataType()) {
                continue;
            }
            // Complex items are wrapped in an advanced container; all others are returned as a
            // plain field map.
            if (typeEnumArrayList.contains(calItem.getDataType()) || speTypeEnumArrayList.contains(calItem.getDataType())) {
                list.add(dyCreateComplexFieldApMap(calItem, childCalItemsOfArr));
            } else {
                list.add(dyCreateSimpleFieldApMap(calItem));
            }
        }
        return list;
    }

    // 创建 Edit
    public static Control dyCreateFieldApEdit(CalItem calItem, Map<String, List<CalItem>> childCalItemsOfArr, IFormView formView) {
        // Unlike dyCreateComplexFieldApMap, the runtime path returns the entry itself, with no
        // AdvConAp wrapper around it.
        Control control;
        if (typeEnumArrayList.contains(calItem.getDataType()) || speTypeEnumArrayList.contains(calItem.getDataType())) {
            // 多值/单值占位控件
            control = dyCreateComplexFieldApEdit(calItem, childCalItemsOfArr);
        }else {
            // 普通控件
            control = dyCreateSimpleFieldApEdit(calItem);
        }
        // Only the complex branch yields an EntryGrid. The grid's key equals the entry id set in
        // dyCreateComplexFieldAp, and each column gets that key as its entry key, so column edits
        // bind to entry rows and not to header fields.
        if (control instanceof EntryGrid){
            // 分录需要把分录字段也关联formView
            ((EntryGrid) control).setEntryKey(control.getKey());
            ((EntryGrid) control).getControls().stream().forEach(fieldEdit -> {
                // The cast below holds for the EntryFieldAp columns that dyCreateComplexFieldAp
                // adds, which each build a FieldEdit.
                fieldEdit.setView(formView);
                ((FieldEdit) fieldEdit).setEntryKey(control.getKey());
            });
        }
        // The view is set on the grid after its columns, so the whole control tree shares one form
        // view.
        control.setView(formView);
        return control;
    }

        // 创建字段控件 Map
    public static Map<String, Object> dyCreateSimpleFieldApMap(CalItem calItem) {
        // createControl gives the map form of the layout, which dynCreateControlBatch collects,
        // while buildRuntimeControl below gives the server-side edit object.
        return dyCreateSimpleFieldAp(calItem).createControl();
    }

    // 创建 Edit
    public static FieldEdit dyCreateSimpleFieldApEdit(CalItem calItem) {
        return dyCreateSimpleFieldAp(calItem).buildRuntimeControl();
    }

    // 创建 Ap
    private static FieldAp dyCreateSimpleFieldAp(CalItem calItem) {
        // 1.构建FieldAP字段数据
        String fieldKey = calItem.getUniqueCode().toLowerCase(Locale.ROOT);
        // The key and id are the unique code lower-cased with Locale.ROOT, e.g. "Salary01" becomes
        // "salary01". This matches the property name that dynCreateSimpleFieldProp registers for
        // the same item.
        String fieldName = calItem.getName();
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(fieldKey);
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(fieldName));

        // 2.普通Field
        fieldAp.setFireUpdEvt(true); // 触发值变更
        // 3.构建实体字段
        buildField(calItem, calItem.getDataType(), fieldAp);
        return fieldAp;
    }


    // 创建字段控件 Map
    public static Map<String, Object> dyCreateComplexFieldApMap(CalItem calItem, Map<String, List<CalItem>> childCalItemsOfArr) {
        // 1、构建AdvConAP
        AdvConAp advConAp = new AdvConAp();
        // Container keys add "advap" and "advchildap" to the lower-cased code, e.g. "items" gives
        // "itemsadvap" and "itemsadvchildap". These stay distinct from the entry key inside, which
        // is "itemsentry" for arrays and "items" for dynamic types.
        advConAp.setKey(calItem.getUniqueCode().toLowerCase(Locale.ROOT) + "advap");
        // The title prefers the parent name and falls back to the item name when the parent name
        // is empty.
        advConAp.setName(new LocaleString(StringUtils.isNotEmpty(calItem.getParentName())?calItem.getParentName():calItem.getName()));
        advConAp.setWidth(new LocaleString("100%"));
        // 2、构建AdvConChildPanelAp
        AdvConChildPanelAp advConChildPanelAp = new AdvConChildPanelAp();
        advConChildPanelAp.setKey(calItem.getUniqueCode().toLowerCase(Locale.ROOT) + "advchildap");
        advConChildPanelAp.setName(new LocaleString(StringUtils.isNotEmpty(calItem.getParentName())?calItem.getParentName():calItem.getName()));

        // 3.复杂字段 占位
        advConChildPanelAp.getItems().add(dyCreateComplexFieldAp(calItem, childCalItemsOfArr));
        advConAp.getItems().add(advConChildPanelAp);

        // 4.返回创建好的 advcon
        return advConAp.createControl();
    }

    // 创建字段控件 Edit
    public static Control dyCreateComplexFieldApEdit(CalItem calItem, Map<String, List<CalItem>> childCalItemsOfArr) {
        return dyCreateComplexFieldAp(calItem, childCalItemsOfArr).buildRuntimeControl();
    }

    public static ContainerAp dyCreateComplexFieldAp(CalItem calItem, Map<String, List<CalItem>> childCalItemsOfArr) {
        // 1.多值或多维度数组类型控件
        DataTypeEnum dataType = calItem.getDataType();
        // Worked keys: ARRAY_INT with code "Bonus" gives entry key "bonusentry"; DYNAMIC_OBJECT
        // with code "Dept" gives "dept".
        String fieldKey = calItem.getUniqueCode().toLowerCase(Locale.ROOT);
        String fieldName = calItem.getName();
        if (typeEnumArrayList.contains(dataType)) {
            // This suffix must match the "entry" suffix that dynCreateComplexFieldProp uses for
            // the EntryProp and EntryType names of array items.
            fieldKey += "entry";  // 原生多值字段entry后缀
            fieldName = StringUtils.isNotEmpty(calItem.getParentName())?calItem.getParentName():fieldName;
        }
        EntryAp entryAp = new EntryAp();
        entryAp.setId(fieldKey);
        entryAp.setKey(fieldKey);
        entryAp.setName(new LocaleString(fieldName));
        entryAp.setShowSeq(true);
        entryAp.setHasOperateIcon(true);
        entryAp.setWidth(new LocaleString("100%"));
        // Entry id, entity key and layout key are all the same string, so the grid key that
        // dyCreateFieldApEdit reads equals the registered collection property name.
        entryAp.setEntryId(fieldKey);
        // 分录实体
        EntryEntity entryEntity = new EntryEntity();
        entryEntity.setKey(fieldKey);
        entryEntity.setId(fieldKey);
        entryEntity.setName(new LocaleString(fieldName));
        entryAp.setEntry(entryEntity);

        if(DataTypeEnum.ARRAY_DYNAMIC == dataType || DataTypeEnum.DYNAMIC_OBJECT == dataType) {
            // Child items are looked up by the parent's id, not its unique code. A missing or
            // empty list yields an entry with no columns.
            List<CalItem> childCalItems = childCalItemsOfArr.get(calItem.getId());
            if (childCalItems != null && childCalItems.size() > 0) {
              // 多维度
                for(CalItem childCalItem : childCalItems) {
                    EntryFieldAp entryFieldAp = new EntryFieldAp();
                    // 子集字段直接使用魔方AP中获取
                    String fieldId = StringUtils.isBlank(childCalItem.getFieldNum()) ? childCalItem.getUniqueCode() : childCalItem.getFieldNum();
                    entryFieldAp.setId(fieldId);
                    entryFieldAp.setKey(fieldId);
                    entryFieldAp.setName(new LocaleString(childCalItem.getName()));
                    entryFieldAp.setFireUpdEvt(true);
                    entryFieldAp.setFieldId(fieldId);
                    // buildField names the field after the lower-cased unique code. The next two
                    // lines overwrite the field's id and key with fieldId; without them the
                    // column's field would not match the row property name.
                    buildField(childCalItem, childCalItem.getDataType(), entryFieldAp);
                    entryFieldAp.getField().setId(fieldId);
                    entryFieldAp.getField().setKey(fieldId);
                    entryAp.getItems().add(entryFieldAp);
                }
            }
        }else {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            // The single column reuses the item's lower-cased code, e.g. column "bonus" inside
            // entry "bonusentry". This matches the element property that dynCreateComplexFieldProp
            // adds from the same item.
            entryFieldAp.setId(calItem.getUniqueCode().toLowerCase(Locale.ROOT));
            entryFieldAp.setKey(calItem.getUniqueCode().toLowerCase(Locale.ROOT));
            entryFieldAp.setName(new LocaleString(calItem.getName()));
            entryFieldAp.setFireUpdEvt(true);
            // 单维度
            dataType = convertDataType(dataType);
            buildField(calItem, dataType, entryFieldAp);
            entryAp.getItems().add(entryFieldAp);
        }
        return entryAp;
    }


    /**
     * Maps each scalar array type to its element type. Every other value, including the dynamic
     * types and scalars, is returned unchanged.
     */
    public static DataTypeEnum convertDataType(DataTypeEnum dataType) {
        if (DataTypeEnum.ARRAY_STRING == dataType) {
            dataType = DataTypeEnum.TEXT;
        } else if (DataTypeEnum.ARRAY_INT == dataType) {
            dataType = DataTypeEnum.INT;
        } else if (DataTypeEnum.ARRAY_NUM == dataType) {
            dataType = DataTypeEnum.NUM;
        } else if (DataTypeEnum.ARRAY_BOOLEAN == dataType) {
            dataType = DataTypeEnum.BOOLEAN;
        } else if (DataTypeEnum.ARRAY_DATE == dataType) {
            dataType = DataTypeEnum.DATE;
        }
        return dataType;
    }

    /* ################## Dynamicproperty注册属性 ################## */
    // 注册属性
    public static void dynCreateFieldProp(MainEntityType newMainType, CalItem calItem, Map<String, List<CalItem>> childCalItemsOfArr) {
        // BASE holds a single value but is routed to the complex builder, because it needs a
        // complex property plus a separate id reference property.
        if (DataTypeEnum.BASE == calItem.getDataType()) {
            // 基础资料类型
            dynCreateComplexFieldProp(newMainType, calItem, childCalItemsOfArr);
        } else if (typeEnumArrayList.contains(calItem.getDataType()) || speTypeEnumArrayList.contains(calItem.getDataType())) {
            // 多值/多维度类型 和 对象字段 通过EntryType类型处理
            dynCreateComplexFieldProp(newMainType, calItem, childCalItemsOfArr);
        }else {
            // 普通类型
            FieldProp fieldProp = dynCreateSimpleFieldProp(calItem);
            // Simple values become top-level properties named by the lower-cased unique code.
            if (fieldProp != null) {
                newMainType.registerSimpleProperty(fieldProp);
            }
        }
    }


    // 普通类型
    public static FieldProp dynCreateSimpleFieldProp(CalItem calItem) {
        DataTypeEnum dataType = calItem.getDataType();
        String uniqueCode = calItem.getUniqueCode().toLowerCase(Locale.ROOT);
        String calItemName = calItem.getName();
        // Enum-typed text items become combo properties, matching the ComboField that buildField
        // creates for the control.
        if (DataTypeEnum.TEXT == calItem.getDataType()) {
            // 如果是枚举类型，注册为下拉框类型
            if (CalItemTypeEnum.ENUM == calItem.getItemType()) {
                ComboProp comboProp = new ComboProp();
                buildFieldProp(comboProp, uniqueCode, calItemName);
                comboProp.setMustInput(true);
                return comboProp;
            } else {
                TextProp textProp = new TextProp();
                buildFieldProp(textProp, uniqueCode, calItemName);
                textProp.setMustInput(true);
                return textProp;
            }
        } else if (DataTypeEnum.INT == dataType) {
            // Integer and decimal properties show zero and allow null, matching the settings of
            // the IntegerField and DecimalField in buildField.
            IntegerProp integerProp = new IntegerProp();
            buildFieldProp(integerProp, uniqueCode, calItemName);
            integerProp.setMustInput(true);
            integerProp.setZeroShow(true);
            integerProp.setEnableNull(true);
            return integerProp;
        } else if (DataTypeEnum.NUM == dataType || DataTypeEnum.MONEY == dataType) {
            DecimalProp decimalProp = new DecimalProp();
            buildFieldProp(decimalProp, uniqueCode, calItemName);
            decimalProp.setMustInput(true);
            decimalProp.setZeroShow(true);
            decimalProp.setEnableNull(true);
            return decimalProp;
        } else if (DataTypeEnum.DATE == dataType) {
            // 判断是否需要精确到时分秒
            if(calItem.isCheckHourMinSec()){
                DateTimeProp dateTimeProp = new DateTimeProp();
                buildFieldProp(dateTimeProp, uniqueCode, calItemName);
                dateTimeProp.setMustInput(true);
                return dateTimeProp;
            }else {
                DateProp dateProp = new DateProp();
                buildFieldProp(dateProp, uniqueCode, calItemName);
                dateProp.setMustInput(true);
                return dateProp;
            }
        } else if (DataTypeEnum.DATETIME == dataType) {
            DateTimeProp dateTimeProp = new DateTimeProp();
            buildFieldProp(dateTimeProp, uniqueCode, calItemName);
            dateTimeProp.setMustInput(true);
            return dateTimeProp;
        } else if (DataTypeEnum.BOOLEAN == dataType) {
            BooleanProp booleanProp = new BooleanProp();
            buildFieldProp(booleanProp, uniqueCode, calItemName);
            booleanProp.setMustInput(true);
            return booleanProp;
        } else {
            // 其他类型不处理
            return null;
        }
    }

    // 多值类型和维度类型
    public static void dynCreateComplexFieldProp(MainEntityType newMainType, CalItem calItem, Map<String, List<CalItem>> childCalItemsOfArr) {
        DataTypeEnum dataType = calItem.getDataType();
        String uniqueCode = calItem.getUniqueCode().toLowerCase(Locale.ROOT);
        String calItemName = calItem.getName();

        if (DataTypeEnum.BASE == dataType) {
            // 基础资料类型
            BasedataProp basedataProp = new BasedataProp();
            basedataProp.setName(uniqueCode);
            basedataProp.setDisplayName(new LocaleString(calItemName));
            // An empty alias is set, alongside the db-ignore flag below, so the property is not
            // mapped to a stored column.
            basedataProp.setAlias("");

            basedataProp.setMustInput(true);
            basedataProp.setDbIgnore(true);
            basedataProp.setBaseEntityId(calItem.getEntityNumber());
            // The referenced entity's type comes from the metadata cache by entity number and
            // becomes the property's complex type.
            EntityType dataEntityType = EntityMetadataCache.getDataEntityType(calItem.getEntityNumber());
            basedataProp.setComplexType(dataEntityType);
            // The reference id property is named code plus "_id", e.g. "dept" gives "dept_id". It
            // is registered after the complex property so the row holds both the object and its
            // id.
            String keyRef = uniqueCode + "_id";
            DynamicSimpleProperty refIdProp = basedataProp.createRefIDProp();
            refIdProp.setName(keyRef);
            refIdProp.setDbIgnore(true);
            basedataProp.setRefIdProp(refIdProp);
            basedataProp.setRefIdPropName(keyRef);
            newMainType.registerComplexProperty(basedataProp);
            newMainType.addProperty(refIdProp);
        } else if (typeEnumArrayList.contains(dataType)) {
            // 多值类型
            EntryProp entryProp = new EntryProp();
            entryProp.setName(uniqueCode + "entry");
            entryProp.setDbIgnore(true);
            EntryType itemType = new EntryType();
            itemType.setName(uniqueCode + "entry");
            itemType.setExtendName(uniqueCode + "entry");
            entryProp.setItemType(itemType);

            // The row type of the entry is filled with the element field plus default id and seq
            // properties.
            DataEntityPropertyCollection itemPropertyCollection = entryProp.getDynamicCollectionItemPropertyType().getProperties();
            // 重置类型后创建字段
            calItem.setDataType(convertDataType(calItem.getDataType()));
            // The element property is named by the lower-cased unique code, matching the single
            // column key built in dyCreateComplexFieldAp.
            FieldProp fieldProp = dynCreateSimpleFieldProp(calItem);
            calItem.setDataType(dataType);
            if (fieldProp != null) {
                itemPropertyCollection.add(fieldProp);
            }

            // 分录默认Id
            LongProp longProp = new LongProp();
            longProp.setName("id");
            longProp.setDbIgnore(true);
            itemPropertyCollection.add(longProp);
            // 分录默认seq
            IntegerProp integerProp = new IntegerProp();
            integerProp.setName("seq");
            integerProp.setDbIgnore(true);
            itemPropertyCollection.add(integerProp);
            newMainType.registerCollectionProperty(entryProp);
        }else {
            // 多维度类型
            EntryProp entryProp = new EntryProp();
            // Dynamic types use the bare lower-cased code, matching the entry key in
            // dyCreateComplexFieldAp, which adds no suffix for them.
            entryProp.setName(uniqueCode);
            entryProp.setDbIgnore(true);
            EntryType itemType = new EntryType();
            itemType.setName(uniqueCode);
            itemType.setExtendName(uniqueCode);
            entryProp.setItemType(itemType);

            DataEntityPropertyCollection itemPropertyCollection = entryProp.getDynamicCollectionItemPropertyType().getProperties();
            // Children are looked up by parent id, as on the control side; with none, the row type
            // holds only id and seq.
            List<CalItem> calItems = childCalItemsOfArr.get(calItem.getId());
            if (calItems != null && calItems.size() > 0) {
                for(CalItem item : calItems) {
                    if (DataTypeEnum.BASE == item.getDataType()) {
                        // 基础资料类型
                        // 子集字段直接使用实体中维护的
                        String fieldId = StringUtils.isBlank(item.getFieldNum()) ? item.getUniqueCode() : item.getFieldNum();
                        BasedataProp basedataProp = new BasedataProp();
                        basedataProp.setName(fieldId);
                        basedataProp.setDisplayName(new LocaleString(item.getName()));
                        basedataProp.setAlias("");
                        basedataProp.setMustInput(true);
                        basedataProp.setDbIgnore(true);
                        basedataProp.setBaseEntityId(item.getEntityNumber());
                        EntityType dataEntityType = EntityMetadataCache.getDataEntityType(item.getEntityNumber());
                        basedataProp.setComplexType(dataEntityType);
                        String keyRef = fieldId + "_id";
                        DynamicSimpleProperty refIdProp = basedataProp.createRefIDProp();
                        refIdProp.setName(keyRef);
                        refIdProp.setDbIgnore(true);
                        basedataProp.setRefIdProp(refIdProp);
                        basedataProp.setRefIdPropName(keyRef);
                        // Base data children add both the complex property and its "_id" property
                        // to the row type, not to the main type.
                        itemPropertyCollection.add(basedataProp);
                        itemPropertyCollection.add(refIdProp);
                    } else {
                        // 重置类型后创建字段
                        FieldProp fieldProp = dynCreateSimpleFieldProp(item);
                        if (fieldProp != null) {
                            // 子集字段直接使用实体中维护的
                            String fieldId = StringUtils.isBlank(item.getFieldNum()) ? item.getUniqueCode() : item.getFieldNum();
                            fieldProp.setName(fieldId);
                            itemPropertyCollection.add(fieldProp);
                        }
                    }
                }
            }

            // 分录默认Id
            LongProp longProp = new LongProp();
            longProp.setName("id");
            longProp.setDbIgnore(true);
            itemPropertyCollection.add(longProp);
            // 分录默认seq
            IntegerProp integerProp = new IntegerProp();
            integerProp.setName("seq");
            integerProp.setDbIgnore(true);
            itemPropertyCollection.add(integerProp);
            newMainType.registerCollectionProperty(entryProp);
        }
    }

    /* ################## 辅助方法构建Field/FieldAp/FieldProp 基础属性 ################## */
    // 构建实体字段
    private static void buildField(CalItem calItem, DataTypeEnum dataType, FieldAp fieldAp) {
        // The field type follows the dataType argument and not the item's own type, so entry
        // columns can pass the converted element type.
        String fieldKey = calItem.getUniqueCode().toLowerCase(Locale.ROOT);
        String fieldName = calItem.getName();
        if (DataTypeEnum.TEXT == dataType) {
            //如果是枚举类型，生成为下拉框类型
            if (CalItemTypeEnum.ENUM == calItem.getItemType()) {
                ComboField comboField = new ComboField();
                buildFieldBaseProp(comboField, fieldKey, fieldName);
                // 获取实体下的字段
                EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(calItem.getEntityNumber(), MetaCategory.Entity), MetaCategory.Entity);
                // 此字段可能与魔方中的字段不一致，所以先获取到字段id，然后在实体中找到改字段
                String fieldId = StringUtils.isBlank(calItem.getFieldNum()) ? calItem.getUniqueCode() : calItem.getFieldNum();
                // The field is found by fieldNum when set, otherwise by unique code, the same
                // fallback used for child column keys.
                ComboField fieldByKey = (ComboField)entityMetadata.getFieldByKey(fieldId);
                comboField.setItems(fieldByKey.getItems());
                fieldAp.setField(comboField);
            } else {
                TextField textField = new TextField();
                buildFieldBaseProp(textField, fieldKey, fieldName);
                fieldAp.setField(textField);
            }
        } else if (DataTypeEnum.INT == dataType){
            IntegerField integerField = new IntegerField();
            buildFieldBaseProp(integerField, fieldKey, fieldName);
            integerField.setZeroShow(true);
            integerField.setEnableNull(true);
            fieldAp.setField(integerField);
        } else if (DataTypeEnum.NUM == dataType || DataTypeEnum.MONEY == dataType){
            // Decimal controls always use two decimal places.
            DecimalField integerField = new DecimalField();
            buildFieldBaseProp(integerField, fieldKey, fieldName);
            integerField.setScale(2);
            integerField.setZeroShow(true);
            integerField.setEnableNull(true);
            fieldAp.setField(integerField);
        } else if (DataTypeEnum.DATE == dataType){
            // 判断是否需要精确到时分秒
            if(calItem.isCheckHourMinSec()){
                DateTimeField dateTimeField = new DateTimeField();
                buildFieldBaseProp(dateTimeField, fieldKey, fieldName);
                fieldAp.setField(dateTimeField);
            }else {
                DateField dateField = new DateField();
                buildFieldBaseProp(dateField, fieldKey, fieldName);
                fieldAp.setField(dateField);
            }
        } else if (DataTypeEnum.DATETIME == dataType){
            DateTimeField dateTimeField = new DateTimeField();
            buildFieldBaseProp(dateTimeField, fieldKey, fieldName);
            fieldAp.setField(dateTimeField);
        } else if (DataTypeEnum.BOOLEAN == dataType){
            CheckBoxField checkBoxField = new CheckBoxField();
            buildFieldBaseProp(checkBoxField, fieldKey, fieldName);
            fieldAp.setField(checkBoxField);
        }else if (DataTypeEnum.BASE == dataType){
            // 基础资料类型
            BasedataField basedataField = new BasedataField();
            buildFieldBaseProp(basedataField, fieldKey, fieldName);
            // Base data controls point at the same entity number that the BasedataProp uses as its
            // base entity id.
            basedataField.setBaseEntityId(calItem.getEntityNumber());
            fieldAp.setField(basedataField);
        }
    }

    private static void buildFieldBaseProp(Field<?> field, String fieldKey, String fieldName) {
        // Id and key are the same value, and every generated field is marked as required.
        field.setId(fieldKey);
        field.setKey(fieldKey);
        field.setMustInput(true);
        field.setName(new LocaleString(fieldName));
    }


    // 构建基础属性
    private static void buildFieldProp(DynamicSimpleProperty property, String fieldKey, String fieldName) {
        // The property name doubles as the field key, so it must equal the control key for the
        // value to bind.
        property.setName(fieldKey);
        property.setDisplayName(new LocaleString(fieldName));
        property.setDbIgnore(true); // 关闭数据库结构同步
    }

}
