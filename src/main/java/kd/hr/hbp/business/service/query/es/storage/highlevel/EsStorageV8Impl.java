/*
 * Stores and indexes Elasticsearch documents for one region, turning each index operation into an
 * action object that runs on the inherited client's REST client. createIndex checks isIndexExist
 * first and sends a create request only for a missing index. batchSave turns EsBatchValue entries
 * into ESRow objects and sends them through save in bulk requests. A request is flushed once it
 * reaches 1000 rows or its estimated JSON size would pass ALL_MAX_BULK, and any row over
 * MAX_BULK_SIZE is sent on its own.
 */
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDException;
import kd.hr.hbp.business.service.query.es.ESUtil;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.action.AddOrUpdateFieldAction;
import kd.hr.hbp.business.service.query.es.action.CreateIndexAction;
import kd.hr.hbp.business.service.query.es.action.IndexDeleteAction;
import kd.hr.hbp.business.service.query.es.action.IndexExistAction;
import kd.hr.hbp.business.service.query.es.action.SaveAction;
import kd.hr.hbp.business.service.query.es.request.ESColumn;
import kd.hr.hbp.business.service.query.es.request.ESRow;
import kd.hr.hbp.business.service.query.es.request.Mapping;
import kd.hr.hbp.business.service.query.es.request.Settings;
import kd.hr.hbp.common.util.EsCommonUtils;

public class EsStorageV8Impl extends EsStorageImpl {

    public EsStorageV8Impl(String region) {
        super(region);
    }

    @Override
    public Boolean isIndexExist(String indexName) {
        IndexExistAction action = new IndexExistAction(this.client.getRestClient(), indexName);
        return action.execute();
    }

    @Override
    public boolean deleteIndex(String indexName) {
        IndexDeleteAction action = new IndexDeleteAction(this.client.getRestClient(), indexName);
        return action.execute();
    }

    /**
     * Settings come from the region's index settings and the mapping is built under the type name
     * "t_data"; when the index already exists no request is sent and the settings and mapping are
     * dropped.
     */
    @Override
    public void createIndex(String region, String indexName, String dynamic, List<EsMappingProperty> propertys) {
        Map<String, Object> settingsMap = EsCommonUtils.getIndexSettings(region);
        Mapping mapping = new Mapping("t_data", dynamic, propertys);
        Settings settings = Settings.buildFromMap(settingsMap);
        if (!isIndexExist(indexName)) {
            CreateIndexAction action = new CreateIndexAction(this.client.getRestClient(), indexName, mapping, settings);
            action.execute();
        }
    }

    /**
     * Collects the varargs properties into one mapping and sends them in a single
     * AddOrUpdateFieldAction.
     */
    @Override
    public void addMappingIndex(String indexName, String typeName, String dynamic, EsMappingProperty... esMappingIndexs) {
        List<EsMappingProperty> esMappingPropList = Arrays.stream(esMappingIndexs).collect(Collectors.toList());
        Mapping mapping = new Mapping(indexName, dynamic, esMappingPropList);
        AddOrUpdateFieldAction action = new AddOrUpdateFieldAction(this.client.getRestClient(), indexName, mapping);
        action.execute();
    }

    @Override
    public void batchSave(String indexName, String typeName, EsBatchValue... values) {
        // batchFlag counts the rows in the pending batch including the current one. Example: with
        // 2500 small rows, the 1001st and 2001st rows each flush 1000 rows and restart the count
        // at 1, and the last 500 rows are sent after the loop.
        int batchFlag = 0;
        List<ESRow> dataList = Lists.newArrayListWithCapacity(16);
        for (EsBatchValue bv : values) {
            ++batchFlag;
            if (batchFlag > 1000) {
                save(indexName, typeName, dataList);
                batchFlag = 1;
                dataList.clear();
            }
            Map<String, Object> map = buidPropertyValue(bv.getValues());
            List<ESColumn> columns = Lists.newArrayListWithCapacity(map.size());
            map.forEach((key, val) -> {
                // A list value longer than 10000 entries stops the whole call with a KDException
                // naming the id and key; batches already flushed stay saved.
                if (val instanceof List){
                    List data = (List) val;
                    if(data.size()>10000){
                        throw new KDException("[" + bv.getId() + "], nestedkey:[" +key+ "] has exceeded nested_objects.limit 10000");
                    }
                }
                ESColumn column = new ESColumn(key, val);
                columns.add(column);
            });
            // The document id travels as a separate "_id" column rather than among the field
            // columns.
            ESColumn pkColumn = new ESColumn("_id", bv.getId());
            ESRow esRow = new ESRow(pkColumn, columns);
            //单行超过 10M 估值多扣1个
            int rowSize = ESUtil.calculateJsonSize(esRow);
            // An oversized row never enters dataList, so it gives back the count slot it took.
            if (rowSize > MAX_BULK_SIZE) {
                batchFlag--;
                List<ESRow> singleRowList = Lists.newArrayListWithCapacity(1);
                singleRowList.add(esRow);
                save(indexName, typeName, singleRowList);
                continue;
            }
            // The pending list's size is recomputed for every row, so this check is an estimate of
            // the request size. When adding the row would pass ALL_MAX_BULK, the pending rows are
            // sent first and the current row starts a new batch with a count of 1.
            int listSize = ESUtil.calculateJsonSize(dataList);
            //近似估值
            if (listSize + rowSize > ALL_MAX_BULK) {
                save(indexName, typeName, dataList);
                batchFlag = 1;
                dataList.clear();
            }
            dataList.add(esRow);
        }
        // With no values, or when every row went out alone, nothing is left here and no request is
        // sent.
        if (!dataList.isEmpty()) {
            save(indexName, typeName, dataList);
        }
    }

    /**
     * Sends the given rows as one request through SaveAction, passing the index and type
     * unchanged.
     */
    public void save(String index, String type, List<ESRow> rows) {
        SaveAction action = new SaveAction(this.client.getRestClient(), index, rows, type);
        action.execute();
    }
}
