/*
 * Checks the smart search services against a scene over test_person. setUp saves four persons, a
 * scene with one search object, two label fields pointing at that object, and four label values.
 * The scene is saved once to get its ids, then again with the label fields, which need the search
 * object's id. Each search writes the search log that SearchLogQueryService reads. So the keyword
 * counts depend on the searches run earlier in the same test.
 */
package kd.hr.hbp.business.service.smartsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.enums.smartsearch.SearchRespCodeEnum;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompParam;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp;
import kd.hr.hbp.common.model.smartsearch.searchlog.SearchKeywordCountBo;
import kd.sdk.hr.hbp.business.helper.smartsearch.SearchServiceHelper;

class HRSmartSearchServiceTest {
    /**
     * The ids of the saved scene and its search object, read back after the first save.
     */
    private Long sceneId;
    private Long searchObjId;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        // Three names contain "anna" in some case: Anna Lee, Hanna and Joanna; Bob does not.
        HostSupport.savePersons(new Object[]{"P1", "Anna Lee", 30}, new Object[]{"P2", "Bob", 45},
                new Object[]{"P3", "Hanna", 52}, new Object[]{"P4", "Joanna", 28});
        HRBaseServiceHelper scenes = new HRBaseServiceHelper("hrss_searchscene");
        DynamicObject scene = scenes.generateEmptyDynamicObject();
        scene.set("number", "SC1");
        scene.set("name", "People");
        scene.set("pagenumber", "test_personsearch");
        scene.set("app", "hbp");
        scene.set("searchentity", "test_person");
        scene.set("searchfields", "number,name");
        DynamicObject obj = scene.getDynamicObjectCollection("searchobjs").addNew();
        obj.set("objentity", "test_person");
        scenes.saveOne(scene);
        // The pk values exist only after saveOne, and the label rows below need searchObjId.
        sceneId = (Long) scene.getPkValue();
        searchObjId = (Long) scene.getDynamicObjectCollection("searchobjs").get(0).getPkValue();
        // Each row holds a field alias, a field name and a label id; alias label_11 belongs to
        // label 11.
        Object[][] labelFields = {{"label_11", "Skill", 11L}, {"label_12", "Hobby", 12L}};
        for (Object[] field : labelFields) {
            DynamicObject row = scene.getDynamicObjectCollection("labelfields").addNew();
            row.set("searchobj", searchObjId);
            row.set("fieldalias", field[0]);
            row.set("fieldname", field[1]);
            row.set("labelid", field[2]);
        }
        scenes.saveOne(scene);
        HRBaseServiceHelper values = new HRBaseServiceHelper("hrcs_labelvalue");
        // Label 11 has Java, JavaScript and Go; "Java island trips" belongs to label 12.
        Object[][] labelValues = {{11L, "Java"}, {11L, "JavaScript"}, {12L, "Java island trips"}, {11L, "Go"}};
        for (Object[] value : labelValues) {
            DynamicObject row = values.generateEmptyDynamicObject();
            row.set("label", value[0]);
            row.set("name", value[1]);
            values.saveOne(row);
        }
    }

    /**
     * Builds a search param for this test's scene with the given keyword.
     */
    private SearchParam param(String keyword) {
        SearchParam param = new SearchParam();
        param.setSceneId(sceneId);
        param.setKeyword(keyword);
        return param;
    }

    @Test
    void searchesCompletesLabelValuesAndKeepsTheSearchLog() {
        // The default tags are <em> and </em>. Matching ignores case, so "anna" marks "Anna" in
        // Anna Lee. Rows 0 to 2 are Anna Lee, Hanna and Joanna.
        HrApiResponse<SmartSearchResp> found = HRSmartSearchService.search(param("anna"));
        assertTrue(found.isSuccess());
        assertEquals(3, found.getData().getTotal());
        assertEquals("<em>Anna</em> Lee", found.getData().getDataList().get(0).get("name"));
        assertEquals("Jo<em>anna</em>", found.getData().getDataList().get(2).get("name"));

        // Searching only the name field with "[" and "]", from 0 with size 2, returns Anna Lee and
        // Hanna.
        HrApiResponse<SmartSearchResp> first = HRSmartSearchService.search(param("anna"), Collections.singletonList("name"), null, "[", "]", 0, 2);
        assertEquals(2, first.getData().getDataList().size());
        assertEquals("H[anna]", first.getData().getDataList().get(1).get("name"));
        // Continues after the first page's sort values, with age under 50; only Joanna, aged 28,
        // remains.
        HrApiResponse<SmartSearchResp> next = HRSmartSearchService.searchAfter(param("anna"), null,
                new QFilter[]{new QFilter("age", "<", 50)}, "[", "]", first.getData().getSortValues(), 2);
        assertEquals(1, next.getData().getDataList().size());
        assertEquals("Jo[anna]", next.getData().getDataList().get(0).get("name"));

        // A blank keyword is a parameter error, and an unknown scene id is reported as not found.
        HrApiResponse<SmartSearchResp> empty = HRSmartSearchService.search(param(" "));
        assertFalse(empty.isSuccess());
        assertEquals(SearchRespCodeEnum.PARAM_ERROR.getCode(), empty.getCode());
        SearchParam noScene = param("anna");
        noScene.setSceneId(sceneId + 999);
        assertEquals(SearchRespCodeEnum.NOT_FOUND.getCode(), HRSmartSearchService.search(noScene).getCode());

        LabelValCompParam comp = new LabelValCompParam();
        comp.setLabelIds(Collections.singletonList(11L));
        comp.setKeyword("Java");
        // Only label 11's values matching "Java" come back, in order: Go does not match, and "Java
        // island trips" is under label 12.
        List<LabelValCompResp> completions = LabelValCompletionService.completion(comp).getData();
        assertEquals(Arrays.asList("Java", "JavaScript"), Arrays.asList(completions.get(0).getValue(), completions.get(1).getValue()));
        // An empty keyword is refused.
        comp.setKeyword("");
        assertEquals(SearchRespCodeEnum.PARAM_ERROR.getCode(), LabelValCompletionService.completion(comp).getCode());

        // This logs "bob"; "anna" was logged three times by the searches above.
        HRSmartSearchService.search(param("Bob"));
        // A window of one minute either side of now covers every search in this test; keywords
        // come back most frequent first.
        List<SearchKeywordCountBo> top = SearchLogQueryService.queryTopKeywords(sceneId, "test_personsearch",
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 60000)).getData();
        assertEquals("anna", top.get(0).getKeyword());
        assertEquals(3, top.get(0).getCount());
        assertEquals("bob", top.get(1).getKeyword());
        // A start date after the end date is a parameter error.
        assertEquals(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchLogQueryService.queryTopKeywords(sceneId,
                "test_personsearch", new Date(), new Date(System.currentTimeMillis() - 60000)).getCode());
        long user = RequestContext.get().getCurrUserId();
        // Removing one keyword leaves the user's other keyword; removing without a keyword clears
        // them all.
        SearchLogQueryService.removeUserKeywords(sceneId, "test_personsearch", user, "anna");
        assertEquals(Collections.singletonList("bob"), SearchLogQueryService.queryUserTopKeywords(sceneId, "test_personsearch", user).getData());
        SearchLogQueryService.removeUserKeywords(sceneId, "test_personsearch", user);
        assertTrue(SearchLogQueryService.queryUserTopKeywords(sceneId, "test_personsearch", user).getData().isEmpty());
    }

    @Test
    void findsScenesPermissionFiltersAndLabelFields() {
        // A scene is found by page number and app, or by id. Another app finds none, and id 0 is
        // refused.
        assertEquals(sceneId, SearchSceneService.querySearchScene("test_personsearch", "hbp").getData().getId());
        assertEquals("test_person", SearchSceneService.querySearchScene(sceneId).getData().getSearchEntityNumber());
        assertEquals(SearchRespCodeEnum.NOT_FOUND.getCode(), SearchSceneService.querySearchScene("test_personsearch", "hom").getCode());
        assertEquals(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchSceneService.querySearchScene(0L).getCode());

        // The permission filter is on the given alias and holds the current org id.
        QFilter perm = SearchSceneService.getPermQFilters(sceneId, "dept.org", "test_person").getData();
        assertEquals("dept.org", perm.getProperty());
        assertEquals(RequestContext.get().getOrgId(), perm.getValue());
        // An empty alias is refused with a message that ends with the parameter name fieldAlias.
        HrApiResponse<QFilter> noAlias = SearchSceneService.getPermQFilters(sceneId, "", "test_person", "hbp");
        assertEquals(SearchRespCodeEnum.PARAM_ERROR.getCode(), noAlias.getCode());
        assertTrue(noAlias.getErrorMessage().endsWith("fieldAlias"));

        // The label fields come back in the order they were saved.
        List<SearchFieldBo> labelFields = SearchSceneService.queryAllLabelFields(searchObjId).getData();
        assertEquals(Arrays.asList("label_11", "label_12"), Arrays.asList(labelFields.get(0).getFieldAlias(), labelFields.get(1).getFieldAlias()));

        // This ties entry 77 to a default view. multiple_label_77 then yields both label ids of
        // the search object as strings, and t.label_12 yields just its own. multiple_label_78,
        // with no entry, yields none.
        DB.update(DBRoute.of("hr"), "merge into t_hrss_secondfilter (fentryid, flabeldefaultviewid) values (?, ?)", new Object[]{77L, "view1"});
        assertEquals(new HashSet<>(Arrays.asList("11", "12")), SearchServiceHelper.getLabelIds("multiple_label_77", searchObjId));
        assertEquals(Collections.singleton("12"), SearchServiceHelper.getLabelIds("t.label_12", searchObjId));
        assertTrue(SearchServiceHelper.getLabelIds("multiple_label_78", searchObjId).isEmpty());
        // The F7 picker for label_11 opens the label-value tree list with labelIds set to 11.
        ListShowParameter picker = SearchServiceHelper.getLabelValueF7ShowForm("label_11", searchObjId);
        assertEquals("hrcs_labelvaluetreelistf7", picker.getFormId());
        assertEquals("11", picker.getCustomParam("labelIds"));
        assertNull(SearchServiceHelper.getMultipleLabelViewId("multiple_label_x"));
    }
}
