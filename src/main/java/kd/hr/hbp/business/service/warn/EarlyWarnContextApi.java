/*
 * Bundles everything about one early-warning run that a receiver service may need: the scheme, the
 * scene, the log id, the joined entities, the query fields, the result data set and a total. The
 * constructor fills every field except bodyList. bodyList stays null until setBodyList is called,
 * and all fields can be replaced through their setters afterwards.
 */
package kd.hr.hbp.business.service.warn;

import java.io.Serializable;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class EarlyWarnContextApi implements Serializable {
    private static final long serialVersionUID = 659853253037966086L;

    private DynamicObject warnScheme;

    private DynamicObject warnScene;

    /**
     * A primitive, so this holds 0 rather than null when no log id is given.
     */
    private long earlyWarnLogId;


    private List<JoinEntityCommonBo> warnEntityList;

    private List<QueryFieldCommonBo> queryFieldList;


    /**
     * The constructor does not set this field, so readers must expect null unless a caller has set
     * it explicitly.
     */
    private List<Row> bodyList;

    private DataSet dataSet;

    /**
     * A boxed Long, so unlike earlyWarnLogId it can be null when no total is known.
     */
    private Long total;

    @ExcludeFromJacocoGeneratedReport
    public EarlyWarnContextApi(DynamicObject warnScheme,DynamicObject warnScene,long earlyWarnLogId,List<JoinEntityCommonBo> warnEntityList,List<QueryFieldCommonBo> queryFieldList,DataSet dataSet, Long total){
        this.warnScheme=warnScheme;
        this.warnScene = warnScene;
        this.earlyWarnLogId = earlyWarnLogId;
        this.warnEntityList = warnEntityList;
        this.queryFieldList = queryFieldList;
        this.dataSet = dataSet;
        this.total = total;
    }

    @ExcludeFromJacocoGeneratedReport
    public DynamicObject getWarnScheme() {
        return warnScheme;
    }
    @ExcludeFromJacocoGeneratedReport
    public void setWarnScheme(DynamicObject warnScheme) {
        this.warnScheme = warnScheme;
    }
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject getWarnScene() {
        return warnScene;
    }
    @ExcludeFromJacocoGeneratedReport
    public void setWarnScene(DynamicObject warnScene) {
        this.warnScene = warnScene;
    }
    @ExcludeFromJacocoGeneratedReport
    public long getEarlyWarnLogId() {
        return earlyWarnLogId;
    }
    @ExcludeFromJacocoGeneratedReport
    public void setEarlyWarnLogId(long earlyWarnLogId) {
        this.earlyWarnLogId = earlyWarnLogId;
    }
    @ExcludeFromJacocoGeneratedReport
    public List<JoinEntityCommonBo> getWarnEntityList() {
        return warnEntityList;
    }
    @ExcludeFromJacocoGeneratedReport
    public void setWarnEntityList(List<JoinEntityCommonBo> warnEntityList) {
        this.warnEntityList = warnEntityList;
    }
    @ExcludeFromJacocoGeneratedReport
    public List<QueryFieldCommonBo> getQueryFieldList() {
        return queryFieldList;
    }
    @ExcludeFromJacocoGeneratedReport
    public void setQueryFieldList(List<QueryFieldCommonBo> queryFieldList) {
        this.queryFieldList = queryFieldList;
    }
    @ExcludeFromJacocoGeneratedReport
    public List<Row> getBodyList() {
        return bodyList;
    }
    @ExcludeFromJacocoGeneratedReport
    public void setBodyList(List<Row> bodyList) {
        this.bodyList = bodyList;
    }
    @ExcludeFromJacocoGeneratedReport
    public DataSet getDataSet() {
        return dataSet;
    }
    @ExcludeFromJacocoGeneratedReport
    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }
    @ExcludeFromJacocoGeneratedReport
    public Long getTotal() {
        return total;
    }
    @ExcludeFromJacocoGeneratedReport
    public void setTotal(Long total) {
        this.total = total;
    }
}
