package kd.epm.far.formplugin.common.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 页面监听注册类 此类规定了那些事件需要自动转子监听
 * 
 *
 */
public class PageListenerRegister implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<String> listeners;
	// 默认无注册

	{
		listeners = new ArrayList<>();
	}

	/**
	 * 注册监听
	 * 
	 * @param page
	 * @param controlkey
	 * @param event
	 */
	public void registListener(String page, String controlkey, String event) {
		// Parts are joined without a separator. check must receive the parts in the same order,
		// and different splits of the same text produce the same key.
		listeners.add(page + controlkey + event);
	}

	/**
	 * 检查是否注册
	 * 
	 * @param page
	 * @param controlkey
	 * @param event
	 * @return
	 */
	public boolean check(String page, String controlkey, String event) {
		return listeners.contains(page + controlkey + event);
	}

}
