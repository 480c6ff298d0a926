/*
 * Checks how a filter translator rewrites filters that pass through base-data fields of the
 * queried entity. Such a filter is moved onto a new join aliased filterjoinbd_N, and that join is
 * collected for the query to add. Filters on plain fields or ids keep their property, and a path
 * below a join to an entity in another database is left unchanged. Alias numbers count from 0
 * within each translator instance, and a nested path takes one number per hop.
 */
package kd.hr.hbp.business.service.complexobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.complexobj.util.FilterTransJoinFunction;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/** Filter translation: base-data filters become joins the report query adds. */
class FilterTransJoinFunctionTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
        // Places route hrother on a separate database, which the cross-database filter below
        // relies on.
        System.setProperty("db.sharing.hrother", "db2");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("db.sharing.hrother");
    }

    @Test
    void baseDataFiltersJoinTheirEntity() {
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber("test_person");
        HRComplexObjJoinRelation org = new HRComplexObjJoinRelation("test_person", null, "test_rptorg", "o",
                Collections.singletonList(new HRComplexObjConditionRow("number", "o.number", true)));
        org.setRelEntityLongNumber("0!100");
        List<HRComplexObjJoinRelation> relations = new ArrayList<>();
        relations.add(org);
        context.setJoinRelationList(relations);
        FilterTransJoinFunction function = new FilterTransJoinFunction(context);

        // Both dept filters reuse one added join, so the name filter and the number filter both
        // land on filterjoinbd_0.
        QFilter byDeptName = function.apply(new QFilter("dept.name", "=", "Finance"));
        QFilter byDeptNumber = function.apply(new QFilter("dept.number", "=", "D01"));
        QFilter byNumber = new QFilter("number", "=", "P1");
        QFilter byDeptId = new QFilter("dept.id", "=", 1L);
        // test_rptorg is in another database than test_dept: its base-data filter keeps its path
        QFilter byOrgDept = new QFilter("o.dept.name", "=", "Finance");

        assertEquals("filterjoinbd_0.name", byDeptName.getProperty());
        assertEquals("filterjoinbd_0.number", byDeptNumber.getProperty());
        // A filter with no base-data hop comes back as the same instance.
        assertSame(byNumber, function.apply(byNumber));
        // dept.id is the column the added join matches on, so this filter keeps its property.
        assertEquals("dept.id", function.apply(byDeptId).getProperty());
        assertEquals("o.dept.name", function.apply(byOrgDept).getProperty());

        // Only the dept join was added; the cross-database path added none.
        assertEquals(1, function.getAddJoinRelationList().size());
        HRComplexObjJoinRelation added = function.getAddJoinRelationList().get(0);
        assertEquals("test_dept", added.getRelEntityNumber());
        // The join pairs the base-data field's id on the main entity with the id of the new alias.
        assertEquals("dept.id", added.getCondition().get(0).getLeftItem());
        assertEquals("filterjoinbd_0.id", added.getCondition().get(0).getRightItem());
        assertEquals("0!100", added.getRelEntityLongNumber());

        // a nested base-data join (the admin org's parent) hangs under its parent join's long number
        HRComplexObjContext positionContext = new HRComplexObjContext();
        positionContext.setEntityNumber("hrpi_empposorgrel");
        positionContext.setJoinRelationList(new ArrayList<>());
        FilterTransJoinFunction nested = new FilterTransJoinFunction(positionContext);
        // The parent hop needs its own join below the adminorg join, so the filter lands on the
        // second alias.
        assertEquals("filterjoinbd_1.name", nested.apply(new QFilter("adminorg.parent.name", "=", "HQ")).getProperty());
        assertEquals("0!100", nested.getAddJoinRelationList().get(0).getRelEntityLongNumber());
        // The nested join's long number extends its parent's long number by one more segment.
        assertEquals("0!100!100", nested.getAddJoinRelationList().get(1).getRelEntityLongNumber());
    }

    @Test
    void eachAliasOfOneEntityJoinsItsOwnBaseData() {
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber("test_person");
        List<HRComplexObjJoinRelation> relations = new ArrayList<>();
        for (String alias : new String[]{"k1", "k2"}) {
            relations.add(new HRComplexObjJoinRelation("test_person", null, "test_kqorg", alias,
                    Collections.singletonList(new HRComplexObjConditionRow("number", alias + ".number", true))));
        }
        context.setJoinRelationList(relations);
        FilterTransJoinFunction function = new FilterTransJoinFunction(context);

        // k1 and k2 both join test_kqorg, but each alias gets its own dept join with its own
        // number.
        assertEquals("filterjoinbd_0.name", function.apply(new QFilter("k1.dept.name", "=", "Finance")).getProperty());
        assertEquals("filterjoinbd_1.name", function.apply(new QFilter("k2.dept.name", "=", "Sales")).getProperty());
        // The second added join starts from the k2 path.
        assertEquals("k2.dept.id", function.getAddJoinRelationList().get(1).getCondition().get(0).getLeftItem());
    }
}
