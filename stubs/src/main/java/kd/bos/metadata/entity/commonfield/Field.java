/* Stand-in for the host's field design metadata: id, key, name, required flag; its map form for the layout. */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field<T> {
    private String id;
    private String key;
    private LocaleString name;
    private boolean mustInput;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The field as the layout holds it: its type and settings. */
    public Map<String, Object> createEditor() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName());
        map.put("id", id);
        map.put("key", key);
        map.put("name", name == null ? null : name.getLocaleValue());
        map.put("mustInput", mustInput);
        return map;
    }
}
