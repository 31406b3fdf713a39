/*
 * Extends the common function-permission row-click handling by keeping the add-node, delete-node
 * and delete-org buttons enabled after any row click.
 */
package kd.epm.far.formplugin.common.perm;

import kd.bos.form.control.events.RowClickEvent;

public class FidmFunPermPlugin extends CommonFunPermPlugin {
	
	@Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);

        this.getView().setEnable(Boolean.valueOf(true), new String[] { "btn_addnode", "btn_delnode" ,"delete_org"});

    }
}
