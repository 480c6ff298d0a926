/* Stand-in for the host's base-data field design metadata. */
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataField> {
    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        map.put("baseEntityId", baseEntityId);
        return map;
    }
}
