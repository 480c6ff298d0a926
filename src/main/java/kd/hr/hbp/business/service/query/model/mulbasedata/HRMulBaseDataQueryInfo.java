/*
 * Immutable parameters for reading a multi-select base data entry table: route, table, owner
 * column, key list, and two flags that tell whether the owner keys and the base data keys are long
 * values.
 */
package kd.hr.hbp.business.service.query.model.mulbasedata;

import java.util.List;

/**
 * 多选基础资料查询信息：多选基础资料分录表所在路由、表名、关联主键字段、主键类型及主键集合
 */
public class HRMulBaseDataQueryInfo {

    private final String dbRouteKey;

    private final String tableName;

    /** 分录表中指向所属数据的字段 */
    private final String fieldName;

    private final boolean idLongType;

    /**
     * Stored as the passed list, so later changes by the caller show through getPkList.
     */
    private final List<Object> pkList;

    private final boolean baseDataPkLongType;

    public HRMulBaseDataQueryInfo(String dbRouteKey, String tableName, String fieldName, boolean idLongType,
            List<Object> pkList, boolean baseDataPkLongType) {
        this.dbRouteKey = dbRouteKey;
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.idLongType = idLongType;
        this.pkList = pkList;
        this.baseDataPkLongType = baseDataPkLongType;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isIDLongType() {
        return idLongType;
    }

    public List<Object> getPkList() {
        return pkList;
    }

    public boolean isBaseDataPkLongType() {
        return baseDataPkLongType;
    }
}
