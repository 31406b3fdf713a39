/*
 * Builds a panel with two pickers per dimension and saves each dimension's default member and
 * range of members. The dimensions come from the "dimVos" custom parameter. afterCreateNewData
 * builds the panel and copies the dimension list into the page cache under "dimVos". onGetControl
 * and beforeF7Select read that cache to bind each picker to its dimension's member F7 and to
 * filter members by model and dimension. Range picks come back through closedCallBack and are
 * merged into a JSON map held under page cache key "MUL_MS". Clicking "btnok" compares the picks
 * with the stored far_default_dim_value rows, inserts or updates them in a new transaction, then
 * returns to the parent and closes.
 */
package kd.epm.far.formplugin.common.dimension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.LabelElement;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.f7.base.BasedataEditMultiMemberFIDM;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 维度默认值设置
 */
public class DimDefaultValuePlugin extends AbstractBaseDMFormPlugin implements DynamicPage {

    /**
     * Prefix of each range picker's key, so dimension "Entity" gets "Mul_Entity"; handlers strip
     * or test only the lower-cased form "mul_", so matching works only on lower-cased keys.
     */
    private static final String MUL_PREFIX = "Mul_";

    /**
     * Page cache key for a JSON map from the upper-cased dimension number to the range members
     * picked so far in this view.
     */
    private static final String MUL_MS = "MUL_MS";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The panel must exist before onGetControl can resolve picker controls, and building it
        // also fills the "dimVos" cache that the other handlers parse.
        initPanel();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册控件事件
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);

        String opkey = ((Control) evt.getSource()).getKey();

        // Only the confirm button saves; other clicks end after the base handler.
        if (!Objects.equals(opkey, "btnok"))
            return;
        // Saving runs before returning data and closing, so a KDBizException from the save leaves
        // the form open and the parent not notified.
        saveDimDefaultValue();

        returnDataToParent(true);
        getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Callbacks with no action id or no return data are ignored.
        if (Objects.isNull(actionId) || Objects.isNull(returnData))
            return;
        // Only callbacks whose action id starts with "mul_", the range pickers, are merged into
        // the cache.
        if (actionId.startsWith(MUL_PREFIX.toLowerCase(Locale.ENGLISH))) {
            buildMulReturnData(returnData, actionId);
        }
    }

    /**
     * 处理多选视图的回传数据，跟页面缓存中已经选中的数据合并
     * @param returnData 返回数据
     * @param actionId  控件key
     */
    public void buildMulReturnData(Object returnData, String actionId) {
        Object[] ids = null;
        // The whole cached map is loaded first so ranges picked earlier for other dimensions
        // survive; only this dimension's entry is replaced, not appended to.
        Map<String, List<DimMemberInfo>> selectedMaps = getDimPageCacheMembers();
        List<DimMemberInfo> selectedMs = new ArrayList<>(12);
        // Two return shapes are handled: list rows carry member fields in their data map,
        // otherwise the data is a DynamicObjectCollection with mid1, mnum1, mname1 and
        // filltypevalue1 columns.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rDSelectedRows = (ListSelectedRowCollection)returnData;
            ids = rDSelectedRows.stream()
                    .map(v -> v.getPrimaryKeyValue())
                    .collect(Collectors.toList()).toArray();
            for (ListSelectedRow row : rDSelectedRows) {
                Map<String, Object> dataMap = row.getDataMap();
                if (dataMap != null) {
                    DimMemberInfo dimMemberInfo = new DimMemberInfo();
                    // Missing fields fall back to id 0, empty number and name, and scope 10; a
                    // non-numeric id or scope makes parseLong or parseInt throw
                    // NumberFormatException.
                    dimMemberInfo.setId(Long.parseLong(dataMap.getOrDefault("id","0").toString()));
                    dimMemberInfo.setNumber(String.valueOf(dataMap.getOrDefault("number","")));
                    dimMemberInfo.setName(String.valueOf(dataMap.getOrDefault("name","")));
                    dimMemberInfo.setRange(Integer.parseInt(dataMap.getOrDefault("scope", "10").toString()));
                    selectedMs.add(dimMemberInfo);
                }
            }
        } else {
            DynamicObjectCollection memberList = (DynamicObjectCollection)returnData;
            // 合并选中的成员
            ids = memberList.stream()
                    .map(v -> v.getLong(4))
                    .collect(Collectors.toList()).toArray();
            for (DynamicObject dy : memberList) {
                DimMemberInfo dimMemberInfo = new DimMemberInfo();
                dimMemberInfo.setId(dy.getLong("mid1"));
                dimMemberInfo.setNumber(dy.getString("mnum1"));
                dimMemberInfo.setName(dy.getString("mname1"));
                dimMemberInfo.setRange(dy.getInt("filltypevalue1"));
                selectedMs.add(dimMemberInfo);
            }
        }

        // Example: action id "mul_entity" loses "mul_" and becomes cache key "ENTITY".
        selectedMaps.put(actionId.replaceAll(MUL_PREFIX.toLowerCase(Locale.ENGLISH), "").toUpperCase(Locale.ENGLISH),
                selectedMs);

        // Writing the map back lets onGetControl and saveDimDefaultValue see the merged selection.
        getView().getPageCache().put(MUL_MS, JSON.toJSONString(selectedMaps));

        // The action id is the picker's own key, so the model field it names is the range picker
        // itself.
        getModel().setValue(actionId, ids);
        getView().updateView(actionId.toLowerCase());
        getView().updateView();
    }

    /**
     * Returns a new empty HashMap when nothing is cached, so callers can put into it; otherwise
     * returns the map parsed by fastjson.
     */
    private Map<String, List<DimMemberInfo>> getDimPageCacheMembers() {
        String dimMembersStr = getView().getPageCache().get(MUL_MS);
        Map<String, List<DimMemberInfo>> dimMembers = new HashMap<>(12);
        if (StringUtils.isNotEmpty(dimMembersStr)) {
            dimMembers = JSON.parseObject(dimMembersStr, new TypeReference<Map<String, List<DimMemberInfo>>>(){}, new Feature[0]);
        }
        return dimMembers;
    }

    private void saveDimDefaultValue() {
        List<DimDefaultValueVo> dimList =
                JSONObject.parseObject(getPageCache().get("dimVos"), new TypeReference<List<DimDefaultValueVo>>() {}, new Feature[0]);

        // 原有 默认值
        List<DynamicObject> dimDefaultValues = DimDefaultValueHelper.getDimDefaultValues(getCurModelId(), getCurDataSet());

        // Stored rows keyed by dimension number; on duplicate numbers the later row wins, so the
        // map can be smaller than the list, which the delete step inside the transaction relies
        // on.
        Map<String, DynamicObject> map =
                dimDefaultValues.stream().collect(Collectors.toMap(dy -> dy.getString("number"), v -> v, (k1, k2) -> k2));
        // 待保存 维度默认值
        List<DynamicObject> addList = Lists.newArrayListWithCapacity(16);
        List<Object[]> addDimList = Lists.newArrayListWithCapacity(16);
        List<DynamicObject> updateList = Lists.newArrayListWithCapacity(16);
        List<Object[]> updateDimList = Lists.newArrayListWithCapacity(16);
        long currUserId = RequestContext.get().getCurrUserId();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(getCurModelId());
        // The model type picks the ModelStrategy that supplies the built-in default value for new
        // rows saved without a single member.
        String modeltype = modelStrategyEx.getModel().getModelInfo().getModelType();
        DisModelTypeEnum enumByType = DisModelTypeEnum.getEnumByType(modeltype);
        Date date = new Date();

        //缓存的 多选的值
        String curs = getView().getPageCache().get(MUL_MS);
        Map<String, List<DimMemberInfo>> cacheMembers = getDimPageCacheMembers();
        for (DimDefaultValueVo vo : dimList) {
            DynamicObject value = (DynamicObject)getModel().getValue(vo.getNumber());
            // A dimension is skipped only when no single member is chosen and no non-empty range
            // is cached under its number.
            if (value == null && (StringUtils.isEmpty(curs) || cacheMembers.isEmpty() || CollectionUtils.isEmpty(cacheMembers.get(vo.getNumber()))))
                continue;
            List<DimMemberInfo> dimMemberInfos = cacheMembers.get(vo.getNumber());
            DynamicObject dynamicObject = map.get(vo.getNumber());

            // No stored row yet: insert one holding the chosen member, or the strategy's default
            // number with a null member id.
            if (Objects.isNull(dynamicObject)) {
                // The range JSON is stored on insert only when range members are cached for this
                // dimension; otherwise defaultcurs is null.
                addInsertDy(addList, currUserId, date, value, CollectionUtils.isNotEmpty(dimMemberInfos) ? JSON.toJSONString(dimMemberInfos) : null,
                        vo.getNumber(), ModelStrategy.getStrategy(enumByType).getDimDefaultValue(vo.getNumber()));
                // Insert log entries carry dimension names, while update entries carry dimension
                // numbers.
                addDimList.add(new Object[] {vo.getName()});
                continue;
            }

            boolean needSave = false;
            // The member is updated only when one is chosen and its id differs from the stored
            // one; an empty picker never clears the stored member.
            if (value != null && !Objects.equals(value.getLong("id"), dynamicObject.getLong("memberid"))) {
                dynamicObject.set("memberid", value.getLong("id"));
                dynamicObject.set("defaultvalue", value.getString("number"));
                needSave = true;
            }
            // The range JSON is rewritten whenever any range was cached in this view and the
            // serialised list differs from the stored text.
            if (CollectionUtils.isNotEmpty(dimDefaultValues) && StringUtils.isNotEmpty(curs)
                    && !StringUtils.equals(JSON.toJSONString(dimMemberInfos), dynamicObject.getString("defaultcurs"))) {
                dynamicObject.set("defaultcurs", JSON.toJSONString(dimMemberInfos));
                needSave = true;
            }
            if (needSave) {
                dynamicObject.set("modifytime", date);
                dynamicObject.set("modifior", RequestContext.get().getCurrUserId());
                updateList.add(dynamicObject);
                updateDimList.add(new Object[] {vo.getNumber()});
            }

        }
        // Inserts, updates and duplicate deletes share one new transaction; on any failure a
        // FAILURE log is written, the transaction is marked for rollback so none of the steps
        // persists, and a KDBizException is thrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                if (CollectionUtils.isNotEmpty(addList)) {
                    // The entity type is taken from the first row; every row in this list is built
                    // by addInsertDy as far_default_dim_value.
                    SaveServiceHelper.save(addList.get(0).getDataEntityType(), addList.toArray());
                    batchWriteOpLog(OperationResult.SUCCESS, addDimList);
                }
                if (CollectionUtils.isNotEmpty(updateList)) {
                    BusinessDataServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray());
                    batchWriteOpLog(OperationResult.SUCCESS, updateDimList);
                }
                // Example: stored rows A(id1), A(id2), B(id3) give a two-entry map holding id2 and
                // id3; removeIds starts as {id1,id2,id3}, loses those two, and id1 is deleted.
                if (CollectionUtils.isNotEmpty(dimDefaultValues) && (dimDefaultValues.size() != map.size())) {
                    Set<Long> removeIds = dimDefaultValues.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                    for (DynamicObject value : map.values()) removeIds.remove(value.getLong("id"));
                    if (CollectionUtils.isNotEmpty(removeIds))
                        DeleteServiceHelper.delete(dimDefaultValues.get(0).getDataEntityType(), removeIds.toArray());
                }
            } catch (Exception e1) {
                // The failure log lists only the dimensions queued for update.
                batchWriteOpLog(OperationResult.FAILURE, updateDimList);
                h.markRollback();
                throw new KDBizException(e1.toString());
            }
        }
    }

    /**
     * Builds one far_default_dim_value row for the current model and dataset; curs is null when no
     * range was cached, and memberid is null with defaultvalue taken from defaultCur when no
     * member was chosen.
     */
    private void addInsertDy(List<DynamicObject> addList, long currUserId, Date date, DynamicObject value, String curs, 
                             String shortNumber, String defaultCur) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("far_default_dim_value");
        dy.set("modifior", currUserId);
        dy.set("modifytime", date);
        dy.set("number", shortNumber);
        dy.set("defaultvalue", value != null ? value.getString("number") : defaultCur);
        dy.set("defaultcurs", curs);
        dy.set("memberid", value != null ? value.getLong("id") : null);
        dy.set("model", getCurModelId());
        dy.set("dataset", getCurDataSet());
        addList.add(dy);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Range pickers resolve to the same dimension as single pickers after "mul_" is stripped;
        // findFirst().get() throws NoSuchElementException when no cached dimension matches.
        String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();

        Long modelId = this.getCurModelId();
        List<DimDefaultValueVo> dimList =
                JSONObject.parseObject(getPageCache().get("dimVos"), new TypeReference<List<DimDefaultValueVo>>() {}, new Feature[0]);
        Long dimId = dimList.stream()
                .filter(t -> dimKey.replace(MUL_PREFIX.toLowerCase(Locale.ENGLISH), "").equalsIgnoreCase(t.getNumber()))
                .findFirst().get().getDimId();

        // Members are limited to the current model and this dimension's id; the same filter is set
        // both on the control and as the event's custom filters.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", dimId);

        ((IF7Operator)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);

        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    private void initPanel() {

        // Elements go into the "dimpanel" area, which is wrapped in a page stored for the view by
        // setPage and rendered with updatePage; onGetControl finds elements again through getPage.
        Area dimPanel = new Area("dimpanel");

        buildDimPanel(dimPanel);

        Page page = new Page();
        page.addArea(dimPanel);

        setPage(getView(), page);

        page.updatePage(getView());
    }

    private void buildDimPanel(Area dimPanel) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<DimDefaultValueVo> dims =
                JSONObject.parseObject((String)formShowParameter.getCustomParam("dimVos"), new TypeReference<List<DimDefaultValueVo>>() {}, new Feature[0]);

        // The list is re-cached as JSON so later handlers do not depend on the custom parameter.
        getPageCache().put("dimVos", JSONObject.toJSONString(dims));

        // Each dimension yields two elements: a single picker keyed by its number and a range
        // picker keyed "Mul_" plus its number, with labels made by filling the dimension name into
        // "%s".
        for (DimDefaultValueVo vo : dims) {
            String df1 =
                    ResManager.loadKDString("%s-默认值", "DimDefaultValuePlugin_1", "epm-far-formplugin", new Object[0]);
            String df2 =
                    ResManager.loadKDString("%s-范围默认值", "DimDefaultValuePlugin_2", "epm-far-formplugin", new Object[0]);
            BaseEditElement baseEditElement =
                    createBaseEditElement(String.format(df1, vo.getName()), vo.getNumber(), vo.getEntityName());
            dimPanel.addElement(baseEditElement);

            MultiBaseEditElement btM = (MultiBaseEditElement) PivotServiceHelper.createMultiBaseEditElement(
                    String.format(df2, vo.getName()), MUL_PREFIX + vo.getNumber(), vo.getEntityName());
            ElementHelper.buildF7Style(btM);
            btM.setStyle(getStyle());
            btM.setWidth(new LocaleString("270px"));
            btM.setMustInput(false);
            dimPanel.addElement(btM);
        }
    }

    /**
     * Returns a new Style on each call, with 10px top and bottom margins, 0px right and 20px left.
     */
    private Style getStyle() {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("10px");
        mg.setBottom("10px");
        mg.setRight("0px");
        mg.setLeft("20px");
        sl.setMargin(mg);
        return sl;
    }

    /**
     * Builds a full-width, 20px-high label with 14px font and a 20px left margin.
     */
    private LabelElement getLabelElement(String key, String name) {
        LabelElement labelElement = new LabelElement(key, name);
        labelElement.setWidth(new LocaleString("100%"));
        labelElement.setLabelWidth(new LocaleString("100%"));
        labelElement.setHeight(new LocaleString("20px"));
        labelElement.setFontSize(14);
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setLeft("20px");
        sl.setMargin(mg);
        labelElement.setStyle(sl);
        return labelElement;
    }

    private BaseEditElement createBaseEditElement(String name, String sign, String entity) {
        BaseEditElement baseEdit = new BaseEditElement(name, sign, entity);
        ElementHelper.buildF7Style(baseEdit);
        baseEdit.setStyle(getStyle());
        baseEdit.setMustInput(false);
        baseEdit.setWidth(new LocaleString("270px"));
        return baseEdit;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // For member multi-pickers an empty new selection is replaced by the old value, so a range
        // cannot be emptied through the field; other fields go to bcmProChange.
        Control c = (Control)getView().getControl((e.getProperty().getName()));
        // 处理成员配置F7行为
        if (c instanceof BasedataEditMultiMemberFIDM) {
            DynamicObjectCollection newValue = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
            DynamicObjectCollection oldValue = (DynamicObjectCollection)e.getChangeSet()[0].getOldValue();
            if (Objects.isNull(newValue) || newValue.isEmpty()) {
                getModel().setValue(key, oldValue);
            }
        } else {
            bcmProChange(e);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // With no view, no stored page or no element for this key, the default control is left in
        // place.
        if (Objects.isNull(this.getView())) {
            return;
        }
        if (Objects.isNull(this.getPage(this.getView()))) {
            return;
        }
        Element element = this.getPage(this.getView()).findElementBySign(e.getKey());
        if (element == null) {
            return;
        }
        List<DimDefaultValueVo> dimList =
                JSONObject.parseObject(getPageCache().get("dimVos"), new TypeReference<List<DimDefaultValueVo>>() {}, new Feature[0]);
        // The key is compared case-insensitively after stripping "mul_", so both pickers of a
        // dimension resolve to the same entry; keys with no entry keep the default control.
        Optional<DimDefaultValueVo> first = dimList.stream()
                .filter(t -> key.replaceAll(MUL_PREFIX.toLowerCase(Locale.ENGLISH), "").equalsIgnoreCase(t.getNumber()))
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        DimDefaultValueVo dimDefaultValueVo = first.get();

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = getCurModelId();
        String dataset = (String)formShowParameter.getCustomParam("dataset");
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        // The dimension is looked up by id among the dimensions of the current model.
        DimensionInfo dim =
                DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(), dimDefaultValueVo.getDimId());

        if (element instanceof MultiBaseEditElement) {
            Map<String, List<DimMemberInfo>> cacheMembers = getDimPageCacheMembers();
            // Preselected members come from the cache under the upper-cased number, or an empty
            // list when none were picked yet.
            List<DimMemberInfo> selecteds = cacheMembers.getOrDefault(key.replaceAll(
                    MUL_PREFIX.toLowerCase(Locale.ENGLISH), "").toUpperCase(Locale.ENGLISH), new ArrayList<>());
            // The cached selection, dimension, dataset, this plugin and the control key are passed
            // to the model's dimension F7 factory to build the range picker.
            MulBasedataEdit mulF7 = modelStrategyEx.getDimensionF7().openComMutilF7(getView(), selecteds,
                    dim, dataset, this, e.getKey(),
                    this.getPluginName(), true);
            e.setControl(mulF7);
        } else {
            BasedataEdit f7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(getView(),
                    this, dim, e.getKey(), null, false, dataset);
            // The single-value picker shows the member's name.
            f7.setDisplayProp("name");
            e.setControl(f7);
        }
    }

    /**
     * Returns null when the "model" parameter is absent; a value of another type fails the cast.
     */
    private Long getCurModelId() {
        return (Long)getView().getFormShowParameter().getCustomParam("model");
    }

    private String getCurDataSet() {
        return (String)getView().getFormShowParameter().getCustomParam("dataset");
    }

    /**
     * Every entry is written under DIMENSION_DEFAULT and EDIT against "far_default_dim_list", with
     * the given result.
     */
    private void batchWriteOpLog(OperationResult result, List<Object[]> dimensionNameList) {
        super.batchWriteOpLogOrigin(OperationCategory.DIMENSION_DEFAULT, OperationName.EDIT, result,
                "far_default_dim_list", dimensionNameList);
    }

}
