/*
 * Runs a dialog that collects the settings for generating disclosure reports from one template and
 * returns them to the page that opened it. On creation it fills the module-range combo, adapts the
 * form to batch mode, sets whether the scale field can be edited, and builds one member picker per
 * template dimension inside the f7flex panel. When the generate button is clicked it checks the
 * model id, the template chapters and the picked members. It then builds one GenerateInput per
 * report-name result, hands a GenerateFormResult to the parent and closes. Each step rereads the
 * caller's GenerateFormInput through getFormInputParam instead of caching it.
 */
package kd.epm.far.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.f7.base.MutilF7DimsionUtils;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.report.DisclosureReportNameHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.business.fidm.report.dto.GenerateFormDataDto;
import kd.epm.far.business.fidm.report.dto.GenerateFormInput;
import kd.epm.far.business.fidm.report.dto.GenerateFormResult;
import kd.epm.far.business.fidm.report.dto.GenerateInput;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;
import kd.epm.far.business.fidm.report.dto.ReportNameResult;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.f7.MutipleMemberF7Helper;

public class ReportGenerateEditPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {

    /**
     * Keys of the form controls and model fields that this plugin reads, sets, enables or hides.
     */
    private static final String CTL_GENERATEREPORT = "btn_generate";
    private static final String CTL_REPORTNAME = "reportname";
    private static final String CTL_ISEDIT = "isedit";
    private static final String CTL_USENAMERULE = "usenamerule";
    private static final String CTL_ISTOREPORT = "istoreport";
    private static final String CTL_PERMCLASS = "permclass";
    private static final String CTL_FLEXPANELAP = "f7flex";
    private static final String CTL_RANGE = "range";
    private static final String CTL_UNIT = "unit";
    private static final String CTL_ISSCALE = "isscale";
    private static final String CTL_SCALE = "scale";
    /**
     * Field name handed to the permission-class filter together with the owning model id.
     */
    private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(CTL_GENERATEREPORT);

        BasedataEdit permclass = this.getControl(CTL_PERMCLASS);
        PermClassEntityHelper.setPermClassFilter(permclass, getOwnerDmModelId(), FIDMMODEL, this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        GenerateFormInput formInput = getFormInputParam();

        setRangeControl();
        setBatchgenerateControl(formInput);
        setScaleControl();
        setF7Control(formInput);
    }

    /**
     * In batch mode the names come from the naming rule, so the name field shows a fixed label and
     * is locked, and the usenamerule choice is hidden. The field istoreport is forced to false and
     * hidden, which means the result's goToReportDetail is false.
     */
    private void setBatchgenerateControl(GenerateFormInput formInput) {
        if ("batchgenerate".equals(formInput.getOperType())) {
            this.getModel().setValue(CTL_REPORTNAME, new LocaleString(ResManager.loadKDString("名称生成规则", "ReportGenerateEditPlugin_6",
                    "epm-far-formplugin", new Object[0])));
            this.getView().setEnable(false, CTL_REPORTNAME);
            this.getView().setVisible(false, CTL_USENAMERULE);
            this.getModel().setValue(CTL_ISTOREPORT, false);
            this.getView().setVisible(false,CTL_ISTOREPORT);
        }
    }

    /**
     * Returns without building any picker when there is no template id. Otherwise it loads the
     * template and shows its catalog and name as read-only. It then creates one picker per
     * dimension that the template uses. Only the Entity dimension in batch mode allows several
     * members; every other picker allows one.
     */
    private void setF7Control(GenerateFormInput formInput) {
        Long templateId = formInput.getTemplateId();
        Long dmModelId = formInput.getDmModelId();
        if (templateId == null) {
            return;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);

        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");

        String templateCatalogName = template.getDynamicObject("templatecatalog").getString("name");
        this.getModel().setValue("catalog", templateCatalogName);
        this.getModel().setValue("template", template.getString("name"));
        this.getView().setEnable(false, "catalog");
        this.getView().setEnable(false, "template");


        // Dimension keys used by the template, resolved to DimensionInfo objects through the model
        // strategy.
        List<String> filterDimIdList = DisclosureTemplateHelper.getTemplateDimKey(dmModelId, templateId);
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimDataByIds(filterDimIdList);
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = new ArrayList<>(dimList.size());
        for (DimensionInfo dim : dimList) {
            MutilF7DimsionInfo mutilF7DimsionInfo = new MutilF7DimsionInfo();
            mutilF7DimsionInfo.setDimensionInfo(dim);
            // The dimension number is compared case-insensitively, but the operation type must
            // match "batchgenerate" exactly.
            if ("entity".equalsIgnoreCase(dim.getNumber())
                    && "batchgenerate".equals(formInput.getOperType())) {
                mutilF7DimsionInfo.setMutil(true);
            } else {
                mutilF7DimsionInfo.setMutil(false);
            }

            // The picker key is the lowercased dimension number plus "_f7", for example Entity
            // becomes "entity_f7", which is the key click() matches to open the multi-member
            // picker.
            mutilF7DimsionInfo.setF7Sgin(dim.getNumber().toLowerCase() + "_f7");
            mutilF7DimsionInfos.add(mutilF7DimsionInfo);
        }

        MutipleMemberF7Helper.createDimensionPage(this, this, CTL_FLEXPANELAP, mutilF7DimsionInfos,
                MutipleMemberF7Helper.PageEnum.General);
    }

    /**
     * The scale field can be edited only while isscale is checked. This also runs from
     * propertyChanged whenever isscale changes.
     */
    private void setScaleControl() {
        boolean isscale = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_ISSCALE));
        this.getView().setEnable(isscale, CTL_SCALE);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (this.getPage(this.getView()) != null) {
            MutipleMemberF7Helper.onGetControl(this, this.getView(), this, this.getModel(), this, e, this.getOwnerDmModelId());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        MutipleMemberF7Helper.createBeforeF7Select(this, beforeF7SelectEvent, this.getOwnerDmModelId(), null);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (CTL_GENERATEREPORT.equals(key)) {
            generaterOper();
        } else if ("entity_f7".equals(key)) {
            MutipleMemberF7Helper.showMultiF7(this, getOwnerDmModelId(), "Entity", false);
        }

    }

    /**
     * Reads the model id from the form input on every call, so each caller sees the value
     * currently passed to the form.
     */
    private Long getOwnerDmModelId() {
        GenerateFormInput formInput = getFormInputParam();
        return formInput.getDmModelId();
    }

    /**
     * Does nothing if the form has no range control. Otherwise it offers exactly the thirteen
     * module types listed, each labelled with the enum's name and valued with its type. The
     * capacity taken from ModuleEnum.values() is only a sizing hint.
     */
    private void setRangeControl() {
        ComboEdit edit = (ComboEdit) this.getView().getControl(CTL_RANGE);
        if (edit != null) {
            List<ComboItem> items = new ArrayList<>(ModuleEnum.values().length);
            ModuleEnum[] moduleEnums = {
                    ModuleEnum.VAR,
                    ModuleEnum.REPORT_SECTION,
                    ModuleEnum.TABLE,
                    ModuleEnum.PIE,
                    ModuleEnum.DOUGHNUT,
                    ModuleEnum.AREA,
                    ModuleEnum.STACKED_COLUMNAR,
                    ModuleEnum.STACKED_BAR,
                    ModuleEnum.CLUSTERED_BAR,
                    ModuleEnum.CLUSTERED_COLUMNAR,
                    ModuleEnum.LINE,
                    ModuleEnum.LINE_STACKED_COLUMNAR,
                    ModuleEnum.LINE_CLUSTERED_COLUMNAR
            };
            for (ModuleEnum e : moduleEnums) {
                items.add(new ComboItem(new LocaleString(e.getName()), e.getType()));
            }
            edit.setComboItems(items);
        }
    }


    /**
     * The checks run in a fixed order, and the first failure shows a tip and stops: a missing
     * model id, then the template chapter check, then any dimension without members, then a
     * missing or empty Entity selection. Only when all of them pass is a result returned and the
     * dialog closed.
     */
    private void generaterOper() {
        GenerateFormInput formInput = getFormInputParam();
        Long templateId = formInput.getTemplateId();
        Long dmModelId = getOwnerDmModelId();
        if (dmModelId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "ReportGenerateEditPlugin_0",
                    "epm-far-formplugin", new Object[0]));
            return;
        }

        ReportChapterHelper.checkTemplateChapters(templateId);

        // checkF7 returns an empty string when every dimension has at least one member. Otherwise
        // it returns a message naming the first dimension that is empty.
        String F7Msg = checkF7(dmModelId);
        if (!StringUtils.isEmpty(F7Msg)) {
            this.getView().showTipNotification(F7Msg);
            return;
        }

        GenerateFormDataDto formDataDto = generateFormDataDto();


        // The picked members are read again here. checkF7 read its own copy for validation.
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = MutipleMemberF7Helper.getRealMutilF7DimsionInfos(this, this.getModel(),
                dmModelId);

        MutilF7DimsionInfo entityDim = MutilF7DimsionUtils.findMultiDimInfoByDimNumber(mutilF7DimsionInfos, "Entity");

        // This also rejects templates that have no Entity dimension at all, because
        // findMultiDimInfoByDimNumber then returns null.
        if (entityDim == null || entityDim.getMemberInfos().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("组织不能为空。", "ReportGenerateEditPlugin_12",
                    "epm-far-formplugin", new Object[0]));
            return;
        }
        //nameGeneration
        List<ReportNameResult> reportNameResults = getReportNameList(formInput, entityDim, mutilF7DimsionInfos, formDataDto.reportName);


        // Each name result produces one input. All inputs share the same template, model, edit
        // flag and permission class, but each carries its own name, sequence and entity.
        List<GenerateInput> inputList = new ArrayList<>(reportNameResults.size());
        for (ReportNameResult reportNameResult : reportNameResults) {
            GenerateInput input = new GenerateInput();
            input.setDmModelId(dmModelId);
            input.setTemplateId(templateId);

            //设置报告名称和成员信息
            input.setReportName(reportNameResult.getName());
            input.setDesq(reportNameResult.getDesq());

            //isedit
            input.setEdit(formDataDto.isEdit);
            input.setCreateTime(new Date());
            //entity来自于生成的名称，所以先放entity角色维度
            input.setMembers(getDimMembers(mutilF7DimsionInfos));
            // getDimMembers builds a new map for every input, so replacing "entity" here never
            // affects the other inputs. Removing the key before putting it back moves "entity" to
            // the end of the LinkedHashMap order.
            input.getMembers().remove("entity");
            input.getMembers().put("entity", reportNameResult.getEntityMember());

            // The entity id always comes from the name result's member, not from the first entity
            // member that was picked.
            input.setEntityId(reportNameResult.getEntityMember().getId());
            //permission class
            input.setPermClassId(formDataDto.permClassId);
            inputList.add(input);
        }

        // The DimensionInfo objects returned here also get the picked members added to them, so
        // the dimension objects themselves are changed.
        List<DimensionInfo> dimReturnData = getReturnDimMembers(mutilF7DimsionInfos);

        GenerateFormResult genetateFormResult = new GenerateFormResult();
        genetateFormResult.setInputList(inputList);
        genetateFormResult.setDimList(dimReturnData);
        genetateFormResult.setOperType(formInput.getOperType());

        //是否跳转到报告明细
        genetateFormResult.setGoToReportDetail(formDataDto.isToReport);

        //module range, unit and decimal settings
        genetateFormResult.setFormularInput(getGenerateInputFormular(formDataDto));

        // The result goes to the parent before the view closes.
        returnDataToParent(genetateFormResult);
        this.getView().close();
    }

    /**
     * Copies the module range, unit and decimal settings from the form data into the formular
     * passed on with the result.
     */
    private GenerateInputFormular getGenerateInputFormular(GenerateFormDataDto formDataDto) {
        GenerateInputFormular formular = new GenerateInputFormular();
        formular.setModuleRange(formDataDto.moduleRange);
        formular.setUnit(formDataDto.unit);
        formular.setDecimalEnable(formDataDto.decimalEnable);
        formular.setDecimal(formDataDto.decimal);
        return formular;
    }

    /**
     * Batch mode, and single mode with usenamerule checked, both take their names from
     * createReportName. Single mode without the rule first calls checkReportName, then returns one
     * result with the typed name, the first picked entity member and sequence 0. Any other
     * operation type leaves the list empty, so no inputs are generated. Operation types are
     * compared case-insensitively here.
     */
    private List<ReportNameResult> getReportNameList(GenerateFormInput formInput, MutilF7DimsionInfo entityDim,
                                                     List<MutilF7DimsionInfo> mutilF7DimsionInfos, String reportName) {
        Long templateId = formInput.getTemplateId();
        Long dmModelId = getOwnerDmModelId();
        List<ReportNameResult> reportNameResults = new ArrayList<>(entityDim.getMemberInfos().size());

        if ("batchgenerate".equalsIgnoreCase(formInput.getOperType())) {
            reportNameResults = DisclosureReportNameHelper.createReportName(getOwnerDmModelId(), templateId, mutilF7DimsionInfos);
        } else if ("generate".equalsIgnoreCase(formInput.getOperType())) {
            // Because of String.valueOf, a null value becomes "null" and falls into the
            // manual-name branch.
            String isuserule = String.valueOf(this.getModel().getValue(CTL_USENAMERULE));
            if ("true".equals(isuserule)) {
                reportNameResults = DisclosureReportNameHelper.createReportName(getOwnerDmModelId(), templateId, mutilF7DimsionInfos);
            } else {
                DisclosureReportNameHelper.checkReportName(dmModelId, templateId, mutilF7DimsionInfos, reportName);
                ReportNameResult reportNameResult = new ReportNameResult();
                reportNameResult.setName(reportName);
                reportNameResult.setEntityMember(entityDim.getMemberInfos().get(0));
                reportNameResult.setDesq(0);
                reportNameResults.add(reportNameResult);
            }
        }
        return reportNameResults;
    }


    /**
     * The map is keyed by the lowercased dimension number, with the first picked member as its
     * value. Dimensions without members are skipped, and a later dimension whose lowercased number
     * is the same overwrites an earlier one. For example, Entity is stored under "entity", which
     * is the key generaterOper replaces.
     */
    private Map<String, DimMemberInfo> getDimMembers(List<MutilF7DimsionInfo> mutilF7DimsionInfos) {
        Map<String, DimMemberInfo> members = new LinkedHashMap<>(mutilF7DimsionInfos.size());
        for (MutilF7DimsionInfo mutilF7DimsionInfo : mutilF7DimsionInfos) {
            if (mutilF7DimsionInfo.getMemberInfos().size() == 0) {
                continue;
            }
            members.put(mutilF7DimsionInfo.getDimensionInfo()
                            .getNumber().toLowerCase(),
                    mutilF7DimsionInfo.getMemberInfos().get(0));
        }
        return members;
    }

    /**
     * Every dimension is returned, including those with no picked members, which keep their
     * existing member list unchanged.
     */
    private List<DimensionInfo> getReturnDimMembers(List<MutilF7DimsionInfo> mutilF7DimsionInfos) {
        List<DimensionInfo> dimensionInfos = new ArrayList<>(mutilF7DimsionInfos.size());
        for (MutilF7DimsionInfo mutilF7DimsionInfo : mutilF7DimsionInfos) {
            DimensionInfo dimensionInfo = mutilF7DimsionInfo.getDimensionInfo();
            if (mutilF7DimsionInfo.getMemberInfos().size() > 0) {
                dimensionInfo.getMembers().addAll(mutilF7DimsionInfo.getMemberInfos());
            }
            dimensionInfos.add(dimensionInfo);
        }
        return dimensionInfos;
    }

    private String checkF7(Long dmModelId) {
        List<MutilF7DimsionInfo> mutilF7DimsionInfos = MutipleMemberF7Helper.getRealMutilF7DimsionInfos(this, this.getModel(),
                dmModelId);

        // Stays empty when every dimension has members. The loop stops at the first empty
        // dimension, so only that one is named.
        String errormsg = "";
        for (MutilF7DimsionInfo mutilF7DimsionInfo : mutilF7DimsionInfos) {
            if (mutilF7DimsionInfo.getMemberInfos().size() == 0) {
                errormsg = String.format(ResManager.loadKDString("%s不能为空。", "ReportGenerateEditPlugin_11",
                        "epm-far-formplugin", new Object[0]), mutilF7DimsionInfo.getDimensionInfo().getName());
                break;
            }
        }
        return errormsg;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "select_member_close": {
                MutipleMemberF7Helper.setMemberNum(this, this.getModel(), getOwnerDmModelId(),
                        evt.getReturnData());
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        if (CTL_USENAMERULE.equalsIgnoreCase(propertyName)){
            String isuserule = String.valueOf(this.getModel().getValue(CTL_USENAMERULE));
            if ("true".equals(isuserule)) {
                this.getModel().setValue(CTL_REPORTNAME, ResManager.loadKDString("名称生成规则", "ReportGenerateEditPlugin_6",
                        "epm-far-formplugin", new Object[0]));
                this.getView().setEnable(false, CTL_REPORTNAME);
            } else if ("false".equals(isuserule)) {
                this.getModel().setValue(CTL_REPORTNAME, null);
                this.getView().setEnable(true, CTL_REPORTNAME);
            }
        } else if (CTL_ISSCALE.equalsIgnoreCase(propertyName)){
            setScaleControl();
        }
    }

    /**
     * Turns the current control values into a GenerateFormDataDto, one field per control, with
     * fallbacks for the unit and scale.
     */
    private GenerateFormDataDto generateFormDataDto() {
        GenerateFormInput formInput = getFormInputParam();
        Long templateId = formInput.getTemplateId();
        Long dmModelId = formInput.getDmModelId();
        GenerateFormDataDto dataDto = new GenerateFormDataDto();
        dataDto.dmModelId = dmModelId;
        dataDto.tempalteId = templateId;
        Object permClassObject = this.getModel().getValue(CTL_PERMCLASS);
        // permClassId is set only when the field holds a DynamicObject. With no permission class
        // picked it keeps the DTO's default.
        if (permClassObject instanceof DynamicObject) {
            DynamicObject permClassDy = (DynamicObject) permClassObject;
            if (permClassDy != null) {
                dataDto.permClassId = permClassDy.getLong("id");
            }
        }

        dataDto.reportName = DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue(CTL_REPORTNAME));
        dataDto.useNameRule = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_USENAMERULE));

        // The isedit checkbox is taken as is, so a checked box yields isEdit true on every
        // generated input.
        dataDto.isEdit = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_ISEDIT));
        dataDto.isToReport = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_ISTOREPORT));

        // The unit falls back to "0" and the decimal places fall back to 2, both through the
        // helper's default arguments.
        dataDto.unit = DisclosureFormHelper.getFormControlValueCombo(this.getModel().getValue(CTL_UNIT), "0");
        dataDto.decimalEnable = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(CTL_ISSCALE));
        dataDto.decimal = DisclosureFormHelper.getFormControlValueInt(this.getModel().getValue(CTL_SCALE), 2);
        //module range
        String moduleRange = DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue(CTL_RANGE));
        // The range value is a comma-separated list that is split into a mutable list, for example
        // "a,b" becomes ["a", "b"]. An empty value leaves moduleRange at the DTO's default.
        if (!StringUtils.isEmpty(moduleRange)) {
            dataDto.moduleRange = new ArrayList<>(Arrays.asList(moduleRange.split(",")));
        }

        return dataDto;
    }

    /**
     * Reads the GenerateFormInput that the caller passed to this form. It is not cached, so each
     * call reads it again from the view.
     */
    private GenerateFormInput getFormInputParam() {
        GenerateFormInput input = DisclosureFormHelper.getFormInputParam(this.getView(), GenerateFormInput.class, true);
        return input;
    }
}
