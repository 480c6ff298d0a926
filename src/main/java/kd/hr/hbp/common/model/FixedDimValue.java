package kd.hr.hbp.common.model;

import java.io.Serializable;

/**
 * 动态条件解析出的固定维度范围，动态条件解析接口的返回元素。
 */
public class FixedDimValue implements Serializable {

    private static final long serialVersionUID = 1L;
}
