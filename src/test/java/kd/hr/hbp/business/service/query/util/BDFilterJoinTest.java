/*
 * Checks how a query entity's base-data filters and sorts become joins. trans rewrites a filter on
 * a field of referenced base data, such as dept.name or o.dept.number, to a new QFBDJoinAlias_n
 * alias and adds the join to the QueryEntityInfo it is given. OrderByTransHelper can then reuse
 * that join. The entity's own fields and id fields are left as written. conditionTrans resolves
 * both sides of a join condition to real tables and refuses unknown fields.
 */
package kd.hr.hbp.business.service.query.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;
import kd.hr.hbp.business.service.query.model.QueryJoinEntityRelation;

/** Base-data filters and sorts of a list query turned into joins of its query entity. */
class BDFilterJoinTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void baseDataFiltersAndSortsBecomeJoins() {
        // The info collects the joins that trans adds, so each test builds its own.
        QueryEntityInfo info = new QueryEntityInfo("test_kqquery");
        MainEntityTypeUtil util = new MainEntityTypeUtil();
        QFilter[] filters = {new QFilter("dept.name", "=", "Finance"), new QFilter("o.dept.number", "=", "D01"),
                new QFilter("number", "=", "P1"), new QFilter("dept.id", "=", 1L)};

        // Aliases are numbered in filter order from 0, so dept.name gets _0 and o.dept.number gets
        // _1. The plain field number and dept.id need no join and keep their names.
        QFilter[] joined = BDFilterTransJoinUtil.trans(info, filters, util);

        assertEquals("QFBDJoinAlias_0.name", joined[0].getProperty());
        assertEquals("QFBDJoinAlias_1.number", joined[1].getProperty());
        assertEquals("number", joined[2].getProperty());
        assertEquals("dept.id", joined[3].getProperty());
        // the caller's filters stay as they were
        assertEquals("dept.name", filters[0].getProperty());
        List<String> aliases = info.getQueryJoinEntitys().stream().map(JoinEntity::getAlias).collect(Collectors.toList());
        // After the two rewrites the info holds three join entities.
        assertEquals(3, aliases.size(), aliases.toString());
        // The relation at index 2 is the join added for o.dept; it hangs off entity o through
        // o.dept.id.
        QuerySourceJoinRelation orgDept = info.getQueryJoinRelations().get(2);
        assertEquals("o", orgDept.getEntityNumber());
        assertEquals("o.dept.id", orgDept.getCondition().get(0).getLeftItem().toString());
        // The new alias's id is also added to the select fields.
        assertTrue(info.getQuerySelectFields().stream().map(QuerySelectField::getAlias)
                .anyMatch("QFBDJoinAlias_1.id"::equals));

        // a sort on the same base-data field reuses the filter's join; on a fresh query it gets its own
        OrderByTransHelper orderBy = new OrderByTransHelper(info, util);
        assertEquals("QFBDJoinAlias_0.name desc,number", orderBy.trans("dept.name desc,number"));
        assertTrue(orderBy.getAppendJoinEntitys().isEmpty());
        // A fresh info has no filter join, so the sort adds its own OrderBDAlias_0 join to
        // test_dept.
        OrderByTransHelper freshOrderBy = new OrderByTransHelper(new QueryEntityInfo("test_kqquery"), util);
        assertEquals("OrderBDAlias_0.name desc,number", freshOrderBy.trans("dept.name desc,number"));
        assertEquals("test_dept", freshOrderBy.getAppendJoinEntitys().get(0).getEntityName());
    }

    @Test
    void twoReferencesToOneBaseDataKeepTheirOwnJoins() {
        // subdept's join condition "subdept.id" ends with "dept.id", yet dept must not filter through it
        QueryEntityInfo info = new QueryEntityInfo("test_kqpairquery");
        // If subdept's condition "subdept.id" were matched by its suffix, dept.name would reuse
        // alias _0. Instead dept.name must get _1 and a relation of its own on dept.id.
        QFilter[] joined = BDFilterTransJoinUtil.trans(info, new QFilter[]{new QFilter("subdept.name", "=", "Finance"),
                new QFilter("dept.name", "=", "Sales")}, new MainEntityTypeUtil());
        assertEquals("QFBDJoinAlias_0.name", joined[0].getProperty());
        assertEquals("QFBDJoinAlias_1.name", joined[1].getProperty());
        assertEquals("dept.id", info.getQueryJoinRelations().get(1).getCondition().get(0).getLeftItem().toString());
    }

    @Test
    void joinConditionsResolveToTables() {
        QueryEntityInfo info = new QueryEntityInfo("test_kqquery");
        // Maps the join alias o to the entity that the right side of the condition resolves to.
        HashMap<String, String> relEntityMap = new HashMap<>();
        relEntityMap.put("o", "test_kqorg");
        QuerySourceJoinRelation relation = info.getQueryJoinRelations().get(0);
        // The relation at index 0 joins the person table to the org table on a field that is not
        // multilingual.
        QueryJoinEntityRelation joinRelation = QueryJoinExprUtil.conditionTrans(info, relation, relEntityMap,
                info.getEditEntitySelectField().getQueryFields());
        assertTrue(joinRelation.isJoinAble());
        assertEquals("t_test_person", joinRelation.getJoinRowList().get(0).getLeftField().getFieldRealTable());
        assertEquals("t_test_kqorg", joinRelation.getJoinRowList().get(0).getRightField().getFieldRealTable());
        assertFalse(joinRelation.getJoinRowList().get(0).getLeftField().isMulangField());

        // a join on a field the entity does not have is refused
        QueryEntityInfo bad = new QueryEntityInfo("test_kqbadquery");
        // An empty select-field list is enough here: the condition names a field that
        // test_kqbadquery lacks, and conditionTrans throws.
        assertThrows(KDBizException.class, () -> QueryJoinExprUtil.conditionTrans(bad,
                bad.getQueryJoinRelations().get(0), relEntityMap, new java.util.ArrayList<>()));
    }
}
