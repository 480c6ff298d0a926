/*
 * Describes one join between two entities, A and B, and turns it into the query model's condition
 * row or join relation. Callers build it through getInstance, may call setSwop, and then call
 * genJoinConditionRow or genJoinRelation. Both generators read the swop flag each time they run,
 * so the flag has to be set before they are called. When swop is true, B's side comes first in the
 * output.
 */
package kd.hr.hbp.business.service.complexobj.model;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 多实体关联时具体根据什么字段进行关联
 */
public class JoinConditionRowItem {
    /**
     * 第一个实体
     */
    private String entityANum;
    /**
     * 第一个实体别名
     */
    private String entityAlias;
    /**
     * 对比查询实体A实体的字段
     */
    private String joinPropA;
    /**
     * 第二个实体
     */
    private String entityBNum;
    /**
     * 第二个实体别名
     */
    private String entityBAlias;
    /**
     * 对比查询实体B的字段
     */
    private String joinPropB;
    /**
     * 字段前缀（如果没有则为空）；若A、B中一个为带前缀的基础资料，则字段前缀不为空
     */
    private String baseDataPrex;
    /**
     * 主实体
     */
    private String hostEntity;
    /**
     * A、B是否交换
     */
    private boolean swop;

    /**
     * Fills only the six entity, alias and property fields. baseDataPrex and hostEntity stay null,
     * and swop stays false, so A is on the left until setSwop(true) is called.
     */
    public static JoinConditionRowItem getInstance(String entityANum, String entityAlias, String joinPropA,
        String entityBNum, String entityBAlias, String joinPropB) {
        JoinConditionRowItem rowItem = new JoinConditionRowItem();
        rowItem.setEntityANum(entityANum);
        rowItem.setEntityAlias(entityAlias);
        rowItem.setJoinPropA(joinPropA);
        rowItem.setEntityBNum(entityBNum);
        rowItem.setEntityBAlias(entityBAlias);
        rowItem.setJoinPropB(joinPropB);
        return rowItem;
    }

    /**
     * 生成ConditionRow，将A、B实体关联的条件视作等式条件（交换时B在前）
     */
    public HRComplexObjConditionRow genJoinConditionRow() {
        // With swop, the row is (joinPropB, joinPropA, true); without it, the row is (joinPropA,
        // joinPropB, true). Only the operand order changes.
        if (isSwop()) {
            return new HRComplexObjConditionRow(getJoinPropB(), getJoinPropA(), true);
        }
        return new HRComplexObjConditionRow(getJoinPropA(), getJoinPropB(), true);
    }

    /**
     * 生成JoinRelation，将A、B实体关联的条件视作等式条件（交换时B在前），别名为空时以实体编码作为别名
     */
    public HRComplexObjJoinRelation genJoinRelation() {
        // The list always holds exactly one equality row; 10 is just its initial capacity.
        List<HRComplexObjConditionRow> secondConditionRows = new ArrayList<>(10);
        HRComplexObjJoinRelation joinRelation;
        // When swopped, B's number and alias are passed first and A's second, matching the operand
        // order of the row.
        if (isSwop()) {
            secondConditionRows.add(new HRComplexObjConditionRow(getJoinPropB(), getJoinPropA(), true));
            joinRelation = new HRComplexObjJoinRelation(getEntityBNum(), getEntityBAlias(), getEntityANum(),
                getEntityAlias(), secondConditionRows);
        } else {
            secondConditionRows.add(new HRComplexObjConditionRow(getJoinPropA(), getJoinPropB(), true));
            joinRelation = new HRComplexObjJoinRelation(getEntityANum(), getEntityAlias(), getEntityBNum(),
                getEntityBAlias(), secondConditionRows);
        }
        // If the relation's own alias is null or empty according to HRStringUtils, the relation's
        // entity number is used in its place. A pair built with no alias still gets a non-empty
        // alias this way. The second entity's alias is not touched here.
        if (HRStringUtils.isEmpty(joinRelation.getEntityAlias())) {
            joinRelation.setEntityAlias(joinRelation.getEntityNumber());
        }
        return joinRelation;
    }

    public boolean isSwop() {
        return swop;
    }

    /**
     * Has no effect on objects already produced by the gen methods; it changes only the output of
     * later calls.
     */
    public void setSwop(boolean swop) {
        this.swop = swop;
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
