/* Stand-in for the host's list view: the focused row. */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    Object getFocusRowPkId();
}
