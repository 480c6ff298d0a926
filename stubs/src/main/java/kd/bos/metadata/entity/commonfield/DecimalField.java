/* Stand-in for the host's decimal field design metadata. */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DecimalField extends IntegerField {
    private int scale;

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        map.put("scale", scale);
        return map;
    }
}
