package kd.hr.hbp.business.service.query.model.mulbasedata;

import java.util.List;

/**
 * 多选基础数据中间表查询信息：路由、表名、字段名、主键与类型
 */
public class HRMulBaseDataQueryInfo {
    private String dbRouteKey;
    private String tableName;
    private String fieldName;
    private boolean iDLongType;
    private List<Object> pkList;
    private boolean baseDataPkLongType;

    public HRMulBaseDataQueryInfo(String dbRouteKey, String tableName, String fieldName, boolean iDLongType, List<Object> pkList, boolean baseDataPkLongType) {
        this.dbRouteKey = dbRouteKey;
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.iDLongType = iDLongType;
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

    public boolean getIDLongType() {
        return iDLongType;
    }

    public List<Object> getPkList() {
        return pkList;
    }

    public boolean isBaseDataPkLongType() {
        return baseDataPkLongType;
    }
}
