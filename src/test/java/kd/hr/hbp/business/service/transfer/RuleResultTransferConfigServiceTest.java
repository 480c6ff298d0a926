/*
 * Checks that rule results carry over the way conditions do. specialFieldPackaging stores, for
 * each base-data result, the numbers of its ids in the result field's custom value.
 * validationConversionData, run after the target is set up, replaces the ids by number and fills
 * in the display name. Unlike with the condition service, the custom value here is the index-keyed
 * map itself, not a map that holds it. Rows are a number field plus a result field holding a
 * serialized RuleResultInfo, which results reads back.
 */
package kd.hr.hbp.business.service.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;

class RuleResultTransferConfigServiceTest {
    private static long saveDept(String number) {
        return HostSupport.save("test_dept", "number", number, "name", "Dept " + number).getLong("id");
    }

    /**
     * Result 0 holds the comma-separated deptIds, which are null in the second test; result 1 is a
     * plain string that must come back unchanged.
     */
    private static RowDataBean row(long pk, String deptIds) {
        ResultInfo result = new ResultInfo();
        result.setIndex(0);
        result.setParam("test_dept.name");
        result.setParamType("basedata");
        result.setValueType("2");
        result.setValue(deptIds);
        ResultInfo text = new ResultInfo();
        text.setIndex(1);
        text.setParam("level");
        text.setParamType("string");
        text.setValueType("2");
        text.setValue("high");
        RuleResultInfo info = new RuleResultInfo();
        info.getResultList().addAll(Arrays.asList(result, text));
        RowDataBean row = new RowDataBean();
        row.setRowPkId(pk);
        row.setFieldBeanList(new ArrayList<>(Arrays.asList(new FieldBean("number").setFieldValue("R" + pk),
                new FieldBean("result").setFieldValue(SerializationUtils.toJsonString(info)))));
        return row;
    }

    /**
     * Deserializes field 1, the result field, after the service has rewritten it.
     */
    private static List<ResultInfo> results(RowDataBean row) {
        return SerializationUtils.fromJsonString((String) row.getFieldBeanList().get(1).getFieldValue(),
                RuleResultInfo.class).getResultList();
    }

    /** A rule result's base-data ids leave as key values and come back as the target's ids and names. */
    @Test
    void resultIdsBecomeKeyValuesAndBackInTheTarget() {
        HostSupport.start();
        long d1 = saveDept("D01");
        long d2 = saveDept("D02");
        RowDataBean both = row(1L, d1 + "," + d2);
        RowDataBean first = row(2L, String.valueOf(d1));
        List<RowDataBean> rows = Arrays.asList(both, first);
        RuleResultTransferConfigService service = new RuleResultTransferConfigService(new ITransferConfPostMicroService() {
        });

        service.specialFieldPackaging("result", rows);
        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, Object>>> keyValues =
                (Map<String, List<Map<String, Object>>>) both.getFieldBeanList().get(1).getCustomValue();
        assertEquals(2, keyValues.get("0").size());
        assertEquals("D02", keyValues.get("0").get(1).get("number"));

        // Target side: D02 is never saved, and D00 is saved before D01.
        HostSupport.start();
        saveDept("D00");
        long targetD1 = saveDept("D01");
        Map<Object, List<TransferFieldErrPromptBo>> errors =
                service.validationConversionData("test_filterconf", "result", null, rows);

        List<ResultInfo> converted = results(first);
        assertEquals(String.valueOf(targetD1), converted.get(0).getValue());
        // The display value is the target department's name, "Dept " plus its number.
        assertEquals("Dept D01", converted.get(0).getDisplayValue());
        assertEquals("high", converted.get(1).getValue());
        // Row 1 keeps its source ids because D02 has no match.
        assertEquals(String.valueOf(d1) + "," + d2, results(both).get(0).getValue());
        assertEquals(1, errors.size());
        // The message names the unmatched record by both its number and its source id, and leaves
        // out D01, which did match.
        String message = errors.get(1L).get(0).getErrorMsg();
        assertTrue(message.contains("D02") && message.contains(String.valueOf(d2)) && !message.contains("D01"), message);
    }

    /**
     * A result whose value is null passes through packaging and conversion without an error, and
     * the row after it is still converted.
     */
    @Test
    void aResultWithoutValueLeavesTheOtherRowsConverted() {
        HostSupport.start();
        RowDataBean empty = row(1L, null);
        RowDataBean first = row(2L, String.valueOf(saveDept("D01")));
        List<RowDataBean> rows = Arrays.asList(empty, first);
        RuleResultTransferConfigService service = new RuleResultTransferConfigService(new ITransferConfPostMicroService() {
        });
        service.specialFieldPackaging("result", rows);

        HostSupport.start();
        long targetD1 = saveDept("D01");
        // There are no errors at all: the null value is not reported as an unmatched id.
        assertTrue(service.validationConversionData("test_filterconf", "result", null, rows).isEmpty());
        assertEquals(String.valueOf(targetD1), results(first).get(0).getValue());
    }
}
