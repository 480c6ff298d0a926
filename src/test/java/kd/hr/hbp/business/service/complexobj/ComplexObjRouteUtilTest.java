/*
 * Checks when a report query over test_person must run on AlgoX instead of a single KSQL
 * statement, and when its joins are all left joins that cross databases. A helper builds a context
 * with three plain fields and the given joins. The tests vary the scheme argument and add a join
 * to an entity on another route, a plugin field, or a join condition through an entry. A virtual
 * entity makes both checks false.
 */
package kd.hr.hbp.business.service.complexobj;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjRouteUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/** A report query routed to KSQL or AlgoX from its context. */
class ComplexObjRouteUtilTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
        // test_rptorg lives on route "hrother", a database apart from the test app's
        System.setProperty("db.sharing.hrother", "db2");
    }

    @AfterEach
    void tearDown() {
        // Clears the property so the separate-database setting does not leak into other tests.
        System.clearProperty("db.sharing.hrother");
    }

    /**
     * Every list is a mutable ArrayList so that tests can append to it, as withPlugin does below.
     */
    private HRComplexObjContext context(HRComplexObjJoinRelation... relations) {
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber("test_person");
        context.setVirtualEntity(false);
        context.setQueryMode("1");
        context.setJoinRelationList(new ArrayList<>(Arrays.asList(relations)));
        // Type "1" is used for all three fields; d.name reads through the alias "d" of the
        // same-database join.
        context.setComplexObjFieldInfoList(new ArrayList<>(Arrays.asList(new HRComplexObjFieldInfo("number", "1", "number", null, null),
                new HRComplexObjFieldInfo("name", "1", "name", null, null), new HRComplexObjFieldInfo("d.name", "1", "d.name", null, null))));
        context.setGroupFieldList(new ArrayList<>());
        context.setQfilterList(new ArrayList<>());
        context.setSortFieldInfoList(new ArrayList<>());
        context.setColumnSortFieldInfoList(new ArrayList<>());
        return context;
    }

    /**
     * Builds one join from test_person with a single condition row that pairs the left and right
     * fields.
     */
    private HRComplexObjJoinRelation join(String relEntity, String alias, String joinType, String left, String right) {
        HRComplexObjJoinRelation relation = new HRComplexObjJoinRelation("test_person", null, relEntity, alias,
                Collections.singletonList(new HRComplexObjConditionRow(left, right, true)));
        relation.setJoinType(joinType);
        return relation;
    }

    @Test
    void routesByDatabaseFieldsAndScheme() {
        HRComplexObjJoinRelation sameDb = join("test_dept", "d", "LEFT", "dept.id", "d.id");
        // Scheme "0" keeps the same-database join on KSQL, while scheme "2" sends the same context
        // to AlgoX.
        assertFalse(ComplexObjRouteUtil.useAlgoXQuery("0", context(sameDb)));
        assertTrue(ComplexObjRouteUtil.useAlgoXQuery("2", context(sameDb)));
        // a joined entity in another logical database
        assertTrue(ComplexObjRouteUtil.useAlgoXQuery("0", context(sameDb, join("test_rptorg", "o", "LEFT", "number", "o.number"))));
        // a plugin field cannot be served by one SQL
        HRComplexObjContext withPlugin = context(sameDb);
        // A field of type "4" is appended to a context that would otherwise stay on KSQL.
        withPlugin.getComplexObjFieldInfoList().add(new HRComplexObjFieldInfo("score", "4", "score", null, null));
        assertTrue(ComplexObjRouteUtil.useAlgoXQuery("0", withPlugin));
        // a join condition through an entry splits the rows
        assertTrue(ComplexObjRouteUtil.useAlgoXQuery("0", context(join("test_dept", "d", "LEFT", "workentry.company", "d.number"))));

        // all left joins with a condition field reaching across databases (test_rptorg -> test_dept)
        assertTrue(ComplexObjRouteUtil.isCrossDbAllLeftJoin(context(sameDb, join("test_rptorg", "o", "LEFT", "dept.id", "o.dept.id"))));
        // With an inner join among the joins, the all-left-join check is false.
        assertFalse(ComplexObjRouteUtil.isCrossDbAllLeftJoin(context(sameDb, join("test_rptorg", "o", "INNER", "dept.id", "o.dept.id"))));
    }

    @Test
    void virtualEntityStaysOnItsService() {
        // This join would cross databases, yet the virtual entity makes both answers false.
        HRComplexObjContext context = context(join("test_rptorg", "o", "LEFT", "number", "o.number"));
        context.setVirtualEntity(true);
        assertFalse(ComplexObjRouteUtil.useAlgoXQuery("0", context));
        assertFalse(ComplexObjRouteUtil.isCrossDbAllLeftJoin(context));
    }
}
