/*
 * Follows a change log from build to query. Two person records are saved and loaded twice, and one
 * copy gets a changed name; the diff is then built per primary key. The diff is written to a log
 * entity through a callback that fills in the entity number and object id for each key, then read
 * back by filter. Only the changed record may produce a log row.
 */
package kd.hr.hbp.business.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.log.utils.LogHandlerUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class LogHandlerUtilTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void buildWriteAndQueryChangeLog() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("test_hisperson");
        DynamicObject li = helper.generateEmptyDynamicObject();
        li.set("number", "P1");
        li.set("name", "Li");
        DynamicObject wang = helper.generateEmptyDynamicObject();
        wang.set("number", "P2");
        wang.set("name", "Wang");
        helper.save(new DynamicObject[]{li, wang});
        // Loaded twice so the edit to news is compared against a copy read before the change.
        DynamicObject[] olds = helper.loadDynamicObjectArray(new Object[]{li.getPkValue(), wang.getPkValue()});
        DynamicObject[] news = helper.loadDynamicObjectArray(new Object[]{li.getPkValue(), wang.getPkValue()});
        news[0].set("name", "Li Lei");

        // only the changed row gets content, with the old and the new value of the field
        Map<String, LogEntityModifyInfo> content = LogHandlerUtil.buildModifyContent("modify", news, olds);
        // The content map is keyed by each record's primary key as a string; buildModifyContent
        // takes the new array before the old one.
        LogEntityModifyInfo liChange = content.get(li.getPkValue().toString());
        assertEquals(1, liChange.getFields().size());
        assertEquals("Li", liChange.getFields().get(0).getOldValue());
        assertEquals("Li Lei", liChange.getFields().get(0).getNewValue());
        LogEntityModifyInfo wangChange = content.get(wang.getPkValue().toString());
        // An unchanged record may be absent from the map or present with no fields.
        assertTrue(wangChange == null || wangChange.isEmpty());

        // The callback gets each log object with its string key, sets the object id as a Long, and
        // returns the object to be saved.
        LogHandlerUtil.writeLog("hbp_hismodellog", content, (logDy, pk) -> {
            logDy.set("entitynumber", "test_hisperson");
            logDy.set("opobjid", Long.valueOf(pk));
            return logDy;
        });
        DynamicObjectCollection logs = LogHandlerUtil.queryLog("hbp_hismodellog", "opobjid,opname,entitynumber",
                new QFilter[]{new QFilter("entitynumber", "=", "test_hisperson")}, -1, 0);
        assertEquals(1, logs.size());
        assertEquals(li.getLong("id"), logs.get(0).getLong("opobjid"));
        // The operation name passed to buildModifyContent is stored as opname.
        assertEquals("modify", logs.get(0).getString("opname"));
        // No log row exists for the unchanged record.
        assertFalse(LogHandlerUtil.queryLog("hbp_hismodellog", "opobjid", new QFilter[]{
                new QFilter("opobjid", "=", wang.getLong("id"))}, -1, 0).iterator().hasNext());
    }
}
