/*
 * Metadata helpers for transfer configuration. They turn an entity number into its main entity
 * type, check entity existence through its metadata id, and group field values from row data by
 * base-data entity number. buildEntityIdValMap relies on EntityFieldUtils.getFieldValueByPropName
 * to collect values across entry levels.
 */
package kd.hr.hbp.business.init.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 传输配置的公共方法
 *
 */
public class TransferConfigItemHelper {

    /**
     * 获取实体类型:QueryEntityType转换成MainEntityType
     *
     * @param number
     * @return
     */
    public static MainEntityType getMainEntityType(String number) {
        // A QueryEntityType from the cache is replaced by its underlying main entity type, unlike
        // EntityFieldUtils.getMainEntityType.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType) mainType;
            return queryType.getMainEntityType();
        }
        return mainType;
    }

    /**
     * 判断实体是否存在
     *
     * @param number
     * @return boolean
     */
    public static boolean isExist(String number) {
        // An entity counts as existing when a non-empty id is found for its number in the Entity
        // metadata category.
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
        return HRStringUtils.isNotEmpty(id);
    }

    /**
     * 构建基础资料实体-属性值集合
     *
     * @param rowDataBoList       数据包列表
     * @param fieldRelBaseEntityMap 单据属性-基础资料
     * @see kd.hr.hbp.business.init.model.transfer.RowDataBean
     */
    public static Map<String, List<Object>> buildEntityIdValMap(List<RowDataBean> rowDataBoList,
                                                                Map<String, String> fieldRelBaseEntityMap) {

        // Both arguments must be non-null, since they are iterated directly.
        Map<String, List<Object>> entityIdMap = new HashMap<>(16);

        for (Map.Entry<String, String> entry : fieldRelBaseEntityMap.entrySet()) {
            String fieldNumber = entry.getKey();
            String baseEntityNumber = entry.getValue();

            // Only the last path segment is kept, for example "entry.field" becomes "field".
            // Fields with that name at any entry level then all match.
            if (fieldNumber.contains(".")) {
                String[] fileNumberArr = fieldNumber.split("\\.");
                fieldNumber = fileNumberArr[fileNumberArr.length - 1];
            }
            List<Object> proValList = new ArrayList<>(10);
            String finalFieldNumber = fieldNumber;
            // Each row's field list is searched, and values from all rows go into one list for
            // this field.
            rowDataBoList.forEach(
                    bean -> EntityFieldUtils.getFieldValueByPropName(bean.getFieldBeanList(), finalFieldNumber, proValList)
            );

            // Several fields can map to the same base entity. The first list is stored, and later
            // ones are appended to it. For example, x and y both mapped to "bd_a" give x's values
            // followed by y's, in map iteration order.
            List<Object> existValList = entityIdMap.putIfAbsent(baseEntityNumber, proValList);
            if (existValList != null) {
                existValList.addAll(proValList);
            }
        }

        return entityIdMap;
    }

}
