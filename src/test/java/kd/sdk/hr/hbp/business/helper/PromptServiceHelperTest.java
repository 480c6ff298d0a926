/*
 * Tests prompt lookups for one entity and control key. setUp saves three prompts on
 * test_person/age: PR1 is enabled with no condition, PR2 is enabled with the condition name = Bob,
 * and PR3 is disabled. The list queries apply the enable flag and, when given a record, each
 * prompt's condition. The by-id calls ignore the enable flag, as the checks on PR3 show.
 */
package kd.sdk.hr.hbp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hbp.business.helper.prompt.PromptServiceHelper;

class PromptServiceHelperTest {
    /**
     * Filled in the order of the rows in setUp, so index i holds prompt PR(i+1).
     */
    private final DynamicObject[] prompts = new DynamicObject[3];

    @BeforeEach
    void setUp() {
        HostSupport.start();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_prompt");
        // Each row gives number, control key, enable, condition field and condition value.
        Object[][] rows = {{"PR1", "age", true, null, null}, {"PR2", "age", true, "name", "Bob"}, {"PR3", "age", false, null, null}};
        for (int i = 0; i < rows.length; i++) {
            prompts[i] = helper.generateEmptyDynamicObject();
            prompts[i].set("number", rows[i][0]);
            prompts[i].set("entitynumber", "test_person");
            prompts[i].set("controlkey", rows[i][1]);
            prompts[i].set("enable", rows[i][2]);
            prompts[i].set("condfield", rows[i][3]);
            prompts[i].set("condvalue", rows[i][4]);
            prompts[i].set("content", "Tip " + rows[i][0]);
            prompts[i].set("htmlcontent", "<b>Tip " + rows[i][0] + "</b>");
            helper.saveOne(prompts[i]);
        }
    }

    @Test
    void queriesPromptsByEntityControlAndIdAndTellsWhichExist() {
        // Returns the ids as strings of the enabled prompts; PR2 is listed without a record to
        // test its condition against, and disabled PR3 is left out.
        assertEquals(Arrays.asList(prompts[0].getPkValue().toString(), prompts[1].getPkValue().toString()),
                PromptServiceHelper.promptServiceHelper("test_person", "age"));
        // A control key with no prompts yields an empty list, not null.
        assertTrue(PromptServiceHelper.promptServiceHelper("test_person", "salary").isEmpty());

        DynamicObject[] persons = HostSupport.savePersons(new Object[]{"P1", "Ann", 30}, new Object[]{"P2", "Bob", 45});
        // For Ann, PR2's condition name = Bob fails, so only PR1 remains.
        assertEquals(Collections.singletonList("Tip PR1"), PromptServiceHelper.queryPromptContent("test_person", "age", persons[0]));
        // For Bob, both enabled prompts apply, in save order.
        assertEquals(Arrays.asList("Tip PR1", "Tip PR2"), PromptServiceHelper.queryPromptForString("test_person", "age", persons[1]));
        // Keys are prompt ids and values are the plain content.
        Map<Long, String> idAndContent = PromptServiceHelper.queryPromptIdAndContent("test_person", "age", persons[1]);
        assertEquals("Tip PR2", idAndContent.get((Long) prompts[1].getPkValue()));

        Long id = (Long) prompts[2].getPkValue();
        // The lookup by id returns PR3 although it is disabled.
        assertEquals("PR3", PromptServiceHelper.getPromptContent(id).getString("number"));
        // The "html" entry carries the htmlcontent field.
        assertEquals("<b>Tip PR3</b>", PromptServiceHelper.getContentAndHtml(id).get("html"));
        // Both ids come back, the disabled one included.
        assertEquals(2, PromptServiceHelper.getPrompts(Arrays.asList((Long) prompts[0].getPkValue(), id)).length);
        assertTrue(PromptServiceHelper.isExists(id));
        // An id 1000 past PR3's was not saved in this setup.
        assertFalse(PromptServiceHelper.isExists(id + 1000));
    }
}
