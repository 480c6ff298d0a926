/* Stand-in for the host's QuerySourceJoinRelation: how a query entity joins one entity (by alias). */
package kd.bos.entity.mulentities;

import java.util.ArrayList;
import java.util.List;

public class QuerySourceJoinRelation {
    private Object id;
    private String entityNumber;
    private String relEntityNumber;
    private String joinType;
    private final List<QSConditionRow> condition = new ArrayList<>();

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getRelEntityNumber() {
        return relEntityNumber;
    }

    public void setRelEntityNumber(String relEntityNumber) {
        this.relEntityNumber = relEntityNumber;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public List<QSConditionRow> getCondition() {
        return condition;
    }

    public void addCondition(QSConditionRow row) {
        condition.add(row);
    }
}
