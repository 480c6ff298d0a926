/*
 * Stand-in for the host's server-side list view: a form view over the list of one entity, with the
 * rows the user selected and the focused row (the first selected one).
 */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final String entityTypeId;
    private final ListSelectedRowCollection selectedRows;

    public ListView(String pageId, FormShowParameter showParameter, String entityTypeId, ListSelectedRowCollection selectedRows) {
        super(pageId, showParameter, null);
        this.entityTypeId = entityTypeId;
        this.selectedRows = selectedRows;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }
}
