/*
 * Checks the plugin proxy that HRPlugInProxyFactory builds from a default implementation, the
 * extension interface, a case name and an optional filter on the found plugins. The expectations
 * show "hr_case" resolving to BonusPlugin and TaxPlugin and "other_case" to none, and they fix the
 * order of results: case plugins before the default for callBefore, after it for callAfter, and in
 * its place for callReplace.
 */
package kd.hr.hbp.business.service.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.HostSupport;

class HRPluginProxyTest {
    /** An extension point of a calling app. */
    public interface SalaryPlugin {
        String adjust(String value);
    }

    public static class DefaultSalaryPlugin implements SalaryPlugin {
        public String adjust(String value) {
            return "default:" + value;
        }
    }

    public static class BonusPlugin implements SalaryPlugin {
        public String adjust(String value) {
            return "bonus:" + value;
        }
    }

    public static class TaxPlugin implements SalaryPlugin {
        public String adjust(String value) {
            return "tax:" + value;
        }
    }

    @Test
    void runsTheCasePluginsAroundOrInsteadOfTheDefault() {
        HostSupport.start();
        SalaryPlugin defaultPlugin = new DefaultSalaryPlugin();
        HRPluginProxy<SalaryPlugin> proxy = HRPlugInProxyFactory.create(defaultPlugin, SalaryPlugin.class, "hr_case",
                plugin -> !(plugin instanceof TaxPlugin));

        assertEquals("hr_case", proxy.getCaseName());
        assertSame(defaultPlugin, proxy.getDefaultPlugin());
        assertEquals(1, proxy.getPlugins().size());
        assertEquals(Arrays.asList("bonus:9", "default:9"), proxy.callBefore(p -> p.adjust("9")));
        assertEquals(Arrays.asList("default:9", "bonus:9"), proxy.callAfter(p -> p.adjust("9")));
        assertEquals(Collections.singletonList("bonus:9"), proxy.callReplace(p -> p.adjust("9")));

        HRPluginProxy<SalaryPlugin> all = HRPlugInProxyFactory.create(defaultPlugin, SalaryPlugin.class, "hr_case", null);
        // With no filter both case plugins run in place of the default, bonus before tax.
        assertEquals(Arrays.asList("bonus:1", "tax:1"), all.callReplaceIfPresent(p -> p.adjust("1")));
    }

    @Test
    void keepsTheDefaultWhenTheCaseHasNoPlugins() {
        HostSupport.start();
        HRPluginProxy<SalaryPlugin> proxy = HRPlugInProxyFactory.create(new DefaultSalaryPlugin(), SalaryPlugin.class,
                "other_case", null);

        assertEquals(Collections.singletonList("default:2"), proxy.callReplace(p -> p.adjust("2")));
        // callReplace falls back to the default when the case has no plugins, while
        // callReplaceIfPresent then returns an empty list.
        assertTrue(proxy.callReplaceIfPresent(p -> p.adjust("2")).isEmpty());
    }
}
