/*
 * Passes a message from a child view up to its parent: every MainPage plugin on the parent
 * dispatches it, then the parent's form actions are sent through the child. Nothing happens
 * without a parent view or plugin proxy.
 */
package kd.epm.far.formplugin.common.dynamic;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 子页面
 * 
 *
 */
public interface SubPage extends InteractivePage {

	@Override
	default void sendMsg(IFormView curview, CommandParam com) {
		IFormView pv = curview.getParentView();
		if (pv != null) {
			FormViewPluginProxy proxy = (FormViewPluginProxy) pv.getService(FormViewPluginProxy.class);
			if (proxy != null) {
				proxy.getPlugIns().forEach(plugin -> {
					if (MainPage.class.isAssignableFrom(plugin.getClass())) {
						((MainPage) MainPage.class.cast(plugin)).disPatchMsg(pv, com);
					}
				});
				curview.sendFormAction(pv);
			}
		}
	}

}
