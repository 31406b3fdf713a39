/*
 * Runs the add/edit bill form for a chapter of a report template, or of a report when a reportId
 * parameter is passed. A new form fills model, template and save-word type from the opener's
 * parameters and offers an import-from-chapter-repository field. Before Save, it checks the number
 * and name formats, checks that the number is unique within the report's chapters or the template,
 * and blocks the save when the chapter permission param is "2". New chapters are also given the
 * next sequence at that point. After a successful Save, a chosen repository chapter is copied into
 * the new chapter and the permission class is saved. The form then writes a log, returns the id
 * and closes.
 */
package kd.epm.far.formplugin.disclosure.chapter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.chapter.DisclosureCopyHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassChapterRepositoryHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 分析报告模板-模板章节
 */

public class ChapterPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, IBillPlugin {
    /**
     * Custom parameter key read by beforeAdd for the group id.
     */
    private static final String PARAM_GROUPID = "KEY_GROUP_ID";
    private static final String MODEL = "model";
    private static final String TEMPLATE = "template";
    private static final String GROUP = "group";
    private static final String SEQUENCE = "sequence";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";

    private static final String CTL_IMPORT_CHAPTER = "ctl_import_chapter";

    private static final String CTL_GROUP = "group";

    @SuppressWarnings("deprecation")
    @Override
    protected IDataModel getModel() {
        return super.getModel();
    }

    @Override
    public void registerListener(EventObject e) {
        // The model id comes first from KEY_MODEL_ID. If that is missing, it falls back to the
        // model field when that field holds a DynamicObject. With neither, no permission-class
        // filter is set.
        Long modelId = getParamModelId();
        if (modelId == null && (getModel().getValue(MODEL) instanceof DynamicObject)) {
            modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        }
        if (Objects.nonNull(modelId)) {
            PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERMCLASS), modelId,
                    FIDMMODEL, ApplicationTypeEnum.FIDM.getAppnum());
        }

        // 从章节库导入
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(CTL_IMPORT_CHAPTER);
        if (datasetBasedata != null) {
            datasetBasedata.addBeforeF7SelectListener(this);
        }

        BasedataEdit datasetBaseGroup = (BasedataEdit) this.getControl(CTL_GROUP);
        if (datasetBaseGroup != null) {
            datasetBaseGroup.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置模型
        Long modelId = getParamModelId();
        if (Objects.nonNull(modelId)) {
            this.setValue(MODEL, modelId);
        }
        // 校验权限
        String msg = checkChapterPerm();
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
        }
        DisclosureChapterHelper.getAndCreateChapterCatalogRoot(getModelId());
        // templateId must arrive as a Long, since the cast fails on any other number type.
        Long templateId = (Long) this.getFormCustomParam("templateId");
        if (Objects.nonNull(templateId)) {
            this.setValue(TEMPLATE, templateId);
        }

        Integer saveWordType = (Integer) this.getFormCustomParam("savewordtype");
        // Only a positive saveWordType is copied to the form. Null or zero leaves the field as it
        // is.
        if (null != saveWordType && saveWordType > 0) {
            this.setValue("saveWordType", saveWordType);
        }

        // The import field is shown only on new forms. afterLoadData hides it again for existing
        // chapters.
        this.getView().setVisible(false, new String[] {GROUP});
        this.getView().setVisible(true, new String[] {CTL_IMPORT_CHAPTER});
    }

    @Override
    public void afterLoadData(EventObject e) {
        String reportId = (String) this.getFormCustomParam("reportId");
        // The save button is disabled only when a valid reportId is passed and the chapter already
        // has an id. It is disabled when that report's permission for the chapter is none or
        // read-only.
        if (LongUtil.isvalidLong(LongUtil.toLong(reportId))) {
            Long readReportId = LongUtil.toLong(reportId);
            Long chapterId = DisclosureFormHelper.getFormControlValueLong(this.getView().getModel().getValue("id"), "id");
            DynamicObject reportDy = DisclosureReportHelper.getReport(readReportId);

            if (LongUtil.isvalidLong(chapterId)) {
                String perm = PermClassReportHelper.getReportChapterPerm(reportDy.getLong("model.id"), readReportId, chapterId);
                if (PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
                    this.getView().setEnable(Boolean.valueOf(false), new String[] {"bar_save1"});
                }
            }
        }

        this.getView().setVisible(false, new String[] {GROUP});
        this.getView().setVisible(false, new String[] {CTL_IMPORT_CHAPTER});
    }

    private Long getParamModelId() {
        // 取参数 模型
        Long modelId = null;
        Object temp = this.getFormCustomParam("KEY_MODEL_ID");
        // KEY_MODEL_ID may be an Integer or a Long. An Integer is widened, null stays null, and
        // any other type fails the Long cast.
        if (temp instanceof Integer) {
            modelId = ((Integer) temp).longValue();
        } else {
            modelId = (Long) temp;
        }
        return modelId;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (e.getSource() instanceof Save && isSuccess) {
            // Starts at 0 so the failure log still has a value if reading the id throws.
            Long curCharpterId = 0l;
            try {
                curCharpterId = LongUtil.toLong(this.getValue("id"));

                // Only new chapters copy from the repository. The source chapter's id and the
                // just-saved id are passed to DisclosureCopyHelper.
                if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                    Object oldChapterId = this.getModel().getValue(CTL_IMPORT_CHAPTER);// 从章节库导入的章节，复制报表段
                    if (Objects.nonNull(oldChapterId)) {
                        DisclosureCopyHelper.copyChapter(((DynamicObject) oldChapterId).getLong("id"), curCharpterId);
                    }
                }

                // savePermClass shows its own errors and then throws, so the failure log runs and the
                // success log and close below are skipped when it fails.
                savePermClass();
            } catch (Exception ex) {
                DisclosureLogHelper.writeTemplateChapter(OperationResult.FAILURE, OperationName.EDIT, curCharpterId);
                throw ex;
            }

            DisclosureLogHelper.writeTemplateChapter(OperationResult.SUCCESS, OperationName.EDIT, curCharpterId);
            // The id returned to the parent is read from the saved data entity.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
            this.getView().close();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (args.getSource() instanceof Save) {

            checkPerm("bar_save1");

            // 校验名称、编码
            if (!validateNumber()) {
                args.setCancel(true);
                return;
            }

            // 校验章节权限
            String msg = checkChapterPerm();
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }

            // 新增
            if (!OperationStatus.EDIT.equals(parameter.getStatus())) {
                beforeAdd();
            }
        }

    }

    private void beforeAdd() {
        Long modelId = getParamModelId();
        Long templateId = (Long) this.getFormCustomParam("templateId");
        Long groupId = (Long) this.getFormCustomParam(PARAM_GROUPID);
        // 取当前节点最大序号
        int sequence = getCurNodeSequence(modelId, templateId, groupId);
        this.setValue(SEQUENCE, sequence);
    }

    private int getCurNodeSequence(Long modelId, Long templateId, Long groupId) {
        // 取当前节点最大序号
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0l);
        filter.and(TEMPLATE, "=", Objects.nonNull(templateId) ? templateId : 0l);
        DynamicObjectCollection list = QueryServiceHelper.query(this.getClass().getName(), "fidm_chapter", SEQUENCE,
                new QFilter[] {filter}, SEQUENCE + " desc", 1);
        if (CollectionUtils.isEmpty(list)) {
            // A template with no chapters yet starts at 1.
            return 1;
        }
        DynamicObject maxSeqDynObj = list.iterator().next();
        return maxSeqDynObj.getInt(SEQUENCE) + 1;
    }

    /**
     * 保存权限
     */
    private void savePermClass() {
        // Joins or opens a required transaction. On error it shows the message, marks the
        // transaction for rollback and throws the error on.
        TXHandle tx = TX.required();
        try {
            PermClassEntityHelper.savePermClass(getModel().getDataEntity(), FIDMMODEL);
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            tx.markRollback();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    private boolean validateNumber() {
        // 校验编码
        String number = (String) this.getValue("number");
        // An empty number skips the format check but still reaches the uniqueness check with that
        // value.
        if (StringUtils.isNotEmpty(number)) {
            ResultInfo resultInfo = FarNumberRule.checkChapterNumber(number);
            if (!resultInfo.isSuccess()) {
                this.getView().showTipNotification(resultInfo.getMessage());
                return false;
            }
        }

        // 校验名称
        Object name = this.getValue("name");
        // The name format is checked only when a name is set.
        if (name != null) {
            ResultInfo wordNameRes = FarNumberRule.checkWordName(name.toString());
            if (!wordNameRes.isSuccess()) {
                this.getView().showTipNotification(wordNameRes.getMessage());
                return false;
            }
        }

        Long pkId = null;
        // When editing, the bill's primary key is excluded from the duplicate count, so a chapter
        // never collides with itself. On new forms pkId stays null and no exclusion is added.
        if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
            pkId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
        }
        // The model field must hold a DynamicObject at this point.
        Long modelId = ((DynamicObject) this.getValue(MODEL)).getLong("id");
        Object reportId = getFormCustomParam("reportId");
        // 校验编码是否存在
        if (Objects.nonNull(reportId)) {
            return checkReportChapter(modelId, number, pkId, LongUtil.toLong(reportId));
        } else {
            return checkTemplateChapter(modelId, number, pkId);
        }
    }

    private boolean checkReportChapter(Long modelId, String number, Long pkId, Long reportId) {
        // The id list limits the count to chapters that belong to the given report.
        List<Long> chapterIds = DisclosureReportHelper.getChapterInfoByReport(reportId);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", chapterIds);
        filter.and("number", "=", number);
        if (Objects.nonNull(pkId)) {
            filter.and("id", "!=", pkId);
        }
        // The count is aliased as num. Any value above 0 shows the "already exists" tip with the
        // number and rejects the save.
        int count = QueryServiceHelper.queryOne("fidm_chapter", "count(id) num", new QFilter[] {filter}).getInt("num");
        if (count > 0) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("%s: “编码” 已存在。", "ChapterPlugin_0", "epm-far-formplugin"), number));
            return false;
        }
        return true;
    }

    private boolean checkTemplateChapter(Long modelId, String number, Long pkId) {
        DynamicObject templateDyn = (DynamicObject) this.getValue(TEMPLATE);
        // A missing template is treated as id 0, matching the new-sequence query.
        Long templateId = Objects.nonNull(templateDyn) ? templateDyn.getLong("id") : null;
        QFilter filter = new QFilter("model", "=", Objects.nonNull(modelId) ? modelId : 0l);
        filter.and("template", "=", Objects.nonNull(templateId) ? templateId : 0l);
        filter.and("number", "=", number);
        if (Objects.nonNull(pkId)) {
            filter.and("id", "!=", pkId);
        }
        int count = QueryServiceHelper.queryOne("fidm_chapter", "count(id) num", new QFilter[] {filter}).getInt("num");
        if (count > 0) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("%s: “编码” 已存在。", "ChapterPlugin_0", "epm-far-formplugin"), number));
            return false;
        }
        return true;
    }

    private String checkChapterPerm() {
        String perm = (String) this.getView().getFormShowParameter().getCustomParam("perm");
        String msg = "";
        // "2" is the only value that produces a message. Every other value returns an empty
        // string, which callers treat as permitted.
        if ("2".equals(perm)) {
            msg = ResManager.loadKDString("您没有该章节的读写权限。", "ReportEditPlgin_19", "epm-far-formplugin");
        }
        return msg;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (CTL_IMPORT_CHAPTER.equals(key)) {
            Long modelId = getParamModelId();
            // The repository picker's list and tree filters both come from the permission helper
            // for the model id passed as a parameter.
            evt.setCustomQFilters(PermClassChapterRepositoryHelper.getChapterRepositoryListFilters(modelId));
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            fsp.getTreeFilterParameter()
                    .setQFilters(PermClassChapterRepositoryHelper.getChapterRepositoryCatalogFilters(modelId));
        } else if (GROUP.equals(key)) {// 分类
            // The group picker's list and tree are both limited to the model from KEY_MODEL_ID.
            Long modelId = getParamModelId();
            List<QFilter> filterList = new ArrayList<>(1);
            filterList.add(new QFilter(MODEL, "=", modelId));
            evt.setCustomQFilters(filterList);

            List<QFilter> filterList2 = new ArrayList<>(1);
            filterList2.add(new QFilter(MODEL, "=", modelId));
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            fsp.getTreeFilterParameter().setQFilters(filterList2);
        }
    }
}
