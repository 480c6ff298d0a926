/*
 * Checks that the base-data ids inside a serialized filter condition survive a transfer between
 * environments. specialFieldPackaging reads each row's filter JSON and stores, as the custom value
 * of its filter field, the numbers of the referenced departments keyed by filter-row id. After the
 * host is restarted as the target, validationConversionData rewrites ids it can resolve and
 * records an error per row it cannot. The error map is keyed by row pk and filled by the service.
 * Unlike the relation service, a row with an unresolved id keeps all of its source ids.
 */
package kd.hr.hbp.business.service.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;

class FilterConditionTransferConfigServiceTest {
    private final FilterConditionTransferConfigService service =
            new FilterConditionTransferConfigService(new ITransferConfPostMicroService() {
            });

    private static long saveDept(String number) {
        return HostSupport.save("test_dept", "number", number, "name", number).getLong("id");
    }

    /**
     * Builds row pk whose filter field is a FilterCondition with one filter row "r"+pk on dept,
     * holding one value per given id numbered "v0", "v1", and so on.
     */
    private static RowDataBean row(long pk, Object... deptIds) {
        SimpleFilterRow filterRow = new SimpleFilterRow();
        filterRow.setId("r" + pk);
        filterRow.setFieldName("dept");
        List<FilterValue> values = new ArrayList<>();
        for (int i = 0; i < deptIds.length; i++) {
            FilterValue value = new FilterValue();
            value.setId("v" + i);
            value.setValue(String.valueOf(deptIds[i]));
            values.add(value);
        }
        filterRow.setBaseDataIds(values);
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(filterRow);
        RowDataBean row = new RowDataBean();
        row.setRowPkId(pk);
        row.setFieldBeanList(new ArrayList<>(Arrays.asList(new FieldBean("number").setFieldValue("R" + pk),
                new FieldBean("filter").setFieldValue(SerializationUtils.toJsonString(condition)))));
        return row;
    }

    /**
     * Parses the stored JSON back to read the first filter row's values after conversion.
     */
    private static List<FilterValue> baseDataIds(RowDataBean row) {
        String json = (String) row.getFieldBeanList().get(1).getFieldValue();
        return SerializationUtils.fromJsonString(json, FilterCondition.class).getFilterRow().get(0).getBaseDataIds();
    }

    /** A filter's base-data ids leave as key values and come back as the ids of the target's data. */
    @Test
    void filterIdsBecomeKeyValuesAndBackInTheTarget() {
        HostSupport.start();
        long d1 = saveDept("D01");
        long d2 = saveDept("D02");
        RowDataBean both = row(1L, d1, d2);
        RowDataBean first = row(2L, d1);
        List<RowDataBean> rows = Arrays.asList(both, first);

        service.specialFieldPackaging("test_person", "filter", rows);
        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, Object>>> keyValues =
                (Map<String, List<Map<String, Object>>>) both.getFieldBeanList().get(1).getCustomValue();
        // Key values are grouped by filter-row id ("r1") and list the department numbers in the
        // order of the ids.
        assertEquals("D01", keyValues.get("r1").get(0).get("number"));
        assertEquals("D02", keyValues.get("r1").get(1).get("number"));

        // the target environment holds D01 under another id and no D02
        HostSupport.start();
        // D00 first shifts the target's ids, which the assertNotEquals confirms.
        saveDept("D00");
        long targetD1 = saveDept("D01");
        assertNotEquals(d1, targetD1);
        Map<Object, List<TransferFieldErrPromptBo>> errors = new HashMap<>();
        service.validationConversionData("test_filterconf", "test_person", "filter", rows, errors);

        List<FilterValue> converted = baseDataIds(first);
        assertEquals(String.valueOf(targetD1), converted.get(0).getValue());
        // The converted value keeps its "v0" id; only its value changes.
        assertEquals("v0", converted.get(0).getId());
        // Row 1 still holds the source id of D01, since D02 could not be resolved and the row is
        // not partly converted.
        assertEquals(String.valueOf(d1), baseDataIds(both).get(0).getValue());
        assertEquals(1, errors.size());
        String message = errors.get(1L).get(0).getErrorMsg();
        // The one error, under row pk 1, names only the department that was missing.
        assertTrue(message.contains("D02") && !message.contains("D01"), message);
    }

    @Test
    void idsWithoutASourceRecordAreReportedNotDroppedOrGuessed() {
        HostSupport.start();
        long d1 = saveDept("D01");
        // An id assumed to have no department in the source, so it has no key value to carry.
        long missing = d1 + 1000;
        RowDataBean mixed = row(3L, missing, d1);
        RowDataBean onlyMissing = row(4L, missing);
        service.specialFieldPackaging("test_person", "filter", Arrays.asList(mixed, onlyMissing));

        HostSupport.start();
        saveDept("D00");
        saveDept("D01");
        // Each row is validated alone with a fresh error map. Both the mixed row and the row with
        // only the missing id get one error, and their first value still holds the missing id.
        for (RowDataBean row : Arrays.asList(mixed, onlyMissing)) {
            Map<Object, List<TransferFieldErrPromptBo>> errors = new HashMap<>();
            service.validationConversionData("test_filterconf", "test_person", "filter",
                    Arrays.asList(row), errors);
            assertEquals(1, errors.size());
            assertEquals(String.valueOf(missing), baseDataIds(row).get(0).getValue());
        }
    }
}
