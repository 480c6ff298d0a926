/*
 * Declares lookups for timeline entities. Entity configuration is fetched by name, either in a
 * plain form or in a form that throws when the entity is missing. Timespan records are fetched
 * either by a list of logical-key maps or by an ORM QFilter.
 */
package kd.hr.hbp.business.service.timeline;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public interface ITimelineService {

    /**
     * 获取动态实体配置
     */
    TimelineEntityConf getEntityConfig(String entityName);

    /**
     * 获取动态实体配置，不存在抛出异常
     */
    TimelineEntityConf getEntityConfWithException(String entityName);

    /**
     * 根据逻辑主键查询数据
     */
    List<DynamicObject> queryTimespanByLogicKey(String logicEntityName, List<Map<String, Object>> logicKeys);

    /**
     * 根据过滤条件查询数据
     */
    List<DynamicObject> queryTimespanByQFilter(String entityNumber, QFilter qFilter);
}
