package kd.hr.hbp.common.model.complexobj.labelandreport;

/**
 * 实体关联关系
 */
public class EntityRelationCommonBo {
}
