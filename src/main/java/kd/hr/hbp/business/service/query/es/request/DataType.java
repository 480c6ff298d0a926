/*
 * Enumerates the field types written to Elasticsearch mappings, and turns loose type names from
 * callers into them.
 */
package kd.hr.hbp.business.service.query.es.request;

import kd.bos.exception.KDBizException;

/**
 * ES字段类型
 *
 */
public enum DataType {

    TEXT("text"),
    KEYWORD("keyword"),
    LONG("long"),
    DATE("date"),
    INTEGER("integer"),
    DOUBLE("double"),
    NULL("null"),
    FLOAT("float");

    /**
     * 类型名称
     */
    private final String esType;

    DataType(String esType) {
        this.esType = esType;
    }

    /**
     * 根据类型名称生成类型对象
     *
     * @param type 类型名称
     * @return 类型对象
     */
    public static DataType parseDataType(String type) {
        // A null type throws NullPointerException from the string switch. "string" becomes TEXT,
        // "datetime" becomes DATE, and both "float" and "double" become DOUBLE, so FLOAT and NULL
        // are never returned here. Any other name raises KDBizException.
        switch (type) {
            case "string":
            case "text":
                return TEXT;
            case "keyword":
                return KEYWORD;
            case "long":
                return LONG;
            case "integer":
                return INTEGER;
            case "datetime":
            case "date":
                return DATE;
            case "float":
            case "double":
                return DOUBLE;
            default:
                throw new KDBizException("Unsupported data type: " + type + '.');
        }
    }

    /**
     * 获取类型名称
     *
     * @return 类型名称
     */
    public String getEsType() {
        return esType;
    }
}
