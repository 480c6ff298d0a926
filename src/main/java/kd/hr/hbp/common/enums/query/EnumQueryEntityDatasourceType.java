package kd.hr.hbp.common.enums.query;

/**
 * EnumQueryEntityDatasourceType
 */
public enum EnumQueryEntityDatasourceType {
    ES, KSQL;
}
