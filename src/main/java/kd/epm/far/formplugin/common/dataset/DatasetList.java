/*
 * Narrows the dataset list so that, on top of the base plugin's filters, only records whose status
 * is "1" are listed.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

/**
* 【数据集】数据集列表插件
*
*/
public class DatasetList extends AbstractBaseDMListPlugin {

    public DatasetList() {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("status", "=", "1"));
    }

}
