/*
 * Runs highlighted Elasticsearch queries against the client for one region and extracts the
 * highlight results. The constructor resolves that region's client once and wraps it in a single
 * EsAccess. Both methods then delegate to that same EsAccess instance.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.client.HRMPRestHighLevelClient;
import kd.hr.hbp.business.service.query.es.factory.RestHighLevelClientFactory;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsAccess;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;

public class EsQueryServiceImpl implements EsQueryService {

    private HRMPRestHighLevelClient client = null;

    private EsAccess esAccess ;

    public EsQueryServiceImpl(String region){
        client = RestHighLevelClientFactory.getClient(region);
        esAccess = new EsAccess(client);
    }

    @Override
    public SearchResponse query(String indexName, String typeName, String[] selectFileds, QueryBuilder queryBuilder,
                                SortField[] sortFields, String preTag, String postTag, int start, int size) {

        // Start and size pass through unchanged as the paging window, and the highlight tags come
        // straight from the caller.
        return esAccess.queryWithHighLight(indexName, typeName, selectFileds, queryBuilder, sortFields, false, preTag, postTag, start, size);
    }

    @Override
    public List<Map<String, Object>> getHighLightResult(String[] selectFileds, SearchResponse searchResponse) {
        return esAccess.getHighLightResult(selectFileds, searchResponse);
    }
}
