/*
 * Sends a mapping update for one index and treats any failed response as retryable. parse hands
 * the response to retry, which resends the same request and throws KDBizException if all attempts
 * fail. On success the action returns null.
 */
package kd.hr.hbp.business.service.query.es.action;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.request.AddOrUpdateFieldRequest;
import kd.hr.hbp.business.service.query.es.request.ESRequest;
import kd.hr.hbp.business.service.query.es.request.Mapping;
import kd.hr.hbp.business.service.query.es.response.ESResponse;

import org.elasticsearch.client.RestClient;

public class AddOrUpdateFieldAction extends AbstractESAction<Void> {

    private String index;
    private Mapping mapping;

    public AddOrUpdateFieldAction(RestClient restClient,String index, Mapping mapping) {
        super(restClient);
        this.index = index;
        this.mapping = mapping;
    }

    @Override
    protected Void parse(ESResponse esResponse, ESRequest esRequest, Class responseDataCls) {
        return retry(esResponse,esRequest, responseDataCls);
    }

    @Override
    protected Class getResponseDataCls() {
        return Void.class;
    }

    @Override
    protected ESRequest build() {
        return new AddOrUpdateFieldRequest(index, mapping, getParameters(), getServerVersion());
    }

    private Map<String, String> getParameters() {

        Map<String, String> parameters = new HashMap<>();
        // master_timeout of 30s bounds the wait for the master node, and timeout of 600s bounds
        // the wait for acknowledgement.
        parameters.put("master_timeout", "30s");
        parameters.put("timeout", "600s");
        // include_type_name=true is sent only when getServerVersion reports 6 or lower.
        if (getServerVersion() <= 6) {
            parameters.put("include_type_name", "true");
        }
        return parameters;
    }

}
