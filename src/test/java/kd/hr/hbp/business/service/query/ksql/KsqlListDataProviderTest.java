/*
 * Builds a small org database on the "hr" route and checks that the KSQL list provider for
 * test_kqlist filters, pages, counts, sorts and returns keys over it. setUp recreates four tables:
 * orgs, staff joined to orgs by org number, departments, and the link table behind the
 * multi-select field depts. It also saves the departments through the base-data service.
 * provider() builds a fresh provider with five list fields, the given filters and the sort "number
 * desc". Each test then calls getData, the counts or queryAllPk on it.
 */
package kd.hr.hbp.business.service.query.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.service.query.util.QueryListDataProviderUtil;

/** A list over a query entity with one join, read through KSQL on the database. */
class KsqlListDataProviderTest {

    /**
     * Every table here lives on this route, and the failing-query test drops the staff table
     * through it.
     */
    private static final DBRoute ROUTE = new DBRoute("hr");

    @BeforeEach
    void setUp() {
        HostSupport.start();
        // the tables as the host's database holds the entities of test_kqlist
        DB.execute(ROUTE, "DROP TABLE IF EXISTS t_test_kqorg");
        DB.execute(ROUTE, "DROP TABLE IF EXISTS t_test_kqstaff");
        DB.execute(ROUTE, "DROP TABLE IF EXISTS t_test_dept");
        DB.execute(ROUTE, "DROP TABLE IF EXISTS t_test_kqorg_depts");
        // Each table is recreated empty before the inserts, so every test starts from the same
        // rows. This includes the staff table that one test drops.
        DB.execute(ROUTE, "CREATE TABLE t_test_kqorg (fid BIGINT, fnumber VARCHAR(30), fname VARCHAR(50), fdept BIGINT)");
        // Staff rows carry the org's number rather than its id; Eve has O5, and the asserts read
        // her back as s.name of org O5.
        DB.execute(ROUTE, "CREATE TABLE t_test_kqstaff (fid BIGINT, forgnumber VARCHAR(30), fname VARCHAR(50), fgrade VARCHAR(10))");
        // There is no name column here, so the dept.name values a row returns come from the
        // objects saved through test_dept at the end of setUp.
        DB.execute(ROUTE, "CREATE TABLE t_test_dept (fid BIGINT, fnumber VARCHAR(30))");
        // the link table of the multi-select field depts: FID is the org, FBASEDATAID the dept
        DB.execute(ROUTE, "CREATE TABLE t_test_kqorg_depts (FPKID BIGINT, FID BIGINT, FBASEDATAID BIGINT)");
        DB.executeBatch(ROUTE, "INSERT INTO t_test_dept VALUES (?, ?)", Arrays.asList(
                new Object[]{1L, "D01"}, new Object[]{2L, "D02"}, new Object[]{3L, "D03"}));
        // O4 is the only org in dept 2 and O6 the only one in dept 3; all the others are in dept
        // 1.
        DB.executeBatch(ROUTE, "INSERT INTO t_test_kqorg VALUES (?, ?, ?, ?)", Arrays.asList(
                new Object[]{11L, "O1", "Alpha Org", 1L}, new Object[]{12L, "O2", "Beta Org", 1L},
                new Object[]{13L, "O3", "Alps Org", 1L}, new Object[]{14L, "O4", "Alto Org", 2L},
                new Object[]{15L, "O5", "Alder Org", 1L}, new Object[]{16L, "O6", "Alba Org", 3L},
                new Object[]{17L, "O7", "Alma Org", 1L}));
        // O3 alone has grade C, so a filter on grade A or B leaves six orgs.
        DB.executeBatch(ROUTE, "INSERT INTO t_test_kqstaff VALUES (?, ?, ?, ?)", Arrays.asList(
                new Object[]{21L, "O1", "Ann", "A"}, new Object[]{22L, "O2", "Bob", "B"},
                new Object[]{23L, "O3", "Cid", "C"}, new Object[]{24L, "O4", "Dan", "A"},
                new Object[]{25L, "O5", "Eve", "B"}, new Object[]{26L, "O6", "Fay", "A"},
                new Object[]{27L, "O7", "Gus", "A"}));
        // O1 serves D01, O5 serves D02 and D03, O7 only D02
        DB.executeBatch(ROUTE, "INSERT INTO t_test_kqorg_depts VALUES (?, ?, ?)", Arrays.asList(
                new Object[]{31L, 11L, 1L}, new Object[]{32L, 15L, 2L}, new Object[]{33L, 15L, 3L},
                new Object[]{34L, 17L, 2L}));
        // the departments as the base-data service reads them
        HRBaseServiceHelper depts = new HRBaseServiceHelper("test_dept");
        // Ids 1 to 3 match fid in t_test_dept, so each org's fdept resolves to one of these
        // objects, named Dept 1 to Dept 3.
        for (long id = 1; id <= 3; id++) {
            DynamicObject dept = depts.generateEmptyDynamicObject();
            dept.set("id", id);
            dept.set("number", "D0" + id);
            dept.set("name", "Dept " + id);
            depts.saveOne(dept);
        }
    }

    /**
     * The factory picks the KSQL provider for test_kqlist. The list fields mix the entity's own
     * fields, the join fields s.name and s.grade, and the base-data field dept.name. The filters
     * are copied into a new mutable list, and rows are sorted by number descending unless a caller
     * overrides it.
     */
    private static KsqlListDataProvider provider(QFilter... filters) {
        FormShowParameter parameter = new FormShowParameter();
        KsqlListDataProvider provider = (KsqlListDataProvider) QueryListDataProviderUtil.listDataProvider(
                new FormView("page-ksql", parameter, null), new KsqlConfig(), "test_kqlist");
        provider.setEntityType(EntityMetadataCache.getDataEntityType("test_kqlist"));
        List<ListField> fields = new ArrayList<>();
        for (String field : new String[]{"number", "name", "s.name", "s.grade", "dept.name"}) {
            fields.add(new ListField(field));
        }
        provider.setListFields(fields);
        provider.setQFilters(new ArrayList<>(Arrays.asList(filters)));
        provider.setOrderByExpr("number desc");
        return provider;
    }

    @Test
    void pagedListCountsAndKeys() {
        // base data (dept 1 or 3, and the dept's own number D01), multi-select base data (serves
        // D01 or D03), a list of values (grade A or B) and fuzzy (name like "Al%")
        QFilter[] filters = {new QFilter("dept.id", "in", Arrays.asList(1L, 3L)), new QFilter("s.grade", "in", Arrays.asList("A", "B")),
                new QFilter("name", "like", "Al%"), new QFilter("dept.number", "=", "D01"),
                new QFilter("depts.fbasedataid.number", "in", Arrays.asList("D01", "D03"))};
        // Traced: dept 1 or 3 keeps O1, O2, O3, O5, O6 and O7. Grade A or B drops O3, "Al%" drops
        // O2, and D01 drops O6. Serving D01 or D03 drops O7, which serves only D02. O1 and O5
        // remain, and number descending puts O5 first.
        KsqlListDataProvider provider = provider(filters);

        // Start 0 and limit 1 return only the first of the two rows.
        DynamicObjectCollection page = provider.getData(0, 1);
        assertEquals(Arrays.asList("O5"), numbers(page));
        assertEquals("Eve", page.get(0).getString("s.name"));
        // the row carries its base-data object, not only the id
        assertEquals("Dept 1", page.get(0).getString("dept.name"));
        // Start 1 on a fresh provider returns the second row, O1.
        assertEquals(Arrays.asList("O1"), numbers(provider(filters).getData(1, 1)));
        // Both counts give the full two matches, not the page size of one.
        assertEquals(2, provider.getBillDataCount());
        assertEquals(2, provider.getRealCount());

        QueryEntityType type = EntityMetadataCache.getDataEntityType("test_kqlist");
        // The keys follow "number" ascending, so O1's 11 comes before O5's 15.
        List<Object> keys = provider(filters).queryAllPk(type, filters, "number", 0, 10, null);
        assertEquals(Arrays.asList(11L, 15L), keys);

        // a sort on a field the query entity does not have is refused
        KsqlListDataProvider badSort = provider(filters);
        // The sort names a field test_kqlist lacks; getData throws KDBizException with the field
        // name in its message.
        badSort.setOrderByExpr("nosuch desc");
        KDBizException refused = assertThrows(KDBizException.class, () -> badSort.getData(0, 10));
        assertTrue(refused.getMessage().contains("nosuch"), refused.getMessage());
    }

    @Test
    void sortsOnSeveralItems() {
        QFilter[] gradeAOrB = {new QFilter("s.grade", "in", Arrays.asList("A", "B"))};
        // First sort: grade ascending puts the A orgs (O7, O6, O4, O1, by number descending)
        // before the B orgs (O5, O2). Second sort: only number descending orders the rows, since
        // depts adds nothing. That gives O7 down to O1, without O3.
        QueryEntityType type = EntityMetadataCache.getDataEntityType("test_kqlist");
        // items separated by a comma and a space
        assertEquals(Arrays.asList(17L, 16L, 14L, 11L, 15L, 12L),
                provider(gradeAOrB).queryAllPk(type, gradeAOrB, "s.grade, number desc", 0, 10, null));
        // a last item that writes no sort text: the multi-select base data depts
        assertEquals(Arrays.asList(17L, 16L, 15L, 14L, 12L, 11L),
                provider(gradeAOrB).queryAllPk(type, gradeAOrB, "number desc,depts", 0, 10, null));
    }

    @Test
    void anEmptyNotInListExcludesNoRow() {
        // An empty "not in" list keeps all seven orgs, while an empty "in" list matches none.
        QFilter[] notInNothing = {new QFilter("s.grade", "not in", new ArrayList<>())};
        assertEquals(7, provider(notInNothing).getBillDataCount());
        QFilter[] inNothing = {new QFilter("s.grade", "in", new ArrayList<>())};
        assertEquals(0, provider(inNothing).getBillDataCount());
    }

    @Test
    void aFailingKeyQueryIsReportedNotTakenAsNoRows() {
        QFilter[] filters = {new QFilter("s.grade", "in", Arrays.asList("A", "B"))};
        QueryEntityType type = EntityMetadataCache.getDataEntityType("test_kqlist");
        // Dropping the staff table makes the key query over the s join fail. queryAllPk must throw
        // rather than return an empty key list.
        DB.execute(ROUTE, "DROP TABLE t_test_kqstaff");
        assertThrows(RuntimeException.class, () -> provider(filters).queryAllPk(type, filters, "number", 0, 10, null));
    }

    /**
     * Returns each row's number in the order the provider returned the rows.
     */
    private static List<String> numbers(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }
}
