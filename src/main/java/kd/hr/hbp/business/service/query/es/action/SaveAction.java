/*
 * Writes a list of ESRow documents to one index in a single SaveRequest and then checks the result
 * for each item. A failed HTTP response is resent through retry. A successful response whose
 * errors flag is set throws KDBizException listing the failed update items, and that case is not
 * retried. type and the server version are passed to SaveRequest unchanged.
 */
package kd.hr.hbp.business.service.query.es.action;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.query.es.request.ESRequest;
import kd.hr.hbp.business.service.query.es.request.ESRow;
import kd.hr.hbp.business.service.query.es.request.SaveRequest;
import kd.hr.hbp.business.service.query.es.response.ESResponse;
import kd.hr.hbp.business.service.query.es.response.ItemObject;
import kd.hr.hbp.business.service.query.es.response.SaveResponse;

import org.elasticsearch.client.RestClient;

public class SaveAction extends AbstractESAction<Void> {

    private String index;
    private List<ESRow> rows;
    private String type;

    public SaveAction(RestClient restClient,String index, List<ESRow> rows, String type) {
        super(restClient);
        this.index = index;
        this.rows = rows;
        this.type = type;
    }

    @Override
    protected Void parse(ESResponse esResponse, ESRequest esRequest, Class responseDataCls) {
        if (esResponse.isOk()) {
            // The cast holds because getResponseDataCls returns SaveResponse.
            SaveResponse saveResponse = (SaveResponse)esResponse.getData();
            //ESResponse reason:{"took":4,"errors":true,"items":[{"update":{"_index":"indexapi","_type":"XS","_id":"9","status":409,"error":{"type":"version_conflict_engine_exception","reason":"[XS][9]: version conflict, document already exists (current version [1])","index_uuid":"lEJYGh0eSaCIc-JgIOey6g","shard":"0","index":"indexapi"}}}]}
            if (saveResponse.getErrors()) {
                //返回参数关系参考上面的reason
                List<Map<String, ItemObject>> items = saveResponse.getItems();
                //仅考虑update操作，状态码不为201的视为失败
                List<ItemObject> update = items.stream().map(itemMap -> itemMap.get("update"))
                    .filter(item -> 201 != item.getStatus()).collect(Collectors.toList());
                // Only each item's "update" entry is examined, and any status other than 201
                // counts as failed. With the sample reason above, the 409 version-conflict item is
                // the one serialised into the exception message.
                throw new KDBizException(JSON.toJSONString(update));
            }
            return null;
        }
        return retry(esResponse,esRequest, responseDataCls);
    }

    @Override
    protected Class getResponseDataCls() {
        return SaveResponse.class;
    }

    @Override
    protected ESRequest build() {
        return new SaveRequest(index, rows, getParameters(), getServerVersion(), type);
    }

    private Map<String, String> getParameters() {

        Map<String, String> parameters = new HashMap<>();
        // refresh=true makes the written documents visible to searches once the request returns,
        // and timeout of 600s bounds the wait.
        parameters.put("refresh", "true");
        parameters.put("timeout", "600s");
        return parameters;
    }

}
