/*
 * Bulk-write result read from a response body: time taken, whether any item failed, and the
 * per-item results.
 */
package kd.hr.hbp.business.service.query.es.response;

import java.util.List;
import java.util.Map;

public class SaveResponse extends ESResponseData {
    private Integer took;
    private Boolean errors;
    /**
     * Each list entry maps an operation name to the ItemObject for one document, as in the items
     * array of an ES bulk response.
     */
    private List<Map<String, ItemObject>> items;

    public SaveResponse(Integer took, Boolean errors, List<Map<String, ItemObject>> items) {
        this.took = took;
        this.errors = errors;
        this.items = items;
    }

    public Integer getTook() {
        return took;
    }
    public Boolean getErrors() {
        return errors;
    }

    public void setTook(Integer took) {
        this.took = took;
    }

    public void setErrors(Boolean errors) {
        this.errors = errors;
    }

    public void setItems(List<Map<String, ItemObject>> items) {
        this.items = items;
    }




    public List<Map<String, ItemObject>> getItems() {
        return items;
    }
}
