/* Stand-in for the host's entry entity design metadata. */
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntity {
    private String id;
    private String key;
    private LocaleString name;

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
}
