/*
 * User group tree list that logs cache clearing and opens a modal copy-permission form for the
 * selected rows. It also narrows the parent's model dimension types and its admin-record deletion
 * filter to fidm models. All other buttons go to the parent handler.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.QFBuilder;

public class FidmUserGroupTreeListPlugin extends CommonUserGroupTreeListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        // Clearing the cache is only logged here as a success, and the click still goes on to the
        // parent handler.
        if ("btn_clearcache".equalsIgnoreCase(itemKey.toLowerCase(Locale.ENGLISH))) {

            AnalysisOpLogHelper.writeOpLog(OperationCategory.FUNCTION_PERM, OperationName.DELETE_PERM_CACHE, OperationResult.SUCCESS, "bcm_usergroupuser", getView());
        }
        // 复制权限
        if ("btn_copyperm".equalsIgnoreCase(itemKey.toLowerCase(Locale.ENGLISH))) {
            // The selected rows of billlistap are handed to fidm_copyperm, and the return skips
            // the parent handler for this button.
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            showForm(rows, "fidm_copyperm", ShowType.Modal);
            return;
        }
        super.itemClick(evt);
    }

    @Override
    protected List<String> getDimType() {
        // Both values are given to the parent as model dimension types.
        return Arrays.asList("DIM_DM_MODEL", "fidm_model");
    }


    /** 获取根据用户id删除模型下的admin用户的dy*/
    @Override
    protected QFilter[] getDeleteAdminRecordFilter(List<Long> userIds){
        // Matches records that have a positive fidmmodel id and whose modelpermentry.eusers holds
        // any of the given user ids.
        QFBuilder qfBuilder = new QFBuilder("fidmmodel.id", ">", 0L);
        qfBuilder.and(new QFilter("modelpermentry.eusers", "in", userIds));
        return qfBuilder.toArray();
    }

}
