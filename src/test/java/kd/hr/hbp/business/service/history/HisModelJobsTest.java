/*
 * Tests the history-model service helpers on the test_hisperson entity: creating versions and
 * temporary versions, disabling and enabling, deleting, revising, bringing pending versions into
 * effect, the scheduled effect task, and attachments. Each number has a current row
 * (iscurrentversion true, blank hisversion) that carries the latest values, plus version rows
 * V0001, V0002 and so on, whose bsed..bsled ranges split the timeline. The static helpers build
 * unsaved rows, send them to createDataVersions, and render stored rows as one string each. Whole
 * timelines can then be compared as string lists. Each test starts from HostSupport.start() and
 * builds its own numbers.
 */
package kd.hr.hbp.business.service.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExampleHost;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;
import kd.hr.hbp.common.model.history.param.HisAttachParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisDeleteReturnData;
import kd.hr.hbp.common.model.history.param.HisEffectVersionParam;
import kd.hr.hbp.common.model.history.param.HisEffectVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisEnableDisableParam;
import kd.hr.hbp.common.model.history.param.HisEnableDisableReturnData;
import kd.hr.hbp.common.model.history.param.HisReviseParam;
import kd.hr.hbp.common.model.history.param.HisReviseReturnData;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.sdk.hr.hbp.business.helper.history.HisModelAttachServiceHelper;
import kd.sdk.hr.hbp.business.helper.history.HisModelInitServiceHelper;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

class HisModelJobsTest {
    /**
     * Entity used by every helper that takes no entity argument.
     */
    static final String ENTITY = "test_hisperson";

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    /**
     * Parses yyyy-MM-dd text and rethrows a ParseException as IllegalArgumentException, so callers
     * need not declare it.
     */
    static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String day(Date date) {
        // A null date renders as null, which string concatenation then prints as "null".
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Builds an unsaved row with no boid. createDataVersions treats such a row as a new number,
     * and callers set boid to add a version to an existing one.
     */
    static DynamicObject version(String number, String name, String bsed, String bsled) {
        DynamicObject obj = new HRBaseServiceHelper(ENTITY).generateEmptyDynamicObject();
        obj.set("number", number);
        obj.set("name", name);
        obj.set("bsed", date(bsed));
        obj.set("bsled", date(bsled));
        return obj;
    }

    static HrApiResponse<HisCreateVersionReturnData> create(DynamicObject... versions) {
        HisCreateVersionParam param = new HisCreateVersionParam();
        param.setEntityNumber(ENTITY);
        // Passed as a resizable ArrayList rather than the fixed-size view Arrays.asList returns.
        param.setDataList(new java.util.ArrayList<>(Arrays.asList(versions)));
        return HisModelServiceHelper.createDataVersions(param);
    }

    /** The stored rows of a number: "name bsed..bsled datastatus hisversion [current]". */
    static List<String> rows(String number) {
        // Sorts the current row first, then by bsed ascending, and renders each row as "name
        // bsed..bsled datastatus hisversion" plus " BO" for the current row. The current row's
        // blank hisversion leaves a double space, as in "Li 2020-01-01..2999-12-31 1  BO".
        return Arrays.stream(new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(new QFilter[]{new QFilter("number", "=", number)}))
                .sorted((a, b) -> Boolean.compare(b.getBoolean("iscurrentversion"), a.getBoolean("iscurrentversion")) != 0
                        ? Boolean.compare(b.getBoolean("iscurrentversion"), a.getBoolean("iscurrentversion"))
                        : a.getDate("bsed").compareTo(b.getDate("bsed")))
                .map(dy -> dy.getString("name") + " " + day(dy.getDate("bsed")) + ".." + day(dy.getDate("bsled")) + " "
                        + dy.getString("datastatus") + " " + dy.getString("hisversion") + (dy.getBoolean("iscurrentversion") ? " BO" : ""))
                .collect(Collectors.toList());
    }

    @Test
    void createDataVersions() {
        HrApiResponse<HisCreateVersionReturnData> first = create(version("P1", "Li", "2020-01-01", "2999-12-31"),
                version("P2", "Wang", "2021-01-01", "2999-12-31"));
        assertTrue(first.isSuccess(), first.getErrorMessage());
        // A first create gives each number its current row and V0001 over the same range, both
        // with datastatus 1.
        assertEquals(Arrays.asList("Li 2020-01-01..2999-12-31 1  BO", "Li 2020-01-01..2999-12-31 1 V0001"), rows("P1"));
        // The id of P1's current row, which later rows name as their boid.
        long boId = boId("P1");

        // a later version splits the timeline: the first version is trimmed, the BO takes the new values
        DynamicObject change = version("P1", "Li Lei", "2022-06-01", "2999-12-31");
        change.set("boid", boId);
        HrApiResponse<HisCreateVersionReturnData> second = create(change);
        assertTrue(second.isSuccess(), second.getErrorMessage());
        // V0001 now ends on 2022-05-31, the day before the new version's bsed.
        assertEquals(Arrays.asList("Li Lei 2022-06-01..2999-12-31 1  BO", "Li 2020-01-01..2022-05-31 1 V0001",
                "Li Lei 2022-06-01..2999-12-31 1 V0002"), rows("P1"));
        // P2 is untouched by a change to P1.
        assertEquals(Arrays.asList("Wang 2021-01-01..2999-12-31 1  BO", "Wang 2021-01-01..2999-12-31 1 V0001"), rows("P2"));
        // Creating versions writes log rows for the entity.
        assertFalse(new HRBaseServiceHelper("hbp_hismodellog").queryOriginalCollection("id", new QFilter[]{new QFilter("entitynumber", "=", ENTITY)}).isEmpty());

        // a version ending before it starts is refused and nothing changes
        DynamicObject reversed = version("P1", "Bad", "2023-01-01", "2022-01-01");
        reversed.set("boid", boId);
        HrApiResponse<HisCreateVersionReturnData> refused = create(reversed);
        assertFalse(refused.isSuccess());
        // The refused row is reported in the fail list, and P1 keeps the three rows it had.
        assertEquals(1, refused.getData().getFailDataList().size());
        assertEquals(3, rows("P1").size());
    }

    /** Creates the BOs P1 (Li, from 2020) and P2 (Wang, from 2021), each with its first version. */
    static void createTwoBos() {
        assertTrue(create(version("P1", "Li", "2020-01-01", "2999-12-31"), version("P2", "Wang", "2021-01-01", "2999-12-31")).isSuccess());
    }

    /** Adds a version of P1 from the given date to the end. */
    static void addVersion(String name, String bsed) {
        DynamicObject version = version("P1", name, bsed, "2999-12-31");
        version.set("boid", boId("P1"));
        assertTrue(create(version).isSuccess());
    }

    static long boId(String number) {
        // Finds the current row of a number; the row with iscurrentversion true is the one whose
        // id serves as boid.
        return new HRBaseServiceHelper(ENTITY).queryOriginalOne("id", new QFilter[]{new QFilter("number", "=", number),
                new QFilter("iscurrentversion", "=", Boolean.TRUE)}).getLong("id");
    }

    static DynamicObject stored(String number, boolean bo) {
        // Index 0 picks whichever row is loaded first. The tests call this only where one row
        // matches: the current row, or the sole version row.
        return new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(new QFilter[]{new QFilter("number", "=", number),
                new QFilter("iscurrentversion", "=", bo)})[0];
    }

    @Test
    void createTempVersions() {
        createTwoBos();
        HRBaseServiceHelper configs = new HRBaseServiceHelper("hbp_basedataconfig");
        DynamicObject config = configs.generateEmptyDynamicObject();
        config.set("entitynumber", ENTITY);
        // Switches on audit checking for this entity; the rows below are then sent as temporary
        // ones with status "A".
        config.set("auditcheck", true);
        configs.saveOne(config);
        DynamicObject temp1 = version("P1", "Li Temp", "2023-01-01", "2999-12-31");
        temp1.set("boid", boId("P1"));
        temp1.set("status", "A");
        DynamicObject temp2 = version("P2", "Wang Temp", "2023-01-01", "2999-12-31");
        temp2.set("boid", boId("P2"));
        temp2.set("status", "A");
        // P3 has no boid, and it is the only row reported as failed.
        DynamicObject noBo = version("P3", "Nobody", "2023-01-01", "2999-12-31");
        noBo.set("status", "A");
        HisCreateVersionParam param = new HisCreateVersionParam();
        param.setEntityNumber(ENTITY);
        param.setDataList(new java.util.ArrayList<>(Arrays.asList(temp1, temp2, noBo)));
        HrApiResponse<HisCreateVersionReturnData> response = HisModelServiceHelper.createTempVersions(param);
        assertFalse(response.isSuccess());
        assertEquals(Collections.singletonList(noBo), response.getData().getFailDataList());
        assertEquals(Arrays.asList("Li 2020-01-01..2999-12-31 1  BO", "Li 2020-01-01..2999-12-31 1 V0001",
                "Li Temp 2023-01-01..2999-12-31 -2 "), rows("P1"));
        // P2's temporary row is stored as well, next to its two rows.
        assertEquals(3, rows("P2").size());
        assertTrue(rows("P3").isEmpty());
    }

    @Test
    void enableAndDisableBo() {
        createTwoBos();
        HisEnableDisableParam disable = new HisEnableDisableParam();
        disable.setEntityNumber(ENTITY);
        // The operate date splits each timeline: V0001 ends on 2021-12-31, and V0002 runs from
        // 2022-01-01 with enable "0".
        disable.setOperateDate(date("2022-01-01"));
        disable.setDataList(new java.util.ArrayList<>(Arrays.asList(stored("P1", true), stored("P2", true))));
        HrApiResponse<HisEnableDisableReturnData> disabled = HisModelServiceHelper.disableBo(disable);
        assertTrue(disabled.isSuccess(), disabled.getErrorMessage());
        assertEquals("0", stored("P1", true).getString("enable"));
        assertEquals(Arrays.asList("Li 2022-01-01..2999-12-31 1  BO", "Li 2020-01-01..2021-12-31 1 V0001",
                "Li 2022-01-01..2999-12-31 1 V0002"), rows("P1"));

        // enabling P1 again is accepted, a version row is refused and left as it is
        HisEnableDisableParam enable = new HisEnableDisableParam();
        enable.setEntityNumber(ENTITY);
        enable.setOperateDate(date("2023-01-01"));
        // A version row rather than a current row is in the list for enabling; the assertions
        // below show it is refused.
        DynamicObject version = stored("P2", false);
        enable.setDataList(new java.util.ArrayList<>(Arrays.asList(stored("P1", true), version)));
        HrApiResponse<HisEnableDisableReturnData> enabled = HisModelServiceHelper.enableBo(enable);
        assertFalse(enabled.isSuccess());
        assertEquals(version.getLong("id"), enabled.getData().getFailDataList().get(0).getLong("id"));
        assertEquals("1", stored("P1", true).getString("enable"));
        // P1 now has four rows: enabling on 2023-01-01 added a third version.
        assertEquals(4, rows("P1").size());
        // P2 was not enabled again, so it keeps the timeline its disable left.
        assertEquals(Arrays.asList("Wang 2022-01-01..2999-12-31 1  BO", "Wang 2021-01-01..2021-12-31 1 V0001",
                "Wang 2022-01-01..2999-12-31 1 V0002"), rows("P2"));
    }

    @Test
    void disableBoOfADraftMarksItDisabled() {
        // A current row with status "A", saved straight to the store without history versions. The
        // disable below sets no operate date.
        DynamicObject draft = HostSupport.save("test_hisdept", "number", "D1", "name", "Sales", "iscurrentversion", true,
                "status", "A", "enable", "1");
        HisEnableDisableParam disable = new HisEnableDisableParam();
        disable.setEntityNumber("test_hisdept");
        disable.setDataList(new java.util.ArrayList<>(Collections.singletonList(
                new HRBaseServiceHelper("test_hisdept").loadSingle(draft.getPkValue()))));
        HrApiResponse<HisEnableDisableReturnData> disabled = HisModelServiceHelper.disableBo(disable);
        assertTrue(disabled.isSuccess(), disabled.getErrorMessage());
        assertEquals("0", new HRBaseServiceHelper("test_hisdept").loadSingle(draft.getPkValue()).getString("enable"));
    }

    @Test
    void deleteBoAndVersions() {
        createTwoBos();
        addVersion("Li Lei", "2022-06-01");
        HisDeleteParam param = new HisDeleteParam();
        param.setEntityNumber(ENTITY);
        // V0002 of P1 is the version in effect.
        DynamicObject effective = new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(new QFilter[]{new QFilter("hisversion", "=", "V0002")})[0];
        param.setDataList(new java.util.ArrayList<>(Arrays.asList(stored("P2", true), effective)));
        HrApiResponse<HisDeleteReturnData> response = HisModelServiceHelper.deleteBo(param);
        assertFalse(response.isSuccess());
        assertEquals(effective.getLong("id"), response.getData().getFailDataList().get(0).getLong("id"));
        // Deleting P2's current row removes P2's version rows too, while the effective version of
        // P1 is refused and P1 keeps all three rows.
        assertTrue(rows("P2").isEmpty());
        assertEquals(3, rows("P1").size());

        // a contract referencing a version of P1 keeps P1 from being deleted
        HostSupport.save("bos_objecttyperef", "fobjecttypeid", "test_hiscontract", "frefobjecttypeid", ENTITY);
        HostSupport.save("test_hiscontract", "billno", "C1", "person", effective.getPkValue());
        param.setDataList(new java.util.ArrayList<>(Collections.singletonList(stored("P1", true))));
        HrApiResponse<HisDeleteReturnData> refused = HisModelServiceHelper.deleteBo(param);
        assertFalse(refused.isSuccess());
        assertEquals(3, rows("P1").size());
    }

    @Test
    void deleteBoUnderAuditCheckRefusesARecordNotTemporary() {
        createTwoBos();
        // With audit checking on, deleting the current row of a record that was not created as
        // temporary is refused, and the row is returned in the fail list.
        HostSupport.save("hbp_basedataconfig", "entitynumber", ENTITY, "auditcheck", true);
        HisDeleteParam param = new HisDeleteParam();
        param.setEntityNumber(ENTITY);
        DynamicObject audited = stored("P1", true);
        param.setDataList(new java.util.ArrayList<>(Collections.singletonList(audited)));
        HrApiResponse<HisDeleteReturnData> refused = HisModelServiceHelper.deleteBo(param);
        assertFalse(refused.isSuccess());
        assertEquals(Collections.singletonList(audited), refused.getData().getFailDataList());
        assertEquals(2, rows("P1").size());
    }

    @Test
    void reviseVersionsAndQueryLogs() {
        createTwoBos();
        DynamicObject v1 = stored("P1", false);
        v1.set("name", "Li Revised");
        DynamicObject v2 = stored("P2", false);
        v2.set("name", "Wang Revised");
        HisReviseParam param = new HisReviseParam();
        param.setEntityNumber(ENTITY);
        param.setDataList(new java.util.ArrayList<>(Arrays.asList(v1, v2)));
        param.setCusParams(new java.util.HashMap<>());
        HrApiResponse<HisReviseReturnData> revised = HisModelServiceHelper.reviseVersions(param);
        assertTrue(revised.isSuccess(), revised.getErrorMessage());
        // Revising the version rows also updates the current row's name.
        assertEquals(Arrays.asList("Li Revised 2020-01-01..2999-12-31 1  BO", "Li Revised 2020-01-01..2999-12-31 1 V0001"), rows("P1"));
        assertEquals(Arrays.asList("Wang Revised 2021-01-01..2999-12-31 1  BO", "Wang Revised 2021-01-01..2999-12-31 1 V0001"), rows("P2"));
        // The revise logs can be found by the ids of the revised rows.
        assertFalse(HisModelServiceHelper.queryReviseLogs(ENTITY, Arrays.asList(v1.getLong("id"), v2.getLong("id"))).isEmpty());

        // a version ending before it starts is refused
        DynamicObject bad = stored("P1", false);
        // Setting bsled before bsed is refused, and the message checked below names that date
        // rule.
        bad.set("bsled", date("2019-01-01"));
        param.setDataList(new java.util.ArrayList<>(Collections.singletonList(bad)));
        HrApiResponse<HisReviseReturnData> refused = HisModelServiceHelper.reviseVersions(param);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getErrorMessage().contains("生效日期不能晚于失效日期"), refused.getErrorMessage());
        // The timeline is still the one the first revise saved.
        assertEquals(Arrays.asList("Li Revised 2020-01-01..2999-12-31 1  BO", "Li Revised 2020-01-01..2999-12-31 1 V0001"), rows("P1"));
    }

    @Test
    void reviseSavesTheValidRowsBesideARefusedOne() {
        createTwoBos();
        DynamicObject bad = stored("P1", true);
        bad.set("bsled", date("2019-01-01"));
        DynamicObject good = stored("P2", true);
        good.set("name", "Wang Revised");
        HisReviseParam param = new HisReviseParam();
        param.setEntityNumber(ENTITY);
        param.setDataList(new java.util.ArrayList<>(Arrays.asList(bad, good)));
        param.setCusParams(new java.util.HashMap<>());
        HrApiResponse<HisReviseReturnData> revised = HisModelServiceHelper.reviseVersions(param);
        assertFalse(revised.isSuccess());
        assertEquals(Collections.singletonList(bad), revised.getData().getFailDataList());
        // A revise with one invalid row still saves the valid one: each row is reported in its own
        // list, and P1 keeps its name.
        assertEquals(Collections.singletonList(good), revised.getData().getSuccessDataList());
        assertEquals("Wang Revised", stored("P2", true).getString("name"));
        assertEquals("Li", stored("P1", true).getString("name"));
    }

    @Test
    void effectToBeEffectVersions() {
        createTwoBos();
        // A version starting in 2998 is stored as pending, with datastatus "0".
        addVersion("Li Later", "2998-01-01");
        DynamicObject pending = new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(new QFilter[]{new QFilter("hisversion", "=", "V0002")})[0];
        assertEquals("0", pending.getString("datastatus"));
        HisEffectVersionParam param = new HisEffectVersionParam();
        param.setEntityNumber(ENTITY);
        // P2's V0001 is already in effect, and passing it along with the pending row still gives
        // an overall success.
        param.setToBeEffectVersions(new java.util.ArrayList<>(Arrays.asList(pending, stored("P2", false))));
        HrApiResponse<HisEffectVersionReturnData> response = HisModelServiceHelper.effectToBeEffectVersions(param);
        assertTrue(response.isSuccess(), response.getErrorMessage());
        // Once in effect, the pending version's values move to the current row, and V0001 ends on
        // 2997-12-31.
        assertEquals(Arrays.asList("Li Later 2998-01-01..2999-12-31 1  BO", "Li 2020-01-01..2997-12-31 1 V0001",
                "Li Later 2998-01-01..2999-12-31 1 V0002"), rows("P1"));
        assertEquals(Arrays.asList("Wang 2021-01-01..2999-12-31 1  BO", "Wang 2021-01-01..2999-12-31 1 V0001"), rows("P2"));
    }

    @Test
    void inspectHistorySetup() {
        assertEquals(EntityInheritTypeEnum.NO_INTERRUPTION_NO_OVERLAP, HisModelServiceHelper.queryEntityModelType(ENTITY));
        // test_person is not a history entity: its model type is COMMON_TPL and it has no history
        // config.
        assertEquals(EntityInheritTypeEnum.COMMON_TPL, HisModelServiceHelper.queryEntityModelType("test_person"));
        assertTrue(HisModelServiceHelper.isInheritHisModelTemplate(ENTITY));
        assertFalse(HisModelServiceHelper.isInheritHisModelTemplate("test_person"));
        assertEquals(HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP, HisModelServiceHelper.queryHisModelEntityConfig(ENTITY).getModelType());
        assertEquals(null, HisModelServiceHelper.queryHisModelEntityConfig("test_person"));
        // The system's latest end date matches the 2999-12-31 used for open-ended versions
        // throughout.
        assertEquals("2999-12-31", day(HisModelServiceHelper.getSysMaxEffEndDate()));
        createTwoBos();
        addVersion("Li Now", "2022-01-01");
        // P1 now has V0001 ending 2021-12-31, V0002 from 2022-01-01 to 2997-12-31, and a pending
        // V0003 from 2998.
        addVersion("Li Later", "2998-01-01");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        HisModelCommonService common = HisModelCommonService.getInstance();
        assertEquals(Arrays.asList("Li Now 2022-01-01..2997-12-31 1 V0002", "Wang 2021-01-01..2999-12-31 1 V0001"),
                names(helper, common.getEffectingVersionQFilter()));
        assertEquals(Collections.singletonList("Li Later 2998-01-01..2999-12-31 0 V0003"), names(helper, common.getToBeEffectVersionQFilter()));
        assertEquals(Collections.singletonList("Li 2020-01-01..2021-12-31 1 V0001"), names(helper, common.getEffectedVersionQFilter()));
        // Four rows, every version row of both numbers; the two current rows are not counted.
        assertEquals(4, names(helper, common.getEffectVersionQFilter()).size());
    }

    static List<String> names(HRBaseServiceHelper helper, QFilter filter) {
        // Same format as rows but with no BO marker, sorted as strings so the result does not
        // depend on load order.
        return Arrays.stream(helper.loadDynamicObjectArray(new QFilter[]{filter}))
                .map(dy -> dy.getString("name") + " " + day(dy.getDate("bsed")) + ".." + day(dy.getDate("bsled")) + " "
                        + dy.getString("datastatus") + " " + dy.getString("hisversion"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void deleteDataVersionsDuringInit() {
        createTwoBos();
        addVersion("Li Lei", "2022-06-01");
        DynamicObject v2 = new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(new QFilter[]{new QFilter("hisversion", "=", "V0002")})[0];
        HisDeleteParam param = new HisDeleteParam();
        param.setEntityNumber(ENTITY);
        param.setDataList(new java.util.ArrayList<>(Arrays.asList(v2, stored("P2", true))));
        // The initialization helper is used here, not HisModelServiceHelper.deleteBo.
        HrApiResponse<HisDeleteReturnData> response = HisModelInitServiceHelper.deleteDataVersions(param);
        // the BO row is refused; the last version goes and the one before it stretches to the end
        assertFalse(response.isSuccess());
        // The message names the rule that current rows may not be deleted.
        assertTrue(response.getErrorMessage().contains("不允许删除BO数据"), response.getErrorMessage());
        assertEquals(Arrays.asList("Li 2020-01-01..2999-12-31 1  BO", "Li 2020-01-01..2999-12-31 1 V0001"), rows("P1"));
        // P2 keeps its two rows because its current row was refused.
        assertEquals(2, rows("P2").size());
    }

    /** Creates P1 with a version due in the far future, then lets the time pass to 2023-01-01 for it. */
    static long dueVersion(String entity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject first = helper.generateEmptyDynamicObject();
        first.set("number", "P1");
        first.set("name", "Li");
        first.set("bsed", date("2020-01-01"));
        first.set("bsled", date("2999-12-31"));
        HisCreateVersionParam param = new HisCreateVersionParam();
        param.setEntityNumber(entity);
        param.setDataList(new java.util.ArrayList<>(Collections.singletonList(first)));
        assertTrue(HisModelServiceHelper.createDataVersions(param).isSuccess());
        DynamicObject later = helper.generateEmptyDynamicObject();
        later.set("number", "P1");
        later.set("name", "Li Later");
        // createDataVersions filled in the first row's boid, which ties the second row to the same
        // number.
        later.set("boid", first.getLong("boid"));
        later.set("bsed", date("2998-01-01"));
        later.set("bsled", date("2999-12-31"));
        param.setDataList(new java.util.ArrayList<>(Collections.singletonList(later)));
        assertTrue(HisModelServiceHelper.createDataVersions(param).isSuccess());
        // Looked up by hisversion alone, which is unique because the entity holds only P1.
        DynamicObject v1 = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("hisversion", "=", "V0001")})[0];
        // Moves the dates so the pending version starts on 2023-01-01 and V0001 ends the day
        // before. They are saved straight through the helper, bypassing the history service, so
        // the version is now due but not yet in effect.
        v1.set("bsled", date("2022-12-31"));
        DynamicObject v2 = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("hisversion", "=", "V0002")})[0];
        assertEquals("0", v2.getString("datastatus"));
        v2.set("bsed", date("2023-01-01"));
        helper.save(new DynamicObject[]{v1, v2});
        return v2.getLong("id");
    }

    @Test
    void scheduledVersionEffectDefaultAndCustomPlugin() {
        long plain = dueVersion(ENTITY);
        long withPlugin = dueVersion("test_hisperson2");
        // Runs the scheduled task once, and it handles both entities.
        assertTrue(ExampleHost.runSchedule("HisModelVersionEffectTask", new java.util.HashMap<>()));
        DynamicObject effected = new HRBaseServiceHelper(ENTITY).loadSingle(plain);
        assertEquals("1", effected.getString("datastatus"));
        assertEquals("Li Later", stored("P1", true).getString("name"));
        DynamicObject effectedByPlugin = new HRBaseServiceHelper("test_hisperson2").loadSingle(withPlugin);
        assertEquals("1", effectedByPlugin.getString("datastatus"));
        // The changedescription text set by EffectNotePlugin shows the plugin ran for
        // test_hisperson2.
        assertEquals("effected by plugin", effectedByPlugin.getString("changedescription"));
        assertEquals("Li Later", new HRBaseServiceHelper("test_hisperson2").loadDynamicObjectArray(new QFilter[]{
                new QFilter("iscurrentversion", "=", Boolean.TRUE)})[0].getString("name"));
    }

    static HisModelAttachInfo upload(long id, String name, String text) {
        Map<String, Object> attachment = new java.util.HashMap<>();
        attachment.put("name", name);
        attachment.put("size", (long) text.length());
        // Stores the text in the temporary file cache and keeps the URL returned.
        attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 7200));
        HisModelAttachInfo info = new HisModelAttachInfo();
        info.setId(id);
        // Attachment panel key under which the attachments are stored and looked up.
        info.setAttachKey("attachmentpanel");
        info.setAttachments(new java.util.ArrayList<>(Collections.singletonList(attachment)));
        return info;
    }

    static String content(Map<String, Object> attachment) throws Exception {
        String url = (String) attachment.get("url");
        // The file path is the URL-decoded text after "path=" in the attachment URL.
        String path = java.net.URLDecoder.decode(url.substring(url.indexOf("path=") + 5), "UTF-8");
        try (java.io.InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            // The \A delimiter makes next() return the whole stream; an empty file would make
            // next() throw NoSuchElementException.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    void attachmentsUploadQueryAndCopy() throws Exception {
        createTwoBos();
        long p1 = boId("P1");
        long p2 = boId("P2");
        HisModelAttachServiceHelper.uploadAttachments(ENTITY, new java.util.ArrayList<>(Arrays.asList(
                upload(p1, "contract.pdf", "contract of Li"), upload(p2, "id.png", "id of Wang"))));
        HisAttachParam query = new HisAttachParam();
        query.setEntityNumber(ENTITY);
        query.setIds(new java.util.HashSet<>(Arrays.asList(p1, p2)));
        HrApiResponse<List<HisModelAttachInfo>> found = HisModelAttachServiceHelper.queryAttachmentInfos(query);
        assertTrue(found.isSuccess(), found.getErrorMessage());
        assertEquals(2, found.getData().size());
        // Picks Li's info by id, since the returned list's order is not asserted.
        HisModelAttachInfo liInfo = found.getData().stream().filter(info -> info.getId() == p1).findFirst().get();
        assertEquals("contract.pdf", liInfo.getAttachments().get(0).get("name"));
        assertEquals("contract of Li", content(liInfo.getAttachments().get(0)));

        // copy Li's attachments to the version row and save them there
        long v1 = stored("P1", false).getLong("id");
        Map<Long, Long> copyIds = new java.util.HashMap<>();
        // Maps the target row id (P1's version row) to the source id whose attachments are copied.
        copyIds.put(v1, p1);
        HrApiResponse<List<HisModelAttachInfo>> copied = HisModelAttachServiceHelper.copyAttachmentInfos(ENTITY, copyIds, found.getData());
        assertTrue(copied.isSuccess(), copied.getErrorMessage());
        assertEquals(1, copied.getData().size());
        // The copies are stored only once uploaded; the query below then finds them under the
        // version row's id.
        HisModelAttachServiceHelper.uploadAttachments(ENTITY, copied.getData());
        query.setIds(Collections.singleton(v1));
        List<HisModelAttachInfo> copies = HisModelAttachServiceHelper.queryAttachmentInfos(query).getData();
        assertEquals(1, copies.size());
        assertEquals("contract of Li", content(copies.get(0).getAttachments().get(0)));

        // no copy pairs and no ids are refused
        assertFalse(HisModelAttachServiceHelper.copyAttachmentInfos(ENTITY, new java.util.HashMap<>(), found.getData()).isSuccess());
        query.setIds(new java.util.HashSet<>());
        assertFalse(HisModelAttachServiceHelper.queryAttachmentInfos(query).isSuccess());
    }
}
