/*
 * Merges extra join entities, join relations and select fields into an existing QueryEntityInfo.
 * For each of the three lists, a new list is built from the current getter's result, extended, and
 * passed back through the matching setter. Entity names of the appended joins are added to the set
 * returned by getAllEntityNames.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;

/**
 * 查询实体信息常用工具类
 *
 */
public class QueryEntityInfoHelper {

    /**
     * 新增关联实体
     *
     * @param queryEntityInfo
     * @param appendJoinEntitys
     * @param appendJoinRelations
     * @param appendSelectFields
     */
    public static void appendJoinEntitys(QueryEntityInfo queryEntityInfo,
                                         List<JoinEntity> appendJoinEntitys,
                                         List<QuerySourceJoinRelation> appendJoinRelations,
                                         List<QuerySelectField> appendSelectFields) {
        // Nothing changes when no join entities are appended, even if appendJoinRelations or
        // appendSelectFields are non-empty.
        if (appendJoinEntitys.size() > 0) {
            // 扩展关联实体和关联关系
            List<JoinEntity> joinEntityList = new ArrayList<>(queryEntityInfo.getQueryJoinEntitys());
            joinEntityList.addAll(appendJoinEntitys);
            queryEntityInfo.setJoinEntitys(joinEntityList);
            List<QuerySourceJoinRelation> joinRelationList =
                    new ArrayList<>(queryEntityInfo.getQueryJoinRelations());
            joinRelationList.addAll(appendJoinRelations);
            queryEntityInfo.setJoinRelations(joinRelationList);
            List<QuerySelectField> querySelectFieldList =
                    new ArrayList<>(queryEntityInfo.getQuerySelectFields());
            // Select fields are deduplicated by alias. An appended field is dropped if its alias
            // is already selected or repeats an earlier appended alias, so the first one wins.
            // Join entities and relations get no such check.
            Set<String> fieldCache = querySelectFieldList.stream()
                    .map(QuerySelectField::getAlias)
                    .collect(Collectors.toSet());
            for (QuerySelectField appendSelectField : appendSelectFields) {
                if (fieldCache.contains(appendSelectField.getAlias())) {
                    continue;
                }
                fieldCache.add(appendSelectField.getAlias());
                querySelectFieldList.add(appendSelectField);
            }
            queryEntityInfo.setSelectFields(querySelectFieldList);
            // Names are collected into a set first, so several appended joins on the same entity
            // add its name once.
            queryEntityInfo.getAllEntityNames()
                    .addAll(appendJoinEntitys.stream().map(JoinEntity::getEntityName).collect(Collectors.toSet()));
        }
    }
}
