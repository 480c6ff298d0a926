/*
 * Utilities for the fields of a label or report analysis object. They cut union-key and drill-down
 * suffixes off a field alias to get the queried property path. They classify metadata properties
 * into value types, complex types and control types, and build dotted field paths. They also walk
 * a dotted alias back to its runtime property, or to the basedata entity number and key type it
 * refers to. setFieldControlType drives the control-type path: for each field with no control type
 * it loads the main entity type, caches metadata per entity number in two maps shared across its
 * calls, resolves the field through the alias segments, and maps the metadata field class to a
 * FieldControlType value.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AddressField;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * 组件分析对象相关util
 */
public class AnalyseObjectUtil {

    /**
     * Separator between a union-key alias and its key. getFieldAliasSplitIndex counts it only when
     * it comes after the last dot of the alias.
     */
    public static final char SEPARATOR_UNIONKEY_ALIAS_KEY_CHAR = 'δ';
    /**
     * Drill-down separator. getOriginFieldAlias looks for it only when no union-key split applies,
     * and cuts the alias at its last occurrence.
     */
    public static final String SEPARATOR_DRILLING_KEY = "ζ";


    /**
     * 获取源字段别名，该别名是字段的动态对象属性层级关系，去除不参与sql查询的别名信息
     * @param alias
     * @return
     */
    public static String getOriginFieldAlias(String alias){
        // Example: "org.nameδk" splits at index 8 and returns "org.name". An alias whose separator
        // sits before the last dot gets -1 here and takes the drill-down branch.
        int fieldAliasSplitIndex = getFieldAliasSplitIndex(alias);
        if (fieldAliasSplitIndex == -1) {
            // Example: "org.nameζ2" becomes "org.name"; only the text after the last drill-down
            // separator is removed. An alias with neither separator is returned unchanged.
            if (alias.contains(SEPARATOR_DRILLING_KEY)) {
                // 带下钻key，去掉最后一个下钻分隔符及其后的内容
                return alias.substring(0, alias.lastIndexOf(SEPARATOR_DRILLING_KEY));
            } else {
                return alias;
            }
        } else {
            return alias.substring(0, fieldAliasSplitIndex);
        }
    }


    /**
     * 获取字段别名分割索引
     * @param alias
     * @return
     */
    public static int getFieldAliasSplitIndex(String alias){
        // A null alias throws here. Example: "aδb.c" has its separator at 1 and its last dot at 3,
        // so it returns -1 because the separator belongs to an earlier segment. "a.bδc" returns 3.
        int lastDotIdx = alias.lastIndexOf(".");
        // 最后一个联合键别名分隔符的位置
        int lastSplitIdx = alias.lastIndexOf(SEPARATOR_UNIONKEY_ALIAS_KEY_CHAR);
        // With no dot at all, the separator position is returned as is: -1 when it is absent,
        // otherwise the index to cut at.
        if (lastDotIdx == -1) {
            return lastSplitIdx;
        }
        if (lastSplitIdx < lastDotIdx) {
            return -1;
        }
        return lastSplitIdx;
    }

    /**
     * 获取字段值的类型
     * @param property
     * @return
     */
    public static String getFieldValueType(IDataEntityProperty property){
        // Values are reported as DataTypeEnum keys. A property whose type is unknown is treated as
        // text.
        Class<?> propertyType = property.getPropertyType();
        if (null == propertyType) {
            return DataTypeEnum.STRING.getDataTypeKey();
        }
        // 如果存在关联其他动态对象的属性，取引用的动态对象主键id的类型
        if (propertyType.equals(DynamicObject.class)) {
            // Basedata and referenced-bill properties report the type of the referenced entity's
            // primary key, so a basedata field with a long id yields LONG. Any other DynamicObject
            // property keeps its class and falls through to STRING.
            if (property instanceof BasedataProp) {
                propertyType = ((BasedataProp)property).getComplexType().getPrimaryKey().getPropertyType();
            } else if(property instanceof RefBillProp){
                propertyType = ((RefBillProp)property).getComplexType().getPrimaryKey().getPropertyType();
            }
        }

        // Boxed and primitive forms map to the same key.
        if(propertyType.equals(Integer.class) || propertyType.equals(int.class)){
            return DataTypeEnum.INTEGER.getDataTypeKey();
        }else if(propertyType.equals(Long.class) || propertyType.equals(long.class)){
            return DataTypeEnum.LONG.getDataTypeKey();
        }else if(propertyType.equals(BigDecimal.class)){
            return DataTypeEnum.BIGDECIMAL.getDataTypeKey();
        }else if(propertyType.equals(String.class)){
            return DataTypeEnum.STRING.getDataTypeKey();
        }else if(propertyType.equals(Date.class)){
            // Every Date maps to DATETIME, whether the field shows a date only or a date and time.
            return DataTypeEnum.DATETIME.getDataTypeKey();
        }else if(propertyType.equals(Boolean.class) || propertyType.equals(boolean.class) ){
            return DataTypeEnum.BOOLEAN.getDataTypeKey();
        }else if(propertyType.equals(ILocaleString.class)){
            // 多语字段当作文本类型处理
            return DataTypeEnum.STRING.getDataTypeKey();
        }else{
            // Collections, unmatched DynamicObject properties and all other classes end up as
            // STRING, the same as the null case above.
            return DataTypeEnum.STRING.getDataTypeKey();
        }
    }


    /**
     * 判断字段是否是基础资料类型
     * @param fieldComplexType
     * @return
     */
    public static boolean isBaseDataType(String fieldComplexType){
        // Plain basedata, admin-org and history basedata count together. getFieldControlType uses
        // this to decide that the last alias segment is a property of a referenced basedata
        // entity.
        return FieldComplexType.BASE_DATA.getValue().equals(fieldComplexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(fieldComplexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(fieldComplexType);
    }

    /**
     * 如果是标准的枚举类型，则需要返回true
     * @param controlType
     * @return
     */
    public static boolean isEnumType(String controlType){
        // Only single and multi combo controls count as enums. Other choice-like controls, such as
        // the checkbox, return false.
        return FieldControlType.COMBO.getValue().equals(controlType)
                || FieldControlType.MUL_COMBO.getValue().equals(controlType);
    }



    /**
     * 获取普通字段的complexType
     * @param property
     * @return
     */
    public static String getFieldComplexTypeForNormal(IDataEntityProperty property){
        // Returns null for a basedata property and for a property inside a referenced entity. Both
        // need a basedata lookup that only getFieldComplexType performs; every other property is
        // NORMAL.
        if (property instanceof BasedataProp) {
            return null;
        }

        if (property.getParent() instanceof RefEntityType) {
            // 关联实体动态对象中的属性
            return null;
        }

        return FieldComplexType.NORMAL.getValue();
    }

    /**
     * 获取字段的complexType
     * @param property
     * @return
     */
    public static String getFieldComplexType(IDataEntityProperty property, Map<String,String> baseDataMap){
        // baseDataMap is a cache from basedata entity number to complex type. It is filled in
        // place, so a caller that passes the same map across many properties resolves each entity
        // only once.
        String fieldComplexType;
        if (property instanceof BasedataProp) {
            // getBaseDataId first maps the f7 query entity numbers to their hrpi entity, so cache
            // keys use the mapped number.
            String baseEntityId = getBaseDataId(property);
            fieldComplexType = baseDataMap.get(baseEntityId);
            // An empty cached value counts as a miss, so an empty result is looked up again on
            // every call.
            if (HRStringUtils.isEmpty(fieldComplexType)) {
                fieldComplexType = getBaseDataType(baseEntityId);
                baseDataMap.put(baseEntityId, fieldComplexType);
            }
            return fieldComplexType;
        }

        if (property.getParent() instanceof RefEntityType) {
            // 关联实体动态对象中的属性
            String parentBaseDataId = property.getParent().getName();
            fieldComplexType = baseDataMap.get(parentBaseDataId);
            if (HRStringUtils.isEmpty(fieldComplexType)) {
                fieldComplexType = getBaseDataType(parentBaseDataId);
                baseDataMap.put(parentBaseDataId, fieldComplexType);
            }
            return fieldComplexType;
        }

        return FieldComplexType.NORMAL.getValue();
    }

    /**
     * 获取基础资料的类型
     * @param baseDataNumber
     * @return
     */
    public static String getBaseDataType(String baseDataNumber){
        // The order decides overlaps: an entity that is an admin org is reported as ADMIN_ORG even
        // if it also inherits the history model template. Anything else is plain basedata.
        if (ParamsUtil.isAdminOrg(baseDataNumber)) {
            return FieldComplexType.ADMIN_ORG.getValue();
        }else if (HisModelServiceHelper.isInheritHisModelTemplate(baseDataNumber)) {
            return FieldComplexType.HIS_BASE_DATA.getValue();
        }else{
            return FieldComplexType.BASE_DATA.getValue();
        }
    }


    /**
     * 获取字段名称路径（全路径。 组合实体区分主实体和关联实体的全路径，如；entrys.entrye.fieldname）
     * @param entityAlias
     * @param isMainEntity
     * @param property
     * @return
     */
    public static String getFiledPath(String entityAlias, boolean isMainEntity, IDataEntityProperty property){
        // 字段名称
        String fieldNum = property.getName();
        // 字段路径，非主实体时带实体别名前缀
        String fieldPath = "";
        // Example: alias "e1", not the main entity, property "amount" in entry "entrys" gives
        // "e1.entrys.amount". The same property on the main entity's header gives just "amount".
        if(!isMainEntity) {
            fieldPath = entityAlias + '.';
        }
        IDataEntityType parent = property.getParent();
        // A sub-entry's parent type is its entry, so the path holds both names. Example:
        // "e1.entrys.sube.amount".
        if (parent instanceof SubEntryType) { // 如果是子分录实体字段
            String subEntryName = parent.getName();
            String entryName = parent.getParent().getName();
            fieldPath = fieldPath + entryName + '.' + subEntryName + '.' + fieldNum;
        }else if(parent instanceof EntryType) {
            String entryName = parent.getName();
            fieldPath = fieldPath + entryName + '.' + fieldNum;
        }else{
            fieldPath = fieldPath + fieldNum;
        }
        return fieldPath;
    }

    /**
     * 获取多语对象
     * @param value
     * @return
     */
    public static LocaleString getLocaleString(OrmLocaleValue value){
        // Each locale id and its text are copied into a fresh map, and LocaleString is built from
        // that copy. The expected size of 16 is only a capacity hint.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
        for (String loId : value.keySet()) {
            map.put(loId, value.get(loId));
        }
        return LocaleString.fromMap(map);
    }

    /**
     * 设置字段控件类型（已有控件类型的字段跳过）
     * @param queryFieldBoList
     */
    public static void setFieldControlType(List<? extends QueryFieldCommonBo> queryFieldBoList){
        // Both caches live for this one call, so each entity's metadata is read at most once for
        // the whole list.
        Map<String, EntityMetadata> entityMetadataMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> metadataNumberToIdMap = Maps.newHashMapWithExpectedSize(16);
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (QueryFieldCommonBo queryFieldBo : queryFieldBoList) {

            // Fields that already have a control type are left alone. The others are updated in
            // place on the list elements.
            if (HRStringUtils.isNotEmpty(queryFieldBo.getControlType())){
                continue;
            }
            String entityNumber = queryFieldBo.getEntityNumber();
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
            // Only fills the caches for this entity number; the return value is not used here.
            // getFieldControlType reads the same maps.
            getEntityMetadata(entityNumber,entityMetadataMap,metadataNumberToIdMap);
            String fieldControlType = getFieldControlType(mainEntityType, entityMetadataMap,metadataNumberToIdMap,queryFieldBo.getFieldAlias() ,queryFieldBo.getComplexType(),mainEntityTypeUtil);
            queryFieldBo.setControlType(fieldControlType);

        }
    }


    /**
     * 获取字段的控件类型
     * @param dataEntityType 分析对象主实体类型
     * @param entityMetadataMap 实体元数据map
     * @param metadataNumberToIdMap 实体numberToId转换map
     *
     * @return
     */
    public static String getFieldControlType(MainEntityType dataEntityType, Map<String, EntityMetadata> entityMetadataMap, Map<String, String> metadataNumberToIdMap, String fieldAlias, String fieldComplexType, MainEntityTypeUtil mainEntityTypeUtil){
        // 别名以id结尾时按基础资料处理
        if (fieldAlias.endsWith(".id")) {
            // An alias ending in ".id" names a basedata key, so it is typed BASE_DATA with no
            // metadata lookup.
            return FieldControlType.BASE_DATA.getValue();
        }
        IDataEntityProperty property = null;

        // split takes a regex, so the dot is escaped to split on literal dots.
        String[] aliasArr = fieldAlias.split("\\.");
        // 使用数组.的最后一个,也可以直接取出字段属性名称
        String fieldName = aliasArr[aliasArr.length-1];
        Field<?> field;

        // 如果是基础资料和行政组织类型的字段，需要去掉最后一个别名取control_type
        if(AnalyseObjectUtil.isBaseDataType(fieldComplexType)){
            // A basedata complex type needs at least two segments here: the second-to-last names
            // the basedata property on which the last segment is looked up.
            String parentFieldName = aliasArr[aliasArr.length - 2];
            // 存在下钻的情况
            if (aliasArr.length > 2) {
                String grandParentFieldName = aliasArr[aliasArr.length - 3];
                IDataEntityProperty grandParentProp = dataEntityType.getAllFields().get(grandParentFieldName);
                if (grandParentProp instanceof BasedataProp) {
                    String grandParentEntityNum = ((BasedataProp) grandParentProp).getBaseEntityId();
                    MainEntityType grandParentBaseDataEntityType = mainEntityTypeUtil.getMainEntityType(grandParentEntityNum);
                    property = grandParentBaseDataEntityType.getAllFields().get(parentFieldName);
                }
            }
            // Falls back to the main entity when the alias has only two segments, when the
            // grandparent is not basedata, or when the parent was not found on it.
            if (property == null) {
               property = dataEntityType.getAllFields().get(parentFieldName);
            }

            // getBaseDataId casts to BasedataProp, so the resolved parent must be a basedata
            // property.
            String baseEntityId = getBaseDataId(property);
            EntityMetadata entityMetadata = getEntityMetadata(baseEntityId, entityMetadataMap, metadataNumberToIdMap);
            // The field key is looked up on the basedata entity's metadata, not on the analysis
            // object's.
            field = entityMetadata.getFieldByKey(fieldName);
            // When the key lookup finds nothing, the whole alias is tried as a property of the
            // basedata entity's runtime type, to recover date or time fields.
            field = getDateRangeOrTimeRangeField(field,mainEntityTypeUtil.getMainEntityType(baseEntityId), fieldAlias);
        }else{
            // Normal fields are looked up by the last segment on the main entity's own metadata.
            EntityMetadata entityMetadata = getEntityMetadata(dataEntityType.getName(), entityMetadataMap, metadataNumberToIdMap);
            field = entityMetadata.getFieldByKey(fieldName);
            field = getDateRangeOrTimeRangeField(field,dataEntityType, fieldAlias);
        }
        // A field still null here gets the TEXT default from getControlType.
        return getControlType(field);
    }

    /**
     * 获取基础资料id
     * @param property
     * @return
     */
    private static String getBaseDataId(IDataEntityProperty property) {
        // The cast throws for any property that is not basedata; callers check instanceof first.
        String baseEntityId = ((BasedataProp) property).getBaseEntityId();
        // For query properties, an entity number that contains one of these f7 query names is
        // replaced by its hrpi entity. The tests run in order and the first match wins.
        // resetHrpiBaseDataNum applies the same mapping.
        if (property instanceof QueryProp) {
            if(baseEntityId.contains("hrpi_employeenewf7query")){
                baseEntityId = "hrpi_employee";
            }else if(baseEntityId.contains("hrpi_assignmentf7query")){
                baseEntityId = "hrpi_assignment";
            }else if(baseEntityId.contains("hrpi_empposf7query")){
                baseEntityId = "hrpi_empposorgrel";
            }
        }
        return baseEntityId;
    }

    /**
     * 如果是日期类型的话，可能取的dateRangeField，这里需要进行处理
     * @param field
     * @param dataEntityType
     * @param fieldAlias
     * @return
     */
    private static Field<?> getDateRangeOrTimeRangeField(Field<?> field, MainEntityType dataEntityType, String fieldAlias) {
        // Runs only when the metadata key lookup failed. The full alias is then looked up among
        // the runtime type's fields, and a fresh TimeField or DateField stands in only so that
        // getControlType returns TIME or DATE. Any other property type leaves the result null.
        if (field == null && dataEntityType != null) {
            IDataEntityProperty fieldProp = dataEntityType.getAllFields().get(fieldAlias);
            if (fieldProp == null) {
                return null;
            }
            // Time properties are tested before date properties, so a property that passes both
            // checks is typed TIME.
            if (fieldProp instanceof TimeProp) {
                field = new TimeField();
            } else if (fieldProp instanceof DateProp) {
                field = new DateField();
            }
        }
        return field;
    }

    /**
     * 通过字段别名获取动态对象属性
     * 这是一个转换操作：fieldAlias -> 数组 -> dynamicProperty -> dataentityType
     * @param entityNumber 实体编码
     * @param fieldAlias 字段别名
     * @param entityTypeUtil 实体类型工具
     *
     * @return entityNumber:hcdl_boadislowsalary
     * fieldAlias:boadislowsalary.salaryProvinceTypename.nameCname
     * 获取hcdl_boadislowsalary这张实体下的salaryProvinceType下的nameCname属性的动态对象
     * <p>
     */

    @ExcludeFromJacocoGeneratedReport
    public static IDataEntityProperty parseFieldAliasGetProperty(String entityNumber, String fieldAlias, MainEntityTypeUtil entityTypeUtil) {
        // Resolves against the runtime type of entityNumber. The result may be null when no
        // segment matches.
        MainEntityType dataEntityType = entityTypeUtil.getMainEntityType(entityNumber);
        // A leading entity number is removed up to the first dot. Example: "hcdl_x.a.b" becomes
        // "a.b". startsWith does not require a dot right after the number.
        if (fieldAlias.startsWith(entityNumber)) {
            fieldAlias = fieldAlias.substring(fieldAlias.indexOf(".") + 1);
        }
        String[] aliasArr = fieldAlias.split("\\.");
        // A single segment is a property of the main entity itself.
        if(aliasArr.length==1){
            return dataEntityType.getAllFields().get(fieldAlias);
        }
        // 使用数组.的最后一个,也可以直接取出字段属性名称
        String fieldName = aliasArr[aliasArr.length-1];
        // Only the last three segments matter; any earlier ones are ignored.
        if (aliasArr.length > 2) {
            String lastThird = aliasArr[aliasArr.length-3];
            String lastSecond = aliasArr[aliasArr.length-2];
            IDataEntityProperty parentProp = dataEntityType.getAllFields().get(lastThird);
            // Drill-down: for "a.b.c" with basedata "a", "b" must be a basedata property of a's
            // complex type, and "c" is then searched in b's complex type.
            if (parentProp instanceof BasedataProp) {
                Optional<IDataEntityProperty> anyRefProp = getBaseRefProp(parentProp, lastSecond, true);
                if (anyRefProp.isPresent()) {
                    IDataEntityProperty lastSecondProp = anyRefProp.get();
                    if (lastSecondProp instanceof BasedataProp) {
                        anyRefProp = getBaseRefProp(lastSecondProp, fieldName, false);
                        if (anyRefProp.isPresent()) {
                            return anyRefProp.get();
                        }
                    }
                }
            } else{
                // When "a" is not basedata, "b" is read from the main entity, and "c" is searched
                // in b's complex type if b is basedata.
                IDataEntityProperty lastSecondProp = dataEntityType.getAllFields().get(lastSecond);
                if (lastSecondProp instanceof BasedataProp) {
                    parentProp = dataEntityType.getAllFields().get(lastSecond);
                    Optional<IDataEntityProperty> anyRefProp = getBaseRefProp(parentProp, fieldName, false);
                    if (anyRefProp.isPresent()) {
                        return anyRefProp.get();
                    }
                }
            }
        }else{
            // 字段为基础资料子字段的时候，aliasArr.length == 2
            IDataEntityProperty parentProp = dataEntityType.getAllFields().get(aliasArr[0]);
            // For "a.b" with basedata "a", "b" is found among the properties of a's referenced
            // complex type.
            if (parentProp instanceof BasedataProp) {
                // 直接取complexType子字段
                List<IDataEntityProperty> relProps = ((BasedataProp) parentProp).getComplexType().getProperties();
                String subBaseDataPropNum = aliasArr[1];
                Optional<IDataEntityProperty> anyRefProp  = relProps.stream().filter(relProp -> subBaseDataPropNum.equals(relProp.getName())).findAny();
                if (anyRefProp.isPresent()) {
                    return anyRefProp.get();
                }
            }
        }
        // Whenever no branch resolves, the last segment is looked up directly on the main entity,
        // which returns null when it is not there.
        return dataEntityType.getAllFields().get(fieldName);
    }

    private static Optional<IDataEntityProperty> getBaseRefProp(IDataEntityProperty parentPop, String refPropField, boolean needBaseProp) {
        // The caller must pass a basedata property, because of this cast. needBaseProp limits
        // matches to basedata children, which is what lets a drill-down continue one level deeper.
        List<IDataEntityProperty> relProps = ((BasedataProp) parentPop).getComplexType().getProperties();
        return relProps.stream().filter(relProp -> {
            if (needBaseProp) {
                return refPropField.equals(relProp.getName()) && relProp instanceof BasedataProp;
            } else {
                return refPropField.equals(relProp.getName());
            }

        }).findAny();
    }


    /**
     * 通过字段别名获取基础资料的数据实体类型
     * 这是一个转换操作：fieldAlias -> 数组 -> basedatampty -> dataentityType
     * @param entityNumber 实体编码
     * @param fieldAlias 字段别名
     * @param entityTypeUtil 实体类型工具
     *
     * @return entityNumber:hcdl_boadislowsalary
     * fieldAlias:boadislowsalary.salaryProvinceTypeName.nameCname
     */
    public static String parseFieldAliasGetBaseDataNum(String entityNumber, String fieldAlias, MainEntityTypeUtil entityTypeUtil) {
        // Returns null when no basedata was found, because the map is then left without the key.
        Map<String, String> baseDataNumAndPkType = parseFieldAliasGetBaseDataNumAndPkType(entityNumber,fieldAlias,entityTypeUtil);
        return baseDataNumAndPkType.get("baseDataNum");
    }

    /**
     * 通过字段别名获取基础资料的数据实体类型和主键id类型
     * 这是一个转换操作：fieldAlias -> 数组 -> basedatampty -> dataentityType
     * @param entityNumber 实体编码
     * @param fieldAlias 字段别名
     * @param entityTypeUtil 实体类型工具
     *
     * @return entityNumber:hcdl_boadislowsalary
     * fieldAlias:boadislowsalary.salaryProvinceTypeName.nameCname
     */
    public static Map<String,String> parseFieldAliasGetBaseDataNumAndPkType(String entityNumber, String fieldAlias, MainEntityTypeUtil entityTypeUtil) {

        // The map holds "pkType", which is "string" or "long", and "baseDataNum". Every type other
        // than String is reported as "long".
        Map<String,String> resultMap = Maps.newHashMapWithExpectedSize(2);
        String baseDataNum = "";
        String pkType ="";
        MainEntityType dataEntityType = entityTypeUtil.getMainEntityType(entityNumber);
        if (fieldAlias.startsWith(entityNumber)) {
            fieldAlias = fieldAlias.substring(fieldAlias.indexOf(".") + 1);
        }
        String[] aliasArr = fieldAlias.split("\\.");
        // A single segment refers to the entity itself. Its own number and primary key type are
        // returned.
        if(aliasArr.length==1){
            pkType = dataEntityType.getPrimaryKey().getPropertyType() == String.class ? "string" : "long";
            resultMap.put("pkType",pkType);
            resultMap.put("baseDataNum",entityNumber);
            return resultMap;
        }
        // 使用数组.的倒数第二个，取出基础资料字段名称
        String fieldName = aliasArr[aliasArr.length-2];

        if (aliasArr.length > 2) {
            String parentFieldName = aliasArr[aliasArr.length-3];
            IDataEntityProperty parentProp = dataEntityType.getAllFields().get(parentFieldName);
            // With three or more segments and a basedata third-to-last segment, that property's
            // entity is the default answer, and its pkType comes from the type of the property's
            // reference id.
            if (parentProp instanceof BasedataProp) {
                baseDataNum = ((BasedataProp) parentProp).getBaseEntityId();
                pkType = ((BasedataProp) parentProp).getRefIdProp().getPropertyType() == String.class ? "string" : "long";
                List<IDataEntityProperty> relProps = ((BasedataProp) parentProp).getComplexType().getProperties();
                String subBaseDataPropNum = aliasArr[aliasArr.length-2];
                // If the second-to-last segment is a basedata child of the parent's complex type,
                // its entity number, after the f7 mapping, and the type of its reference id
                // replace the defaults.
                Optional<IDataEntityProperty> anyRefProp  = relProps.stream().filter(relProp -> subBaseDataPropNum.equals(relProp.getName()) && relProp instanceof BasedataProp).findAny();
                if (anyRefProp.isPresent()) {
                    baseDataNum = ((BasedataProp)anyRefProp.get()).getBaseEntityId();
                    baseDataNum = resetHrpiBaseDataNum((BasedataProp)anyRefProp.get(),baseDataNum);
                    pkType = ((BasedataProp) anyRefProp.get()).getRefIdProp().getPropertyType() == String.class ? "string" : "long";
                }else {
                    baseDataNum = resetHrpiBaseDataNum((BasedataProp)parentProp,baseDataNum);
                }

                resultMap.put("pkType",pkType);
                resultMap.put("baseDataNum",baseDataNum);
                return resultMap;
            }
        }

        // Reached with two segments, or when the third-to-last segment is not basedata: the
        // second-to-last is then read from the main entity.
        IDataEntityProperty property = dataEntityType.getAllFields().get(fieldName);

        // When it is not basedata, the map is returned empty, so both keys read as null.
        if (property instanceof BasedataProp) {
            baseDataNum =  ((BasedataProp)property).getBaseEntityId();
            pkType = ((BasedataProp) property).getRefIdProp().getPropertyType() == String.class ? "string" : "long";
            resultMap.put("pkType",pkType);
            baseDataNum = resetHrpiBaseDataNum((BasedataProp) property,baseDataNum);
            resultMap.put("baseDataNum",baseDataNum);
        }
        return resultMap;
    }

    /**
     * 重新设置基础资料实体id
     * @param property
     * @return
     */
    private static String resetHrpiBaseDataNum(BasedataProp property,String baseDataNum){
        // Only query properties are remapped; the test runs on the property's own entity id, not
        // on the baseDataNum argument. Otherwise the given number is returned unchanged.
        if(property instanceof QueryProp){
            if(property.getBaseEntityId().contains("hrpi_employeenewf7query")){
                baseDataNum = "hrpi_employee";
            }else if(property.getBaseEntityId().contains("hrpi_assignmentf7query")){
                baseDataNum = "hrpi_assignment";
            }else if(property.getBaseEntityId().contains("hrpi_empposf7query")){
                baseDataNum = "hrpi_empposorgrel";
            }
        }
        return baseDataNum;
    }


    /**
     * 获取动态对象元数据
     * @param entityNum 实体number
     * @param entityMetadataMap 元数据map
     * @param metadataNumberToIdMap 动态对象实体numberToId转换map
     * @return
     */
    private static EntityMetadata getEntityMetadata(String entityNum, Map<String, EntityMetadata> entityMetadataMap, Map<String, String> metadataNumberToIdMap) {
        // Two-level cache: number to metadata, and number to metadata id. When only the id is
        // cached, just the runtime metadata read runs.
        EntityMetadata entityMetadata = entityMetadataMap.get(entityNum);
        if(entityMetadata==null){
            String metadataId = metadataNumberToIdMap.get(entityNum);
            if(metadataId==null){
                metadataId = MetadataDao.getIdByNumber(entityNum, MetaCategory.Entity);
                // A null id or null metadata is stored, but the next get reads it as a miss, so
                // the lookup is repeated.
                metadataNumberToIdMap.put(entityNum,metadataId);
            }
            entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(metadataId, MetaCategory.Entity);
            entityMetadataMap.put(entityNum,entityMetadata);
        }
        return entityMetadata;
    }

    /**
     * 根据字段类型获取控件
     * @param field
     * @return
     */
    public static String getControlType(Field<?> field) {
        // Null or unmatched fields default to TEXT.
        String controlType = FieldControlType.TEXT.getValue();
        // The tests run in order and the first match wins. More specific classes, such as
        // BigIntField, MulComboField, AmountField, UserField and OrgField, must stay above the
        // broader ones they may extend. A new case should go above any class it specializes.
        if (field instanceof MuliLangTextField) {
            controlType = FieldControlType.MUL_LANG_TEXT.getValue();
        }else if (field instanceof BigIntField) {
            controlType = FieldControlType.BIGINT.getValue();
        } else if (field instanceof IntegerField) {
            controlType = FieldControlType.INTEGER.getValue();
        } else if (field instanceof DateField) {
            controlType = FieldControlType.DATE.getValue();
        } else if (field instanceof DateTimeField) {
            controlType = FieldControlType.DATE_TIME.getValue();
        } else if (field instanceof DateRangeField) {
            controlType = FieldControlType.DATE_RANGE.getValue();
        } else if (field instanceof TimeField) {
            controlType = FieldControlType.TIME.getValue();
        } else if (field instanceof TimeRangeField) {
            controlType = FieldControlType.TIME_RANGE.getValue();
        } else if (field instanceof StepperField) {
            controlType = FieldControlType.STEPPER.getValue();
        } else if (field instanceof MulComboField) {
            controlType = FieldControlType.MUL_COMBO.getValue();
        } else if (field instanceof ComboField) {
            controlType = FieldControlType.COMBO.getValue();
        } else if (field instanceof AmountField) {
            controlType = FieldControlType.AMOUNT.getValue();
        } else if (field instanceof DecimalField) {
            controlType = FieldControlType.DECIMAL.getValue();
        } else if (field instanceof CheckBoxField) {
            controlType = FieldControlType.CHECKBOX.getValue();
        } else if (field instanceof LargeTextField) {
            controlType = FieldControlType.LARGE_TEXT.getValue();
        } else if (field instanceof AdminDivisionField) {
            controlType = FieldControlType.ADMIN_DIVISION.getValue();
        } else if (field instanceof AddressField) {
            controlType = FieldControlType.ADDRESS.getValue();
        } else if (field instanceof UserField) {
            controlType = FieldControlType.USER.getValue();
        } else if (field instanceof OrgField) {
            controlType = FieldControlType.ORG.getValue();
        } else if (field instanceof BasedataField) {
            controlType = FieldControlType.BASE_DATA.getValue();
        } else if (field instanceof TextField) {
            controlType = FieldControlType.TEXT.getValue();
        }

        return controlType;
    }
}
