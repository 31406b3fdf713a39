/*
 * Holds one shared string constant, the key "listeners", for interactive pages.
 */
package kd.epm.far.formplugin.common.constant;

public class InteractivePageConstant {
	public static final String LISTENERS = "listeners";
}
