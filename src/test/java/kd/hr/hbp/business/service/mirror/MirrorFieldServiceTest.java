/*
 * Tests how MirrorFieldService reads the mirror controls of the form test_mirror into configs. It
 * filters them by operation or by event and validates them, refusing a bad field reference or a
 * duplicate source link. It also tests how buildWritebackData turns mirror rows into source
 * records for test_mirsrc. keys() reduces a config list to its item keys in order, so the
 * assertions check both membership and order.
 */
package kd.hr.hbp.business.service.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class MirrorFieldServiceTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    private static List<String> keys(List<MirrorFieldConfig> configs) {
        return configs.stream().map(MirrorFieldConfig::getItemKey).collect(Collectors.toList());
    }

    /** The mirror controls of a form as configs, by operation, by event, validated; a bad one refused. */
    @Test
    void mirrorConfigurationsByOperationAndEvent() {
        MirrorFieldService service = MirrorFieldService.getInstance();

        // All five mirror controls come back in form order, whatever their write-back mode.
        List<MirrorFieldConfig> all = service.getMirrorFieldConfigs("test_mirror");
        assertEquals(Arrays.asList("mirbase", "miredu", "mirview", "mirbad", "mirdup"), keys(all));
        MirrorFieldConfig base = all.get(0);
        assertEquals("c1", base.getItemId());
        assertEquals("srcid", base.getMirPkFieldKey());
        // mirbase writes back on both save and submit.
        assertEquals(Arrays.asList("save", "submit"), base.getOperationKeys());
        Map<String, String> expected = new HashMap<>();
        expected.put("srcname", "name");
        expected.put("srcstart", "startdate");
        // the entry field "school" is not on the mirror header, so it is left out
        assertEquals(expected, base.getMirKey2SrcKey());
        // miredu mirrors the entry eduentry, and its mapping keeps the entry field school under
        // its own key.
        assertEquals("eduentry", all.get(1).getMirEntryKey());
        assertEquals("school", all.get(1).getMirKey2SrcKey().get("school"));
        // mirview is a header mirror, so it has no entry key.
        assertNull(all.get(2).getMirEntryKey());

        // Filtering by "submit" keeps mirbase and mirdup. A null operation keeps every config that
        // writes back on an operation. Those are mirbase, mirbad and mirdup; miredu writes back by
        // event and mirview not at all.
        assertEquals(Arrays.asList("mirbase", "mirdup"), keys(service.getEnableWritebackConfigsByOp("test_mirror", "submit")));
        assertEquals(Arrays.asList("mirbase", "mirbad", "mirdup"), keys(service.getEnableWritebackConfigsByOp("test_mirror", null)));
        // "sub" matches nothing, so an operation key must match in full, not as a prefix.
        assertTrue(service.getEnableWritebackConfigsByOp("test_mirror", "sub").isEmpty());
        assertEquals(Arrays.asList("miredu"), keys(service.getEnableWritebackConfigsByEvent("test_mirror")));
        // An empty form number gives an empty list instead of an error.
        assertTrue(service.getMirrorFieldConfigs("").isEmpty());

        // Only mirbase writes back on save. After validation its mapping is unchanged and it lists
        // three mirror fields.
        List<MirrorFieldConfig> validated = service.getValidatedEnableWritebackConfigsByOp("test_mirror", "save");
        assertEquals(Arrays.asList("mirbase"), keys(validated));
        assertEquals(expected, validated.get(0).getMirKey2SrcKey());
        assertEquals(3, validated.get(0).getMirrorFieldList().size());
        // The event config validates to the entry eduentry with eduid as its primary-key field.
        List<MirrorFieldConfig> byEvent = service.getValidatedEnableWritebackConfigsByEvent("test_mirror");
        assertEquals("eduentry", byEvent.get(0).getMirEntryKey());
        assertEquals("eduid", byEvent.get(0).getMirPkFieldKey());

        // On "audit" only mirbad is picked. Its mapping names the field nosuchfield, so validation
        // throws and the message names it.
        KDBizException refused = assertThrows(KDBizException.class,
                () -> service.getValidatedEnableWritebackConfigsByOp("test_mirror", "audit"));
        assertTrue(refused.getMessage().contains("nosuchfield"), refused.getMessage());
        // two controls write back on submit to the same source by the same field
        KDBizException duplicate = assertThrows(KDBizException.class,
                () -> service.getValidatedEnableWritebackConfigsByOp("test_mirror", "submit"));
        // The message names test_mirror, test_mirsrc, the join field number and both control keys,
        // mirbase first.
        assertTrue(duplicate.getMessage().contains("目标实体：test_mirror，源实体：test_mirsrc，左关联字段：number，冲突的镜像控件标识：mirbase, mirdup。"),
                duplicate.getMessage());
    }

    /** Mirror rows become source records; new ones get ids that are written back into the rows. */
    @Test
    void writebackWritesNewSourceIdsIntoMirrorRows() {
        MirrorFieldService service = MirrorFieldService.getInstance();
        HRBaseServiceHelper src = new HRBaseServiceHelper("test_mirsrc");
        // The only source record saved here, for E01. Its generated id is what the first mirror
        // row refers to.
        DynamicObject old = src.generateEmptyDynamicObject();
        old.set("empnumber", "E01");
        old.set("name", "Old name");
        src.saveOne(old);
        long oldId = old.getLong("id");

        HRBaseServiceHelper mirror = new HRBaseServiceHelper("test_mirror");
        DynamicObject known = mirror.generateEmptyDynamicObject();
        known.set("number", "E01");
        known.set("srcid", oldId);
        known.set("srcname", "New name");
        DynamicObject fresh = mirror.generateEmptyDynamicObject();
        fresh.set("number", "E02");
        fresh.set("srcname", "Second");
        // This row refers to source id 99, for which no source record was saved here.
        DynamicObject lost = mirror.generateEmptyDynamicObject();
        lost.set("number", "E03");
        lost.set("srcid", 99L);
        lost.set("srcname", "Third");

        // mirbase's mapping does not include empnumber, yet each source row below carries the
        // mirror's number in it.
        MirrorFieldConfig config = service.getValidatedEnableWritebackConfigsByOp("test_mirror", "save").get(0);
        MirrorWritebackData data = service.buildWritebackData(Arrays.asList(known, fresh, lost), config);

        // Source rows come back in the order of the mirror rows passed in: known, fresh, lost.
        List<DynamicObject> rows = data.getSourceDataList();
        assertEquals(3, rows.size());
        // The known row reuses the existing id, updates name and keeps empnumber.
        assertEquals(oldId, rows.get(0).getLong("id"));
        assertEquals("New name", rows.get(0).getString("name"));
        assertEquals("E01", rows.get(0).getString("empnumber"));
        // buildWritebackData writes the new source id into the mirror row's srcid, so the id can
        // be read back from the input object.
        long freshId = fresh.getLong("srcid");
        assertEquals(freshId, rows.get(1).getLong("id"));
        assertEquals("Second", rows.get(1).getString("name"));
        assertEquals("E02", rows.get(1).getString("empnumber"));
        // The stale id 99 is replaced by a newly assigned id, which the third source row uses.
        assertTrue(lost.getLong("srcid") != 99L);
        assertEquals(lost.getLong("srcid"), rows.get(2).getLong("id"));
        // The map takes each source id to the position of its mirror row in the input list: 0, 1
        // and 2 here.
        Map<Object, Integer> index = data.getSourceIdToTargetIndexMap();
        assertEquals(Integer.valueOf(0), index.get(oldId));
        assertEquals(Integer.valueOf(1), index.get(freshId));
        assertEquals(Integer.valueOf(2), index.get(lost.get("srcid")));

        // entry mirror: each entry row becomes a source record joined to its header
        DynamicObject person = mirror.generateEmptyDynamicObject();
        person.set("number", "E04");
        person.getDynamicObjectCollection("eduentry").addNew().set("school", "North");
        person.getDynamicObjectCollection("eduentry").addNew().set("school", "South");
        // The first validated event config is miredu, the one that maps the entry.
        MirrorFieldConfig edu = service.getValidatedEnableWritebackConfigsByEvent("test_mirror").get(0);
        List<DynamicObject> eduRows = service.buildWritebackData(Arrays.asList(person), edu).getSourceDataList();
        assertEquals(2, eduRows.size());
        for (int i = 0; i < 2; i++) {
            DynamicObject entryRow = person.getDynamicObjectCollection("eduentry").get(i);
            // Each entry row gets the new source id in eduid. It matches the source row at the
            // same position, which copies school and takes empnumber from the header, E04.
            assertNotNull(entryRow.get("eduid"));
            assertEquals(entryRow.get("eduid"), eduRows.get(i).getPkValue());
            assertEquals(entryRow.getString("school"), eduRows.get(i).getString("school"));
            assertEquals("E04", eduRows.get(i).getString("empnumber"));
        }
        // A null list of mirror rows gives an empty source list rather than an error.
        assertTrue(service.buildWritebackData(null, edu).getSourceDataList().isEmpty());
    }
}
