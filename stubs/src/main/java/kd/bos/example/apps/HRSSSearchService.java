/*
 * Stand-in for smart search of app hrss (IHRSSSearchService): searches the records of a search
 * scene's entity (hrss_searchscene) in the store for a keyword in the scene's search fields (or
 * the given ones), ordered by id, with the hits' matches wrapped in the highlight tags; the sort
 * value of a page is the last hit's id. Each search is written to the search log (hrss_searchlog).
 * An empty keyword is a parameter error.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp;

public class HRSSSearchService {
    public SmartSearchResp search(SearchParam searchParam, List<String> searchField, QFilter[] qFilters,
            String preTag, String postTag, Integer start, Integer limit) {
        return search(searchParam, searchField, qFilters, preTag, postTag, start, limit, null);
    }

    public SmartSearchResp searchAfter(SearchParam searchParam, List<String> searchField, QFilter[] qFilters,
            String preTag, String postTag, Object[] sortValues, Integer limit) {
        return search(searchParam, searchField, qFilters, preTag, postTag, 0, limit,
                sortValues == null || sortValues.length == 0 ? null : (Long) sortValues[0]);
    }

    private SmartSearchResp search(SearchParam searchParam, List<String> searchField, QFilter[] qFilters,
            String preTag, String postTag, int start, int limit, Long afterId) {
        if (searchParam == null || searchParam.getKeyword() == null || searchParam.getKeyword().trim().isEmpty()) {
            throw new KDBizException(BosErrorCode.paramError, "keyword");
        }
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(searchParam.getSceneId(), "hrss_searchscene");
        if (scene == null) {
            return null;
        }
        log(scene, searchParam.getKeyword());
        List<String> fields = searchField != null ? searchField : Arrays.asList(scene.getString("searchfields").split(","));
        Pattern pattern = Pattern.compile(Pattern.quote(searchParam.getKeyword().trim()), Pattern.CASE_INSENSITIVE);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(scene.getString("searchentity"), "id", qFilters, "id")) {
            if (afterId != null && (Long) obj.getPkValue() <= afterId) {
                continue;
            }
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("id", obj.getPkValue());
            boolean matched = false;
            for (String field : fields) {
                String text = obj.get(field) == null ? "" : String.valueOf(obj.get(field));
                Matcher matcher = pattern.matcher(text);
                matched |= matcher.find();
                hit.put(field, matcher.replaceAll(Matcher.quoteReplacement(preTag) + "$0" + Matcher.quoteReplacement(postTag)));
            }
            if (matched) {
                hits.add(hit);
            }
        }
        SmartSearchResp resp = new SmartSearchResp();
        resp.setTotal(hits.size());
        List<Map<String, Object>> page = hits.subList(Math.min(start, hits.size()), Math.min(start + limit, hits.size()));
        resp.setDataList(new ArrayList<>(page));
        resp.setSortValues(page.isEmpty() ? null : new Object[]{page.get(page.size() - 1).get("id")});
        return resp;
    }

    private static void log(DynamicObject scene, String keyword) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("hrss_searchlog");
        log.set("scene", scene.getPkValue());
        log.set("pagenumber", scene.getString("pagenumber"));
        log.set("userid", RequestContext.get().getCurrUserId());
        log.set("keyword", keyword.trim().toLowerCase(Locale.ROOT));
        log.set("searchtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
