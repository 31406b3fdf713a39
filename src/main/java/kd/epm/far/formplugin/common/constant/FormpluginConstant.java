/*
 * Holds one shared string constant with the form plugin module name.
 */
package kd.epm.far.formplugin.common.constant;

public class FormpluginConstant {
	public static final String FI_FAR_FORMPLUGIN = "epm-far-formplugin";
}
