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
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExampleHost;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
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

    static DynamicObject span(String entity, String emp, String name, String start, String end) {
        DynamicObject obj = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        obj.set("empnumber", emp);
        obj.set("name", name);
        obj.set("startdate", date(start));
        obj.set("enddate", date(end));
        return obj;
    }

    static List<String> spans(String entity, String emp) {
        return TimelineServiceHelper.queryTimespanByQFilter(entity, new QFilter("empnumber", "=", emp)).stream()
                .sorted((a, b) -> a.getDate("startdate").compareTo(b.getDate("startdate")))
                .map(dy -> dy.getString("name") + " " + day(dy.getDate("startdate")) + ".." + day(dy.getDate("enddate"))
                        + (dy.getBoolean("iscurrentdata") ? " current" : ""))
                .collect(Collectors.toList());
    }

    @Test
    void templateCheckAndConfig() {
        assertTrue(TimelineServiceHelper.isInheritTpl("test_tlspan1"));
        assertFalse(TimelineServiceHelper.isInheritTpl("test_person"));
        assertEquals(Boolean.TRUE, TimelineServiceHelper.isInheritTpls(new java.util.HashSet<>(Arrays.asList("test_tlspan2", "test_person"))).get("test_tlspan2"));
        TimelineEntityConf conf = TimelineServiceHelper.queryTimelineEntityConf("test_tlspan3");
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
        // the trimmed span A and the new span B were both written
        assertEquals(2, second.getData().getIdsOfAdd().size() + second.getData().getIdsOfModify().size());
        assertFalse(new HRBaseServiceHelper("hbp_timelinelog").queryOriginalCollection("id,opobjid", null).isEmpty());
    }
}
