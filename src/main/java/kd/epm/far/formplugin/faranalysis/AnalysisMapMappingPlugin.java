/*
 * Fills a grid that has one row per area from the "address" list, and takes each row's starting
 * member from the "mapping" lookup passed by the opening form. The user then assigns one dimension
 * member per row, and the area-to-member map goes back to the parent. A member is picked through
 * the single-member F7 that openF7 opens, and closedCallBack writes the choice into the first
 * selected grid row, so the row selection must still be in place when the F7 closes. btn_reset_all
 * clears every row, the "donothing" operation clears only the selected row, and btn_ok checks the
 * rows and returns the result.
 */
package kd.epm.far.formplugin.faranalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 快速分析口径映射
 */
public class AnalysisMapMappingPlugin extends AbstractBaseDMFormPlugin {

    /**
     * Grid and field keys used by every method; member_id, member_number and member_name are
     * always set or cleared together.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String AREA = "area";
    private static final String MEMBER_ID = "member_id";
    private static final String MEMBER_NUMBER = "member_number";
    private static final String MEMBER_NAME = "member_name";

    /**
     * Action key handed to createSingleMemberF7 together with this class name when the member
     * picker is opened.
     */
    private static final String SINGLE_MEMBER_F7 = "singleMemberF7";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 示例数据：{"老华北区": {"id":"00616926000000bc", "number":"0100", "name":"黄石市"}, "老华南区": {}, "区域": {}}
        Map<String, JSONObject> map = (Map<String, JSONObject>) this.getFormCustomParam("mapping");
        JSONArray address = (JSONArray) this.getFormCustomParam("address");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        // Clearing first keeps the grid at exactly one row per address entry, in address order,
        // even if the entity already held rows.
        dynamicObjectCollection.clear();
        for (Object curAddress : address) {
            DynamicObject entryEntity = dynamicObjectCollection.addNew();
            entryEntity.set(AREA, curAddress.toString());
            // The lookup uses toString() of each address item, so the same text is used for the
            // row's area and for the map key.
            if (map.containsKey(curAddress.toString())) {
                JSONObject jsonObject = map.get(curAddress.toString());
                entryEntity.set(MEMBER_ID, jsonObject.getString("id"));
                entryEntity.set(MEMBER_NAME, jsonObject.getString("name"));
                entryEntity.set(MEMBER_NUMBER, jsonObject.getString("number"));
            }
        }
        // Refreshes the grid so the client shows the rows just built.
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //按钮监听
        this.addClickListeners("btn_select_member", "btn_reset_all", "btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every registered control is cast to Button, and its key picks the action.
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case "btn_select_member": {
                EntryGrid entryentity = (EntryGrid) this.getControl("ENTRYENTITY");
                int[] selectRows = entryentity.getSelectRows();
                // Member picking needs exactly one selected row, because closedCallBack later
                // writes into the first selected row.
                if (selectRows == null || selectRows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u4e00\u6761\u8bb0\u5f55\u3002", "AnalysisMapMappingPlugin_1", "epm-far-formplugin", new Object[0]));
                    return;
                }
                openF7();
                break;
            }
            case "btn_reset_all": {
                clearMember();
                break;
            }
            case "btn_ok": {
                buildResultToVue();
                break;
            }
            default:
                break;
        }
    }

    private void buildResultToVue() {
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        // Collects the member ids of rows that hold a valid id, so unmapped rows are left out of
        // the duplicate check below.
        List<Long> lists = entryEntities.stream().filter(dy-> LongUtil.isvalidLong(dy.getLong(MEMBER_ID)))
                .map(dy -> dy.getLong(MEMBER_ID)).collect(Collectors.toList());
        Map<String, JSONObject> map = Maps.newHashMap();
        JSONObject returnValue = new JSONObject();
        // The parent gets back the dimension number it passed in, alongside the area map.
        returnValue.put("mappingDim", this.getFormCustomParam("dimNumber"));
        JSONObject emptyJson = new JSONObject();
        // When no row has a member, every area maps to the same empty object and the form closes
        // without the duplicate check.
        if (CollectionUtils.isEmpty(lists)) {
            for (DynamicObject entryEntity : entryEntities) {
                map.put(entryEntity.getString(AREA), emptyJson);
            }
            returnValue.put("data", map);
            this.getView().returnDataToParent(returnValue);
            this.getView().close();
            return;
        }

        Set<Long> sets = new HashSet<>(lists);
        // Two rows mapped to one member make the list longer than the set, e.g. ids [101, 101,
        // 205] give 3 against 2, and the result is refused with a business exception.
        if (!Objects.equals(lists.size(), sets.size())) {
            throw new KDBizException(ResManager.loadKDString("\u5b58\u5728\u76f8\u540c\u7ef4\u5ea6\u6210\u5458,\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "AnalysisMapMappingPlugin_2", "epm-far-formplugin", new Object[0]));
        }

        // Every row is returned, including rows with no member, which carry null id, name and
        // number; rows with the same area text overwrite each other, and the last one wins.
        for (DynamicObject entryEntity : entryEntities) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", entryEntity.getString(MEMBER_ID));
            jsonObject.put("name", entryEntity.getString(MEMBER_NAME));
            jsonObject.put("number", entryEntity.getString(MEMBER_NUMBER));
            map.put(entryEntity.getString(AREA), jsonObject);
        }
        returnValue.put("data", map);
        this.getView().returnDataToParent(returnValue);
        this.getView().close();
    }

    private void openF7() {
        // datasetId arrives as a string and must parse as a long, otherwise a
        // NumberFormatException ends the click.
        Long datasetId = Long.parseLong((String) this.getFormCustomParam("datasetId"));
        DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
        // The dataset's source type and source id choose the model strategy, which turns the
        // passed dimNumber into a dimension id for that source.
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(singleDS.getString("datasrctype"), singleDS.getLong("datasrcid"));
        IModel strategy = ModelStrategy.getStrategy(modelType);
        Long dimId = strategy.getDimId(singleDS.getLong("datasrcid"), (String) this.getFormCustomParam("dimNumber"));
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(singleDS.getLong("datasrcid"));
        // The id is matched against the source model's dimension list to get the DimensionInfo the
        // F7 needs.
        DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(false), dimId);
        // Opens the single-member picker bound to this view and plugin; the chosen member comes
        // back through closedCallBack.
        modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(), this, dimensionInfo, SINGLE_MEMBER_F7, this.getClass().getName(), true, "");
    }
    /**
     * Resets the member of every row but keeps the areas, so the grid still has one row per
     * address.
     */
    private void clearMember() {
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject dynamicObject : entryEntities) {
            dynamicObject.set(MEMBER_ID, null);
            dynamicObject.set(MEMBER_NAME, null);
            dynamicObject.set(MEMBER_NUMBER, null);
        }
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // Null return data changes nothing.
        if (Objects.isNull(returnData)) {
            return;
        }
        // The returned object's id, name and number go into the row that is first in the current
        // grid selection.
        DynamicObject dynamicObject = (DynamicObject) e.getReturnData();
        EntryGrid entryentity = this.getControl(ENTRYENTITY);
        int selectRows = entryentity.getSelectRows()[0];
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        DynamicObject dy = entryEntities.get(selectRows);
        dy.set(MEMBER_ID, dynamicObject.getLong("id"));
        dy.set(MEMBER_NAME, dynamicObject.getString("name"));
        dy.set(MEMBER_NUMBER, dynamicObject.getString("number"));
        this.getView().updateView(ENTRYENTITY);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the donothing operation is handled here; it clears the member of the first selected
        // row, the single-row counterpart of btn_reset_all.
        if (!args.getOperateKey().equals("donothing")) {
            return;
        }
        EntryGrid entryentity = this.getControl("ENTRYENTITY");
        int selectRows = entryentity.getSelectRows()[0];
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        DynamicObject dynamicObject = dynamicObjectCollection.get(selectRows);
        dynamicObject.set(MEMBER_ID, null);
        dynamicObject.set(MEMBER_NAME, null);
        dynamicObject.set(MEMBER_NUMBER, null);
        this.getView().updateView(ENTRYENTITY);
    }
}
