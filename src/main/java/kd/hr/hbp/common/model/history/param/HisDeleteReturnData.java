/*
 * Return payload for deletes, with only the common return fields.
 */
package kd.hr.hbp.common.model.history.param;

/**
 * 历史模型删除返回数据
 */
public class HisDeleteReturnData extends HisBaseReturnData {

    private static final long serialVersionUID = 1L;
}
