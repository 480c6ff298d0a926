/* Stand-in for the host's multi-language text: a map of language to text; the current language is zh_CN. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String value = get(RequestContext.get().getLang().name());
        return value == null ? get("GLang") : value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue_en() {
        return get("en");
    }

    public void setLocaleValue_en(String value) {
        put("en", value);
    }

    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    public void setItem(String localeId, String value) {
        put(localeId, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
