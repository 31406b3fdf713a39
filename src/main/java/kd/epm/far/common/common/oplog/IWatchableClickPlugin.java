package kd.epm.far.common.common.oplog;

import kd.bos.form.control.events.ClickListener;

/**
 * A plug-in whose click events (beforeClick, click) reach it through a watching proxy listener
 * (PluginClickProxy) instead of being registered on the control directly.
 */
public interface IWatchableClickPlugin extends ClickListener {
}
