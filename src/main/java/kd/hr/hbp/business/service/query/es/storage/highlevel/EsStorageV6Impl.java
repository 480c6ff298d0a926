/*
 * Carries out the version-dependent storage operations for clusters whose major version is 6 or
 * lower, reached through EsStorageImpl.getRealExecStore. createIndex checks for the index with
 * isIndexExist, creates it with the region's settings, then adds the given properties through
 * addMappingIndex under type "t_data". batchSave converts records with the inherited
 * buidPropertyValue and sends them through esAccess in chunks.
 */
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.common.model.query.BosEsErrorCode;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class EsStorageV6Impl extends EsStorageImpl {

    public EsStorageV6Impl(String region) {
        super(region);
    }
    private static final Log LOGGER = LogFactory.getLog(EsStorageV6Impl.class);

    @Override
    public Boolean isIndexExist(String indexName) {
        GetIndexRequest req = new GetIndexRequest(indexName);
        try {
            return client.indices().exists(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }

    @Override
    public void createIndex(String region, String indexName, String dynamic, List<EsMappingProperty> propertys) {

        Map<String, Object> settingsMap = EsCommonUtils.getIndexSettings(region);
        // Settings are read first, but an existing index is left untouched: no settings and no
        // mapping are applied to it.
        if (!isIndexExist(indexName)) {
            CreateIndexRequest req = new CreateIndexRequest(indexName);
            req.settings(settingsMap);
            try {
                client.indices().create(req, RequestOptions.DEFAULT);
                // The mapping is added only after the index was created; an IOException from
                // create skips it.
                if (propertys != null && !propertys.isEmpty()) {
                    this.addMappingIndex(indexName, "t_data",
                            dynamic, 
                            propertys.toArray(new EsMappingProperty[0]));
                }
            } catch (IOException e) {

                throw new KDException(e.getMessage());
            }
        }
    }

    @Override
    public void addMappingIndex(String indexName, String typeName, String dynamic,
                                      EsMappingProperty... esMappingIndexs) {
        try {
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder().startObject();
            this.getFieldsMapping(jsonBuilder, typeName, esMappingIndexs);
            // 设置dynamic映射策略
            if (HRStringUtils.isNotEmpty(dynamic)) {
                jsonBuilder.field("dynamic", dynamic);
            }
            jsonBuilder.endObject();

            esAccess.createIndexMapping(indexName, typeName, jsonBuilder);

        } catch (IOException e) {
            // IOException is logged and raised, so callers such as createIndex learn that the
            // mapping was not added.
            LOGGER.error(e);
            throw new KDException(e.getMessage());
        }
    }

    @Override
    public void batchSave(String indexName, String typeName, EsBatchValue... values) {
        List<BulkItemResponse> failureRespList = new ArrayList<>();
        List<Map<String, Object>> mapList = Lists.newArrayListWithCapacity(16);
        int batchFlag = 0;
        int saveSize = 0;
        for (EsBatchValue bv : values) {
            // batchFlag is counted before the check, so a chunk is sent when the 1001st record
            // arrives and the counter restarts at 1 for that record. With 2500 values, 1000 are
            // sent before the 1001st, 1000 before the 2001st, and the last 500 below.
            if (++batchFlag > 1000) {
                failureRespList.addAll(esAccess.batchSave(indexName, typeName, mapList));
                batchFlag = 1;
                mapList.clear();
            }
            Map<String, Object> map = buidPropertyValue(bv.getValues());
            // The record id is put under the "_id" key of its own map.
            map.put("_id", bv.getId());
            ++saveSize;
            mapList.add(map);
        }
        // The last chunk is always sent, even when values is empty.
        failureRespList.addAll(esAccess.batchSave(indexName, typeName, mapList));
        // Failures from every chunk are gathered and raised together only after all chunks were
        // sent, so records that succeeded in any chunk remain written when this throws.
        if (!failureRespList.isEmpty()) {
            throw new KDException(BosEsErrorCode.esException, buildBulkFailureMessage(saveSize, failureRespList));
        }
    }


}
