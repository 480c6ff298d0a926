/*
 * Return payload for enable and disable, with only the common return fields.
 */
package kd.hr.hbp.common.model.history.param;

/**
 * 历史模型启用停用返回数据
 */
public class HisEnableDisableReturnData extends HisBaseReturnData {

    private static final long serialVersionUID = 1L;
}
