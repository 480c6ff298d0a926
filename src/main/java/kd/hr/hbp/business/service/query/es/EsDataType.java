/*
 * Maps each constant to the Elasticsearch type name that toString returns, for use in mapping
 * JSON. getTypeOf looks a type up case-insensitively by constant name, sends "string" to TEXT, and
 * returns null for unknown names.
 */
package kd.hr.hbp.business.service.query.es;

public enum EsDataType {
    STRING("string"), TEXT("text"), KEYWORD("keyword"), NESTED("nested"), DATE("date"), BOOLEAN("boolean"), LONG("long"), SHORT("short"), BYTE("byte"), INTEGER("integer"), FLOAT("float"), DOUBLE("double"), RANGE("range"),
    OBJECT("object"), ARRAY("array"), ATTACHMENT("attachment"), COMPLETION("completion");

    private String esType;

    EsDataType(String esType) {
        this.esType = esType;
    }

    @Override
    public String toString() {
        return this.esType;
    }

    public static EsDataType getTypeOf(String properTyType) {
        //兼容HRMP自定义类型
        if(STRING.name().equalsIgnoreCase(properTyType)){
            return TEXT;
        }
        EsDataType[] types = EsDataType.values();
        for (EsDataType type : types) {
            if (type.name().equalsIgnoreCase(properTyType)) {
                return type;
            }
        }
        return null;
    }
}
