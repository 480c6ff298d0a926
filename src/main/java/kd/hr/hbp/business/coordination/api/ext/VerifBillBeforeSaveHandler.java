package kd.hr.hbp.business.coordination.api.ext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.hr.hbp.business.coordination.model.VerifBillStageEnum;

/**
 * 保存核对单前处理扩展点
 *
 */
public interface VerifBillBeforeSaveHandler {

    /**
     * 保存核对单前的处理
     *
     * @param verifBills       即将入库的核对单
     * @param verifBillStage   核对单所属阶段
     * @param context          主流程的上下文
     * @return 返回额外信息，以特定的字段名为key, 字段值为value
     */
    Map<String, Object> beforeSave(DynamicObject[] verifBills, VerifBillStageEnum verifBillStage, CoordContext context);

}
