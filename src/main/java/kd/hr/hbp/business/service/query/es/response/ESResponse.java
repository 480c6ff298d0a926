/*
 * Carries the outcome of one ES request: the ok flag, message, error, status line and host as
 * given, plus the body text deserialized with fastjson into the ESResponseData subtype named by
 * cls.
 */
package kd.hr.hbp.business.service.query.es.response;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.StatusLine;

public class ESResponse {

    private boolean ok;
    private String msg;
    private Throwable error;
    private ESResponseData data;
    private List<String> warns;
    private StatusLine statusLine;
    private HttpHost host;

    public ESResponse(boolean ok, String msg, Throwable error, String data, List<String> warns, StatusLine statusLine, HttpHost host, Class cls) {
        this.ok = ok;
        this.msg = msg;
        this.error = error;
        // The body is parsed only when a type other than Void is requested and the text is
        // non-empty. Otherwise data stays null, so callers of getData must handle null.
        if (Void.class != cls && data != null && data.length() != 0) {
            this.data = parseData(data, cls);
        }
        this.warns = warns;
        this.statusLine = statusLine;
        this.host = host;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }

    public Throwable getError() {
        return error;
    }

    public ESResponseData getData() {
        return data;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public HttpHost getHost() {
        return host;
    }

    /**
     * cls must be ESResponseData or a subclass; otherwise the cast throws ClassCastException.
     */
    private ESResponseData parseData(final String data, final Class cls) {
        return (ESResponseData) JSONObject.parseObject(data, cls);
    }
}
