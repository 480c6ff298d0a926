/*
 * Exercises the timeline service of span entities against the example host: template checks,
 * creation, query, update, save with preview, delete, the current-data schedule and attachment
 * copying on a split. The three test entities behave differently. test_tlspan1 keeps each
 * employee's spans contiguous and trims or stretches neighbours. test_tlspan2 allows gaps but not
 * overlap. test_tlspan3 is configured for interruption with overlap. Spans are built unsaved by
 * span(), passed to TimelineServiceHelper, then read back through spans() as sorted "name
 * start..end" strings, so each assertion compares a whole timeline at once.
 */
package kd.hr.hbp.business.service.timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExampleHost;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimelineAttachmentUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.constants.timeline.api.TimelineResultInfo;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;

class TimelineJobsTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    /**
     * Parses yyyy-MM-dd in the default time zone; a malformed date becomes an unchecked
     * IllegalArgumentException so test data errors fail loudly.
     */
    static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Returns an unsaved span; the timeline service, not this helper, assigns ids and stores it.
     */
    static DynamicObject span(String entity, String emp, String name, String start, String end) {
        DynamicObject obj = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        obj.set("empnumber", emp);
        obj.set("name", name);
        obj.set("startdate", date(start));
        obj.set("enddate", date(end));
        return obj;
    }

    /**
     * Reads one employee's spans ordered by start date and renders each as, for example, "A
     * 2020-01-01..2022-05-31", adding " current" when iscurrentdata is set.
     */
    static List<String> spans(String entity, String emp) {
        return TimelineServiceHelper.queryTimespanByQFilter(entity, new QFilter("empnumber", "=", emp)).stream()
                .sorted((a, b) -> a.getDate("startdate").compareTo(b.getDate("startdate")))
                .map(dy -> dy.getString("name") + " " + day(dy.getDate("startdate")) + ".." + day(dy.getDate("enddate"))
                        + (dy.getBoolean("iscurrentdata") ? " current" : ""))
                .collect(Collectors.toList());
    }

    @Test
    void templateCheckAndConfig() {
        // test_tlspan1 inherits the timeline template and the plain test_person entity does not;
        // the batch form returns a map keyed by entity number.
        assertTrue(TimelineServiceHelper.isInheritTpl("test_tlspan1"));
        assertFalse(TimelineServiceHelper.isInheritTpl("test_person"));
        assertEquals(Boolean.TRUE, TimelineServiceHelper.isInheritTpls(new java.util.HashSet<>(Arrays.asList("test_tlspan2", "test_person"))).get("test_tlspan2"));
        TimelineEntityConf conf = TimelineServiceHelper.queryTimelineEntityConf("test_tlspan3");
        // The third entity is configured for interruption with overlap and keyed by employee
        // number alone.
        assertEquals(TimelineModelTypeEnum.INTERRUPTION_OVERLAP, conf.getModelTypeEnum());
        assertEquals(Collections.singleton("empnumber"), conf.getLogicKey());
    }

    @Test
    void createSpansNoIntervalNoOverlap() {
        HrApiResponse<TimelineResultInfo> first = TimelineServiceHelper.createTimespans("test_tlspan1", new DynamicObject[]{
                span("test_tlspan1", "E1", "A", "2020-01-01", "2999-12-31"),
                span("test_tlspan1", "E2", "X", "2021-01-01", "2999-12-31")});
        assertTrue(first.isSuccess(), first.getErrorMessage());
        assertEquals(2, first.getData().getSuccessIds().size());
        assertTrue(first.getData().getFailIds().isEmpty());
        HrApiResponse<TimelineResultInfo> second = TimelineServiceHelper.createTimespan("test_tlspan1",
                span("test_tlspan1", "E1", "B", "2022-06-01", "2999-12-31"));
        assertTrue(second.isSuccess(), second.getErrorMessage());
        assertEquals(Arrays.asList("A 2020-01-01..2022-05-31", "B 2022-06-01..2999-12-31 current"), spans("test_tlspan1", "E1"));
        assertEquals(Collections.singletonList("X 2021-01-01..2999-12-31 current"), spans("test_tlspan1", "E2"));
        // the new span B is added, the trimmed span A modified
        assertEquals(2, first.getData().getIdsOfAdd().size());
        DynamicObject a = new HRBaseServiceHelper("test_tlspan1").loadDynamicObjectArray(new QFilter[]{new QFilter("name", "=", "A")})[0];
        DynamicObject b = new HRBaseServiceHelper("test_tlspan1").loadDynamicObjectArray(new QFilter[]{new QFilter("name", "=", "B")})[0];
        // The second call reports B as added and the trimmed A as modified, by their stored ids.
        assertEquals(Collections.singletonList(b.getLong("id")), second.getData().getIdsOfAdd());
        assertEquals(Collections.singletonList(a.getLong("id")), second.getData().getIdsOfModify());
        // Each successful change is expected to leave rows in the timeline log.
        assertFalse(new HRBaseServiceHelper("hbp_timelinelog").queryOriginalCollection("id,opobjid", null).isEmpty());
        // B moved into a later span C splits C and leaves a gap after A: A's end moves, an end-date change
        assertTrue(TimelineServiceHelper.createTimespan("test_tlspan1", span("test_tlspan1", "E1", "C", "2024-01-01", "2999-12-31")).isSuccess());
        b = new HRBaseServiceHelper("test_tlspan1").loadSingle(b.getPkValue());
        b.set("startdate", date("2025-01-01"));
        b.set("enddate", date("2025-12-31"));
        HrApiResponse<TimelineHandlerResult> moved = TimelineServiceHelper.updateTimespansGetChangeInfo("test_tlspan1", new DynamicObject[]{b});
        assertTrue(moved.isSuccess(), moved.getErrorMessage());
        assertEquals(Arrays.asList("A 2020-01-01..2023-12-31", "C 2024-01-01..2024-12-31", "B 2025-01-01..2025-12-31",
                "C 2026-01-01..2999-12-31 current"), spans("test_tlspan1", "E1"));
        // Only A's end date moved, so only A's id appears among the end-date changes; C's pieces
        // are not counted there.
        assertEquals(Collections.singletonList(a.getLong("id")),
                moved.getData().getEndDateChanges().stream().map(TimelineHandlerResult.DataChangeInfo::getId).collect(Collectors.toList()));
    }

    @Test
    void createSpansKeepsLogicKeysApartWhoseValuesJoinAlike() {
        // If the key values were concatenated without a separator, E1 with 23 and E12 with 3 would
        // both read E123 and one span would trim the other. Both stay whole and current.
        DynamicObject a = span("test_tlspan4", "E1", "A", "2020-01-01", "2999-12-31");
        a.set("orgnumber", "23");
        DynamicObject x = span("test_tlspan4", "E12", "X", "2021-01-01", "2999-12-31");
        x.set("orgnumber", "3");
        HrApiResponse<TimelineResultInfo> created = TimelineServiceHelper.createTimespans("test_tlspan4", new DynamicObject[]{a, x});
        assertTrue(created.isSuccess(), created.getErrorMessage());
        assertEquals(Collections.singletonList("A 2020-01-01..2999-12-31 current"), spans("test_tlspan4", "E1"));
        assertEquals(Collections.singletonList("X 2021-01-01..2999-12-31 current"), spans("test_tlspan4", "E12"));
    }

    @Test
    void querySpansByLogicKey() {
        // E1 gets two spans, A trimmed to 2021-12-31 and B, so the query must tell them apart by
        // name as well as employee.
        assertTrue(TimelineServiceHelper.createTimespans("test_tlspan1", new DynamicObject[]{
                span("test_tlspan1", "E1", "A", "2020-01-01", "2999-12-31"), span("test_tlspan1", "E1", "B", "2022-01-01", "2999-12-31"),
                span("test_tlspan1", "E2", "X", "2021-01-01", "2999-12-31"), span("test_tlspan1", "E3", "Y", "2021-01-01", "2999-12-31")}).isSuccess());
        // the values of one map must all match, any one map may
        Map<String, Object> e1a = new HashMap<>();
        e1a.put("empnumber", "E1");
        e1a.put("name", "A");
        // {E1, A} matches only A, not B, and {E2} matches X; Y of E3 is not asked for. The names
        // are sorted before comparing because result order is not fixed.
        List<DynamicObject> found = TimelineServiceHelper.queryTimespanByLogicKey("test_tlspan1",
                Arrays.asList(e1a, Collections.singletonMap("empnumber", "E2")));
        assertEquals(Arrays.asList("A", "X"), found.stream().map(dy -> dy.getString("name")).sorted().collect(Collectors.toList()));
    }

    @Test
    void updateSpansIntervalNoOverlapAndRefuseOverlap() {
        DynamicObject a = span("test_tlspan2", "E1", "A", "2020-01-01", "2020-12-31");
        DynamicObject b = span("test_tlspan2", "E1", "B", "2022-01-01", "2999-12-31");
        assertTrue(TimelineServiceHelper.createTimespans("test_tlspan2", new DynamicObject[]{a, b}).isSuccess());
        DynamicObject storedA = new HRBaseServiceHelper("test_tlspan2").loadSingle(a.getPkValue());
        storedA.set("enddate", date("2021-06-30"));
        // test_tlspan2 allows gaps, so stretching A to 2021-06-30 leaves B alone and the gap
        // before 2022-01-01 stays.
        HrApiResponse<TimelineResultInfo> updated = TimelineServiceHelper.updateTimespan("test_tlspan2", storedA);
        assertTrue(updated.isSuccess(), updated.getErrorMessage());
        assertEquals(Arrays.asList("A 2020-01-01..2021-06-30", "B 2022-01-01..2999-12-31 current"), spans("test_tlspan2", "E1"));
        // a span reaching into B trims B; a span ending before it starts is refused
        DynamicObject overlapping = new HRBaseServiceHelper("test_tlspan2").loadSingle(a.getPkValue());
        overlapping.set("enddate", date("2022-03-31"));
        // A now ending 2022-03-31 runs into B, so B's start is pushed to the next day, 2022-04-01,
        // rather than the update being refused.
        assertTrue(TimelineServiceHelper.updateTimespans("test_tlspan2", new DynamicObject[]{overlapping}).isSuccess());
        assertEquals(Arrays.asList("A 2020-01-01..2022-03-31", "B 2022-04-01..2999-12-31 current"), spans("test_tlspan2", "E1"));
        DynamicObject reversed = new HRBaseServiceHelper("test_tlspan2").loadSingle(a.getPkValue());
        reversed.set("enddate", date("2019-01-01"));
        // An end date of 2019-01-01 lies before A's start of 2020-01-01; the call fails and lists
        // A's id as failed.
        HrApiResponse<TimelineResultInfo> refused = TimelineServiceHelper.updateTimespans("test_tlspan2", new DynamicObject[]{reversed});
        assertFalse(refused.isSuccess());
        assertEquals(Collections.singletonList(reversed.getLong("id")), refused.getData().getFailIds());
        // The refused update leaves both spans exactly as before.
        assertEquals(Arrays.asList("A 2020-01-01..2022-03-31", "B 2022-04-01..2999-12-31 current"), spans("test_tlspan2", "E1"));
    }

    @Test
    void saveSpansOverlapAndNoDbPreview() {
        DynamicObject a = span("test_tlspan3", "E1", "A", "2020-01-01", "2025-12-31");
        DynamicObject b = span("test_tlspan3", "E1", "B", "2023-01-01", "2999-12-31");
        // test_tlspan3 allows overlap, so A to 2025-12-31 and B from 2023-01-01 are both kept as
        // given.
        HrApiResponse<TimelineResultInfo> saved = TimelineServiceHelper.saveTimespans("test_tlspan3", new DynamicObject[]{a, b});
        assertTrue(saved.isSuccess(), saved.getErrorMessage());
        // the module gives the new rows their ids, so each is saved and logged once
        assertEquals(2, spans("test_tlspan3", "E1").size());
        // Two log rows for two saved spans shows neither was saved or logged twice.
        assertEquals(2, new HRBaseServiceHelper("hbp_timelinelog").queryOriginalCollection("opobjid",
                new QFilter[]{new QFilter("entitynumber", "=", "test_tlspan3")}).size());
        // objects of a form carry their ids before they are saved
        DynamicObject c = span("test_tlspan3", "E1", "C", "2024-01-01", "2999-12-31");
        // The id is set before the preview so the returned change list can be checked for this
        // very object.
        c.set("id", ID.genLongId());
        HrApiResponse<TimelineHandlerResult> preview = TimelineServiceHelper.saveTimespansGetChangeInfo("test_tlspan3",
                new DynamicObject[]{c}, true);
        assertTrue(preview.isSuccess(), preview.getErrorMessage());
        assertTrue(preview.getData().getNewOrModifyDataList().contains(c));
        // the preview writes nothing
        assertEquals(2, spans("test_tlspan3", "E1").size());
    }

    @Test
    void deleteSpansStretchesPreviousAndRefusesReferenced() {
        DynamicObject a = span("test_tlspan1", "E1", "A", "2020-01-01", "2999-12-31");
        assertTrue(TimelineServiceHelper.createTimespan("test_tlspan1", a).isSuccess());
        DynamicObject b = span("test_tlspan1", "E1", "B", "2022-01-01", "2999-12-31");
        assertTrue(TimelineServiceHelper.createTimespan("test_tlspan1", b).isSuccess());
        DynamicObject c = span("test_tlspan1", "E1", "C", "2024-01-01", "2999-12-31");
        // Creating one at a time gives A 2020-01-01..2021-12-31, B 2022-01-01..2023-12-31 and C
        // current from 2024-01-01.
        assertTrue(TimelineServiceHelper.createTimespan("test_tlspan1", c).isSuccess());
        // a bill of the calling app references span A, as the host's reference registry records
        HRBaseServiceHelper refs = new HRBaseServiceHelper("bos_objecttyperef");
        DynamicObject ref = refs.generateEmptyDynamicObject();
        ref.set("fobjecttypeid", "test_tlref");
        ref.set("frefobjecttypeid", "test_tlspan1");
        refs.saveOne(ref);
        HRBaseServiceHelper bills = new HRBaseServiceHelper("test_tlref");
        DynamicObject bill = bills.generateEmptyDynamicObject();
        bill.set("billno", "R1");
        bill.set("span", a.getPkValue());
        bills.saveOne(bill);

        HrApiResponse<TimelineResultInfo> deleted = TimelineServiceHelper.deleteTimespans("test_tlspan1",
                Collections.singletonList(c.getLong("id")));
        assertTrue(deleted.isSuccess(), deleted.getErrorMessage());
        // Removing C, the last span, stretches the one before it, B, to 2999-12-31 so the timeline
        // stays open-ended.
        assertEquals(Arrays.asList("A 2020-01-01..2021-12-31", "B 2022-01-01..2999-12-31 current"), spans("test_tlspan1", "E1"));
        HrApiResponse<TimelineResultInfo> refused = TimelineServiceHelper.deleteTimespan("test_tlspan1", a.getLong("id"));
        assertFalse(refused.isSuccess());
        // A is referenced by bill R1, so its delete is refused with a message naming the
        // referencing entity, and both spans remain.
        assertTrue(refused.getErrorMessage().contains("Span user"), refused.getErrorMessage());
        assertEquals(2, spans("test_tlspan1", "E1").size());

        // with gaps allowed, only the rows not referenced are deleted and reported
        DynamicObject t = span("test_tlspan2", "E1", "T", "2020-01-01", "2020-12-31");
        DynamicObject v = span("test_tlspan2", "E1", "V", "2022-01-01", "2999-12-31");
        assertTrue(TimelineServiceHelper.createTimespans("test_tlspan2", new DynamicObject[]{t, v}).isSuccess());
        // The same setup for test_tlspan2, where the bill references T through its span2 field.
        HostSupport.save("bos_objecttyperef", "fobjecttypeid", "test_tlref", "frefobjecttypeid", "test_tlspan2");
        HostSupport.save("test_tlref", "billno", "R2", "span2", t.getPkValue());
        HrApiResponse<TimelineHandlerResult> partly = TimelineServiceHelper.deleteTimespansGetChangeInfo("test_tlspan2",
                Arrays.asList(t.getLong("id"), v.getLong("id")));
        // Only V is removed and reported; the referenced T stays and, since gaps are allowed
        // there, nothing stretches to fill V's range.
        assertEquals(Collections.singletonList(v.getLong("id")), partly.getData().getRemoveIds());
        assertEquals(Collections.singletonList("T 2020-01-01..2020-12-31"), spans("test_tlspan2", "E1"));
    }

    @Test
    void scheduledCurrentDataRefresh() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("test_tlspan1");
        DynamicObject past = span("test_tlspan1", "E1", "P", "2000-01-01", "2000-12-31");
        // P has ended but is stored flagged current, and N covers today but is not. helper.save
        // stores them as given without going through the timeline service.
        past.set("iscurrentdata", true);
        DynamicObject now = span("test_tlspan1", "E1", "N", "2001-01-01", "2999-12-31");
        helper.save(new DynamicObject[]{past, now});
        assertTrue(ExampleHost.runSchedule("TimelineUpdateIsCurrentDataTask", new HashMap<>()));
        // After the schedule the flag has moved from P to N.
        assertEquals(Arrays.asList("P 2000-01-01..2000-12-31", "N 2001-01-01..2999-12-31 current"), spans("test_tlspan1", "E1"));
    }

    @Test
    void splitSpanCopiesItsAttachments() {
        DynamicObject a = span("test_tlspan1", "E1", "A", "2020-01-01", "2999-12-31");
        assertTrue(TimelineServiceHelper.createTimespan("test_tlspan1", a).isSuccess());
        Map<String, Object> file = new HashMap<>();
        file.put("name", "contract.pdf");
        // The file is first put in the temp file cache and its url handed to saveTempAttachments,
        // which attaches it to A's attachmentpanel.
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("contract.pdf",
                new java.io.ByteArrayInputStream("contract".getBytes(java.nio.charset.StandardCharsets.UTF_8)), 7200));
        Map<String, Object> panel = new HashMap<>();
        panel.put("attachmentpanel", new java.util.ArrayList<>(Collections.singletonList(file)));
        AttachmentServiceHelper.saveTempAttachments("test_tlspan1", a.getLong("id"), "hrpi", panel);

        // B inside A splits it: the part after B is a copy of A and gets A's attachments
        HrApiResponse<TimelineHandlerResult> split = TimelineServiceHelper.createTimespansGetChangeInfo("test_tlspan1",
                new DynamicObject[]{span("test_tlspan1", "E1", "B", "2022-01-01", "2022-12-31")});
        assertTrue(split.isSuccess(), split.getErrorMessage());
        // B lying wholly inside A cuts A in two; the part after B is stored as a new span named A
        // that starts 2023-01-01.
        assertEquals(Arrays.asList("A 2020-01-01..2021-12-31", "B 2022-01-01..2022-12-31", "A 2023-01-01..2999-12-31 current"),
                spans("test_tlspan1", "E1"));
        // The split only returns the attachment records for the copy; they are stored when this
        // call writes them.
        TimelineAttachmentUtil.saveAttachments(split.getData().getAttachmentBos());
        DynamicObject copy = new HRBaseServiceHelper("test_tlspan1").loadDynamicObjectArray(new QFilter[]{
                new QFilter("name", "=", "A"), new QFilter("startdate", "=", date("2023-01-01"))})[0];
        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments("test_tlspan1", copy.getPkValue(), "attachmentpanel");
        assertEquals(1, copied.size());
        assertEquals("contract.pdf", copied.get(0).get("name"));
        // The original A keeps its own single attachment as well.
        assertEquals(1, AttachmentServiceHelper.getAttachments("test_tlspan1", a.getPkValue(), "attachmentpanel").size());
    }
}
