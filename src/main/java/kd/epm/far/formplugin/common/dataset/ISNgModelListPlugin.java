/*
 * Drives a bill list of records that belong to one DM model. On open it sets an app id if one is
 * missing, writes the current model id into the dmmodel field, checks that model, and reloads the
 * list. Each list load passes through setFilter, which keeps only rows of that model, or no rows
 * when the id is invalid. A change to the dmmodel field checks the model again, and the toolbar
 * refresh button reloads the list. Clicking a hyperlink opens the focused record in a modal
 * bcm_isngmodel form in edit mode.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

public class ISNgModelListPlugin extends
        AbstractBaseDMListPlugin {

    /**
     * Control keys for the bill list and the toolbar. Both registerListener and refreshBillList
     * look these up.
     */
    private final static String ctl_billlist = "billlistap";
    private final static String ctl_toolbar = "toolbarap";

    @Override
    public void initialize() {
        // The app id is reset only when the show parameter has none. This runs before
        // super.initialize, so the base initialization already sees the app id.
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            DisclosureFormHelper.resetAppId(this.getView());
        }

        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        this.addItemClickListeners(ctl_toolbar);
        BillList billList = getView().getControl(ctl_billlist);
        billList.addHyperClickListener(this::billListHyperLinkClick);
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // This is the same app-id guard as in initialize, repeated for the new-data stage.
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            DisclosureFormHelper.resetAppId(this.getView());
        }

        super.afterCreateNewData(e);
        // Stores the model id in the field that getModelSign names. A later change to that field
        // then goes through the check in propertyChanged.
        this.setValue("dmmodel", this.getDMModelId());
        // The model is checked only when the id is valid. A failed check shows a notification but
        // does not stop the refresh below.
        if(LongUtil.isvalidLong(this.getDMModelId())){
            ModelStrategyEx strategy = new ModelStrategyEx(this.getDMModelId());
            ResultInfo resultInfo = strategy.getModel().checkModel();
            if(!resultInfo.isSuccess()) {
                this.getView().showErrorNotification(resultInfo.getMessage());
            }
        }
        refreshBillList();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        Long dmModelId = this.getDMModelId();
        if(!LongUtil.isvalidLong(dmModelId)){
            // This condition can never be true, so with no valid model id the list shows no rows
            // instead of rows from every model.
            QFilter qFilter = new QFilter("1","!=",1);
            e.getQFilters().add(qFilter);
        }else{
            // Limits the list to records whose model id matches the current one.
            QFilter qFilter = new QFilter("model.id","=",dmModelId);
            e.getQFilters().add(qFilter);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {

            //刷新
            case "btn_refresh": {
                refreshBillList();
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // Only a change to the model field triggers a new check. Any other field change skips the
        // check but still refreshes the list below.
        if(Objects.equals(getModelSign(), key)){
            ModelStrategyEx strategy = new ModelStrategyEx(getDMModelId());
            ResultInfo resultInfo = strategy.getModel().checkModel();
            if(!resultInfo.isSuccess()) {
                this.getView().showErrorNotification(resultInfo.getMessage());
            }
        }
        refreshBillList();
    }

    private void refreshBillList(){
        BillList billList = getControl(ctl_billlist);
        // Registers setFilter on the list again, sorts by number, and reloads. The selection is
        // then cleared so no row from before the reload stays selected.
        billList.addSetFilterListener(this::setFilter);
        billList.setOrderBy("number");
        billList.refresh();
        billList.clearSelection();
    }

    private void billListHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        BillList sender = (BillList)hyperLinkClickEvent.getSource();
        // The focused row's primary key is cast to Long and sent as a string custom param named
        // id. A null key becomes the text "null".
        Long selectId = (Long)sender.getFocusRowPkId();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bcm_isngmodel");
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCaption(ResManager.loadKDString("集成数据源","ISNgModelListPlugin_1","epm-far-formplugin",new Object[0]));
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setCustomParam("id", ""+selectId);
        this.getView().showForm(fsp);
    }

    /**
     * Names dmmodel as the model field. propertyChanged compares this with the name of each
     * changed property.
     */
    @Override
    public String getModelSign() {
        return "dmmodel";
    }
}
