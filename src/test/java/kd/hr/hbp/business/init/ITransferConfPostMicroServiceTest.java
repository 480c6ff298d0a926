/*
 * Checks two default methods of the config-transfer post service through an anonymous
 * implementation that overrides nothing. The first looks up each entity's key field; the second
 * folds per-row validation errors back into the row beans. Errors keyed by an entry row's primary
 * key end up in the message of the row that holds that entry.
 */
package kd.hr.hbp.business.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;

class ITransferConfPostMicroServiceTest {
    /** A config-transfer post service of a calling app, keeping the defaults. */
    private final ITransferConfPostMicroService service = new ITransferConfPostMicroService() {
    };

    /**
     * Wraps the fields in an ArrayList so the bean gets a list that can still be changed.
     */
    private static RowDataBean row(Object pk, FieldBean... fields) {
        RowDataBean row = new RowDataBean();
        row.setRowPkId(pk);
        row.setFieldBeanList(new ArrayList<>(Arrays.asList(fields)));
        return row;
    }

    private static TransferFieldErrPromptBo error(String message) {
        TransferFieldErrPromptBo error = new TransferFieldErrPromptBo();
        error.setErrorMsg(message);
        return error;
    }

    @Test
    void asksTheConfigServiceForKeyFieldsAndMergesRowAndEntryErrors() {
        HostSupport.start();
        // The unknown entity number is dropped, so only two of the three come back.
        Map<String, String> keys = service.queryEntityKeyFields(new LinkedHashSet<>(Arrays.asList("test_dept", "bos_devportal_bizcloud", "no_such")));
        assertEquals("number", keys.get("test_dept"));
        assertEquals(2, keys.size());

        RowDataBean entryRow = row(11L);
        // An EntryProp field carries its entry rows as its value, and the error for entry pk 11
        // must reach this parent row.
        RowDataBean failing = row(1L, new FieldBean("number").setFieldValue("P1"),
                new FieldBean("workentry").setFieldType("EntryProp").setFieldValue(Collections.singletonList(entryRow)));
        RowDataBean passing = row(2L, new FieldBean("number").setFieldValue("P2"));
        Map<Object, List<TransferFieldErrPromptBo>> errors = new HashMap<>();
        // The blank message is skipped, and messages are joined with CRLF: the row's own errors
        // first, then its entry errors.
        errors.put(1L, Arrays.asList(error("number taken"), error("")));
        errors.put(11L, Collections.singletonList(error("company missing")));

        service.buildReturnData(Arrays.asList(failing, passing), errors);

        assertFalse(failing.isSuccess());
        assertEquals("number taken\r\ncompany missing", failing.getMessage());
        assertTrue(passing.isSuccess());
        // A row with no errors is marked successful, and its message stays null.
        assertNull(passing.getMessage());
    }
}
