/*
 * Converts a label or report definition (entities, query fields, relations and filters) into a
 * complex-object query context. The main entity becomes the query root. Each relation becomes a
 * join whose entity numbers are looked up by alias in the entity list. Each query field is queried
 * under its own alias. The caller's filter list is copied into a new list, so later changes to
 * that list do not reach the context.
 */
package kd.hr.hbp.common.util.labelandreport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * 标签与报表的实体、字段、关联关系转为复杂对象查询上下文
 */
public class ComplexObjTransferUtil {

    /**
     * 主实体（类型 "main"）为查询实体，每个关联关系转为一个连接，每个查询字段按别名查询；
     * 没有主实体或没有查询字段时返回 null
     */
    public static HRComplexObjContext transferToComplexObjContext(List<JoinEntityCommonBo> joinEntityList, List<QueryFieldCommonBo> queryFieldList,
                                                                  List<EntityRelationCommonBo> entityRelationList, List<QFilter> qFilterList) {
        // The first entity typed main is used; any later one is reachable only as a join side.
        JoinEntityCommonBo mainEntity = joinEntityList.stream().filter(joinEntity -> "main".equals(joinEntity.getType())).findFirst().orElse(null);
        if (mainEntity == null || queryFieldList.isEmpty()) {
            return null;
        }
        // When two entities share an alias the later one wins. An alias missing from the list
        // gives a null entity number in the join.
        Map<String, String> aliasToNumber = joinEntityList.stream()
                .collect(Collectors.toMap(JoinEntityCommonBo::getEntityAlias, JoinEntityCommonBo::getEntityNumber, (x, y) -> y));
        List<HRComplexObjJoinRelation> joinRelationList = new ArrayList<>(entityRelationList.size());
        for (EntityRelationCommonBo relation : entityRelationList) {
            List<HRComplexObjConditionRow> conditionRows = new ArrayList<>(2);
            // 关联条件 "左字段 = 右字段"，多个以 and 连接
            for (String condition : relation.getJoinCondition().split("(?i)\\s+and\\s+")) {
                String[] items = condition.split("=");
                conditionRows.add(new HRComplexObjConditionRow(items[0].trim(), items[1].trim(), true));
            }
            HRComplexObjJoinRelation joinRelation = new HRComplexObjJoinRelation(aliasToNumber.get(relation.getEntityAlias()), relation.getEntityAlias(),
                    aliasToNumber.get(relation.getRelEntityAlias()), relation.getRelEntityAlias(), conditionRows);
            joinRelation.setJoinType(relation.getJoinType());
            joinRelationList.add(joinRelation);
        }
        List<HRComplexObjFieldInfo> fieldInfoList = queryFieldList.stream()
                .map(queryField -> new HRComplexObjFieldInfo(queryField.getFieldAlias(), "1", queryField.getFieldAlias(), null, null))
                .collect(Collectors.toList());
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber(mainEntity.getEntityNumber());
        context.setVirtualEntity(false);
        context.setQueryMode("1");
        context.setJoinRelationList(joinRelationList);
        context.setComplexObjFieldInfoList(fieldInfoList);
        // The grouping and both sorting lists are set to empty lists rather than left null.
        context.setGroupFieldList(new ArrayList<>());
        context.setQfilterList(qFilterList == null ? new ArrayList<>() : new ArrayList<>(qFilterList));
        context.setSortFieldInfoList(new ArrayList<>());
        context.setColumnSortFieldInfoList(new ArrayList<>());
        return context;
    }
}
