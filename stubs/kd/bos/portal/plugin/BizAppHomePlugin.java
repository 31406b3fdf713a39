// Stand-in of the host platform: plug-in of an application's home page; its tab "_submaintab_" holds the main tab and one tab per opened page (keyed by page id).
package kd.bos.portal.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public class BizAppHomePlugin extends AbstractFormPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        Tab tab = getView().getControl("_submaintab_");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
    }

    /** The entity of the page in the current tab: a list's listed entity, its "billFormId" parameter or its form id. */
    public String getBillFormId() {
        Tab tab = getView().getControl("_submaintab_");
        IFormView view = tab == null ? null : getView().getViewNoPlugin(tab.getCurrentTab());
        if (view == null) {
            return null;
        }
        if (view instanceof ListView) {
            return ((ListView) view).getBillFormId();
        }
        Object billFormId = view.getFormShowParameter().getCustomParams().get("billFormId");
        return billFormId != null ? billFormId.toString() : view.getFormShowParameter().getFormId();
    }
}
