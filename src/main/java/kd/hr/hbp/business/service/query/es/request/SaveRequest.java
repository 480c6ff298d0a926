/*
 * Builds a bulk POST to index/_bulk with a newline-delimited body. For each row that has columns it
 * writes an update action line, then a line carrying the same values as both doc and upsert. Each
 * row therefore updates the document with that _id if it exists and inserts it otherwise. Values
 * go through FastJsonSafeUtils rather than plain puts.
 */
package kd.hr.hbp.business.service.query.es.request;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.FastJsonSafeUtils;

/**
 * ES的保存请求
 */

public class SaveRequest extends ESRequest {

    /**
     * 初始化保存请求
     *
     * @param index       索引名称
     * @param table       表
     * @param params      请求的参数列表
     * @param esServerVersion es服务主版本
     * @param type        mapping 的 type名称
     */
    public SaveRequest(String index, List<ESRow> table, Map<String, String> params, int esServerVersion,String type) {
        // Example: index "emp" gives "emp/_bulk", without a leading slash.
        this.endpoint = index + "/_bulk";
        this.data = createData(index, table, esServerVersion, type);
        this.requestType = RequestType.POST;
        this.contentType = ContentType.JSON;
        this.params = params;
    }

    /**
     * 创建body.
     *
     * @param index   索引键值
     * @param table   批量数据
     * @param esServerVersion es服务主版本
     * @param type    mapping 的 type名称
     * @return body
     */
    private String createData(String index, List<ESRow> table, int esServerVersion, String type) {
        StringBuilder builder = new StringBuilder();
        // A null or empty table yields an empty body.
        if (table != null && table.size() > 0) {
            int count = 0;
            for (ESRow esRow : table) {
                JSONObject updateJson = new JSONObject();
                JSONObject indexJson = new JSONObject();
                indexJson.put("_index", index);
                // Version 6 or lower also needs _type in the action; from 7 on it is left out and
                // the type argument is ignored.
                if (esServerVersion <= 6) {
                    indexJson.put("_type", type);
                }
                ESColumn pkColumn = esRow.getPkColumn();
                // Without a primary key, the action carries no _id.
                if (pkColumn != null) {
                    indexJson.put("_id", pkColumn.getColumnValue());
                }
                // Lets Elasticsearch retry each update up to five times on version conflicts from
                // concurrent writes.
                indexJson.put("retry_on_conflict", 5);
                //_id存在执行更新,不存在执行插入
                updateJson.put("update", indexJson);
                // Example: a row with _id 1 and a column name "a" adds
                // {"update":{...,"_id":1,...}}, a newline, then
                // {"doc":{"name":"a"},"upsert":{"name":"a"}} and a newline. A row without columns
                // adds nothing, because an update action needs its body line.
                List<ESColumn> columns = esRow.getColumns();
                if (columns != null && columns.size() > 0) {

                    JSONObject data = new JSONObject();
                    JSONObject docJson = new JSONObject();
                    JSONObject upsertJson = new JSONObject();
                    for (ESColumn esColumn : columns) {
                        FastJsonSafeUtils.putSafe(docJson, esColumn.getColumnName(), esColumn.getColumnValue());
                        FastJsonSafeUtils.putSafe(upsertJson, esColumn.getColumnName(), esColumn.getColumnValue());
                    }
                    data.put("doc", docJson);
                    data.put("upsert", upsertJson);
                    // The trailing newline ends each pair; the bulk format needs the body to end
                    // with one.
                    builder.append(updateJson.toJSONString()).append("\n").append(FastJsonSafeUtils.toJsonStringSafe(data)).append("\n");
                }
                count++;
            }
        }
        return builder.toString();
    }
}
