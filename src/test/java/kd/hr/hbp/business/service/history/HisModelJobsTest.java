package kd.hr.hbp.business.service.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

class HisModelJobsTest {
    static final String ENTITY = "test_hisperson";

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
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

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
        param.setDataList(new java.util.ArrayList<>(Arrays.asList(versions)));
        return HisModelServiceHelper.createDataVersions(param);
    }

    /** The stored rows of a number: "name bsed..bsled datastatus hisversion [current]". */
    static List<String> rows(String number) {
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
        assertEquals(Arrays.asList("Li 2020-01-01..2999-12-31 1  BO", "Li 2020-01-01..2999-12-31 1 V0001"), rows("P1"));
        long boId = new HRBaseServiceHelper(ENTITY).queryOriginalOne("id", new QFilter[]{new QFilter("number", "=", "P1"),
                new QFilter("iscurrentversion", "=", Boolean.TRUE)}).getLong("id");

        // a later version splits the timeline: the first version is trimmed, the BO takes the new values
        DynamicObject change = version("P1", "Li Lei", "2022-06-01", "2999-12-31");
        change.set("boid", boId);
        HrApiResponse<HisCreateVersionReturnData> second = create(change);
        assertTrue(second.isSuccess(), second.getErrorMessage());
        assertEquals(Arrays.asList("Li Lei 2022-06-01..2999-12-31 1  BO", "Li 2020-01-01..2022-05-31 1 V0001",
                "Li Lei 2022-06-01..2999-12-31 1 V0002"), rows("P1"));
        assertEquals(Arrays.asList("Wang 2021-01-01..2999-12-31 1  BO", "Wang 2021-01-01..2999-12-31 1 V0001"), rows("P2"));
        assertFalse(new HRBaseServiceHelper("hbp_hismodellog").queryOriginalCollection("id", new QFilter[]{new QFilter("entitynumber", "=", ENTITY)}).isEmpty());

        // a version ending before it starts is refused and nothing changes
        DynamicObject reversed = version("P1", "Bad", "2023-01-01", "2022-01-01");
        reversed.set("boid", boId);
        HrApiResponse<HisCreateVersionReturnData> refused = create(reversed);
        assertFalse(refused.isSuccess());
        assertEquals(1, refused.getData().getFailDataList().size());
        assertEquals(3, rows("P1").size());
    }
}
