/*
 * Stand-in for the host's control layout metadata: id, key, name, width; its map form for the
 * client layout and, in the subclasses that have one, its runtime control.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    /** The control as the client layout receives it. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName());
        map.put("id", id);
        map.put("key", key);
        map.put("name", name == null ? null : name.getLocaleValue());
        if (width != null) {
            map.put("width", width.getLocaleValue());
        }
        return map;
    }

    /** The server-side control for this layout, keyed like it; a plain design item has none. */
    public T buildRuntimeControl() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no runtime control");
    }
}
