/*
 * One per-document result of a bulk call, holding index name, document id, status and error.
 * Getters and setters let it be built by the constructor or filled field by field.
 */
package kd.hr.hbp.business.service.query.es.response;

public class ItemObject {
    private String _index;
    private String _id;
    private Integer status;
    private ItermError error;

    public String get_index() {
        return _index;
    }
    public String get_id() {
        return _id;
    }
    public Integer getStatus() {
        return status;
    }
    public ItermError getError() {
        return error;
    }

    /**
     * Stores all four values as given; none of them is checked for null.
     */
    public ItemObject(String _index,String _id, Integer status, ItermError error){
        this._index=_index;
        this._id=_id;
        this.status=status;
        this.error=error;
    }

    public void set_index(String _index) {
        this._index = _index;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setError(ItermError error) {
        this.error = error;
    }
}
