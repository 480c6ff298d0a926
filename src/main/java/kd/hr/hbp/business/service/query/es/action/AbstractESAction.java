/*
 * Base for Elasticsearch operations sent through the low-level RestClient. execute builds the
 * request with the subclass's build, sends it with executeInternal, and passes the resulting
 * ESResponse to the subclass's parse, which decides the return value. executeInternal turns
 * transport failures and non-200 statuses into failed ESResponse objects instead of throwing, so
 * parse always receives a response. retry and retry0 let parse resend the same request a
 * configurable number of times and throw KDBizException if no attempt succeeds.
 */
package kd.hr.hbp.business.service.query.es.action;

import java.io.IOException;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.client.ESRestClient;
import kd.hr.hbp.business.service.query.es.request.ESRequest;
import kd.hr.hbp.business.service.query.es.response.ESResponse;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;

abstract class AbstractESAction<T> {

    /**
     * Wraps the RestClient given to the constructor; each action instance holds its own wrapper.
     */
    private ESRestClient esClient;
    protected final static Log LOG = LogFactory.getLog(AbstractESAction.class);

    public AbstractESAction(RestClient restClient) {
        this.esClient = new ESRestClient(restClient);
    }

    /**
     * build runs before anything is sent, so subclasses may call getServerVersion while building
     * the request.
     */
    public T execute() {
        ESRequest esRequest = build();
        Class responseDataCls = getResponseDataCls(); //服务端返回Json对应的Bean
        ESResponse esResponse = executeInternal(esRequest, responseDataCls);
        return parse(esResponse, esRequest, responseDataCls);
    }

    protected abstract T parse(ESResponse esResponse, ESRequest esRequest, Class responseDataCls);

    public int getServerVersion() {
        return esClient.getServerVersion();
    }

    /**
     * client调用请求
     * @param esRequest
     * @param responseDataCls
     * @return
     */
    protected ESResponse executeInternal(ESRequest esRequest, Class responseDataCls) {
        ESResponse esResponse = null;
        Response response = null;
        try {
            response = esClient.execute(esRequest.toESRestRequest());
            String rspString = null;
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                rspString = EntityUtils.toString(response.getEntity());
            }
            // Only exactly 200 counts as success. Any other status that did not raise an exception
            // still produces a failed response, and the body is kept for parsing.
            if (response.getStatusLine().getStatusCode() == 200) {
                esResponse = new ESResponse(true, "success", null, rspString, null,
                        response.getStatusLine(), response.getHost(), responseDataCls);
            } else {
                esResponse = new ESResponse(false,
                        "fail,status code: " + response.getStatusLine().getStatusCode(), null,
                        rspString, null, response.getStatusLine(), response.getHost(),
                        responseDataCls);
            }
        } catch (IOException | IllegalStateException e) {
            LOG.error("execute es request error", e);
            // The client raises ResponseException for error statuses, so the server's status line
            // and body are still recovered here. If reading the body fails, it stays null.
            if (e instanceof ResponseException) {
                response = ((ResponseException)e).getResponse();
                //例如状态码是404,会走当前分支
                String respString = null;
                try {
                    respString = EntityUtils.toString(response.getEntity());
                } catch (IOException e1) {
                    //ignore
                }
                esResponse = new ESResponse(false, e.getMessage(), e, respString, null,
                        response.getStatusLine(), null, responseDataCls);
            } else {
                // Other I/O or state failures have no HTTP response, so the status line is null.
                // The exist and delete actions treat a null status line as not 404.
                esResponse =
                    new ESResponse(false, e.getMessage(), e, null, null, null, null, responseDataCls);
            }
        }
        return esResponse;
    }

    protected abstract Class getResponseDataCls();

    protected abstract ESRequest build();

    /**
     * Returns Void so that a parse implementation can end with return retry(...). A failed
     * response triggers retry0, which throws if every further attempt also fails.
     */
    protected Void retry(ESResponse esResponse, ESRequest esRequest, Class responseDataCls) {
        if (!esResponse.isOk()) {
            // 按配置次数重试
            this.retry0(esRequest, responseDataCls);
        }
        return null;
    }

    protected void retry0(ESRequest esRequest, Class responseDataCls) {
        // The count comes from the elasticsearch.retry system property, default 5, and counts
        // attempts after the original one. With the default, up to 6 requests are sent in all,
        // with no pause between them. A value of 0 or less skips the loop and throws at once, and
        // a non-numeric value makes parseInt throw NumberFormatException.
        int retrySize =
            Integer.parseInt(System.getProperty("elasticsearch.retry", "5"));
        boolean success = false;
        ESResponse esResponse = null;
        for (int i = 0; i < retrySize; i++) {
            esResponse = executeInternal(esRequest, responseDataCls);
            if (esResponse.isOk()) {
                success = true;
                break;
            }
        }
        if (!success) {
            String msg = "Execute error after try " + retrySize + " times!";
            // esResponse is null only when the loop never ran.
            if (esResponse != null) {
                msg += esResponse;
            }
            throw new KDBizException(msg);
        }
    }

}
