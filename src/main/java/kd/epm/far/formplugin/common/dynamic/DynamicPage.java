/*
 * Keeps one Page object per form view, held both in a per-thread cache keyed by the view's page id
 * and, serialized to bytes, in the view's page cache under the key "page". getPage tries the
 * thread cache and falls back to deserializing from the page cache. setPage checks every element
 * against the view, then writes both copies. All three look up the page cache through
 * getPageCache, so each returns or skips when it finds none.
 */
package kd.epm.far.formplugin.common.dynamic;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * 动态页面 <br>
 * 使用范围： <br>
 * 1.需要将页面存至服务器时，使用setPage <br>
 * 2.需要获取页面时使用getPage <br>
 * 注意： <br>
 * 1.getPage,setPage请谨慎使用 <br>
 * 
 * 
 */
public interface DynamicPage {
	/**
	 * 
	 * 获取页面
	 * 
	 * @param curview
	 * @return Page
	 */
	default Page getPage(IFormView curview) {
		return (Page) ThreadCache.get(CacheKey.PrefixString + curview.getPageId() + "page", () -> {
			// A null cache means the view has no AbstractFormPlugin; the caller then gets null
			// rather than an exception.
			if (this.getPageCache(curview) == null) {
				return null;
			} else {
				String cache = this.getPageCache(curview).get("page");
				if (cache != null) {
					return (Page) ObjectSerialUtil.deSerializedBytes(cache);
				} else {
					return null;
				}
			}
		});
	}

	/**
	 * 
	 * 请一定要在保存后调用此方法
	 * 
	 * @param curview
	 * @param page
	 */
	default void setPage(IFormView curview, Page page) {
		this.setPage(curview, page, false);
	}

	/**
	 * @param curview 设置页面（IFormView）调用此函数后会自动更新缓存中的页面信息
	 * @param page
	 * @param isaddElement 是否给控件列表动态新增了控件(如果有 则为true)，如果没有则为false
	 */
	default void setPage(IFormView curview, Page page, boolean isaddElement) {
		// 无页面缓存时不处理
		if (this.getPageCache(curview) == null) {
			// Nothing is written to either cache in this case, so a later getPage still returns
			// null.
			return;
		}

		if (isaddElement) {
			curview.getModel().getDataEntity(true);
		}
		// Each element in each area is checked against the view before anything is cached.
		page.getAreaList().forEach(area -> area.getElementListList().forEach(element -> {
			element.check(curview);
		}));

		ThreadCache.put(CacheKey.PrefixString + curview.getPageId() + "page", page);
		// The serialized copy lets a later request, with a fresh thread cache, rebuild the page
		// through getPage.
		this.getPageCache(curview).put("page", ObjectSerialUtil.toByteSerialized(page));
	}

	/**
	 * 
	 * @param curview
	 * @return IPageCache 获取页面缓存(可能为null)
	 */
	default IPageCache getPageCache(IFormView curview) {
		FormViewPluginProxy curproxy = (FormViewPluginProxy) curview.getService(FormViewPluginProxy.class);
		IPageCache pageCache = null;
		// When several plugins are AbstractFormPlugin instances, the page cache of the last one in
		// the list is used.
		for (IFormPlugin plugin : curproxy.getPlugIns()) {
			if (AbstractFormPlugin.class.isAssignableFrom(plugin.getClass())) {
				pageCache = ((AbstractFormPlugin) AbstractFormPlugin.class.cast(plugin)).getPageCache();
			}
		}
		if (pageCache == null) {
			return null;
		}
		return pageCache;
	}

	/**
	 * 设置是否强制无缓存 ，建议不要强制无缓存
	 * 
	 * @return
	 */
	default boolean needCache() {
		return true;
	}

}
