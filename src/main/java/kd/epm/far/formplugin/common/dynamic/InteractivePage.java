/*
 * Declares the messaging hooks a page can override: sending, handling and after-handling a
 * CommandParam. All three default to doing nothing. getListener reads the listener register from
 * the page cache.
 */
package kd.epm.far.formplugin.common.dynamic;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * 可交互接口，实现此接口则可使用交互功能 如果使用者对互动机制了解透彻，使用者也可以自己实现交互机制，并无需通过实现此接口
 * 
 *
 */
public interface InteractivePage {

	/**
	 * sendMsg 发送消息
	 * 
	 * @param curview,当前页面(IFormView)
	 * @param com,命令注册(CommandParam)
	 * @return
	 */
	default void sendMsg(IFormView curview, CommandParam com) {
		return;
	}

	/**
	 * 接受消息后操作
	 */
	default void afterDealMsg(CommandParam com) {
		return;
	}

	/**
	 * 接收消息后处理
	 * 
	 * @param com
	 */
	default void dealMsg(CommandParam com) {
		return;
	}

	/**
	 * Returns a new empty register when the key is absent or empty, so callers always get a
	 * non-null register.
	 */
	default kd.epm.far.formplugin.common.base.PageListenerRegister getListener(IPageCache pageCache) {
		String cache = pageCache.get(InteractivePageConstant.LISTENERS);
		kd.epm.far.formplugin.common.base.PageListenerRegister re = new kd.epm.far.formplugin.common.base.PageListenerRegister();
		if (StringUtils.isNotEmpty(cache)) {
			// 有缓存
			re = (kd.epm.far.formplugin.common.base.PageListenerRegister) ObjectSerialUtil.deSerializedBytes(cache);
		}
		return re;
	}

}
