/*
 * Holds the status and error fields of an index creation response. Until the setters are called,
 * status is 0 and error is null.
 */
package kd.hr.hbp.business.service.query.es.response;

/**
 * 创建索引的返回结果；失败时带 status 与 error
 */
public class CreateIndexResponse extends ESResponseData {

    private int status;

    private Error error;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * 失败原因，type 如 resource_already_exists_exception
     */
    public static class Error {

        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
