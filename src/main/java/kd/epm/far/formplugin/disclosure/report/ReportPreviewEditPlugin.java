/*
 * Backs a preview parameter dialog. On creation it reads the preview form parameter, caches the
 * strategy's model id, the model type and two JSON maps in the page cache, builds one dimension F7
 * per template dimension in the flex panel, then fills defaults and locks read-only dimensions.
 * Later events depend on that cache: onGetControl and beforeF7Select bind to the cached model id,
 * and closedCallBack matches action ids against the cached number map. The preview button reads
 * the cached template map, requires every listed dimension to be filled, returns a
 * PreviewTaskInput to the parent and closes.
 */
package kd.epm.far.formplugin.disclosure.report;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.helper.DmSingleF7ServiceHelper;

public class ReportPreviewEditPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {


    private static final String MODELTYPE = "modeltype";
    private static final String DIMF7MAP = "dimf7map";
    private static final String TEMPLATEDIMMAP = "templatedimmap";//模板上使用的维度结构列表

    private final static String FLEXPANELAP = "flexpanelap";             //面板

    private WatchLogger log = BcmLogFactory.getWatchLogInstance(true,this.getClass());

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnpreview");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        PreviewFormParam formParam = this.getFormInputParam();
        // A null parameter ends setup before anything is cached or built.
        if (formParam == null) {
            return;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(formParam.getDmModelId());
        String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
        Long sourceModelId = modelStrategyEx.getModel().getModelInfo().getModelId();
        // The model id from the strategy's model info is cached under KEY_MODEL_ID, and
        // onGetControl and beforeF7Select read it back to bind and filter the member F7s.
        getPageCache().put("KEY_MODEL_ID", sourceModelId.toString());
        getPageCache().put(MODELTYPE, modelType);
        // 维度number -> id
        Map<String, Long> dimF7Map = new HashMap<>(10);
        List<DimensionInfo> dimList = formParam.getDimensionInfos();
        List<String> filterDimIdList = new ArrayList<>(dimList.size());

        for (DimensionInfo dim : dimList) {
            // Keys are lowercased because closedCallBack looks them up directly by the F7 action
            // id.
            dimF7Map.put(dim.getNumber().toLowerCase(), dim.getId());
            filterDimIdList.add(dim.getId().toString());
        }
        // Each key of this map is later split on '/' in click, where the second and third segments
        // are read as the dimension number and display name, so every key must carry at least
        // three segments.
        Map<String, Set<Long>> templateDimMap = modelStrategyEx.getDim().getDimDataMap(filterDimIdList);
        getPageCache().put(TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
        getPageCache().put(DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        DmSingleF7ServiceHelper.createDimensionPage(this, this, FLEXPANELAP,
                templateDimMap);
        // Defaults are applied only after createDimensionPage has added the dimension fields,
        // since setDefaultDimValue skips any number the model has no property for.
        setDefaultDimValue(dimList);
        setReadOnlyDim(formParam.getReadonlyDimension());

    }

    /**
     * Preselects the first listed member of each dimension. A dimension with no members, or with
     * no matching model property, stays empty, and the preview button rejects it if it is in the
     * template map.
     */
    private void setDefaultDimValue(List<DimensionInfo> dimList) {
        if (dimList == null || dimList.size() == 0) {
            return;
        }

        for (DimensionInfo dim : dimList) {
            if (dim.getMembers().size() > 0 && getModel().getProperty(dim.getNumber()) != null) {
                this.getModel().setValue(dim.getNumber(), dim.getMembers().get(0).getId());
            }
        }
    }

    /**
     * Disables the field of each listed number that exists on the model. A failure on one number
     * is logged together with the whole list, and the loop carries on with the next number.
     */
    private void setReadOnlyDim(List<String> filterReadDimNumbers) {
        if (filterReadDimNumbers == null || filterReadDimNumbers.size() == 0) {
            return;
        }
        for (String number : filterReadDimNumbers) {
            try {
                if (getModel().getProperty(number) != null) {
                    this.getView().setEnable(false, number.toLowerCase());
                }
            } catch (Exception ex) {
                log.error("setReadOnlyDim filterReadDimNumbers:" + JSON.toJSONString(filterReadDimNumbers), ex);
            }
        }
    }

    private PreviewFormParam getFormInputParam() {
        return DisclosureFormHelper.getFormInputParam(this.getView(), PreviewFormParam.class,true);
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only keys that match an element of the dynamic page get a BasedataEdit built for the
        // cached model id. Any other key is left untouched.
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
            if (c == null) {
                return;
            }
            Long modeId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
            BasedataEdit f7 = DmSingleF7ServiceHelper.createBaseDataEdit(this, modeId, e.getKey());
            e.setControl(f7);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if ("btnpreview".equals(key)) {
            PreviewFormParam formParam = getFormInputParam();
            if (formParam == null) {
                return;
            }
            // The map comes from the cache written at creation, and its keys decide which
            // dimensions must hold a member.
            Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
            Map<String, DimMemberInfo> memberMap = new HashMap<>(16);

            for(String f7Key : templateDimMap.keySet()) {
                String[] f7Split = f7Key.split("/");
                String f7Number = f7Split[1];
                String f7Name = f7Split[2];

                // The first empty dimension shows a tip naming it and stops: no task is returned
                // and the dialog stays open.
                if (getModel().getValue(f7Number.toLowerCase()) == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "ReportPreviewEditPlugin_1", "epm-far-formplugin", new Object[0]), f7Name));
                    return;
                }
                DynamicObject memberDy = (DynamicObject) getModel().getValue(f7Number.toLowerCase());
                // Members are keyed by lowercased number; for example, a key whose second segment
                // is Entity stores its member under entity.
                memberMap.put(f7Number.toLowerCase(), DimensionUtils.convertToMemberInfo(memberDy));
            }

            PreviewTaskInput previewTaskParam = new PreviewTaskInput();
            previewTaskParam.setFormParam(formParam);
            previewTaskParam.setMemberMap(memberMap);

            returnDataToParent(previewTaskParam);
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        Map<String, Long> f7DimMap = deSerializedBytes(this.getPageCache().get(DIMF7MAP));
        // Only callbacks whose action id equals a cached lowercased dimension number are handled.
        // A null converted member leaves the field unchanged.
        if (f7DimMap.containsKey(actionId)) {
            DimMemberInfo dimMemberInfo = new ModelStrategyEx(this.getDMModelId()).getDimensionF7()
                    .singleClosedCallBack(closedCallBackEvent.getReturnData());
            if (dimMemberInfo != null) {
                this.getModel().setValue(actionId, dimMemberInfo.getId());
                this.getView().updateView(actionId);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Uses the same cached model id as onGetControl, so the selection list and the control
        // refer to the same model.
        Long modeId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        DmSingleF7ServiceHelper.createBeforeF7Select(this, beforeF7SelectEvent, modeId);
    }
}
