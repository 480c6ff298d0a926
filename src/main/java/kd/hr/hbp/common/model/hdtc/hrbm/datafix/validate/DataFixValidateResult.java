/*
 * Serializable validation result with no fields beyond its fixed serialization version.
 */
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate;

import java.io.Serializable;

/**
 * 数据订正业务校验的结果。
 */
public class DataFixValidateResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
