/*
 * Return payload for immediate effect of pending versions, with only the common return fields.
 */
package kd.hr.hbp.common.model.history.param;

/**
 * 历史模型待生效版本立即生效返回数据
 */
public class HisEffectVersionReturnData extends HisBaseReturnData {

    private static final long serialVersionUID = 1L;
}
