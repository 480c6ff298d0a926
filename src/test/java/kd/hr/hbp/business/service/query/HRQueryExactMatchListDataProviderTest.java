/*
 * Tests HRQueryExactMatchListDataProvider over the test_personquery entity, starting from four
 * saved persons. The release record sets the query entity's data-source type to KSQL or ALGO
 * before each query. A quick-search "ftlike" filter becomes an exact "in" match on number or name,
 * and without one no rows come back. provider() builds a provider with number, name and age
 * columns ordered by number; release() saves the release record.
 */
package kd.hr.hbp.business.service.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** A quick search becomes an exact match on the query entity's rows. */
class HRQueryExactMatchListDataProviderTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
        HostSupport.savePersons(new Object[]{"P1", "Anna", 30}, new Object[]{"P2", "Bob", 41},
                new Object[]{"P3", "Annabel", 25}, new Object[]{"P4", "Carl", 52});
    }

    private HRQueryExactMatchListDataProvider provider(QFilter... filters) {
        HRQueryExactMatchListDataProvider provider = new HRQueryExactMatchListDataProvider();
        provider.setEntityType(EntityMetadataCache.getDataEntityType("test_personquery"));
        provider.setListFields(Arrays.asList(new ListField("number"), new ListField("name"), new ListField("age")));
        provider.setOrderByExpr("number");
        // Copied into an ArrayList so the list can grow or shrink; Arrays.asList alone is
        // fixed-size.
        provider.setQFilters(new ArrayList<>(Arrays.asList(filters)));
        return provider;
    }

    private void release(String dataSourceType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityreleaseinfo");
        DynamicObject info = helper.generateEmptyDynamicObject();
        info.set("queryentity", "test_personquery");
        info.set("datasourcetype", dataSourceType);
        helper.saveOne(info);
    }

    @Test
    void quickSearchMatchesExactValuesOnly() {
        release("KSQL");
        // "Anna" and "P4" split by the backspace separator: an exact "in" on number or name, so Annabel stays out
        HRQueryExactMatchListDataProvider provider = provider(new QFilter("age", ">", 20),
                new QFilter("number,name", "ftlike", "search#%Anna\bP4%"));
        // Both matches also pass age > 20, so P1 and P4 come back ordered by number.
        DynamicObjectCollection rows = provider.getData(0, 10);
        List<String> numbers = new ArrayList<>();
        rows.forEach(row -> numbers.add(row.getString("number")));
        assertEquals(Arrays.asList("P1", "P4"), numbers);
        assertEquals(2, provider.getQueryResult().getDataCount());
        // After the query the provider still holds exactly two filters.
        assertEquals(2, provider.getQFilters().size());
        // a page of one row still counts both matches
        provider = provider(new QFilter("number,name", "ftlike", "search#%Anna\bP4%"));
        // Start 1 with limit 1 returns the second match, P4, and the count still covers both.
        assertEquals("P4", provider.getData(1, 1).get(0).getString("number"));
        assertEquals(2, provider.getQueryResult().getDataCount());

        // the "ALGO" source goes through the inherited list query with the same exact filters
        HostSupport.start();
        HostSupport.savePersons(new Object[]{"P1", "Anna", 30}, new Object[]{"P2", "Bob", 41});
        release("ALGO");
        provider = provider(new QFilter("number,name", "ftlike", "search#Bob"));
        assertEquals("P2", provider.getData(0, 10).get(0).getString("number"));
        // On this path the count is read through getBillDataCount.
        assertEquals(1, provider.getQueryResult().getBillDataCount());
    }

    @Test
    void quickSearchKeepsAHashInTheSearchedText() {
        release("KSQL");
        HostSupport.savePersons(new Object[]{"P5", "Room #5", 33});
        // Only the "#" after "search" splits the prefix from the text, so "Room #5" is searched
        // whole.
        HRQueryExactMatchListDataProvider provider = provider(new QFilter("number,name", "ftlike", "search#%Room #5%"));
        DynamicObjectCollection rows = provider.getData(0, 10);
        assertEquals(1, rows.size());
        assertEquals("P5", rows.get(0).getString("number"));
    }

    @Test
    void noQuickSearchGivesNoRows() {
        release("KSQL");
        // Every saved person passes age > 20, yet with no quick-search filter the result and its
        // count are both zero.
        HRQueryExactMatchListDataProvider provider = provider(new QFilter("age", ">", 20));
        assertEquals(0, provider.getData(0, 10).size());
        assertEquals(0, provider.getQueryResult().getDataCount());
    }
}
