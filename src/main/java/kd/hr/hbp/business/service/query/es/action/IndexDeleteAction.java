/*
 * Deletes an index and reports whether it was found. parse returns false only when the server
 * answered 404 and true otherwise. Failures are never retried.
 */
package kd.hr.hbp.business.service.query.es.action;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.request.ESRequest;
import kd.hr.hbp.business.service.query.es.request.IndexDeleteRequest;
import kd.hr.hbp.business.service.query.es.response.ESResponse;

import org.elasticsearch.client.RestClient;

public class IndexDeleteAction extends AbstractESAction<Boolean> {

    private String index;

	public IndexDeleteAction(RestClient restClient,String index) {
		super(restClient);
		this.index = index;
    }

    @Override
    protected Boolean parse(ESResponse esResponse, ESRequest esRequest, Class responseDataCls) {
        // A missing status line from a transport failure, or any other status such as 500, also
        // yields true, so the result separates only 404 from everything else.
        if (esResponse.getStatusLine() != null && esResponse.getStatusLine().getStatusCode() == 404) {
            return false;
        }
        return true;
    }

    @Override
    protected Class getResponseDataCls() {
        return Void.class;
    }

    @Override
    protected ESRequest build() {

        Map<String, String> params = new HashMap<>();
        params.put("timeout", "5m");
        params.put("master_timeout", "1m");
        // ignore_unavailable and allow_no_indices are true, and expand_wildcards covers both open
        // and closed indices, so a wildcard name can match closed indices as well.
        // ignore_throttled is added only for version 6 or lower.
        params.put("ignore_unavailable", "true");
        params.put("expand_wildcards", "open,closed");
        params.put("allow_no_indices", "true");
        if (getServerVersion() <= 6) {
            params.put("ignore_throttled", "false");
        }

        return new IndexDeleteRequest(this.index, params);
    }

}
