/*
 * Checks that join conditions of analysis-object relations survive a transfer between
 * environments. specialFieldPackaging adds key values to each condition whose left field is base
 * data. validationConversionData, run after the host is restarted as the target, maps those key
 * values back to the target's ids. The row, condition and right helpers build and read the nested
 * RowDataBean layout: a row's second field holds the condition entries, and each entry's second
 * field is the right-hand value. A row whose ids cannot all be found is marked failed with a
 * message.
 */
package kd.hr.hbp.business.service.transfer;

import static kd.hr.hbp.business.HostSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.enums.EntityPropertyTypeEnum;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;

class AnObjRelationTransferConfigServiceTest {
    private static long saveDept(String number) {
        return save("test_dept", "number", number, "name", "Dept " + number).getLong("id");
    }

    /**
     * One join-condition entry: leftprop names a field of the analysis object and rightpropval
     * holds its value, a comma-separated id list for base data.
     */
    private static RowDataBean condition(String leftProp, String rightValue) {
        RowDataBean entry = new RowDataBean();
        entry.setFieldBeanList(new ArrayList<>(Arrays.asList(new FieldBean("leftprop").setFieldValue(leftProp),
                new FieldBean("rightpropval").setFieldValue(rightValue))));
        return entry;
    }

    /**
     * Condition ids are derived from the row id, so row 1's conditions get 10 and 11 and each
     * points back at row 1 as its parent.
     */
    private static RowDataBean row(long pk, long anObjId, RowDataBean... conditions) {
        RowDataBean row = new RowDataBean();
        row.setRowPkId(pk);
        for (int i = 0; i < conditions.length; i++) {
            conditions[i].setRowPkId(pk * 10 + i);
            conditions[i].setParentId(pk);
        }
        row.setFieldBeanList(new ArrayList<>(Arrays.asList(
                new FieldBean("object").setFieldValue(new ArrayList<>(Arrays.asList(new FieldBean("id").setFieldValue(anObjId)))),
                new FieldBean("joinconditions").setFieldType(EntityPropertyTypeEnum.ENTRY_PROP.getByType())
                        .setFieldValue(new ArrayList<>(Arrays.asList(conditions))))));
        return row;
    }

    /**
     * Returns the rightpropval bean of the index-th condition; index 1 of the row is
     * joinconditions because row() puts object first.
     */
    private static FieldBean right(RowDataBean row, int index) {
        @SuppressWarnings("unchecked")
        List<RowDataBean> entries = (List<RowDataBean>) row.getFieldBeanList().get(1).getFieldValue();
        return entries.get(index).getFieldBeanList().get(1);
    }

    /** Join conditions' base-data ids leave as key values and come back as the target's ids. */
    @Test
    void relationIdsBecomeKeyValuesAndBackInTheTarget() {
        HostSupport.start();
        DynamicObject anObj = save("test_filterconf", "number", "AO1");
        // dept.name is registered as a base-data field of the analysis object and age as a normal
        // one; only the first should get key values.
        save("test_anobjfield", "fieldalias", "dept.name", "entitynumber", "test_anobjemp",
                "complextype", FieldComplexType.BASE_DATA.getValue(), "anobj", anObj);
        save("test_anobjfield", "fieldalias", "age", "entitynumber", "test_anobjemp",
                "complextype", FieldComplexType.NORMAL.getValue(), "anobj", anObj);
        long d1 = saveDept("D01");
        long d2 = saveDept("D02");
        RowDataBean both = row(1L, anObj.getLong("id"), condition("dept.name", d1 + "," + d2), condition("age", "30"));
        RowDataBean first = row(2L, anObj.getLong("id"), condition("dept.name", String.valueOf(d1)));
        List<RowDataBean> rows = Arrays.asList(both, first);
        AnObjRelationTransferConfigService service = new AnObjRelationTransferConfigService("object",
                "test_anobjfield", "anobj", new ITransferConfPostMicroService() {
                });

        service.specialFieldPackaging(rows);
        @SuppressWarnings("unchecked")
        Map<String, Object> packed = (Map<String, Object>) right(both, 0).getCustomValue();
        // The packed value names the base-data entity and carries one key value per id, two for
        // "d1,d2".
        assertEquals("test_dept", packed.get("baseDataNumber"));
        assertEquals(2, ((List<?>) packed.get("baseDataKeyValues")).size());
        // a field that is not base data carries no key values
        assertNull(right(both, 1).getCustomValue());

        // Restarting the host stands for the target environment. D00 is saved before D01 so that
        // D01 gets an id different from its source one.
        HostSupport.start();
        saveDept("D00");
        long targetD1 = saveDept("D01");
        service.validationConversionData("test_filterconf", rows);

        assertEquals(String.valueOf(targetD1), right(first, 0).getFieldValue());
        assertEquals("30", right(both, 1).getFieldValue());
        // D02 is missing in the target: the scan stops there, only the ids found before it remain
        assertEquals(String.valueOf(targetD1), right(both, 0).getFieldValue());
        // and the returned row is refused with a message naming the entry's field and its source ids
        assertTrue(first.isSuccess());
        assertFalse(both.isSuccess());
        assertTrue(both.getMessage().contains("rightpropval") && both.getMessage().contains(d1 + "," + d2), both.getMessage());
    }
}
