/*
 * An immutable answer for one dimension: the all flag plus the permitted values, stored as they
 * were passed in.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * 用户在一个维度上有权限的值：是否全部，否则为维度值。
 */
public class DimValueResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean all;

    private final List<Object> dimValues;

    public DimValueResult(boolean all, List<Object> dimValues) {
        this.all = all;
        this.dimValues = dimValues;
    }

    public boolean isAll() {
        return all;
    }

    public List<Object> getDimValues() {
        return dimValues;
    }
}
