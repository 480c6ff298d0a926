/* Stand-in for the host's integer field design metadata. */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class IntegerField extends Field<IntegerField> {
    private boolean zeroShow;
    private boolean enableNull;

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
        return map;
    }
}
