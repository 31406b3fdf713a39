/*
 * Builds member-picker controls and forms for one model's dimensions and turns what they return
 * into member DTOs. Every control is bound through bindMemberF7, which restricts the list to this
 * model and dimension. The single picker uses a BCM control unless the model type is EB; for EB it
 * uses the FIDM control with an input that names the dataset. For multi-select the code either
 * binds a FIDM multi control or opens the modal form fidm_mutilmemberf7, whose returned rows
 * getMutilF7MemberList reads back. singleClosedCallBack resolves a single picker's selected id by
 * searching every dimension of the model.
 */
package kd.epm.far.business.common.model.adapter;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.f7.BasedataEditSingleMemberF7BCM;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.f7.base.BasedataEditMultiMemberFIDM;
import kd.epm.far.business.common.f7.base.BasedataEditSingleMemberFIDM;
import kd.epm.far.business.common.f7.dto.FIDMF7MutipleInput;
import kd.epm.far.business.common.f7.dto.FIDMF7SingleInput;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;

/**
 * 维度成员单选 F7
 */
public class DimensionF7Adapter {

    private final ModelInfo modelInfo;

    public DimensionF7Adapter(ModelInfo modelInfo) {
        this.modelInfo = modelInfo;
    }

    /**
     * 建一个取该维度成员的 F7 控件；showNow 为 true 时直接打开成员列表，选中后以 f7Key 为标识回调 listener 所在插件。
     *
     * @param callBackClass 回调插件类名（仅作记录，回调对象为 listener）
     * @param ebDataset     预算体系的数据集编码（科目维的成员单选按它缩小）
     */
    public BasedataEdit createSingleMemberF7(IFormView view, BeforeF7SelectListener listener, DimensionInfo dim,
                                             String f7Key, String callBackClass, boolean showNow, String ebDataset) {
        if (showNow) {
            // This branch opens the member list at once instead of returning a control, so the
            // caller gets null and the selection arrives through the close callback.
            ListShowParameter lsp = (ListShowParameter) ShowFormHelper.createShowListForm(dim.getEntityName(), false);
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(getMemberFilter(dim));
            lsp.setListFilterParameter(new ListFilterParameter(filters, null));
            // The close callback is set only when listener is also a form plugin, with f7Key as
            // its action id; otherwise the list opens without any callback.
            if (listener instanceof IFormPlugin) {
                lsp.setCloseCallBack(new CloseCallBack((IFormPlugin) listener, f7Key));
            }
            view.showForm(lsp);
            return null;
        }
        // Any type other than EB, null included, uses the BCM single-member control with only the
        // model and dimension filter.
        if (!DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())) {
            return bindMemberF7(new BasedataEditSingleMemberF7BCM(), view, f7Key, dim, listener);
        }
        FIDMF7SingleInput input = new FIDMF7SingleInput();
        input.setDmModelId(modelInfo.getModelId());
        input.setDimId(dim.getId());
        input.setNumber(dim.getNumber());
        input.setDseq(dim.getDseq());
        input.setEntityName(dim.getEntityName());
        input.setDataset(ebDataset);
        // The input is set after binding, so the control already has its key, view and filter when
        // it receives the model, dimension and dataset details.
        BasedataEditSingleMemberFIDM f7 = bindMemberF7(new BasedataEditSingleMemberFIDM(), view, f7Key, dim, listener);
        f7.setInput(input);
        return f7;
    }

    /**
     * f7 放到视图上（key 为 f7Key），只列该维度的成员；listener 在打开成员列表前收到事件
     */
    private <T extends BasedataEdit> T bindMemberF7(T f7, IFormView view, String f7Key, DimensionInfo dim,
                                                    BeforeF7SelectListener listener) {
        // The generic return keeps the concrete control type, so callers such as
        // createSingleMemberF7 can call setInput on the result without a cast.
        f7.setKey(f7Key);
        f7.setView(view);
        f7.setModel(view.getModel());
        // A null listener is allowed; the control then opens without a before-select hook.
        if (listener != null) {
            f7.addBeforeF7SelectListener(listener);
        }
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(getMemberFilter(dim));
        f7.setQFilters(filters);
        return f7;
    }

    /**
     * 建一个取该维度成员的多选 F7 控件，选中后以 f7Key 为标识回调 listener 所在插件
     *
     * @param selected  已选成员（其值已在字段中，控件不另存）
     * @param ebDataset 预算体系的数据集编码（成员不按数据集区分，未使用）
     */
    public MulBasedataEdit openComMutilF7(IFormView view, List<DimMemberInfo> selected, DimensionInfo dim, String ebDataset,
                                          BeforeF7SelectListener listener, String f7Key, String callBackClass) {
        BasedataEditMultiMemberFIDM f7 = bindMemberF7(new BasedataEditMultiMemberFIDM(), view, f7Key, dim, listener);
        // The multi control looks up its rows in the dimension's member entity.
        f7.setRefEntity(dim.getEntityName());
        if (listener instanceof IFormPlugin) {
            f7.setCloseCallBack(new CloseCallBack((IFormPlugin) listener, f7Key));
        }
        return f7;
    }

    /**
     * @param withRange 成员可带范围选择（范围随所选成员回传，控件本身相同）
     */
    public MulBasedataEdit openComMutilF7(IFormView view, List<DimMemberInfo> selected, DimensionInfo dim, String ebDataset,
                                          BeforeF7SelectListener listener, String f7Key, String callBackClass, boolean withRange) {
        return openComMutilF7(view, selected, dim, ebDataset, listener, f7Key, callBackClass);
    }

    /**
     * 已选成员为多选字段的行（fbasedataid）时
     */
    public MulBasedataEdit openComMutilF7(IFormView view, DynamicObjectCollection selected, DimensionInfo dim, String ebDataset,
                                          BeforeF7SelectListener listener, String f7Key, String callBackClass) {
        return openComMutilF7(view, new ArrayList<DimMemberInfo>(), dim, ebDataset, listener, f7Key, callBackClass);
    }

    /**
     * 打开成员多选（fidm_mutilmemberf7），选好后以 callBackId 回到 plugin
     */
    public void openComMultiF7WithClick(IFormView view, JSONArray members, DimensionInfo dim, String ebDataset,
                                        AbstractFormPlugin plugin, String callBackId, String pluginName) {
        // A new CloseCallBack built from plugin and callBackId carries the result back; the form
        // opens from plugin's own view with an empty member list and isShowRange false.
        openMutilF7Ex(plugin, dim, new ArrayList<>(), new CloseCallBack(plugin, callBackId), false);
    }

    private QFilter getMemberFilter(DimensionInfo dim) {
        // Members must match both this model's id and the dimension id.
        return new QFilter("model", "=", modelInfo.getModelId()).and(new QFilter("dimension", "=", dim.getId()));
    }

    /**
     * 打开该维度的成员多选 F7（fidm_mutilmemberf7），选好的成员经 closeCallBack 回到 plugin。
     * 多选界面从空的已选列表开始，逐个成员取“成员本身”范围，所以 members 与 isShowRange 不带过去。
     */
    public void openMutilF7(AbstractFormPlugin plugin, DimensionInfo dim, List<String> memberNumbers,
                            CloseCallBack closeCallBack, boolean isShowRange) {
        // Each number becomes an immutable single-entry map keyed "number", the shape
        // openMutilF7Ex takes for members.
        List<Map<String, String>> members = new java.util.ArrayList<>();
        for (String number : memberNumbers) {
            members.add(java.util.Collections.singletonMap("number", number));
        }
        openMutilF7Ex(plugin, dim, members, closeCallBack, isShowRange);
    }

    public void openMutilF7Ex(AbstractFormPlugin plugin, DimensionInfo dim, List<Map<String, String>> members,
                              CloseCallBack closeCallBack, boolean isShowRange) {
        FIDMF7MutipleInput input = new FIDMF7MutipleInput();
        // Only the model id, dimension id, dseq and member entity go to the form;
        // DisclosureFormHelper turns this input into the show parameter.
        input.setModelId(modelInfo.getModelId());
        input.setDimId(dim.getId());
        input.setDseq(dim.getDseq());
        input.setEntityName(dim.getEntityName());
        FormShowParameter parameter = DisclosureFormHelper.createFormParam(input);
        parameter.setFormId("fidm_mutilmemberf7");
        // The form opens as a modal, and closeCallBack is how the picked rows reach the caller.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(parameter);
    }

    /**
     * 多选 F7 返回的已选行（mid、mnum、mname、filltypevalue）转成带范围的成员
     */
    public MutilF7MemberResult getMutilF7MemberList(AbstractFormPlugin plugin, Object returnData) {
        MutilF7MemberResult result = new MutilF7MemberResult();
        // Anything that is not Iterable, null included, gives an empty result; each row must be a
        // DynamicObject, or the cast throws.
        if (returnData instanceof Iterable) {
            for (Object row : (Iterable<?>) returnData) {
                DynamicObject member = (DynamicObject) row;
                DimMemberInfo info = new DimMemberInfo();
                info.setId(member.getLong("mid"));
                info.setNumber(member.getString("mnum"));
                info.setName(member.getString("mname"));
                // filltypevalue becomes the member's range code, which
                // DimMemberAdapter.getMemberRanges and getRangeName read.
                info.setRange(member.getInt("filltypevalue"));
                result.getMemberInfos().add(info);
            }
        }
        return result;
    }

    /**
     * 单选成员 F7 返回的所选行转为成员；未选时为 null
     */
    public DimMemberInfo singleClosedCallBack(Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return null;
        }
        // Only the first selected row is used, and its primary key is a member id with no
        // dimension attached.
        Object memberId = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
        // Dimensions are tried in dseq order with one query each; the first dimension whose member
        // entity holds that id wins, and no match in any dimension gives null.
        for (DimensionInfo dim : new DimensionAdapter(modelInfo).getDimList()) {
            DynamicObject member = QueryServiceHelper.queryOne(dim.getEntityName(), "id,number,name",
                    new QFilter[]{new QFilter("id", "=", memberId).and(new QFilter("dimension", "=", dim.getId()))});
            if (member != null) {
                DimMemberInfo info = new DimMemberInfo();
                info.setId(member.getLong("id"));
                info.setNumber(member.getString("number"));
                info.setName(member.getString("name"));
                return info;
            }
        }
        return null;
    }
}
