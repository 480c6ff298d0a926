package kd.hr.hbp.business.service.smartsearch;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.storage.SortField;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * 带高亮的 ES 查询服务
 */
public interface EsQueryService {

    /**
     * 按条件、排序与分页查询，命中的字段用 preTag/postTag 包起来
     */
    SearchResponse query(String indexName, String typeName, String[] selectFileds, QueryBuilder queryBuilder,
            SortField[] sortFields, String preTag, String postTag, int start, int size);

    /**
     * 取有高亮的命中文档，选中字段的高亮放在 "_highlightFields" 下
     */
    List<Map<String, Object>> getHighLightResult(String[] selectFileds, SearchResponse searchResponse);
}
