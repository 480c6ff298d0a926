/*
 * Immutable holder for the keys of one multi-select base data entry row, all set in the
 * constructor and kept as untyped objects.
 */
package kd.hr.hbp.business.service.query.model.mulbasedata;

/**
 * 多选基础资料分录的一行：分录主键、所属数据主键、基础资料主键
 */
public class HRMulBaseData {

    private final Object pkId;

    private final Object fid;

    private final Object baseDataId;

    public HRMulBaseData(Object pkId, Object fid, Object baseDataId) {
        this.pkId = pkId;
        this.fid = fid;
        this.baseDataId = baseDataId;
    }
}
