/*
 * Holds the resource app name shared by this package's localized messages, plus the prefix text
 * for unexpected errors.
 */
package kd.epm.far.formplugin.common.util;

import kd.bos.dataentity.resource.ResManager;

public class ImportMsgUtils {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ImportMsgUtils() {}

    public static final String CUR_APP = "epm-far-formplugin";

    public static String unexpectedError() {
        return ResManager.loadKDString("未知异常：", "ImportMsgUtils_31", CUR_APP);
    }
}
