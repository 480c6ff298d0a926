/* Stand-in for the host's decimal field design metadata (not an integer field: the control-type chain tells them apart). */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DecimalField extends Field<DecimalField> {
    private int scale;
    private boolean zeroShow;
    private boolean enableNull;

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        map.put("zeroShow", zeroShow);
        map.put("enableNull", enableNull);
        map.put("scale", scale);
        return map;
    }
}
