/*
 * Creates one index with the given mapping and settings. A failed response is inspected first: if
 * the server reports that the index already exists, the action returns quietly. Any other failure
 * is retried through retry0, which throws KDBizException when the attempts run out. Both success
 * and the already-exists case return null.
 */
package kd.hr.hbp.business.service.query.es.action;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.request.CreateIndexRequest;
import kd.hr.hbp.business.service.query.es.request.ESRequest;
import kd.hr.hbp.business.service.query.es.request.Mapping;
import kd.hr.hbp.business.service.query.es.request.Settings;
import kd.hr.hbp.business.service.query.es.response.CreateIndexResponse;
import kd.hr.hbp.business.service.query.es.response.ESResponse;

import org.elasticsearch.client.RestClient;

public class CreateIndexAction extends AbstractESAction<Void> {

    private String index;
    private Settings settings;
    private Mapping mapping;

    public CreateIndexAction(RestClient restClient,String index, Mapping mapping,
        Settings settings) {
        super(restClient);
        this.index = index;
        this.mapping = mapping;
        this.settings = settings;
    }

    @Override
    protected ESRequest build() {
        return new CreateIndexRequest(index, mapping, settings, getParameters(), getServerVersion());
    }

    @Override
    protected Class getResponseDataCls() {
        return CreateIndexResponse.class;
    }

    @Override
    protected Void parse(ESResponse esResponse, ESRequest esRequest, Class responseDataCls) {
        //失败可能是索引已经存在(status 400, type resource_already_exists_exception)，此时不重试
        if (!esResponse.isOk()) {
            // getData is cast to CreateIndexResponse because getResponseDataCls names that class.
            // A null data object counts as not already existing, so that failure is retried.
            if(indexAlreadyExists((CreateIndexResponse) esResponse.getData())) {
                return null;
            }
            this.retry0(esRequest, responseDataCls);
        }
        return null;
    }

    private Map<String, String> getParameters() {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("master_timeout", "30s");
        parameters.put("timeout", "600s");
        // As with field updates, include_type_name is added only for a server version of 6 or
        // lower.
        if (getServerVersion() <= 6) {
            parameters.put("include_type_name", "true");
        }
        return parameters;
    }

    /**
     * Both conditions must hold: status 400 and error type resource_already_exists_exception,
     * compared ignoring case. For example, status 400 with any other error type returns false and
     * leads to a retry.
     */
    private boolean indexAlreadyExists(CreateIndexResponse response) {
        if(response == null) {
            return false;
        }
        if(response.getStatus() == 400 && "resource_already_exists_exception".equalsIgnoreCase(
            response.getError().getType())) {
            return true;
        }
        return false;
    }
}
