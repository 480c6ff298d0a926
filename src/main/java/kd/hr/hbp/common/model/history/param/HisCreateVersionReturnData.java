/*
 * Return payload for version creation, adding nothing to the common return fields.
 */
package kd.hr.hbp.common.model.history.param;

/**
 * 历史模型生成版本返回数据
 */
public class HisCreateVersionReturnData extends HisBaseReturnData {

    private static final long serialVersionUID = 1L;
}
