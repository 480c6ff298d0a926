/*
 * Tests a label service that matches and renders keys for an entity, and a warning-receiver plugin
 * that reads a queried data set of persons. Before each test the host is started, so that entity
 * queries and saves have a backing store. The matching checks pin how the service appends its own
 * keys to the given list and what it keeps afterwards. The receiver check saves three persons and
 * expects only those aged 50 or over back, in id order.
 */
package kd.hr.hbp.business.service.label;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.warn.EarlyWarnContextApi;
import kd.hr.hbp.business.service.warn.IEarlyWarnReceiverService;

class LabelDemoServiceTest {
    /** The calling app's receiver plugin: the persons of the warning's data whose age is 50 or more. */
    static class SeniorReceiverService implements IEarlyWarnReceiverService {
        @Override
        public List<Long> getReceiverIds(EarlyWarnContextApi context) {
            List<Long> ids = new ArrayList<>();
            for (Row row : context.getDataSet()) {
                // The age is cast through Number, so an integer or a long column both work; the
                // bound is inclusive, so exactly 50 counts.
                if (((Number) row.get("age")).intValue() >= 50) {
                    ids.add(row.getLong("id"));
                }
            }
            return ids;
        }
    }

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void matchesLabelRulesRendersLabelValuesAndFindsWarningReceivers() {
        LabelDemoService service = new LabelDemoService();
        List<Object> pks = new ArrayList<>(Arrays.asList(101L, 102L, 103L));
        List<Object> matched = service.findMatchPks("test_person", null, null, pks);
        // The three given keys come back first, followed by the six keys 0 to 5 that the service
        // appends.
        assertEquals(Arrays.asList(101L, 102L, 103L, 0, 1, 2, 3, 4, 5), matched);
        List<Object> ten = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        assertEquals(10, service.findMatchPks("test_person", null, null, ten).size());
        // The stored match list still holds the nine entries of the first call, not the ten of the
        // second.
        assertEquals(9, service.getMatchPks().size());

        Map<Object, String> labels = service.getLabelValues("test_person", null, null, new ArrayList<>(Arrays.asList(101L, 102L)));
        // Only two keys are passed, yet seventeen labels are expected, so extra keys such as 14
        // also get a value.
        assertEquals(17, labels.size());
        assertEquals("name101", labels.get(101L));
        assertEquals("name14", service.getLabels().get(14));

        DynamicObject[] persons = HostSupport.savePersons(new Object[]{"P1", "Ann", 30}, new Object[]{"P2", "Bob", 52},
                new Object[]{"P3", "Cid", 61});
        // The data set is ordered by id, so the receivers keep save order; Ann, aged 30, is left
        // out.
        EarlyWarnContextApi context = new EarlyWarnContextApi(null, null, 7L, null, null,
                QueryServiceHelper.queryDataSet("warn", "test_person", "id,age", new QFilter[0], "id"), 3L);
        assertEquals(Arrays.asList(persons[1].getPkValue(), persons[2].getPkValue()),
                new SeniorReceiverService().getReceiverIds(context));
    }
}
