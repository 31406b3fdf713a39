package kd.epm.far.common.common.oplog;

import kd.bos.form.control.events.ItemClickListener;

/**
 * A plug-in whose toolbar item clicks (beforeItemClick, itemClick) reach it through a watching
 * proxy listener (PluginItemClickProxy).
 */
public interface IWatchableItemClickPlugin extends ItemClickListener {
}
