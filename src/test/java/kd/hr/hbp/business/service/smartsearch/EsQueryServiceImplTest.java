/*
 * Indexes four names through EsStorageImpl and checks a sorted, highlighted search through
 * EsQueryServiceImpl. getHighLightResult then keeps only the hits that have a highlighted field,
 * each under the key _highlightFields.
 */
package kd.hr.hbp.business.service.smartsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsStorageImpl;

class EsQueryServiceImplTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
        EsStorageImpl storage = new EsStorageImpl("hr");
        // Only name is mapped, as text of length 100; seq is saved as a long value with each row.
        storage.createIndex("hr", "hr_search", Arrays.asList(new EsMappingProperty("name", EsDataType.TEXT, 100)));
        String[] names = {"Li Lei", "Han Meimei", "Lei Feng", "Wang Fang"};
        EsBatchValue[] rows = new EsBatchValue[names.length];
        for (int i = 0; i < names.length; i++) {
            // Ids run from 1 to 4 and seq from 0 to 3, so Wang Fang has seq 3.
            rows[i] = new EsBatchValue(i + 1, new EsPropertyValue[]{new EsPropertyValue("name", EsDataType.TEXT, names[i]),
                    new EsPropertyValue("seq", EsDataType.LONG, i)});
        }
        storage.batchSave("hr_search", "t_data", rows);
    }

    @Test
    void highlightsMatchedFields() {
        EsQueryService service = new EsQueryServiceImpl("hr");
        String[] fields = {"name", "seq"};
        // The query matches name "lei" or seq 3: Li Lei, Lei Feng and Wang Fang; Han Meimei
        // matches neither. Hits are sorted on seq with false, highlighted with <b> and </b>, from
        // 0 with size 10.
        SearchResponse response = service.query("hr_search", "t_data", fields,
                QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("name", "lei"))
                        .should(QueryBuilders.termQuery("seq", 3)),
                new SortField[]{new SortField("seq", null, false)}, "<b>", "</b>", 0, 10);
        assertEquals(3, response.getHits().getTotalHits());

        // the row found by seq alone has no highlighted field and is left out
        List<Map<String, Object>> result = service.getHighLightResult(fields, response);
        // Per the asserts, hits come in descending seq: 3, 2, 0. Wang Fang, matched only by seq,
        // has no highlight and is dropped, leaving Lei Feng, then Li Lei.
        assertEquals(2, result.size());
        // The matched word is wrapped in the tags and keeps its case from the source text.
        HighlightField first = ((Map<String, HighlightField>) result.get(0).get("_highlightFields")).get("name");
        assertEquals("<b>Lei</b> Feng", first.getFragments()[0].string());
        assertEquals("Li <b>Lei</b>", ((Map<String, HighlightField>) result.get(1).get("_highlightFields")).get("name")
                .getFragments()[0].string());
    }
}
