/*
 * Projects each row onto a list of entries of the form "alias as newName", keeping only the chosen
 * columns, in list order and renamed. map and getResultRowMeta parse the entries the same way, so
 * value i and field i always describe the same entry.
 */
package kd.hr.hbp.business.service.complexobj.algox.func.algo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 算子SelectField实现
 */
@ExcludeFromJacocoGeneratedReport
public class SelectFieldMapFunction extends MapFunction {
    private static final long serialVersionUID = -4656266639804842576L;
    private RowMeta rowMeta;
    private List<String> fieldAliasSelectFieldList;

    public SelectFieldMapFunction(RowMeta rowMeta, List<String> fieldAliasSelectFieldList) {
        this.rowMeta = rowMeta;
        this.fieldAliasSelectFieldList = fieldAliasSelectFieldList;
    }

    @Override
    public Object[] map(Row row) {
        Field[] fields = rowMeta.getFields();
        // An entry whose alias matches no input field leaves null at its position.
        Object[] result = new Object[fieldAliasSelectFieldList.size()];
        // fieldAliasSelectFieldList 格式为 fieldName as newFieldName,字段格式需要解析下
        for (int i = 0; i < fieldAliasSelectFieldList.size(); i++) {
            String fieldAliasSelectField = fieldAliasSelectFieldList.get(i);
            String[] fieldAliasSelectFieldArr = fieldAliasSelectField.split(" as ");
            for (int j = 0; j < fields.length; j++) {
                Field field = fields[j];
                String alias = field.getAlias();
                // The first field with the matching alias wins, the same choice the merge function
                // makes in getResultRowMeta.
                if (alias.equals(fieldAliasSelectFieldArr[0])) {
                    result[i] = row.get(j);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        Field[] fields = rowMeta.getFields();
        Field[] resultFields = new Field[fieldAliasSelectFieldList.size()];
        // When aliases repeat, the first field is kept, so toMap does not fail on a duplicate key.
        Map<String, Field> fieldMap =
            Arrays.stream(fields).collect(Collectors.toMap(Field::getAlias, field -> field, (k1, k2) -> k1));
        // fieldAliasSelectFieldList 格式为 fieldName as newFieldName,字段格式需要解析下
        for (int i = 0; i < fieldAliasSelectFieldList.size(); i++) {
            String fieldAliasSelectField = fieldAliasSelectFieldList.get(i);
            String[] fieldAliasSelectFieldArr = fieldAliasSelectField.split(" as ");
            Field field = fieldMap.get(fieldAliasSelectFieldArr[0]);
            if (field != null) {
                // For "name as empName", the output field is called empName and keeps the type of
                // the input field whose alias is name.
                resultFields[i] = new Field(fieldAliasSelectFieldArr[1], field.getDataType());
            }
        }
        return new RowMeta(resultFields);
    }
}
