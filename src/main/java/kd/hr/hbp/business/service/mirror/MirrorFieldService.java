/*
 * Declares the service for fetching an entity's mirror field configurations, optionally narrowed
 * to those with operation or event writeback, and for turning data objects into writeback data for
 * one configuration. Callers get the shared instance through getInstance, which is backed by a
 * single MirrorFieldServiceImpl.
 */
package kd.hr.hbp.business.service.mirror;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface MirrorFieldService {
    /**
     * 根据实体标识，操作标识，获取需要回写的被引用镜像字段
     * @param entityNumber, operationKey
     * @return List[MirrorFieldConfig] 镜像字段信息
     */
    List<MirrorFieldConfig> getEnableWritebackConfigsByOp(String entityNumber, String operationKey);

    /**
     * 根据实体标识，获取通过事件回写的被引用镜像字段
     * @param entityNumber
     * @return List[MirrorFieldConfig] 镜像字段信息
     */
    List<MirrorFieldConfig> getEnableWritebackConfigsByEvent(String entityNumber);

    List<MirrorFieldConfig> getMirrorFieldConfigs(String entityNumber);

    List<MirrorFieldConfig> getValidatedEnableWritebackConfigsByOp(String entityNumber, String operationKey);

    List<MirrorFieldConfig> getValidatedEnableWritebackConfigsByEvent(String entityNumber);

    MirrorWritebackData buildWritebackData(List<DynamicObject> dataObjects, MirrorFieldConfig config);

    /**
     * Returns the same object on every call. It is created when SingletonHolder is first used, and
     * class initialization guarantees that happens only once, even across threads.
     */
    static MirrorFieldService getInstance() {
        return MirrorFieldService.SingletonHolder.INSTANCE;
    }

    public static class SingletonHolder {
        private static final MirrorFieldService INSTANCE = new MirrorFieldServiceImpl();

        private SingletonHolder() {
        }
    }

}
