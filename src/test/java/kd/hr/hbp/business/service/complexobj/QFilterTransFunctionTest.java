/*
 * Checks that QFilterTransFunction rewrites report filters written against entity fields into
 * filters on physical table aliases and columns. The context has test_person as main entity and
 * one joined test_kqorg under alias "o", and the function shares its KSqlParser with the test.
 * After the filters are applied, the parser's table alias map, keyed by entity alias and then
 * table name, supplies the expected column prefixes. Two departments are saved first so a filter
 * on dept.name has rows to resolve to ids.
 */
package kd.hr.hbp.business.service.complexobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.complexobj.ksql.KSqlParser;
import kd.hr.hbp.business.service.complexobj.ksql.QFilterTransFunction;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/** Filter translation: report filters rewritten onto the KSQL tables and columns. */
class QFilterTransFunctionTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    private long dept(String number, String name) {
        return HostSupport.save("test_dept", "number", number, "name", name).getLong("id");
    }

    @Test
    void filtersPointAtTableAliasesAndColumns() {
        long finance = dept("D01", "Finance");
        // Sales is saved only as a non-matching row, so the dept.name filter must narrow to
        // Finance's id alone.
        dept("D02", "Sales");
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber("test_person");
        context.setJoinRelationList(new ArrayList<>(Collections.singletonList(
                new HRComplexObjJoinRelation("test_person", null, "test_kqorg", "o", Collections.emptyList()))));
        context.setGlangFilterProps(new HashSet<>());
        KSqlParser parser = new KSqlParser(new MainEntityTypeUtil());
        QFilterTransFunction function = new QFilterTransFunction(context, parser);

        QFilter number = function.apply(new QFilter("number", "=", "P1"));
        QFilter name = function.apply(new QFilter("name", "ftlike", "Ann"));
        QFilter byDept = function.apply(new QFilter("dept.name", "=", "Finance"));
        QFilter orgName = function.apply(new QFilter("o.name", "=", "HQ"));
        QFilter none = function.apply(new QFilter("o.number", "in", new ArrayList<>()));

        Map<String, Map<String, String>> aliases = parser.getTableAliasMap();
        String person = aliases.get("test_person").get("t_test_person");
        assertEquals(person + ".fnumber", number.getProperty());
        // The name filter is expected on the table keyed "t_test_person_L" rather than the main
        // person table, and its "ftlike" operator is expected to become "like".
        assertEquals(aliases.get("test_person").get("t_test_person_L") + ".fname", name.getProperty());
        assertEquals("like", name.getCP());
        // The dept.name filter is expected on the person table's fdept column, as "in" over the
        // set of matching department ids, here only Finance.
        assertEquals(person + ".fdept", byDept.getProperty());
        assertEquals("in", byDept.getCP());
        assertEquals(Collections.singleton(finance), byDept.getValue());
        assertEquals(aliases.get("o").get("t_test_kqorg") + ".fname", orgName.getProperty());
        // an empty "in" list matches nothing: 1 != 1
        assertEquals("1", none.getProperty());
        assertEquals("!=", none.getCP());
        // an empty "not in" list excludes nothing: 1 = 1
        QFilter all = function.apply(new QFilter("o.number", "not in", new ArrayList<>()));
        assertEquals("1", all.getProperty());
        assertEquals("=", all.getCP());

        // a field neither entity has is refused
        assertThrows(KDBizException.class, () -> function.apply(new QFilter("o.nosuch", "=", "x")));
    }
}
