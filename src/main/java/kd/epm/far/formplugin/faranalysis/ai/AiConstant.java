/*
 * String markers for the request type that FarGPTService dispatches on.
 */
package kd.epm.far.formplugin.faranalysis.ai;

public class AiConstant {

    /**
     * 送入AI助手的content标记
     */
    public static String FAR_CHAT = "FAR_CHAT";

    /**
     * 图表解读
     */
    public static String INTERPRET_ITEM = "INTERPRET_ITEM";
}
