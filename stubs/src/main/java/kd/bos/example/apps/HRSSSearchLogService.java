/*
 * Stand-in for the search log of app hrss (IHRSSSearchLogService): counts the keywords logged
 * (hrss_searchlog) for a scene and search page in a time window, lists a user's recent keywords,
 * and removes a user's keywords. A window that ends before it starts is a parameter error.
 */
package kd.bos.example.apps;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hbp.common.model.smartsearch.searchlog.SearchKeywordCountBo;

public class HRSSSearchLogService {
    private static final String ENTITY = "hrss_searchlog";
    private static final int TOP = 10;

    public List<SearchKeywordCountBo> queryTopKeywords(Long sceneId, String searchPageNumber, Date startTime, Date endTime) {
        if (startTime != null && endTime != null && startTime.after(endTime)) {
            throw new KDBizException(BosErrorCode.paramError, "startTime is after endTime");
        }
        QFilter filter = new QFilter("scene", "=", sceneId).and("pagenumber", "=", searchPageNumber);
        if (startTime != null) {
            filter.and("searchtime", ">=", startTime);
        }
        if (endTime != null) {
            filter.and("searchtime", "<=", endTime);
        }
        Map<String, Long> counts = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "keyword", new QFilter[]{filter})) {
            counts.merge(row.getString("keyword"), 1L, Long::sum);
        }
        List<SearchKeywordCountBo> result = new ArrayList<>();
        counts.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).limit(TOP).forEach(e -> {
            SearchKeywordCountBo bo = new SearchKeywordCountBo();
            bo.setKeyword(e.getKey());
            bo.setCount(e.getValue());
            result.add(bo);
        });
        return result;
    }

    public List<String> queryUserTopKeywords(Long sceneId, String searchPageNumber, Long userId) {
        Set<String> keywords = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "keyword", new QFilter[]{new QFilter("scene", "=", sceneId),
                new QFilter("pagenumber", "=", searchPageNumber), new QFilter("userid", "=", userId)}, "searchtime desc")) {
            keywords.add(row.getString("keyword"));
        }
        return new ArrayList<>(keywords).subList(0, Math.min(TOP, keywords.size()));
    }

    public void removeUserKeywords(Long sceneId, String searchPageNumber, Long userId, String keyword) {
        QFilter filter = new QFilter("scene", "=", sceneId).and("pagenumber", "=", searchPageNumber).and("userid", "=", userId);
        if (keyword != null) {
            filter.and("keyword", "=", keyword);
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{filter});
    }
}
