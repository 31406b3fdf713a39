/*
 * Lists DM configuration parameters in a read-only entry grid with two tabs: the global tab shows
 * all parameters, loaded with model id 0, and the local tab shows those of the model returned by
 * getOriginSourceModel. The page cache key KEY_PAGENAME holds the current tab key;
 * afterCreateNewData sets it to the global tab and tabSelected overwrites it, and refresh reads it
 * to choose the model. Clicking a row opens the edit form for that row's number. When that form
 * closes with actionId "fidm_configsetting" and a successful result, a notice is shown and the
 * list is reloaded.
 */
package kd.epm.far.formplugin.common.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * @desc DM参数配置列表
 */
public class DMConfigListPlugin extends AbstractBaseDMFormPlugin implements TabSelectListener, RowClickEventListener {
    //region cont
    private static final String DMMODEL="model";
    /**
     * Tab keys; KEY_PAGENAME is the page cache key under which the current tab key is stored.
     */
    private static final String GLOBALPARAMETER = "globalparameter";
    private static final String LOCALPAAPMETER = "localparameter";
    private static final String KEY_PAGENAME = "KEY_PAGENAME";
    //endregion


    /**
     * logger
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DMConfigListPlugin.class);


    /**
     * 注册监听列表
     */
    @Override
    public void registerListener( EventObject e) {
        super.registerListener(e);
        // The model field's F7 selection is routed to this plugin, which also handles tab
        // switches, toolbar items and row clicks.
        BasedataEdit edit = (BasedataEdit) this.getControl("model");
        edit.addBeforeF7SelectListener(this);
        Tab tab = (Tab) this.getControl("tabap");
        tab.addTabSelectListener(this);
        this.addItemClickListeners("toolbarap");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    /**
     * 页面创建时处理
     */
    @Override
    public void afterCreateNewData( EventObject e) {
        super.afterCreateNewData(e);
        // The local parameter control and the model field start hidden, to match the global tab
        // the page opens on.
        this.getView().setVisible(false,"localparameter");
        this.getView().setVisible(false,DMMODEL);

        // This must be stored before refresh, which reads it back.
        this.getPageCache().put(KEY_PAGENAME, GLOBALPARAMETER);

        this.refresh();
    }

    /**
     * 点击的事件
     */
    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("close".equals(key)) {
            this.getView().close();
        } else if ("refresh".equals(key)) {
            this.refresh();
        }
    }

    /**
     * 单击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        DynamicObject curRow = this.getModel().getEntryRowEntity("entryentity",evt.getRow());
        if (curRow != null) {
            // The row's number selects which parameter the edit form loads, together with the
            // source model id.
            DMConfigServiceHelper.openEidtView(this.getView(),this, this.getSourceModelId(), curRow.getString("number"));
        }
    }


    /**
     * 刷新
     */
    private void refresh() {
        // If the cached key is missing, get returns null and this call fails, so the key must be
        // set before any refresh.
        boolean isAll = this.getPageCache().get(KEY_PAGENAME).equals(GLOBALPARAMETER);
        // A null model makes initEntryRows load with model id 0, giving the global list.
        this.initEntryRows(isAll?null:this.getOriginSourceModel());
    }

    /**
     *回调方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("fidm_configsetting".equals(closedCallBackEvent.getActionId())) {
            // Any return value other than null or Boolean.FALSE counts as a successful save, such
            // as the true result from the edit forms.
            if(closedCallBackEvent.getReturnData() != null && !Boolean.FALSE.equals(closedCallBackEvent.getReturnData())) {
                //刷新列表
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DMConfigListPlugin_0", "epm-far-formplugin", new Object[0]));
                this.refresh();
            }
        }
    }

    /**
     *切换tab的时候触发事件
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The literal equals the KEY_PAGENAME constant, so refresh reads the newly selected tab
        // key.
        this.getPageCache().put("KEY_PAGENAME", tabSelectEvent.getTabKey());
        // The model field is shown only on the local parameter tab; the tab key is compared
        // ignoring case.
        this.getView().setVisible(LOCALPAAPMETER.equalsIgnoreCase(tabSelectEvent.getTabKey()),DMMODEL);
        this.refresh();
    }

    /**
     * 初始化列表数据
     */
    private void initEntryRows(DynamicObject dmModel) {
        // A null model gives id 0, the id used for the global list.
        Long modelId = dmModel == null ? 0L : dmModel.getLong("id");
        // repair runs on every reload, before the list is read.
        DMConfigServiceHelper.repair();
        boolean hasPerm = PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(), "fidm", "fidm_configsettinglist");
        TableValueSetter ts = null;
        List<Map<String, Object>> list = DMConfigServiceHelper.getList(modelId);
        // Without view permission on "fidm_configsettinglist", the rows are replaced by an empty
        // list, so the grid is cleared rather than filled.
        if (!hasPerm)
            list = new ArrayList<>(1);
        // For an empty list ts stays null, and the reload only deletes the old rows.
        if (list.size() > 0) {
            ts = new TableValueSetter();
            int index =0;
            for (Map<String, Object> item : list) {
                // Each text column is read with toString, so every listed item needs non-null
                // values for these keys.
                ts.set("number", item.get("number").toString(),index);
                ts.set("name", item.get("name").toString(),index);
                ts.set("configname", item.get("configname").toString(),index);
                ts.set("description", item.get("description").toString(),index);
                ts.set("creator", item.get("creator").toString(),index);
                ts.set("createtime", (Date) item.get("createtime"),index);
                ts.set("modifier", item.get("modifier").toString(),index);
                ts.set("modifytime", (Date) item.get("modifytime"),index);
                index ++;
            }
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The old rows are deleted first, so each refresh replaces the grid contents instead of
        // adding to them.
        model.deleteEntryData("entryentity");
        if (ts != null)
            model.batchCreateNewEntryRow("entryentity", ts);
        // Clearing the changed flag stops the rebuilt rows from counting as unsaved user edits.
        model.setDataChanged(false);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        // The grid goes back to its first page, so it does not stay on a page number the new list
        // may not have.
        entryGrid.setPageIndex(1);
        entryGrid.clearEntryState();
        // The grid is disabled, so rows cannot be edited in place.
        this.getView().setEnable(false, new String[]{"entryentity"});
    }

    @Override
    public String getModelSign() {
        // Returns the key of the model base-data field, the same key as DMMODEL.
        return "model";
    }



}
