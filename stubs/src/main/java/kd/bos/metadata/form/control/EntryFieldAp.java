/* Stand-in for the host's entry column layout metadata: the entry field it shows. */
package kd.bos.metadata.form.control;

import java.util.Map;

public class EntryFieldAp extends FieldAp {
    private String fieldId;

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("fieldId", fieldId);
        return map;
    }
}
