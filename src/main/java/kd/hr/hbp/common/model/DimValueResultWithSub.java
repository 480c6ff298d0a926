/*
 * Like DimValueResult, but each permitted value is a DimValueSubInfo that also says whether sub
 * values are included.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * 用户在一个维度上有权限的值，每个值带是否包含下级。
 */
public class DimValueResultWithSub implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean all;

    private final List<DimValueSubInfo> dimValues;

    public DimValueResultWithSub(boolean all, List<DimValueSubInfo> dimValues) {
        this.all = all;
        this.dimValues = dimValues;
    }

    public boolean isAll() {
        return all;
    }

    public List<DimValueSubInfo> getDimValues() {
        return dimValues;
    }
}
