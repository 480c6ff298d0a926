/*
 * An identity map step that passes each row through unchanged and reports the row meta given at
 * construction as its result layout.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 把关联结果转成普通数据集：行原样带出，结果的行元数据为给定的行元数据
 */
public class JoinDataSetRowMetaFunction extends MapFunction {

    private static final long serialVersionUID = 3547713602338612390L;

    private final RowMeta rowMeta;

    public JoinDataSetRowMetaFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // The given row meta must describe these rows' columns, since nothing is reshaped.
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
