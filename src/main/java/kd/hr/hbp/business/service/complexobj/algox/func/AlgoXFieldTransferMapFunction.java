/*
 * Rewrites each row so that enum, date and boolean columns carry converted display values, while a
 * companion column keeps the raw value. The constructor first fills transferFieldMap and
 * notTransFields from the parser's field info. It then builds the widened row meta from those two
 * collections and indexes the new meta by alias. map relies on all three and uses the same rules
 * as buildNewRowMeta, so every converted field finds its companion column, named
 * ORIGINAL_ENUM_VALUE_ plus the alias and placed just before it. Time zones are looked up once per
 * alias and cached across rows.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hbp.common.util.ReportTimeZoneUtil;

import org.apache.curator.shaded.com.google.common.collect.Lists;

@ExcludeFromJacocoGeneratedReport
public class AlgoXFieldTransferMapFunction extends MapFunction {
    private static final long serialVersionUID = 5818491646587609431L;
    private final RowMeta rowMeta;
    private final RowMeta newRowMeta;
    /**
     * 枚举字段转换
     */
    private final Map<String, DynamicProperty> transferFieldMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Alias to position in newRowMeta, including the ORIGINAL_ENUM_VALUE_ companion columns; map
     * takes every output index from here because old positions shift once companions are inserted.
     */
    private final Map<String, Integer> fieldAliasIndexMap;
    private final HRComplexObjContext complexObjCont;
    /**
     * 不进行转换的字段
     */
    private final Set<String> notTransFields = Sets.newHashSetWithExpectedSize(16);
    /**
     * Per-alias time zone cache filled lazily by map, so the search over the context's field info
     * list runs once per alias for the life of this instance.
     */
    private final Map<String, TimeZone> timeZoneMap = Maps.newHashMapWithExpectedSize(16);

    public AlgoXFieldTransferMapFunction(RowMeta rowMeta, HRComplexObjContext complexObjCont, AlgoXParser algoxParser) {
        this.rowMeta = rowMeta;
        this.complexObjCont = complexObjCont;
        // Must run before buildNewRowMeta, which reads both transferFieldMap and notTransFields to
        // decide which columns gain a companion.
        initTransferFieldMap(rowMeta, complexObjCont, algoxParser);
        this.newRowMeta = buildNewRowMeta(rowMeta, transferFieldMap);
        Field[] fields = newRowMeta.getFields();
        this.fieldAliasIndexMap = Maps.newHashMapWithExpectedSize(fields.length);
        // Example: old fields a (timestamp) and b (plain string) give new fields
        // ORIGINAL_ENUM_VALUE_a, a, b, so a maps to 1 and b maps to 2.
        for (int index = 0; index < fields.length; index++) {
            fieldAliasIndexMap.put(fields[index].getAlias(), index);
        }
    }

    @Override
    public RowX map(RowX rowX) {
        RowX result = new RowX(newRowMeta.getFieldCount());
        for (int index = 0; index < rowMeta.getFieldCount(); index++) {
            Field field = rowMeta.getField(index);
            String fieldEntityAlias = field.getAlias();
            Object originalValue = rowX.get(index);
            int newFieldIndex = fieldAliasIndexMap.get(fieldEntityAlias);
            DynamicProperty property = transferFieldMap.get(fieldEntityAlias);
            // These branches mirror buildNewRowMeta. Timestamps without an enum property fall back
            // to DateProp, and boolean columns always use BooleanProp even when an enum property
            // was found. As a result, the fields converted here are exactly the ones that got a
            // companion column.
            if (field.getDataType().equals(DataType.TimestampType)) {
                // 日期字段枚举转换
                if (property == null) {
                    property = new DateProp();
                }
            } else if (field.getDataType().equals(DataType.BooleanType)) {
                property = new BooleanProp();
            }
            // A null value, a field without a property, or a field flagged as not transferred is
            // copied unchanged; for a null value the companion column is left unset.
            if (originalValue != null && property != null && !notTransFields.contains(fieldEntityAlias)) {
                TimeZone dateTimeFieldTimeZone;
                if (timeZoneMap.containsKey(field.getAlias())) {
                    dateTimeFieldTimeZone = timeZoneMap.get(field.getAlias());
                } else {
                    dateTimeFieldTimeZone = ReportTimeZoneUtil.transferDateTimeFieldTimeZone(
                            complexObjCont.getComplexObjFieldInfoList(), field.getAlias());
                    timeZoneMap.put(field.getAlias(), dateTimeFieldTimeZone);
                }
                // The raw value is converted through the property using the field's time zone; the
                // result lands in the string-typed or original-typed column chosen by
                // buildNewRowMeta.
                Object value = QueryEntityUtil.getEntityProp(property, originalValue, dateTimeFieldTimeZone,
                        complexObjCont);
                result.set(newFieldIndex, value);
                // 保存字段原始值
                int originalFieldIndex = fieldAliasIndexMap.get("ORIGINAL_ENUM_VALUE_" + fieldEntityAlias);
                result.set(originalFieldIndex, originalValue);
            } else {
                result.set(newFieldIndex, originalValue);
            }
        }
        return result;
    }

    private void initTransferFieldMap(RowMeta oldRowMeta, HRComplexObjContext complexObjCont,
                                      AlgoXParser algoxParser) {
        // Maps relation alias to related entity number; when two relations share an alias the
        // later number wins, and only the numbers are used below.
        Map<String, String> relEntityMap = complexObjCont.getJoinRelationList().stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                        HRComplexObjJoinRelation::getRelEntityNumber, (key1, key2) -> key2));
        String entityNumber = complexObjCont.getEntityNumber();
        EntityPropParseUtil propParseUtil = new EntityPropParseUtil();
        for (Field field : oldRowMeta.getFields()) {
            String fieldEntityAlias = field.getAlias();
            // Fields the parser does not know get no entry in either collection and pass through
            // map unchanged.
            AlgoXFieldInfo algoXFieldInfo = algoxParser.getAlgoXFieldInfoByAlgoXAlias(fieldEntityAlias);
            if (algoXFieldInfo != null) {
                HRComplexObjFieldInfo fieldInfo = algoXFieldInfo.getFieldInfo();
                DynamicProperty property;
                // Field type "1" resolves the real entity property from the full path, first on
                // the main entity and then on each related entity in the map's iteration order,
                // stopping at the first hit. Other types get a synthetic property from the
                // declared data type, or none.
                if ("1".equals(fieldInfo.getFieldType())) {
                    property = propParseUtil.convertFullFieldName(entityNumber, algoXFieldInfo.getFullPath());
                    // 主实体解析不到时，依次按关联实体解析
                    if (property == null) {
                        for (String value : relEntityMap.values()) {
                            property = propParseUtil.convertFullFieldName(value, algoXFieldInfo.getFullPath());
                            if (property != null) {
                                break;
                            }
                        }
                    }
                } else {
                    DataTypeEnum dataType = fieldInfo.getDataType();
                    if (DataTypeEnum.BOOLEAN == dataType) {
                        property = new BooleanProp();
                    } else if (DataTypeEnum.DATETIME == dataType) {
                        property = new DateProp();
                    } else {
                        property = null;
                    }
                }
                // Only properties accepted by checkEntityEnumProp are recorded; a resolved
                // property that fails the check leaves the field out of transferFieldMap.
                if (property != null && QueryEntityUtil.checkEntityEnumProp(property)) {
                    transferFieldMap.put(fieldEntityAlias, property);
                }

                // Recorded independently of the property, so a field can be in transferFieldMap
                // and still be excluded from conversion.
                if (!fieldInfo.isTransfer()) {
                    notTransFields.add(fieldEntityAlias);
                }
            }
        }
    }

    private RowMeta buildNewRowMeta(RowMeta oldRowMeta, Map<String, DynamicProperty> transferFieldMap) {
        Field[] originalFields = oldRowMeta.getFields();
        List<Field> fields = Lists.newArrayListWithExpectedSize(originalFields.length + transferFieldMap.size());
        for (Field originalField : originalFields) {
            DynamicProperty property = transferFieldMap.get(originalField.getAlias());
            DataType originalDataType = originalField.getDataType();
            // A BooleanProp is used here only as a marker that sends timestamp and boolean columns
            // down the string-typed branch; map picks the property that actually converts
            // separately.
            if (originalDataType.equals(DataType.TimestampType) || originalDataType.equals(DataType.BooleanType)) {
                // 日期、布尔字段转换为字符串
                property = new BooleanProp();
            }
            // Each converted field gains a companion column that keeps the original data type and
            // is inserted before the field itself, so the output has one extra column per
            // converted field.
            if (property != null && !notTransFields.contains(originalField.getAlias())) {
                // 新增原始值字段
                fields.add(new Field("ORIGINAL_ENUM_VALUE_" + originalField.getAlias(), originalDataType));
                // Boolean and date-time style properties yield text, so the converted column is
                // redeclared as StringType under the same name and alias; other enum properties
                // keep the original field definition.
                if ((property instanceof BooleanProp) || (property instanceof DateTimeProp)) {
                    // 转换后的值字段
                    fields.add(new Field(originalField.getName(), originalField.getAlias(), DataType.StringType,
                            false));
                } else {
                    fields.add(originalField);
                }
            } else {
                fields.add(originalField);
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Exposes the widened meta, so downstream steps see the companion columns and the string-typed
     * converted columns.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
