/*
 * Widens each row by appending string columns computed from date or timestamp fields, one column
 * per transfer target that the parser reports for that field. The constructor builds the widened
 * row meta first and then indexes its fields by alias. map relies on that index to place both the
 * copied values and the computed values. Each original field keeps its order and is followed
 * directly by its transfer columns. So for source fields a and b, where a has targets x and y, the
 * output order is a, a_TRANSFER_ALIAS_SPLIT_x, a_TRANSFER_ALIAS_SPLIT_y, b.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.report.DateTransUtils;

/**
 * 生成每条记录所有配置的域转换字段的值
 * 比如：域配置为：人员.生日.月份，需要对源DateType类型值进行转换，生成对应的域转换值的值
 * （值类型：字符串）
 *
 */
@ExcludeFromJacocoGeneratedReport
public class TransferFieldValueMapFunction extends MapFunction {
    private static final long serialVersionUID = 7559693908367121477L;

    private static final Log LOGGER = LogFactory.getLog(TransferFieldValueMapFunction.class);

    /**
     * Input layout; map reads values by position from these fields, so it must describe the rows
     * actually passed in.
     */
    private final RowMeta rowMeta;
    private final RowMeta newRowMeta;

    /**
     * key:AlgoX字段别名-数据中心字段alias
     */
    private final Map<String, Integer> fieldAliasIndexMap;
    /**
     * key:AlgoX字段别名-数据中心字段alias，value:源字段需要转换到的对应字段alias集合
     */
    private final Map<String, Set<String>> algoXAliasTransferFieldAliasMap;

    /**
     * Resolved once when the function is constructed and reused for every row's date conversion.
     */
    private final TimeZone timeZone = KDDateUtils.getTimeZone();

    public TransferFieldValueMapFunction(RowMeta rowMeta, AlgoXParser algoxParser) {
        this.rowMeta = rowMeta;
        // Built before the alias index below, because the index is read from the widened meta
        // rather than from the input meta.
        this.newRowMeta = buildRowMeta(rowMeta, algoxParser);
        this.algoXAliasTransferFieldAliasMap = algoxParser.getAlgoXAliasTransferFieldAliasMap();
        LOGGER.info("TransferFieldValueMapFunction_algoXAliasTransferFieldAliasMap={}",
            algoXAliasTransferFieldAliasMap);
        Field[] fields = newRowMeta.getFields();
        this.fieldAliasIndexMap = Maps.newHashMapWithExpectedSize(fields.length);
        // map looks up this index with the source field's name, so a source field is copied only
        // when its name matches an alias here; otherwise its slot is left null.
        for (int index = 0; index < fields.length; index++) {
            fieldAliasIndexMap.put(fields[index].getAlias(), index);
        }
    }

    @Override
    public RowX map(RowX rowX) {
        // Slots that nothing writes stay null, for example the transfer columns of a field whose
        // type is not date or timestamp.
        final RowX newRowX = new RowX(newRowMeta.getFieldCount());
        Field[] fields = rowMeta.getFields();
        // 遍历原字段，复制数据到新行
        for (int oldIndex = 0; oldIndex < fields.length; oldIndex++) {
            Field field = fields[oldIndex];
            final String oldFieldName = field.getName();
            // 查询该字段需要进行域转换的转出字段aliasSet
            Set<String> transferTypes = algoXAliasTransferFieldAliasMap.get(oldFieldName);

            // 新index含新增的域转换值对应的index
            Integer newIndex = fieldAliasIndexMap.get(oldFieldName);
            if (newIndex != null) {
                // The original value is copied unchanged into its position in the widened row
                // before any transfer values are added.
                newRowX.set(newIndex, rowX.get(oldIndex));
            }
            // 如果有需要转换的域，需要将生成的值保存到对应的字段（均为字符串类型）
            if (transferTypes == null || transferTypes.isEmpty()) {
                continue;
            }
            DataType dataType = field.getDataType();
            // Only date and timestamp fields produce transfer values; a target configured on any
            // other type leaves its column null.
            if (DataType.DateType.equals(dataType) || DataType.TimestampType.equals(dataType)) {
                // 日期参数获取
                Date date = rowX.getDate(oldIndex);
                for (String transferType : transferTypes) {
                    // 新字段的alias
                    Integer transferIndex = fieldAliasIndexMap.get(
                        oldFieldName + "_TRANSFER_ALIAS_SPLIT_" + transferType);
                    // A target with no matching column in the widened meta is skipped rather than
                    // failing.
                    if (transferIndex != null) {
                        newRowX.set(transferIndex, DateTransUtils.transferDate(date, transferType, timeZone));
                    }
                }
            }
        }
        return newRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }

    /**
     * 根据代填充字段数据模型生成的字段，生成与数据中心查询的数据一致的数组
     */
    private RowMeta buildRowMeta(RowMeta rowMeta, AlgoXParser algoxParser) {
        List<Field> fieldList = Lists.newArrayListWithExpectedSize(rowMeta.getFieldCount());
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            // 这里新增的字段需要展示的字段别名-和数据中心查询的字段别名的规则一致
            String algoXAlias = field.getName();
            fieldList.add(field);
            Set<String> algoXAliasTransferFieldAliases = algoxParser.getAlgoXAliasTransferFieldAliases(algoXAlias);
            if (!algoXAliasTransferFieldAliases.isEmpty()) {
                LOGGER.debug("buildRowMeta_algoXAliasTransferFieldAliases={}", algoXAliasTransferFieldAliases);
                // 加入需要转换的域字段
                for (String transferFieldAlias : algoXAliasTransferFieldAliases) {
                    // Each target becomes a string column named source name + separator + target
                    // alias, which is the same key map rebuilds to find its index.
                    fieldList.add(new Field(
                        algoXAlias + "_TRANSFER_ALIAS_SPLIT_" + transferFieldAlias,
                        DataType.StringType));
                }
            }
        }

        return new RowMeta(fieldList.toArray(new Field[0]));
    }
}
