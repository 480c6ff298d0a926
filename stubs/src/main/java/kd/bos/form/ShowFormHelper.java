/* Stand-in for the host's show-form factory. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /**
     * Unlike the host's helper, which applies f7Style and isShowUsed to the list it opens, this
     * stub ignores both.
     */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style,
            boolean isShowUsed) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setCustomParam("isMultiSelect", isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
