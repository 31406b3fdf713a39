// Stand-in of the host platform: a text in several languages, keyed by language code.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.standin.Settings;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> ls.put(k, v == null ? null : String.valueOf(v)));
        }
        return ls;
    }

    /** The text in the current language, else in Chinese, else the first one present. */
    public String getLocaleValue() {
        String v = get(Settings.lang());
        if (v == null) {
            v = get("zh_CN");
        }
        if (v == null) {
            v = values().stream().filter(x -> x != null).findFirst().orElse(null);
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(Settings.lang(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
