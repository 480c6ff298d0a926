/*
 * Rewrites rows of a virtual-entity query so that enum-backed, timestamp and boolean columns carry
 * converted values, while their raw values move into an added column. The constructor first
 * collects, from the context's selected field list, which columns have an enum property. It then
 * builds the output meta from that map and indexes it by alias, and map uses the same map and
 * index for every row. Each converted column gets an ORIGINAL_ENUM_VALUE_ companion placed just
 * before it to hold the raw value. The column itself keeps its alias but may change to string
 * type.
 */
package kd.hr.hbp.business.service.complexobj.algox.func.algo;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.util.QueryEntityUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * algox 虚拟实体域转换
 */
@ExcludeFromJacocoGeneratedReport
public class FieldTransferVirtualMapFunction extends MapFunction {
    private static final long serialVersionUID = 5818491646587609431L;
    private final RowMeta rowMeta;
    private final RowMeta newRowMeta;
    private final Map<String, Integer> fieldAliasIndexMap;
    private final TimeZone timeZone = KDDateUtils.getTimeZone();

    /**
     * Maps the alias of a source column to the property whose conversion applies to it; it is
     * filled only in the constructor and read both by the meta build and by map.
     */
    private final Map<String, DynamicProperty> transferFieldMap = Maps.newHashMapWithExpectedSize(16);
    private final HRComplexObjContext complexObjCont;

    public FieldTransferVirtualMapFunction(RowMeta rowMeta, HRComplexObjContext complexObjCont) {
        this.rowMeta = rowMeta;
        // Must run before buildNewRowMeta, which reads the filled map to decide which columns get
        // an ORIGINAL_ENUM_VALUE_ companion.
        initTransferFieldMap(rowMeta, complexObjCont);
        this.newRowMeta = buildNewRowMeta(rowMeta, transferFieldMap);
        Field[] fields = newRowMeta.getFields();
        this.fieldAliasIndexMap = Maps.newHashMapWithExpectedSize(fields.length);
        this.complexObjCont = complexObjCont;
        for (int index = 0; index < fields.length; index++) {
            fieldAliasIndexMap.put(fields[index].getAlias(), index);
        }
    }

    @Override
    public Object[] map(Row row) {
        Object[] objects = new Object[newRowMeta.getFieldCount()];
        //查询字段别名，查询字段返回顺序可能与字段列表不一致，因此这里是通过字段别名获取的值
        for (Field field : rowMeta.getFields()) {
            String fieldEntityAlias = field.getAlias();
            int newFieldIndex = fieldAliasIndexMap.get(fieldEntityAlias);

            Object originalValue = row.get(fieldEntityAlias);
            DynamicProperty property = transferFieldMap.get(fieldEntityAlias);
            // Timestamp and boolean columns are converted whether or not they are in the map,
            // matching the columns that buildNewRowMeta gave a companion.
            if (field.getDataType().equals(DataType.TimestampType)) {
                property = new DateProp();
            } else if (field.getDataType().equals(DataType.BooleanType)) {
                property = new BooleanProp();
            }
            // A null raw value is copied as is and its companion column stays null; conversion
            // happens only when there is both a value and a property.
            if (originalValue != null && property != null) {
                // 需要转换的字段存放转译后的值，原始值存入ORIGINAL_ENUM_VALUE_前缀字段
                objects[newFieldIndex] = QueryEntityUtil.getEntityProp(property, originalValue, timeZone, complexObjCont);

                // The companion exists because buildNewRowMeta added one for every column that can
                // reach this branch.
                int originalFieldIndex = fieldAliasIndexMap.get("ORIGINAL_ENUM_VALUE_" + fieldEntityAlias);
                objects[originalFieldIndex] = originalValue;
            } else {
                objects[newFieldIndex] = originalValue;
            }
        }
        return objects;
    }

    private void initTransferFieldMap(RowMeta oldRowMeta, HRComplexObjContext complexObjCont) {
        EntityPropParseUtil propParseUtil = new EntityPropParseUtil();
        List<VirtualFieldInfo> selectedFieldInfoList = complexObjCont.getVirtualEntityQueryParamInfo().getSelectedFieldInfoList();
        for (Field field : oldRowMeta.getFields()) {
            String fieldEntityAlias = field.getAlias();
            // Matches the column alias against the configured field number, ignoring case, and
            // takes the first match when several share it.
            Optional<VirtualFieldInfo> firstVirtualField = selectedFieldInfoList.stream().filter(info ->
                    fieldEntityAlias.equalsIgnoreCase(info.getNumber())).findFirst();
            VirtualFieldInfo virtualFieldInfo = firstVirtualField.orElse(null);

            // Only common fields with a non-empty field path are considered, and a property is
            // kept only if checkEntityEnumProp accepts it; all other columns pass through
            // unchanged.
            if (virtualFieldInfo != null && virtualFieldInfo.isCommonField() && StringUtils.isNotEmpty(virtualFieldInfo.getFieldPath())) {
                DynamicProperty property = propParseUtil.getVirtDynamicProperty(virtualFieldInfo.getFieldPath());
                if (property != null && QueryEntityUtil.checkEntityEnumProp(property)) {
                    transferFieldMap.put(fieldEntityAlias, property);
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
            // Forces a companion for timestamp and boolean columns even when the map has no entry
            // for them; the BooleanProp here only steers the branches below.
            if (originalDataType.equals(DataType.TimestampType) || originalDataType.equals(DataType.BooleanType)) {
                property = new BooleanProp();
            }
            // 源字段需要转换，则新增一个转换字段，该字段存储转译后的文本值，原字段存放转译前原始值
            if (property != null) {
                // 转换前原始字段，给别名前加上ORIGINAL_ENUM_VALUE_
                fields.add(new Field("ORIGINAL_ENUM_VALUE_" + originalField.getAlias(), originalDataType));
                // Values in columns with a BooleanProp or DateTimeProp become text after
                // conversion, so the slot is redeclared as string with the same name and alias;
                // other enum properties keep the original field and type.
                if ((property instanceof BooleanProp) || (property instanceof DateTimeProp)) {
                    // 数据转换后该字段类型会变成string，所以这边需要把字段类型改为string。
                    fields.add(new Field(originalField.getName(), originalField.getAlias(), DataType.StringType, false));
                } else {
                    //业务实体的枚举类型，value原来不是文本
                    fields.add(originalField);
                }
            } else {
                fields.add(originalField);
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }

}
