/*
 * Edits a dataset's filter conditions in an entry grid and sends them back to the parent form as a
 * JSON list. When the form is created, it loads the dataset definition by model id and dataset id
 * into the page cache. It then fills the field combo with the dataset's columns and rebuilds grid
 * rows from the serialized "filter" parameter. Clicking the value field opens a single-member F7
 * for model dimensions, and the closed callback writes the chosen member's name, id and number
 * into the current row. Changing the field or the condition clears those three values. OK
 * validates every row, resolves member numbers against the model and returns the list; every later
 * step reads the cached definition, so initDatasetModel has to succeed first.
 */
package kd.epm.far.formplugin.common.dataset;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSHelper;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.util.ResultInfoEx;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
* 【数据集】数据集筛选条件表单插件
*
*/
public class DatasetFilterEntryPlugin extends AbstractBaseDMFormPlugin implements CellClickListener {

    protected static final String PARAM_DATASETID = "datasetId";
    protected static final String PARAM_FILTER = "filter";
    /**
     * Page-cache key under which initDatasetModel stores the dataset definition as JSON;
     * getDatasetDto reads the same key back on later requests.
     */
    protected static final String KEY_DATASETCALCINFO = "key_datasetcalcinfo";
    protected static final String CTL_DATASET_FILTER_ENTRY = "entryentity";
    /**
     * Action id given to the single-member F7; closedCallBack uses it to route the selected member
     * to setDatasetFilterValue.
     */
    protected static final String CLOSEDCALLBACK_FILTER_VALUE = "singleMemberF7";
    /**
     * Callback id of the load-failure message; confirmCallBack closes the form when that message
     * is confirmed.
     */
    protected static final String FIDM_MSG_CLOSE = "fidm_msg_close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The grid, the value field and the OK button go through click(); the grid also gets a
        // cell-click listener so that cellClick is raised for it.
        addClickListeners(CTL_DATASET_FILTER_ENTRY, "value", "btnok");
        EntryGrid entryGrid = this.getControl(CTL_DATASET_FILTER_ENTRY);
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // If the dataset cannot be loaded, an error message is already showing and nothing is
        // filled in, because every later step needs the cached definition.
        boolean success = initDatasetModel();
        if (!success) {
            return;
        }
        // Combo items are set before the rows are filled, so the column ids written into the
        // dimension field by refreshDatasetFilter are among the listed values.
        this.setComboItems();
        this.refreshDatasetFilter();
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
    }

    public Long getDmModelId() {
        // The custom parameter is cast directly to Long, so a parameter passed as another numeric
        // type throws ClassCastException here.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }

    private Long getDatasetId() {
        Long datasetId = (Long) this.getFormCustomParam("datasetId");
        return datasetId;
    }

    /**
     * Returns null, not an empty list, when the "filter" parameter is absent or empty;
     * refreshDatasetFilter then leaves the grid as created.
     */
    private List<DatasetFilterItem> getDatasetFilter() {
        String serial = (String) this.getFormCustomParam("filter");
        List<DatasetFilterItem> datasetFilter = null;
        if (StringUtils.isNotEmpty(serial)) {
            datasetFilter = (List)JacksonUtils.fromJson(serial, new TypeReference<List<DatasetFilterItem>>() {
            });
        }

        return datasetFilter;
    }

    private boolean initDatasetModel() {
        // On failure the message is shown with callback id fidm_msg_close, so confirming it closes
        // this form through confirmCallBack.
        ResultInfoEx<DatasetCalcInfo> resultInfo = ExpressionDSHelper.getDatasetDtoById(this.getDmModelId(), this.getDatasetId());
        if (!resultInfo.isSuccess()) {
            this.getView().showMessage(resultInfo.getMessage(), MessageTypes.Default, new ConfirmCallBackListener("fidm_msg_close"));
            return false;
        } else {
            // The definition is kept as JSON in the page cache so that each later event can
            // rebuild it through getDatasetDto.
            this.getPageCache().put("key_datasetcalcinfo", DisclosureJsonHelper.toJSONString(resultInfo.getData()));
            return true;
        }
    }

    private DatasetCalcInfo getDatasetDto() {
        String dataStr = (String) this.getPageCache().get("key_datasetcalcinfo");
        // Returns null when nothing was cached, for example after a failed load; callers skip
        // their work on null.
        if (StringUtils.isEmpty(dataStr)) {
            return null;
        } else {
            return (DatasetCalcInfo)DisclosureJsonHelper.convert(dataStr, DatasetCalcInfo.class);
        }
    }

    private void setComboItems() {
        DatasetCalcInfo datasetCalcInfo = this.getDatasetDto();
        if (datasetCalcInfo != null) {
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            // Takes the grid's first field editor as the filter-field combo, so the cast depends
            // on that column staying first in the grid.
            ComboEdit dimension = (ComboEdit)entryGrid.getFieldEdits().get(0);
            List<ComboItem> data = new ArrayList(datasetCalcInfo.getColumns().size());
            Iterator iterator = datasetCalcInfo.getColumns().iterator();

            while(iterator.hasNext()) {
                DataSetCaclColumn column = (DataSetCaclColumn)iterator.next();
                // Each dataset column becomes one item that shows the column name and stores the
                // column id, so a row's dimension field holds a column id.
                data.add(new ComboItem(new LocaleString(column.getName()), column.getId()));
            }

            dimension.setComboItems(data);
        }
    }

    private void refreshDatasetFilter() {
        DatasetCalcInfo datasetCalcInfo = this.getDatasetDto();
        List<DatasetFilterItem> list = this.getDatasetFilter();
        if (list != null && list.size() != 0) {
            this.getModel().deleteEntryData("entryentity");
            // Creates exactly list.size() rows after clearing the grid, so row index i lines up
            // with item i in the loop below.
            this.getModel().batchCreateNewEntryRow("entryentity", list.size());
            this.getModel().beginInit();

            for(int i = 0; i < list.size(); ++i) {
                DatasetFilterItem item = (DatasetFilterItem)list.get(i);
                String dimensionNumber = item.getDimensionNumber();
                this.getModel().setValue("link", item.getLink(), i);
                this.getModel().setValue("dimension", dimensionNumber, i);
                this.getModel().setValue("dimensionnumber", dimensionNumber, i);
                this.getModel().setValue("condition", item.getCondition(), i);
                this.getModel().setValue("memberid", item.getMemberId(), i);
                this.getModel().setValue("membernumber", item.getMemberNumber(), i);
                this.getModel().setValue("value", item.getValue(), i);
                ModelStrategyEx modelStrategyEx = ExpressionDSHelper.getModelStrategyEx(datasetCalcInfo);
                // Money-set fields, and datasets without a model strategy, keep the stored text
                // value. Other fields show the member name looked up by member number instead.
                if (modelStrategyEx == null || TypeUtils.containsIgnore(datasetCalcInfo.getMoneySet(), dimensionNumber)) {
                    this.getModel().setValue("dimension", dimensionNumber, i);
                } else {
                    try {
                        if (StringUtils.isNotEmpty(item.getMemberNumber())) {
                            // If the member number is not found in the dimension, the number
                            // itself is shown; for example, an unknown number "M01" displays as
                            // "M01".
                            DimMemberInfo memberInfo = modelStrategyEx.getDimMember().findMemberByNumber(dimensionNumber, item.getMemberNumber(), false);
                            String memberName = item.getMemberNumber();
                            if (memberInfo != null) {
                                memberName = memberInfo.getName();
                            }

                            this.getModel().setValue("value", memberName, i);
                        } else {
                            this.getModel().setValue("value", item.getValue(), i);
                        }
                    } catch (Exception ex) {
                        // A lookup failure is only logged, and the row keeps the raw value written
                        // above.
                        log.error("buildDatasetFilterEntry fail", ex);
                    }
                }

                // The enabled state of each row's value cell follows its stored condition.
                this.setValuleEnable(i, item.getCondition());
            }

            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    private void setValuleEnable(int row, String condition) {
        // Only "is null" and "is not null" disable the value cell, because they take no value; any
        // other condition, including null, enables it.
        if (!Objects.equals("is null", condition) && !Objects.equals("is not null", condition)) {
            this.getView().setEnable(Boolean.TRUE, row, new String[]{"value"});
        } else {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"value"});
        }

    }

    private void setAllValueEnable() {
        // Re-applies setValuleEnable to every row, using each row's stored condition, after an
        // edit has changed row data.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        for(int i = 0; i < entryEntity.size(); ++i) {
            this.setValuleEnable(i, ((DynamicObject)entryEntity.get(i)).getString("condition"));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case "fidm_msg_close":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    public void cellClick(CellClickEvent event) {
        // Only the entryentity grid is handled. The key passed on is the grid key, so
        // cellClickByDatasetFilter's switch, which acts only on "value", goes to its default
        // branch.
        if (event.getSource() instanceof EntryGrid) {
            String key = ((EntryGrid)event.getSource()).getKey();
            switch (key) {
                case "entryentity":
                    this.cellClickByDatasetFilter(key);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "value":
                // A click on the value field opens the member F7 for the current row.
                this.cellClickByDatasetFilter(key);
                break;
            case "btnok":
                this.btnok();
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "singleMemberF7":
                // The single-member F7 has closed; its return data, if any, fills the current row.
                this.setDatasetFilterValue(e);
                break;
            default:
                break;
        }
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case "dimension":
                // A new filter field invalidates the chosen member, so value, memberid and
                // membernumber are cleared.
                this.setDatasetFilterDimension(e);
                break;
            case "condition":
                // A new condition toggles the value cell and clears the previous value.
                this.setDatasetFilterValueByCondition(e);
                break;
            default:
                break;
        }

    }

    private void cellClickByDatasetFilter(String key) {
        // Acts on the grid's current row, so the row being clicked must already be the selected
        // one.
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", row);
        DatasetCalcInfo datasetCalcInfo = this.getDatasetDto();
        switch (key) {
            case "value":
                if (datasetCalcInfo != null) {
                    String dimensionNumber = (String)rowEntity.get("dimension");
                    ModelStrategyEx modelStrategyEx = ExpressionDSHelper.getModelStrategyEx(datasetCalcInfo);
                    // The F7 opens only for model dimensions outside the money set; money-set
                    // fields and datasets without a model strategy are edited as plain text.
                    if (modelStrategyEx != null && !TypeUtils.containsIgnore(datasetCalcInfo.getMoneySet(), dimensionNumber)) {
                        if (StringUtils.isEmpty(dimensionNumber)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先选择“筛选字段”。", "DatasetFilterEntryPlugin_0", "epm-far-formplugin", new Object[0]));
                            return;
                        }

                        String condition = (String)rowEntity.get("condition");
                        if (Objects.isNull(condition)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先选择“筛选方式”。", "DatasetFilterEntryPlugin_1", "epm-far-formplugin", new Object[0]));
                            return;
                        }

                        // Null-check conditions need no member, so no F7 is opened for them.
                        if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
                            return;
                        }

                        try {
                            if (modelStrategyEx != null) {
                                // The dimension is found by number in the model's dimension list;
                                // if the number is unknown, nothing opens.
                                DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(modelStrategyEx.getDim().getDimList(), dimensionNumber);
                                if (dimensionInfo != null) {
                                    // Opens the single-member F7 with action id singleMemberF7,
                                    // which closedCallBack handles when the F7 closes.
                                    modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(), this, dimensionInfo, "singleMemberF7", this.getClass().getName(), true, "");
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure while opening the F7 is logged, and the click has no
                            // further effect.
                            log.error("cellClickByDatasetFilter", ex);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", row);
        DatasetCalcInfo datasetCalcInfo = this.getDatasetDto();
        if (datasetCalcInfo != null) {
            String dimensionNumber = (String)rowEntity.get("dimensionnumber");
            ModelStrategyEx modelStrategyEx = ExpressionDSHelper.getModelStrategyEx(datasetCalcInfo);
            if (modelStrategyEx != null) {
                DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(modelStrategyEx.getDim().getDimList(), dimensionNumber);
                if (dimensionInfo != null) {
                    QFilter qFilter = new QFilter("model", "=", datasetCalcInfo.getDataSrcId());
                    qFilter.and(new QFilter("dimension", "=", dimensionInfo.getId()));
                    ((IF7Operator)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
                    List<QFilter> filterList = new ArrayList(1);
                    filterList.add(qFilter);
                    beforeF7SelectEvent.setCustomQFilters(filterList);
                }
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    private void setDatasetFilterValue(ClosedCallBackEvent e) {
        // Only a DynamicObject return, which is a chosen member, is applied; a cancelled F7 or any
        // other return leaves the row unchanged.
        if (e.getReturnData() instanceof DynamicObject) {
            DynamicObject returnData = (DynamicObject)e.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowDyn = this.getModel().getEntryRowEntity("entryentity", row);
            // Name, id and number are written together, so the displayed value and the member
            // number that btnok later resolves come from the same member.
            rowDyn.set("value", returnData.getString("name"));
            rowDyn.set("memberid", returnData.getLong("id"));
            rowDyn.set("membernumber", returnData.getString("number"));
            this.setAllValueEnable();
            this.getView().updateView("entryentity");
        }

    }

    private void setDatasetFilterDimension(PropertyChangedArgs e) {
        // Assumes the changed row is the grid's current row; the other rows are untouched apart
        // from having their enabled state re-applied.
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowDyn = this.getModel().getEntryRowEntity("entryentity", row);
        rowDyn.set("value", null);
        rowDyn.set("memberid", null);
        rowDyn.set("membernumber", null);
        this.setAllValueEnable();
        this.getView().updateView("entryentity");
    }

    private void setDatasetFilterValueByCondition(PropertyChangedArgs e) {
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowDyn = this.getModel().getEntryRowEntity("entryentity", row);
        // Takes the first change-set entry's new value and enables or disables the value cell
        // before the row is cleared.
        String newCondition = (String)e.getChangeSet()[0].getNewValue();
        this.setValuleEnable(row, newCondition);
        rowDyn.set("value", null);
        rowDyn.set("memberid", null);
        rowDyn.set("membernumber", null);
        this.setAllValueEnable();
        this.getView().updateView("entryentity");
    }

    private void btnok() {
        // Builds one DatasetFilterItem per row in grid order. The first invalid row shows an error
        // naming its seq and returns, so nothing is sent and the form stays open.
        List<DatasetFilterItem> filterItems = new ArrayList();
        DatasetCalcInfo datasetCalcInfo = this.getDatasetDto();
        // The model strategy is fetched once for all rows; a null strategy routes every row to the
        // text branch below.
        ModelStrategyEx modelStrategyEx = ExpressionDSHelper.getModelStrategyEx(datasetCalcInfo);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Iterator iterator = entryEntity.iterator();

        while(iterator.hasNext()) {
            DynamicObject entry = (DynamicObject)iterator.next();
            String seq = entry.getString("seq");
            String condition = entry.getString("condition");
            String value = entry.getString("value");
            String dimensionNumber = entry.getString("dimension");
            String memberNumber = entry.getString("membernumber");
            String link = entry.getString("link");
            if (StringUtils.isEmpty(dimensionNumber)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行请录入“筛选字段”。", "DatasetFilterEntryPlugin_2", "epm-far-formplugin", new Object[0]), seq));
                return;
            }

            if (StringUtils.isEmpty(condition)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行请录入“筛选方式”。", "DatasetFilterEntryPlugin_3", "epm-far-formplugin", new Object[0]), seq));
                return;
            }

            // A value is required for every condition except "is null" and "is not null".
            if (StringUtils.isEmpty(value) && !Objects.equals("is null", condition) && !Objects.equals("is not null", condition)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行请录入“筛选值”。", "DatasetFilterEntryPlugin_4", "epm-far-formplugin", new Object[0]), seq));
                return;
            }

            // Dimension and member ids stay 0 for text rows, and for model rows whose dimension or
            // member is not resolved.
            Long dimensionId = 0L;
            Long memberId = 0L;
            if (modelStrategyEx != null && !TypeUtils.containsIgnore(datasetCalcInfo.getMoneySet(), dimensionNumber)) {
                if (modelStrategyEx != null) {
                    // For model dimensions the stored member number must still resolve in that
                    // dimension, or the row is rejected, unless the condition takes no value.
                    boolean nullCondition = Objects.equals("is null", condition) || Objects.equals("is not null", condition);
                    // The lookup uses membernumber, not the displayed value. A row whose value was
                    // typed in, with no member picked in the F7, has no membernumber and is
                    // rejected below.
                    DimMemberInfo member = nullCondition ? null : modelStrategyEx.getDimMember().findMemberByNumber(dimensionNumber, memberNumber, false);
                    if (member == null && !nullCondition) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%1$s行“筛选值”录入的 “%2$s” 与维度成员F7页面选项不一致。", "DatasetFilterEntryPlugin_15", "epm-far-formplugin", new Object[0]), seq, value));
                        return;
                    }

                    if (member != null) {
                        // The model's own id and number replace what the row stored, so the
                        // returned item carries the resolved member.
                        memberId = member.getId();
                        memberNumber = member.getNumber();
                    }

                    DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(modelStrategyEx.getDim().getDimList(), dimensionNumber);
                    if (dimensionInfo != null) {
                        dimensionId = dimensionInfo.getId();
                    }
                }
            } else {
                // For text fields, the typed value is also stored as the member number; for
                // example, a value of "100" yields memberNumber "100".
                memberNumber = value;
                if (!Objects.equals("is null", condition) && !Objects.equals("is not null", condition)) {
                    if (StringUtils.isEmpty(memberNumber)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行请录入“筛选值”。", "DatasetFilterEntryPlugin_4", "epm-far-formplugin", new Object[0]), seq));
                        return;
                    }
                }
            }

            DatasetFilterItem filterItem = new DatasetFilterItem();
            filterItem.setLink(link);
            filterItem.setDimensionId(dimensionId);
            filterItem.setDimensionNumber(dimensionNumber);
            filterItem.setCondition(condition);
            filterItem.setMemberId(memberId);
            filterItem.setMemberNumber(memberNumber);
            filterItem.setValue(value);
            filterItems.add(filterItem);
        }

        // Returns the list to the parent as JSON, which is "[]" when the grid has no rows, and
        // closes the form.
        this.getView().returnDataToParent(JacksonUtils.toJson(filterItems));
        this.getView().close();
    }
}
