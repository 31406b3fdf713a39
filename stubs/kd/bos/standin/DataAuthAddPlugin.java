// Stand-in of the host platform: the plug-in of the consolidation product's new data permission form
// (bcm_data_auth_new), reached through the host. The user picks users and user groups, a permission class
// and a permission; btnok saves a bcm_auth_info row for each one picked, under the disclosure model that
// opened the form, and the form closes.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataAuthAddPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject e) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String field : new String[] {"users", "usergroups"}) {
            for (DynamicObject picked : (DynamicObjectCollection) getModel().getValue(field)) {
                DynamicObject target = picked.getDynamicObject("fbasedataid");
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_auth_info");
                row.set("fidmmodel", getView().getFormShowParameter().getCustomParam("fidmmodel"));
                row.set("usertype", target.getDataEntityType().getName());
                row.set("users", target.getPkValue());
                row.set("username", target.getString("name"));
                row.set("authclass", getModel().getValue("authclass"));
                row.set("data_auth", getModel().getValue("data_auth"));
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        getView().close();
    }
}
