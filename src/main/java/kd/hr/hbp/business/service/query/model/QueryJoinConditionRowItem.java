/*
 * Describes one join between a host entity A and a joined entity B by the pair of fields that must
 * be equal. It turns that description into the two platform objects a query needs: a JoinEntity
 * for the joined table and a QuerySourceJoinRelation holding the join condition. Instances are
 * built through getInstance, may then be tagged with a prefix and host entity, and are finally
 * asked for both objects.
 */
package kd.hr.hbp.business.service.query.model;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.hr.hbp.common.util.HRStringUtils;

public class QueryJoinConditionRowItem {

    private String entityANum;
    private String entityAlias;
    private String joinPropA;

    private String entityBNum;
    private String entityBAlias;
    private String joinPropB;

    private String baseDataPrex;

    private String hostEntity;

    /**
     * 创建关联项
     * @param entityANum A实体
     * @param entityAlias A别名
     * @param joinPropA A关联字段,比如 hrpi_emp.bizorg_e(当前表关联字段）
     * @param entityBNum B实体
     * @param entityBAlias B别名
     * @param joinPropB B关联字段, 比如 hrpi_org.id 或者 hrpi_org.number
     * @return 关联项
     */
    public static QueryJoinConditionRowItem getInstance(String entityANum, String entityAlias, String joinPropA,
                                            String entityBNum, String entityBAlias, String joinPropB){
        QueryJoinConditionRowItem rowItem = new QueryJoinConditionRowItem();
        rowItem.setEntityANum(entityANum);
        rowItem.setEntityAlias(entityAlias);
        rowItem.setJoinPropA(joinPropA);
        rowItem.setEntityBNum(entityBNum);
        rowItem.setEntityBAlias(entityBAlias);
        rowItem.setJoinPropB(joinPropB);
        return rowItem;
    }

    /**
     * B's number and alias name the joined table, joinPropB is B's own matching property, and
     * joinPropA is the foreign key on A that points to it.
     */
    public JoinEntity genJoinEntity(){
        JoinEntity joinEntity = new JoinEntity();
        joinEntity.setEntityName(getEntityBNum());
        joinEntity.setAlias(getEntityBAlias());
        joinEntity.setProperty(getJoinPropB());
        joinEntity.setFKProperty(getJoinPropA());
        return joinEntity;
    }

    /**
     * Always builds a left join with a single condition of the form fieldA = fieldB. Each side is
     * named by its alias when one is set, otherwise by its entity number. For example, an empty A
     * alias and a B alias of "QFBDJoinAlias_1" give a relation from entityANum to
     * "QFBDJoinAlias_1".
     */
    public QuerySourceJoinRelation genJoinRelation(){
        QuerySourceJoinRelation relation = new QuerySourceJoinRelation();
        relation.setJoinType("LeftJoin");
        relation.setEntityNumber(HRStringUtils.isEmpty(getEntityAlias()) ? getEntityANum() : getEntityAlias());
        relation.setRelEntityNumber(HRStringUtils.isEmpty(getEntityBAlias()) ? getEntityBNum() : getEntityBAlias());
        // Join properties are passed whole as identifiers, so they must already carry their alias
        // prefix, like "a.org.id" or "QFBDJoinAlias_1.id", as BDFilterTransJoinFunction builds
        // them.
        QSIdentifierExpr qsExprA = new QSIdentifierExpr(getJoinPropA());
        QSIdentifierExpr qsExprB = new QSIdentifierExpr(getJoinPropB());
        QSConditionRow qsConditionRow = new QSConditionRow();
        qsConditionRow.setCompareOp("=");
        qsConditionRow.setLogicOp("and");
        qsConditionRow.setLeftItem(qsExprA);
        qsConditionRow.setRightItem(qsExprB);
        relation.addCondition(qsConditionRow);
        return relation;
    }

    public String getEntityANum() {
        return entityANum;
    }

    public void setEntityANum(String entityANum) {
        this.entityANum = entityANum;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getJoinPropA() {
        return joinPropA;
    }

    public void setJoinPropA(String joinPropA) {
        this.joinPropA = joinPropA;
    }

    public String getEntityBNum() {
        return entityBNum;
    }

    public void setEntityBNum(String entityBNum) {
        this.entityBNum = entityBNum;
    }

    public String getEntityBAlias() {
        return entityBAlias;
    }

    public void setEntityBAlias(String entityBAlias) {
        this.entityBAlias = entityBAlias;
    }

    public String getJoinPropB() {
        return joinPropB;
    }

    public void setJoinPropB(String joinPropB) {
        this.joinPropB = joinPropB;
    }

    public String getBaseDataPrex() {
        return baseDataPrex;
    }

    public void setBaseDataPrex(String baseDataPrex) {
        this.baseDataPrex = baseDataPrex;
    }

    public String getHostEntity() {
        return hostEntity;
    }

    public void setHostEntity(String hostEntity) {
        this.hostEntity = hostEntity;
    }
}
