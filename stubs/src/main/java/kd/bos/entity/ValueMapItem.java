/*
 * Stand-in for the host's ValueMapItem: one item of a drop-down field (value and display name).
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final String imageKey;
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
