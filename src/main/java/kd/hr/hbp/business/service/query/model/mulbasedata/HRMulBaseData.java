package kd.hr.hbp.business.service.query.model.mulbasedata;

/**
 * 多选基础数据中间表的一行：行主键、所属单据主键、基础数据主键
 */
public class HRMulBaseData {
    private Object pkId;
    private Object fid;
    private Object fBaseDataId;

    public HRMulBaseData(Object pkId, Object fid, Object fBaseDataId) {
        this.pkId = pkId;
        this.fid = fid;
        this.fBaseDataId = fBaseDataId;
    }

    public Object getPkId() {
        return pkId;
    }

    public Object getFid() {
        return fid;
    }

    public Object getFBaseDataId() {
        return fBaseDataId;
    }
}
