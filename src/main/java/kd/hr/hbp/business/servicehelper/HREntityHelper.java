package kd.hr.hbp.business.servicehelper;

import kd.bos.entity.EntityMetadataCache;

/**
 * HR 实体元数据辅助类。
 */
public class HREntityHelper {

    /**
     * 实体的主表名
     *
     * @param entityNumber 实体编码
     * @return 表名
     */
    public static String getTableName(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getAlias();
    }
}
