// Stand-in of the host platform: base of list form plug-ins: list filters, page data, columns, row and hyperlink clicks.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforePackageDataListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.PackageDataListener;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements SetFilterListener,
        BeforePackageDataListener, PackageDataListener, ListRowClickListener, CreateListColumnsListener {

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
    }

    @Override
    public void packageData(PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
