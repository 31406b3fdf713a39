/*
 * Remembers page, control and event registrations as joined strings so that check can tell whether
 * one has already been registered.
 */
package kd.epm.far.formplugin.common.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageListenerRegister implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> listeners = new ArrayList<String>();

	public PageListenerRegister() {

	}

	

	public void registListener(String page, String controlkey,String event ) {
		// The parts are joined with no separator, so ("ab","c","e") and ("a","bc","e") both give
		// "abce"; repeated calls add duplicate entries.
		listeners.add( page+ controlkey+event);

	}
	/**
	 * 
	 * 判断是否有重复注册事件
	 * @param page
	 * @param controlkey 元素标识
	 * @param event
	 * @return
	 */
	public boolean check(String page, String controlkey,String event ) {
		// A linear search over the list.
		return listeners.contains(page + controlkey+event);
	}
}
