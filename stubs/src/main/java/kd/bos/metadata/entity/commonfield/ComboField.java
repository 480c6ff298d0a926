/* Stand-in for the host's drop-down field design metadata: its items. */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ComboField extends Field<ComboField> {
    private List<ValueMapItem> items = new ArrayList<>();

    public List<ValueMapItem> getItems() {
        return items;
    }

    public void setItems(List<ValueMapItem> items) {
        this.items = items;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        map.put("items", items.stream().map(ValueMapItem::getValue).collect(Collectors.toList()));
        return map;
    }
}
