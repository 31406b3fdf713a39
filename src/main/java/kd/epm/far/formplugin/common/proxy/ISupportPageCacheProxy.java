/*
 * Contract for plugin proxies that expose a page cache and can push it.
 */
package kd.epm.far.formplugin.common.proxy;

import kd.bos.form.IPageCache;

/**
 * 带有缓存的插件代理类，提供了通用的缓存操作功能
 *
 */
public interface ISupportPageCacheProxy {
    public IPageCache getPageCache();
    public void pushCache();
}
