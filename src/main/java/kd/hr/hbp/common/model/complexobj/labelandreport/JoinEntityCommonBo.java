/*
 * Serializable bean naming one entity in a label or report query by number and alias. It also
 * holds the entity's type code and the EntityRelationCommonBo that links it to another entity.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

/**
 * 标签与报表的关联实体。
 */
public class JoinEntityCommonBo implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized instances stay readable across compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 实体类型，"main" 为主实体
     */
    private String type;
    private String entityNumber;
    private String entityAlias;
    /**
     * Stored by reference. It carries the alias pair, the join type and the join condition text
     * for this entity.
     */
    private EntityRelationCommonBo entityRelation;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public EntityRelationCommonBo getEntityRelation() {
        return entityRelation;
    }

    public void setEntityRelation(EntityRelationCommonBo entityRelation) {
        this.entityRelation = entityRelation;
    }
}
