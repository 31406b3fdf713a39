/*
 * Item click listener that forwards beforeItemClick and itemClick to a wrapped plugin and rethrows
 * any exception unchanged. Equality follows the wrapped plugin, so two proxies around equal
 * plugins count as one listener.
 */
package kd.epm.far.formplugin.common.proxy;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.epm.far.common.common.oplog.IWatchableItemClickPlugin;

/**
 * ItemClickEvent 插件代理
 */
public class PluginItemClickProxy implements ItemClickListener {
    private final IWatchableItemClickPlugin sourcePlugin;

    /**
     * 代理，将被监控的事件转交给源插件处理
     * 
     * @param plugin
     */
    public PluginItemClickProxy(IWatchableItemClickPlugin plugin) {
        sourcePlugin = plugin;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        try {
            sourcePlugin.beforeItemClick(evt);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            sourcePlugin.itemClick(evt);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Two proxies are equal when their wrapped plugins are equal, and an object of any other type
     * is never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PluginItemClickProxy)) {
            return false;
        } else {
            PluginItemClickProxy p = (PluginItemClickProxy) obj;
            return sourcePlugin.equals(p.sourcePlugin);
        }
    }

    @Override
    public int hashCode() {
        // Uses the wrapped plugin's hash, or 0 when it is null, which keeps equal proxies hashing
        // alike.
        int result = (sourcePlugin == null) ? 0 : sourcePlugin.hashCode();
        return result;
    }

}
