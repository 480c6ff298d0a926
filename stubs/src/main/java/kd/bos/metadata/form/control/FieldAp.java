/* Stand-in for the host's field layout metadata: the field it shows and whether it fires value updates. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
    private boolean fireUpdEvt;
    private Field<?> field;

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("fireUpdEvt", fireUpdEvt);
        map.put("field", field == null ? null : field.createEditor());
        return map;
    }

    @Override
    public FieldEdit buildRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }
}
