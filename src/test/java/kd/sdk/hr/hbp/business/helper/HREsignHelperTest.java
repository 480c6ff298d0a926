/*
 * Tests the e-sign keyword helper against a host started in-process. setUp saves two
 * variable-mapping scenes that share the main entity test_person but differ in bizappid, and saves
 * two persons. The single test first opens the common-variable list from a caller page and checks
 * the show parameters passed on. It then saves variables on both scenes, checks the lookups by
 * app, by scene and by id, and fills keyword values from a person key or from loaded objects. It
 * ends by checking that a variable from the other scene is refused.
 */
package kd.sdk.hr.hbp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hbp.business.helper.esign.HREsignHelper;

class HREsignHelperTest {
    /**
     * Shared by variable() so that every common variable in the test goes through one helper for
     * hrcs_commonvariable.
     */
    private final HRBaseServiceHelper variables = new HRBaseServiceHelper("hrcs_commonvariable");
    /**
     * sceneId is the scene S1 under app hbp, and otherSceneId is S2 under hom; variables saved on
     * S2 count as foreign to sceneId.
     */
    private long sceneId;
    private long otherSceneId;
    /**
     * Index 0 is Ann, aged 30, and index 1 is Bob, aged 45, as passed to savePersons in setUp.
     */
    private DynamicObject[] persons;

    @BeforeEach
    void setUp() {
        // Called first in setUp, before any entity is saved.
        HostSupport.start();
        HRBaseServiceHelper scenes = new HRBaseServiceHelper("hrcs_varmappingscene");
        DynamicObject scene = scenes.generateEmptyDynamicObject();
        scene.set("number", "S1");
        scene.set("bizappid", "hbp");
        scene.set("mainentity", "test_person");
        scenes.saveOne(scene);
        // The key is read only after saveOne, which is where the object gets its primary key.
        sceneId = (Long) scene.getPkValue();
        DynamicObject other = scenes.generateEmptyDynamicObject();
        other.set("number", "S2");
        other.set("bizappid", "hom");
        other.set("mainentity", "test_person");
        scenes.saveOne(other);
        otherSceneId = (Long) other.getPkValue();
        // Each row holds a person number, a name and an age, in that order.
        persons = HostSupport.savePersons(new Object[]{"P1", "Ann", 30}, new Object[]{"P2", "Bob", 45});
    }

    /**
     * Saves one common variable bound to a scene and returns its new id; custom variables are
     * saved with a null fieldpath, and their path comes from the custom map at fill time.
     */
    private long variable(String number, long scene, String varType, String fieldPath) {
        DynamicObject variable = variables.generateEmptyDynamicObject();
        variable.set("number", number);
        variable.set("scene", scene);
        variable.set("vartype", varType);
        variable.set("fieldpath", fieldPath);
        variables.saveOne(variable);
        return (Long) variable.getPkValue();
    }

    @SuppressWarnings("unchecked")
    @Test
    void opensTheKeywordPageAndFillsKeywordValuesForSigning() {
        FormShowParameter callerParam = new FormShowParameter();
        callerParam.setFormId("test_contract");
        callerParam.setCustomParam("mainEntityName", "Contract of the caller");
        callerParam.setCustomParam("ServiceAppId", "caller");
        // The page id "page-7" feeds the id of the page the helper opens; the caller's custom
        // params feed its parameters.
        FormView view = new FormView("page-7", callerParam, null);
        HREsignHelper.showCommonVariablePage(view, sceneId, "test_person", "Person");

        // The helper's show request is the first action recorded on the client proxy, and its "p"
        // entry holds the ListShowParameter.
        Map<String, Object> act = (Map<String, Object>) view.getService(IClientViewProxy.class).getActionResult().get(0);
        ListShowParameter shown = (ListShowParameter) act.get("p");
        assertEquals("hrcs_commonvariable", shown.getBillFormId());
        // The opened page id is the caller page id's hashCode followed by the form id, so each
        // caller page gets its own list page.
        assertEquals("page-7".hashCode() + "hrcs_commonvariable", shown.getPageId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(sceneId, (Long) shown.getCustomParam("varMappingSceneId"));
        // bizappId is taken from the scene row (hbp), not from the caller's ServiceAppId;
        // ServiceAppId is replaced by hrcs, while mainEntityName is copied from the caller.
        assertEquals("hbp", shown.getCustomParam("bizappId"));
        assertEquals("Contract of the caller", shown.getCustomParam("mainEntityName"));
        assertEquals("hrcs", shown.getCustomParam("ServiceAppId"));

        long name = variable("V_NAME", sceneId, "system", "name");
        long dept = variable("V_DEPT", sceneId, "custom", null);
        long company = variable("V_COMPANY", sceneId, "system", "work.company");
        long foreign = variable("V_AGE", otherSceneId, "system", "age");
        // Only scene S1 has bizappid hbp.
        assertEquals(1, HREsignHelper.getVarMappingSceneByBizappId("hbp").length);
        // Three of the four variables belong to sceneId; V_AGE belongs to the other scene.
        assertEquals(3, HREsignHelper.getCommonVariableBySceneId(sceneId).length);
        // The lookup by id does not filter by scene, so the foreign V_AGE is still returned.
        assertEquals("V_AGE", HREsignHelper.getCommonVariableById(Collections.singletonList(foreign)).get(foreign).getString("number"));

        // Supplies the field path for V_DEPT, whose stored fieldpath is null.
        Map<String, String> custom = Collections.singletonMap("V_DEPT", "dept.name");
        Map<Long, String> values = HREsignHelper.getKeyWordRepMapWithCustom(sceneId, (Long) persons[1].getPkValue(),
                Arrays.asList(name, dept), custom);
        assertEquals("Bob", values.get(name));
        // dept.name is read from Bob's record, which yields Finance.
        assertEquals("Finance", values.get(dept));
        // Ann's first work entry, passed in under the key "work" so that the path work.company
        // resolves against it.
        DynamicObject work = persons[0].getDynamicObjectCollection("workentry").get(0);
        // The ByDyn variant reads from the objects it is given instead of loading by key; null is
        // passed for the custom map because neither requested variable is custom.
        Map<Long, String> byDyn = HREsignHelper.getKeyWordRepMapWithCustomByDyn(sceneId, persons[0],
                Collections.singletonMap("work", work), Arrays.asList(name, company), null);
        assertEquals("Ann", byDyn.get(name));
        assertEquals("CP1", byDyn.get(company));

        // Requesting V_AGE, which belongs to S2, together with an S1 scene id makes the fill
        // throw.
        List<Long> withForeign = Arrays.asList(name, foreign);
        assertThrows(KDBizException.class, () -> HREsignHelper.getKeyWordRepMapWithCustom(sceneId,
                (Long) persons[1].getPkValue(), withForeign, custom));
    }
}
