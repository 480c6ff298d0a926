/*
 * Tests the serializer that turns a person object into JSON and back, covering plain values,
 * locale text, decimals, dates, references, multi-select base data and entry rows. setUp saves a
 * blacklist config that marks idcard of test_chgperson as a privacy field and saves one
 * department. An encryption scheme must be saved before a privacy field can be written. Parsing
 * with a change record decrypts that field and fills references that are not in the store from the
 * record's rows.
 */
package kd.hr.hbp.business.util.hpfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;

class CustomDynamicObjectJsonSerializerTest {
    /**
     * The only department in the store, so references to it resolve when the JSON is parsed.
     */
    private DynamicObject storedDept;
    private DynamicObject person;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        DynamicObject blacklist = BusinessDataServiceHelper.newDynamicObject("hrpi_devparamconfig");
        blacklist.set("number", "chgrecord_field_blacklist");
        // The config value maps an entity number to the field key that gets encrypted.
        blacklist.set("value", "{\"test_chgperson\":\"idcard\"}");
        new HRBaseServiceHelper("hrpi_devparamconfig").saveOne(blacklist);
        storedDept = dept(0L, "D1", "Finance");
        new HRBaseServiceHelper("test_dept").saveOne(storedDept);

        person = BusinessDataServiceHelper.newDynamicObject("test_chgperson");
        person.set("id", 501L);
        person.set("number", "P1");
        person.set("name", "Ann");
        person.set("idcard", "110101199001011234");
        person.set("salary", new BigDecimal("12345.67"));
        person.set("birthday", new Date(631152000000L));
        person.set("dept", storedDept);
        person.getDynamicObjectCollection("depts").addNew().set("fbasedataid", storedDept);
        DynamicObject row = person.getDynamicObjectCollection("workentry").addNew();
        row.set("id", 601L);
        row.set("company", "ACME");
        row.set("workdept", storedDept);
    }

    /**
     * Builds a department that is not saved, so a parse cannot load it from the store by its id.
     */
    private static DynamicObject dept(long id, String number, String name) {
        DynamicObject dept = BusinessDataServiceHelper.newDynamicObject("test_dept");
        dept.set("id", id);
        dept.set("number", number);
        dept.set("name", name);
        return dept;
    }

    /**
     * Without a saved scheme with this number, writing the privacy field throws, as the last test
     * shows.
     */
    private static void saveScheme() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("perm_encryptionscheme");
        scheme.set("number", "STANDARD-SM4-128");
        new HRBaseServiceHelper("perm_encryptionscheme").saveOne(scheme);
    }

    /**
     * Adds a change row that carries the data id, the entity and the object's JSON after the
     * change; paramentry rows use field names prefixed with "param", and other entries use no
     * prefix.
     */
    private static void addChgRow(DynamicObject chgRecord, String entry, DynamicObject data) {
        String prefix = "paramentry".equals(entry) ? "param" : "";
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", "test_dept");
        entity.set("number", "test_dept");
        DynamicObject row = chgRecord.getDynamicObjectCollection(entry).addNew();
        row.set(prefix + "dataid", data.getPkValue());
        row.set(prefix + "chgentity", entity);
        row.set(prefix + "dataafter_tag", CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(data));
    }

    @Test
    void roundTripsValuesEntriesReferencesAndAnEncryptedPrivacyField() {
        saveScheme();
        String json = CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(person);
        assertFalse(json.contains("110101199001011234"), json);
        // The raw ID number must not appear, and an encrypted value marked with "@ENC@-" must be
        // present instead.
        assertTrue(json.contains("@ENC@-"), json);

        // The two-argument parse loads referenced objects from the store by key.
        DynamicObject fromDb = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(json, "test_chgperson");
        assertEquals("P1", fromDb.getString("number"));
        assertEquals("Ann", fromDb.getLocaleString("name").getLocaleValue());
        // compareTo is used because the parsed decimal may carry a different scale.
        assertEquals(0, new BigDecimal("12345.67").compareTo(fromDb.getBigDecimal("salary")));
        assertEquals(631152000000L, fromDb.getDate("birthday").getTime());
        assertEquals("Finance", fromDb.getDynamicObject("dept").getString("name"));
        assertEquals("ACME", fromDb.getDynamicObjectCollection("workentry").get(0).getString("company"));
        assertEquals("Finance", fromDb.getDynamicObjectCollection("workentry").get(0).getDynamicObject("workdept").getString("name"));
        assertEquals(storedDept.getPkValue(), fromDb.getDynamicObjectCollection("depts").get(0).getDynamicObject("fbasedataid").getPkValue());

        DynamicObject chgRecord = BusinessDataServiceHelper.newDynamicObject("hpfs_chgrecord");
        // Passing a change record returns the decrypted privacy value.
        DynamicObject decrypted = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord, json, "test_chgperson");
        assertEquals("110101199001011234", decrypted.getString("idcard"));
    }

    @Test
    void fillsReferencesMissingFromTheStoreFromTheChangeRecord() {
        saveScheme();
        // Both depts are absent from the store but appear in the change record; the 7003 dept
        // appears in neither.
        DynamicObject movedDept = dept(7001L, "D2", "Audit");
        DynamicObject newDept = dept(7002L, "D3", "Legal");
        person.set("dept", movedDept);
        person.getDynamicObjectCollection("depts").addNew().set("fbasedataid", newDept);
        person.getDynamicObjectCollection("workentry").get(0).set("workdept", dept(7003L, "D4", "Gone"));
        DynamicObject chgRecord = BusinessDataServiceHelper.newDynamicObject("hpfs_chgrecord");
        addChgRow(chgRecord, "paramentry", movedDept);
        // One object goes into paramentry and one into entryentity, so both entries are searched
        // during the parse.
        addChgRow(chgRecord, "entryentity", newDept);
        String json = CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(person, null);

        DynamicObject parsed = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord, json, "test_chgperson");
        assertEquals("Audit", parsed.getDynamicObject("dept").getString("name"));
        // The first row still points at the stored dept, which is loaded from the store.
        assertEquals("Finance", parsed.getDynamicObjectCollection("depts").get(0).getDynamicObject("fbasedataid").getString("name"));
        assertEquals("Legal", parsed.getDynamicObjectCollection("depts").get(1).getDynamicObject("fbasedataid").getString("name"));
        // A reference found neither in the store nor in the change record comes back as null.
        assertNull(parsed.getDynamicObjectCollection("workentry").get(0).getDynamicObject("workdept"));

        // Even without loading from the store, references held in the change record are filled in.
        DynamicObject unloaded = CustomDynamicObjectJsonSerializer.parseDynamicObjectJsonWithoutLoadReference(chgRecord, json,
                "test_chgperson", null);
        assertEquals("Audit", unloaded.getDynamicObject("dept").getString("name"));
        assertEquals("Legal", unloaded.getDynamicObjectCollection("depts").get(1).getDynamicObject("fbasedataid").getString("name"));
    }

    @Test
    void refusesToWriteAPrivacyFieldWithoutAnEncryptionScheme() {
        // No scheme is saved here and the person has an idcard value, so the conversion must
        // throw.
        assertThrows(KDBizException.class, () -> CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(person));
    }
}
