/*
 * An immutable pair of a dimension value of any type and a flag for whether its subordinates are
 * included.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;

/**
 * 一个维度值与是否包含下级。
 */
public class DimValueSubInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    private final boolean containSub;

    public DimValueSubInfo(Object value, boolean containSub) {
        this.value = value;
        this.containSub = containSub;
    }

    public Object getValue() {
        return value;
    }

    public boolean isContainSub() {
        return containSub;
    }
}
