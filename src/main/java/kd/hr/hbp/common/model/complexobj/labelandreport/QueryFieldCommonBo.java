package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

/**
 * 标签与报表的查询字段。
 */
public class QueryFieldCommonBo implements Serializable {
    private static final long serialVersionUID = 1L;
}
