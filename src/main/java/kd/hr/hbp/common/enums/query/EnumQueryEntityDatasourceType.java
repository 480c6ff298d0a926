/*
 * Each constant's type string is the same as its name, KSQL or ES.
 */
package kd.hr.hbp.common.enums.query;

/**
 * 查询实体的数据源类型（发布信息 datasourcetype 的取值）
 */
public enum EnumQueryEntityDatasourceType {
    KSQL("KSQL"), ES("ES");

    private final String type;

    EnumQueryEntityDatasourceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
