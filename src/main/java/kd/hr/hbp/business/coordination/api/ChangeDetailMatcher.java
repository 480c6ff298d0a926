package kd.hr.hbp.business.coordination.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extension.ExtensionFactory;
import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.hr.hbp.business.coordination.model.EntityMetaInfo;

/**
 * 管理数据匹配器接口
 */
public interface ChangeDetailMatcher {

    ExtensionFactory<ChangeDetailMatcher> FACTORY =
            ExtensionFactory.getExtensionFacotry(ChangeDetailMatcher.class);

    /**
     * 获取实例
     *
     * @param matcherName the name of the instance
     * @return instance else null when not found
     */
    static ChangeDetailMatcher byName(String matcherName) {
        try {
            return (ChangeDetailMatcher) FACTORY.getExtension(matcherName);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * 匹配已存在记录
     * @param records already exist record
     * @param chgRecord coordination record
     * @return change detail record
     */
    DynamicObject match(List<DynamicObject> records, DynamicObject chgRecord);

    /**
     * 填充人事业务数据
     *
     * @param newRecord     需要填充的数据
     * @param entityNumber  实体编码
     * @param filledFields  被主档填充的字段
     * @param coordContext  缓存
     */
    void fillDataFormMasterData(List<Map<String, Object>> newRecord,
                                                String entityNumber, Set<String> filledFields, CoordContext coordContext);

    default EntityMetaInfo metaInfo(String entityNumber) {

        EntityMetaInfo metaInfo = new EntityMetaInfo();
        metaInfo.setEntityNumber(entityNumber);
        LocaleString displayName = EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName();
        if(displayName!=null){
            metaInfo.setEntityName(displayName.getLocaleValue());
        }

        return metaInfo;
    }
}
