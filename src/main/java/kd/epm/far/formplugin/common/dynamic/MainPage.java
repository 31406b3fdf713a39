/*
 * Lets a main view deliver a CommandParam to the child views listed in its page pool, a JSON map
 * from page id to form id stored in the page cache under "pagePool". getPageIdAndCache adds
 * children to the pool. disPatchMsg filters pool entries by sender and receiver form id and
 * delivers to each interactive plugin of every child found. Delivery is a reflective call or the
 * dealMsg/afterDealMsg pair, and each child's actions are then sent through the main view.
 */
package kd.epm.far.formplugin.common.dynamic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.far.formplugin.common.proxy.ISupportPageCacheProxy;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 主页面，通过disPatchMsg(view,commandParam)向页面池中的子页面派发消息
 * 
 *
 */
public interface MainPage extends InteractivePage {

	public static final Log logger = LogFactory.getLog(MainPage.class);

	/**
	 * 派发消息
	 * 
	 * @param com
	 */
	default void disPatchMsg(IFormView curview, CommandParam com) {
		if (curview == null) {
			return;
		}
		FormViewPluginProxy curproxy = (FormViewPluginProxy) curview.getService(FormViewPluginProxy.class);
		if (curproxy == null) {
			return;
		}
		IPageCache pageCache = null;
		for (IFormPlugin plugin : curproxy.getPlugIns()) {
			if (AbstractFormPlugin.class.isAssignableFrom(plugin.getClass())) {
				pageCache = ((AbstractFormPlugin) AbstractFormPlugin.class.cast(plugin)).getPageCache();
			}
		}
		if (pageCache == null) {
			return;
		}
		// The current view is added only to this local copy, which is never written back, so it is
		// a candidate receiver for this dispatch alone.
		Map<String, String> map = this.getPagePool(pageCache);
		map.put(curview.getPageId(), curview.getFormShowParameter().getFormId());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// The sender is compared with form ids, so every pool page of the sender's form is
			// skipped.
			if (entry.getValue().equals(com.getSender())) {
				continue;
			}
			// An empty receiver broadcasts to all remaining pages; otherwise only pages whose form
			// id equals the receiver are used.
			if (StringUtils.isNotEmpty(com.getReceiver())) {
				if (!com.getReceiver().equals(entry.getValue())) {
					continue;
				}
			}
			IFormView childView = curview.getView(entry.getKey());
			if (childView == null) {
				continue;
			} else {
				// 已经完结的receiver不接收
				if (!com.addCompletedReceiver(childView.getPageId())) {
					continue;
				}
				
			}
			FormViewPluginProxy proxy = (FormViewPluginProxy) childView.getService(FormViewPluginProxy.class);
			kd.epm.far.formplugin.common.base.PageListenerRegister listenerRegister = this.getListener(pageCache);
			proxy.getPlugIns().forEach(p -> {
				if (InteractivePage.class.isAssignableFrom(p.getClass())) {
					// Module mode reads param 0 as the control and param 1 as the parent, and
					// calls the operation-named method only when the register approves that
					// control, parent and event. Param 2 is the single argument, matched by its
					// exact runtime class.
					if (com.isModule()) {
						String control = com.getParam().get(0).toString();
						String parent = com.getParam().get(1).toString();
						String event = com.getOperation();
						// 判断是否有注册
						if (listenerRegister.check(control, parent, event)) {
							try {
								// getDeclaredMethod finds only methods declared on the plugin's
								// own class. For example, an ArrayList argument needs a method
								// that declares ArrayList, not List.
								Method method = p.getClass().getDeclaredMethod(com.getOperation(),
										com.getParam().get(2).getClass());
								method.invoke(p, com.getParam().get(2));
							} catch (NoSuchMethodException | IllegalAccessException ex) {
								logger.info(ex.getMessage());
							} catch (InvocationTargetException ex) {
								logger.error("module message handler error: " + com.getOperation(), ex.getCause());
								throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new RuntimeException(ex.getCause());
							}
						}
					} else if (com.isReFlect()) {
						try {
							// Parameter types come from the runtime classes of all params; for
							// example ("a", 1) looks for (String, Integer), which a method taking
							// int will not match.
							Class[] clazzes = new Class[com.getParam().size()];
							for (int i = 0; i < com.getParam().size(); i++) {
								clazzes[i] = com.getParam().get(i).getClass();
							}
							Method method = p.getClass().getDeclaredMethod(com.getOperation(), clazzes);
							method.invoke(p, com.getParam().toArray());
						} catch (NoSuchMethodException | IllegalAccessException ex) {
							logger.info(ex.getMessage());
						} catch (InvocationTargetException ex) {
							logger.error("reflect message handler error: " + com.getOperation(), ex.getCause());
							throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new RuntimeException(ex.getCause());
						}
					} else {
						((InteractivePage) InteractivePage.class.cast(p)).dealMsg(com);
						((InteractivePage) InteractivePage.class.cast(p)).afterDealMsg(com);
					}
				}
				if (ISupportPageCacheProxy.class.isAssignableFrom(p.getClass())) {
					((AbstractFormPlugin) AbstractFormPlugin.class.cast(p)).destory();
				}
			});
			// 刷新子页面
			curview.sendFormAction(childView);
		}

	}

	/**
	 * 发送消息，即向子页面派发消息
	 */
	@Override
	default void sendMsg(IFormView curview, CommandParam com) {
		this.disPatchMsg(curview, com);
	}

	/**
	 * 为每页面分配id并将其加入页面池(pagePool)
	 * 
	 * @return
	 */
	default String getPageIdAndCache(IPageCache pageCache, String formId) {
		return this.getPageIdAndCache(pageCache, formId, false);
	}

	/**
	 * 注册到pageid
	 * 
	 * @param pageCache
	 * @param formId
	 * @param isDistinct 是否移除同一表单已有的注册
	 * @return
	 */
	default String getPageIdAndCache(IPageCache pageCache, String formId, boolean isDistinct) {
		// The id is the form id followed by 10 random alphanumeric characters; for example, form
		// "abc" gives "abc" plus 10 characters.
		String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
		String cache = pageCache.get("pagePool");
		Map<String, String> map = new HashMap<>();
		if (cache != null) {
			// 有缓存
			map = (Map<String, String>) SerializationUtils.fromJsonString(cache, Map.class);
			// With isDistinct, earlier entries for the same form id are removed, so the pool keeps
			// only this newest page for that form.
			if (isDistinct) {
				// 防止重复注册
				map.entrySet().removeIf(entry -> Objects.equals(formId, entry.getValue()));
			}
		}

		map.put(pageId, formId);
		pageCache.put("pagePool", SerializationUtils.toJsonString(map));
		return pageId;
	}

	/**
	 * 获得pagePool
	 * 
	 * @param pageCache
	 * @return
	 */
	default Map<String, String> getPagePool(IPageCache pageCache) {
		// Returns a new empty map when no pool is cached. Changes to the returned map are not
		// saved unless it is put back.
		String cache = pageCache.get("pagePool");
		Map<String, String> map = new HashMap<>();
		if (cache != null) {
			// 有缓存
			map = (Map<String, String>) SerializationUtils.fromJsonString(cache, Map.class);
		}
		return map;
	}
}
