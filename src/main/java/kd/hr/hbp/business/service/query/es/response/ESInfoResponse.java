/*
 * Response to the cluster root request, holding only the version object, which is null until set.
 */
package kd.hr.hbp.business.service.query.es.response;

/**
 * ES 根路径（GET /）的返回结果
 */
public class ESInfoResponse extends ESResponseData {

    private ESVersion version;

    public ESVersion getVersion() {
        return version;
    }

    public void setVersion(ESVersion version) {
        this.version = version;
    }
}
