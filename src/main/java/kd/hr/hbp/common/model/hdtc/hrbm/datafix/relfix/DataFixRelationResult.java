/*
 * Serializable result holder that declares no state beyond its fixed serialization version.
 */
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix;

import java.io.Serializable;

/**
 * 数据订正关联关系修复结果（扩展服务 rollback 的默认返回）。
 */
public class DataFixRelationResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
