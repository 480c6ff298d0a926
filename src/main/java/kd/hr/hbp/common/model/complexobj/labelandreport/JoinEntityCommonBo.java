package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

/**
 * 标签与报表的关联实体。
 */
public class JoinEntityCommonBo implements Serializable {
    private static final long serialVersionUID = 1L;
}
