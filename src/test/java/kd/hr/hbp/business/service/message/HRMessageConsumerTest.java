/*
 * Publishes activity messages through several HRProducerServiceHelper entry points and checks
 * through saved records that the consumer bound to the example host's activity queue handled each
 * one exactly once. instance() saves an activity instance and returns its id. message() builds the
 * payload that names the page, the bill entity and that instance. billOf() loads the single bill
 * bound to the instance. The test also covers a message the consumer cannot handle, an undeclared
 * queue and a dynamic queue.
 */
package kd.hr.hbp.business.service.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExampleHost;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.exception.HRException;

class HRMessageConsumerTest {
    private final HRBaseServiceHelper instances = new HRBaseServiceHelper("hrcs_activityins");
    private final HRBaseServiceHelper bills = new HRBaseServiceHelper("test_activitybill");

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    /**
     * Saves an instance with task status "20". The primary key is read back after saveOne, which
     * assigns it.
     */
    private Long instance() {
        DynamicObject ins = instances.generateEmptyDynamicObject();
        ins.set("taskstatus", "20");
        instances.saveOne(ins);
        return (Long) ins.getPkValue();
    }

    private static Map<String, Object> message(Object instanceId) {
        Map<String, Object> message = new HashMap<>();
        message.put("formid", "test_activitypage");
        message.put("bindBizKey", "test_activitybill");
        // The instance id travels as text. That is how "not-a-number" can be sent later as an id
        // the consumer cannot parse.
        message.put("instanceId", String.valueOf(instanceId));
        return message;
    }

    private DynamicObject billOf(Long instanceId) {
        DynamicObject[] found = bills.loadDynamicObjectArray(new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("activityins", "=", instanceId)});
        // Exactly one bill per instance. A second delivery of the same message would make this
        // fail.
        assertEquals(1, found.length);
        return found[0];
    }

    @Test
    void publishedMessagesReachTheRegisteredConsumerOnce() throws HRException {
        Long first = instance();
        Long second = instance();
        Long third = instance();
        HRProducerServiceHelper.publish(ExampleHost.MQ_REGION, ExampleHost.ACTIVITY_QUEUE, (Object) message(first));
        HRProducerServiceHelper.publishByDynamicQueue(ExampleHost.MQ_REGION, ExampleHost.ACTIVITY_QUEUE, message(second));
        HRProducerServiceHelper.publishSupportDbTrans(ExampleHost.MQ_REGION, ExampleHost.ACTIVITY_QUEUE, message(third));

        // For each instance: the bill number is the instance id as text and the bill status is
        // "C". The instance points back through bindbizbillid and bindbiznum.
        for (Long id : new Long[]{first, second, third}) {
            DynamicObject bill = billOf(id);
            assertEquals(String.valueOf(id), bill.getString("billno"));
            assertEquals("C", bill.getString("billstatus"));
            DynamicObject ins = instances.queryOne(id);
            assertEquals(bill.getPkValue(), ins.getLong("bindbizbillid"));
            assertEquals(String.valueOf(id), ins.getString("bindbiznum"));
        }
        // Three messages give three bills and no more.
        assertEquals(3, bills.loadDynamicObjectArray(new kd.bos.orm.query.QFilter[0]).length);

        // A message the consumer cannot handle is discarded, not delivered again.
        HRProducerServiceHelper.publish(ExampleHost.MQ_REGION, ExampleHost.ACTIVITY_QUEUE, (Object) message("not-a-number"));
        // Still three bills after the unparseable message.
        assertEquals(3, bills.loadDynamicObjectArray(new kd.bos.orm.query.QFilter[0]).length);

        // A queue that is not declared is refused; the dynamic forms declare it first.
        assertThrows(HRException.class, () -> HRProducerServiceHelper.publish(ExampleHost.MQ_REGION, "hbp_undeclared", (Object) "x"));
        // No assertion follows. Unlike the undeclared queue above, this call passes only if it
        // returns without throwing.
        HRProducerServiceHelper.publishIndbtrans(ExampleHost.MQ_REGION, "hbp_dynamic_q", message(first), true);
    }
}
