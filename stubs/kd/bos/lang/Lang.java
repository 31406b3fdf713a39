// Stand-in of the host platform: the languages; the current one comes from the settings.
package kd.bos.lang;

import kd.bos.standin.Settings;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return valueOf(Settings.lang());
    }

    /** The language tag, such as "zh-CN". */
    public String getLangTag() {
        return name().replace('_', '-');
    }
}
