/*
 * Holds the page-cache key for the serialized listener register.
 */
package kd.epm.far.formplugin.common.dynamic;

public class InteractivePageConstant {
	public static final String LISTENERS = "listeners";
}
