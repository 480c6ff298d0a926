/*
 * Checks that HRMServiceHelper and HREventServiceHelper reach a service registered through
 * DispatchServiceHelper and return its result unchanged. PersonCountService is registered under
 * the app hrpi for two service names, and each helper call names the app, the service, the method
 * and its arguments.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.HostSupport;

class RemoteDispatchTest {
    /** Another app's service, as that app registers it. */
    public static class PersonCountService {
        /**
         * Counts the ages strictly above age: for 30, 45 and 52 with age 40 that is 2, and with
         * age 50 it is 1.
         */
        public int countOlderThan(Integer age, int[] ages) {
            return (int) Arrays.stream(ages).filter(a -> a > age).count();
        }

        /**
         * Echoes the call as class#method followed by Arrays.toString of the arguments, so the
         * test can see how they were passed.
         */
        public String invokeBizPlugin(String clazz, String method, Object[] args) {
            return clazz + "#" + method + Arrays.toString(args);
        }
    }

    @Test
    void reachesRegisteredServicesAndHandsBackTheirResults() {
        HostSupport.start();
        DispatchServiceHelper.registerService("hrpi", "IPersonCountService", new PersonCountService());
        // invokeBizPlugin is served by this IHREventService registration.
        DispatchServiceHelper.registerService("hrpi", "IHREventService", new PersonCountService());

        int viaHrmp = HRMServiceHelper.invokeHRMPService("hrpi", "IPersonCountService", "countOlderThan", 40, new int[]{30, 45, 52});
        assertEquals(2, viaHrmp);
        int viaBiz = HRMServiceHelper.invokeBizService("hr", "hrpi", "IPersonCountService", "countOlderThan", 50, new int[]{30, 45, 52});
        assertEquals(1, viaBiz);
        // The trailing "x" and 1 arrive as one argument array, printed as [x, 1].
        String plugin = HREventServiceHelper.invokeBizPlugin("hrpi", "a.Plugin", "handle", "x", 1);
        assertEquals("a.Plugin#handle[x, 1]", plugin);
    }
}
