/*
 * Click listener that forwards beforeClick and click events to a wrapped plugin, so that plugin
 * can be registered through this proxy.
 */
package kd.epm.far.formplugin.common.proxy;

import java.util.EventObject;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.epm.far.common.common.oplog.IWatchableClickPlugin;

/**
 * ClickEvent 插件代理
 */
public class PluginClickProxy implements ClickListener {
    /**
     * Receives every forwarded event and is set once in the constructor.
     */
    private final IWatchableClickPlugin sourcePlugin;

    /**
     * 代理，将被监控的事件转交给源插件处理
     * 
     * @param plugin
     */
    public PluginClickProxy(IWatchableClickPlugin plugin) {
        sourcePlugin = plugin;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The catch rethrows unchanged, so exceptions from the plugin reach the caller as they
        // are.
        try {
            sourcePlugin.beforeClick(evt);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            sourcePlugin.click(evt);
        } catch (Exception e) {
            throw e;
        }
    }

}
