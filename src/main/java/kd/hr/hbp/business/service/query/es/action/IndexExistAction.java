/*
 * Checks whether an index exists by sending an exist request, mapping a 404 status to false and
 * every other outcome to true, without retrying.
 */
package kd.hr.hbp.business.service.query.es.action;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.request.ESRequest;
import kd.hr.hbp.business.service.query.es.request.IndexExistRequest;
import kd.hr.hbp.business.service.query.es.response.ESResponse;

import org.elasticsearch.client.RestClient;

public class IndexExistAction extends AbstractESAction<Boolean> {

	private String index;

	public IndexExistAction(RestClient restClient,String index) {
		super(restClient);
		this.index = index;
	}

	@Override
	protected Boolean parse(ESResponse esResponse, ESRequest esRequest, Class responseDataCls) {
		// A transport failure leaves the status line null, so it is reported as existing, as is
		// any error other than 404.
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
		// Unlike the delete action, ignore_unavailable and allow_no_indices are false here, so a
		// missing index is not ignored and the request answers with 404.
		params.put("ignore_unavailable", "false");
		params.put("expand_wildcards", "open,closed");
		params.put("allow_no_indices", "false");
		if (getServerVersion() <= 6) {
			params.put("ignore_throttled", "false");
			params.put("include_type_name", "true");
		}

		return new IndexExistRequest(this.index, params);
	}

}
