package kd.hr.hbp.common.model.complexobj.labelandreport;

/**
 * 关联实体
 */
public class JoinEntityCommonBo {
    private EntityRelationCommonBo entityRelation;

    public EntityRelationCommonBo getEntityRelation() {
        return entityRelation;
    }
}
