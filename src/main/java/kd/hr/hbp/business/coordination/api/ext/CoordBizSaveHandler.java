package kd.hr.hbp.business.coordination.api.ext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.model.CoordBizContext;

/**
 * 业务数据保存扩展点
 *
 */
public interface CoordBizSaveHandler {

    /**
     * Saves business data given old objects and new field-value maps, each keyed by string, plus
     * the verification bill and context; returns a result map.
     */
    Map<String, Object> handle(Map<String, DynamicObject> oldHashMap,
                               Map<String, Map<String, Object>> newHashMap,
                               DynamicObject verifBill,
                               CoordBizContext context);
}
