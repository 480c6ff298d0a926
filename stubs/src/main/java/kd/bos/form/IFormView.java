/* Stand-in for the host's IFormView: a view shows one data model. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();
}
