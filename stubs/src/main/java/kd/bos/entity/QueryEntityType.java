/* Stand-in for the host's QueryEntityType: a query over a main entity, whose fields it reads. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;

public class QueryEntityType extends MainEntityType {
    private String entityName;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    /** Number of the main entity the query reads. */
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** The entity the query's list edits: its main entity. */
    public String getEditEntityName() {
        return entityName;
    }

    /** The alias of the main entity inside the query: its number. */
    public String getEditEntityAliasName() {
        return entityName;
    }

    /** The joined entities, from the definition's "joins". */
    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    /** One relation per join, its rows from the join's "on" ("a = b and c = d"). */
    public List<QuerySourceJoinRelation> getJoinRelations() {
        return joinRelations;
    }

    /** The fields the query selects, from the definition's "select". */
    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /** The entities the query joins besides its main entity; a query here reads its main entity only. */
    public List<DynamicObjectType> getAllJoinEntityType() {
        return new ArrayList<>();
    }
}
