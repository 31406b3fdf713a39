/*
 * Supplies shared tip texts. Each getter loads its text through ResManager on every call with its
 * own resource key, so the text is resolved when it is asked for rather than fixed when the class
 * loads.
 */
package kd.epm.far.common.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Common tip texts of the application.
 */
public class MessageConstant {

    private MessageConstant() {
    }

    public static String getMODEL_NOTEXISTS() {
        return ResManager.loadKDString("请先选择体系。", "MessageConstant_0", "epm-far-formplugin");
    }

    public static String getMEMBER_NOINPUT() {
        return ResManager.loadKDString("请输入成员编码或名称。", "MessageConstant_1", "epm-far-formplugin");
    }

    public static String getName_NOINPUT() {
        return ResManager.loadKDString("请输入名称。", "MessageConstant_2", "epm-far-formplugin");
    }
}
