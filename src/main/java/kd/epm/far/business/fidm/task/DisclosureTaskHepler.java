/*
 * Runs the disclosure jobs in the caller's thread: chapter preview, report generation, report
 * download and component recalculation. Each public dispatch method does the work, turns any
 * RuntimeException into the result's success flag and message, serializes the result with fastjson
 * and passes it to the plugin's closedCallBack under its own action ID; the matching
 * get...CallBackData method parses that string back. Generation saves a fidm_report record, then
 * copies each template chapter onto it, recalculating JSON content and rescaling amounts through
 * content and scale.
 */
package kd.epm.far.business.fidm.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;
import kd.epm.far.business.fidm.report.DisclosureReportFileHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportModuleResetService;
import kd.epm.far.business.fidm.report.dto.GenerateInput;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;
import kd.epm.far.business.fidm.report.dto.GenerateResult;
import kd.epm.far.business.fidm.task.dto.GenerateTaskInput;
import kd.epm.far.business.fidm.task.dto.GenerateTaskResult;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskInput;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskResult;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.task.dto.PreviewTaskResult;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskInput;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskResult;

/**
 * 信息披露的后台任务（预览、生成报告、下载报告、组件重算）：任务就地执行，结果经 closedCallBack 交回发起的插件
 */
public class DisclosureTaskHepler {

    /**
     * One action ID per task, sent with each ClosedCallBackEvent so the receiving plugin can tell
     * which task's JSON result it holds and pick the matching parser below.
     */
    private static final String PREVIEW_CLOSE_BACK = "task_preview_close_back";
    private static final String GENERAL_CLOSE_BACK = "task_general_close_back";
    private static final String REPORTDOWNLOAD_CLOSE_BACK = "task_reportdownload_close_back";
    private static final String MODULERESET_CLOSE_BACK = "task_modulereset_close_back";
    /**
     * 生成报告所选单位（0 元、1 千元、2 万元、3 百万元、4 亿元）的金额小数点左移位数
     */
    private static final int[] UNIT_DIGITS = {0, 3, 4, 6, 8};

    /**
     * 预览：章节内容中的组件按所选成员重算，与成员名称合成一份预览文件
     */
    public static void previewDispatch(IFormPlugin plugin, IFormView view, PreviewTaskInput input) {
        PreviewTaskResult result = new PreviewTaskResult();
        // Only RuntimeException is caught; on failure the preview stays unset and the message is
        // stored, and the plugin still gets one callback, so callers check success first.
        try {
            result.setResult(preview(input));
            result.success = true;
        } catch (RuntimeException e) {
            result.success = false;
            result.message = e.getMessage();
        }
        // closedCallBack is called directly, so the plugin handles the result before this method
        // returns; the payload is the whole result as a JSON string.
        plugin.closedCallBack(new ClosedCallBackEvent(view, PREVIEW_CLOSE_BACK, JSON.toJSONString(result)));
    }

    public static PreviewTaskResult getPreviewCallBackData(Object returnData) {
        return returnData == null ? null : JSON.parseObject(returnData.toString(), PreviewTaskResult.class);
    }

    private static ChapterPreviewResult preview(PreviewTaskInput input) {
        PreviewFormParam param = input.getFormParam();
        ChapterPreviewResult result = new ChapterPreviewResult();
        // Maps each selected dimension key to its member's name for the "members" block of the
        // preview document.
        JSONObject members = new JSONObject();
        for (Map.Entry<String, DimMemberInfo> entry : input.getMemberMap().entrySet()) {
            members.put(entry.getKey(), entry.getValue().getName());
        }
        List<DimensionInfo> dims = new ArrayList<>();
        // A model dimension is kept only if memberMap has its number in lower case as a key, e.g.
        // a dimension numbered "Entity" needs the key "entity"; Locale.ENGLISH keeps the lowering
        // independent of the server locale.
        for (DimensionInfo dim : new ModelStrategyEx(param.getDmModelId()).getDim().getDimList(false)) {
            DimMemberInfo member = input.getMemberMap().get(dim.getNumber().toLowerCase(Locale.ENGLISH));
            if (member != null) {
                // The chosen member is appended to the dimension's own member list, which is how
                // compute learns the member for that dimension.
                dim.getMembers().add(member);
                dims.add(dim);
            }
        }
        JSONArray chapters = new JSONArray();
        for (Long chapterId : param.getChapterIds()) {
            DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId, false);
            // A chapter id that finds no record is skipped without a tip, unlike a chapter with no
            // content file below.
            if (chapter == null) {
                continue;
            }
            // A chapter with no stored file is left out of the preview and reported by name in the
            // tips.
            if (StringUtils.isEmpty(chapter.getString("url"))) {
                result.getTips().add(String.format(ResManager.loadKDString("章节“%s”内容为空。", "DisclosureTaskHepler_0",
                        "epm-far-business"), chapter.getString("name")));
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("id", chapterId.toString());
            item.put("number", chapter.getString("number"));
            item.put("name", chapter.getString("name"));
            // The chapter file is read as UTF-8 JSON; only an object gets its components
            // recalculated in place, and any other parsed value is copied into the preview
            // unchanged.
            Object content = JSON.parse(new String(DisclosureFileHelper.getFileBytes(chapter.getString("url"), false), StandardCharsets.UTF_8));
            if (content instanceof JSONObject) {
                ReportModuleResetService.getValidItems((JSONObject) content, true).forEach(module -> ReportModuleResetService.compute(module, dims));
            }
            item.put("content", content);
            chapters.add(item);
            // The title is the name of the first chapter that made it into the preview, and stays
            // null if none did.
            if (result.getTitle() == null) {
                result.setTitle(chapter.getString("name"));
            }
        }
        JSONObject doc = new JSONObject();
        doc.put("title", result.getTitle());
        doc.put("members", members);
        doc.put("chapters", chapters);
        // The assembled document is written as a temporary JSON file whose URL is returned;
        // setTempFile marks it as such.
        String fileName = DisclosureFileHelper.getRandFileName(result.getTitle(), "json", param.isRandFileName());
        result.setPreviewUrl(DisclosureFileHelper.saveTempFile(fileName, doc.toJSONString().getBytes(StandardCharsets.UTF_8)));
        result.setTempFile(true);
        return result;
    }

    /**
     * 生成报告：每份报告复制模板的章节（章节记录挂到报告上），章节中的组件按报告的成员重算
     */
    public static void generateDispatch(IFormPlugin plugin, IFormView view, GenerateTaskInput input) {
        GenerateTaskResult result = new GenerateTaskResult();
        result.setInput(input);
        try {
            List<GenerateResult> results = new ArrayList<>();
            // Reports are generated one at a time in list order; a RuntimeException stops the loop
            // before setResult, while reports and chapters saved by earlier iterations stay saved
            // and the callback carries only the message.
            for (GenerateInput report : input.getGenetateFormResult().getInputList()) {
                results.add(generate(report, input.getGenetateFormResult().getFormularInput()));
            }
            result.setResult(results);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        plugin.closedCallBack(new ClosedCallBackEvent(view, GENERAL_CLOSE_BACK, JSON.toJSONString(result)));
    }

    public static GenerateTaskResult getGeneralCallBackData(Object returnData) {
        return returnData == null ? null : JSON.parseObject(returnData.toString(), GenerateTaskResult.class);
    }

    private static GenerateResult generate(GenerateInput input, GenerateInputFormular formular) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        report.set("model", input.getDmModelId());
        report.set("template", input.getTemplateId());
        report.set("name", input.getReportName());
        report.set("desq", input.getDesq());
        report.set("status", MyReportStatusEnum.UNCOMMIT.getValue());
        report.set("isarchived", MyReportStatusEnum.UNARCHIVE.getValue());
        // isedit stores the inverse of the edit flag as a string: edit true gives "0", false gives
        // "1".
        report.set("isedit", input.isEdit() ? "0" : "1");
        report.set("ispreview", Boolean.FALSE);
        String modelType = new ModelStrategyEx(input.getDmModelId()).getModel().getModelInfo().getModelType();
        for (Map.Entry<String, DimMemberInfo> member : input.getMembers().entrySet()) {
            String field = DisclosureReportHelper.changeDimNumber2F7Sign(member.getKey(), modelType);
            // Each member is written as its id into the report field derived from the dimension
            // key and model type; a key whose field is not a property of fidm_report is dropped
            // without error.
            if (report.getDataEntityType().getProperties().containsKey(field)) {
                report.set(field, member.getValue().getId());
            }
        }
        report.set("permclass", input.getPermClassId());
        report.set("creator", RequestContext.get().getCurrUserId());
        report.set("createtime", input.getCreateTime() == null ? new Date() : input.getCreateTime());
        // The report is saved before its chapters, because getDimList and each chapter's report
        // link use the id read from the saved record.
        SaveServiceHelper.save(new DynamicObject[]{report});
        // Permission-class records are only written for a non-null, non-zero class id.
        if (input.getPermClassId() != null && input.getPermClassId() != 0L) {
            PermClassEntityHelper.savePermClass(report, "fidmmodel");
        }
        // Dimensions for recalculation come from the model and the saved report's id, not straight
        // from the members map.
        List<DimensionInfo> dims = DisclosureReportHelper.getDimList(input.getDmModelId(), report.getLong("id"));
        for (DynamicObject row : QueryServiceHelper.query("fidm_chapter", "id",
                new QFilter("template", "=", input.getTemplateId()).toArray(), "sequence")) {
            DynamicObject source = DisclosureChapterHelper.getChapter(row.getLong("id"));
            DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
            // Only these five fields come from the template chapter; report, commit status and url
            // are set separately, so the copy belongs to the report and starts uncommitted.
            for (String field : new String[]{"model", "number", "name", "sequence", "savewordtype"}) {
                chapter.set(field, source.get(field));
            }
            chapter.set("report", report.getLong("id"));
            chapter.set("commitstatus", ChapterCommitStatusEnum.UNCOMMIT.getType());
            // A template chapter without a content file yields a copy without a url; otherwise the
            // recalculated bytes are saved as a new file named after the chapter number.
            if (StringUtils.isNotEmpty(source.getString("url"))) {
                chapter.set("url", DisclosureFileHelper.saveFile(source.getString("number") + ".json", content(source.getString("url"), dims, formular)));
            }
            SaveServiceHelper.save(new DynamicObject[]{chapter});
        }
        GenerateResult result = new GenerateResult();
        result.setReportId(report.getLong("id"));
        return result;
    }

    /**
     * 章节内容中所选范围（组件类型，未选时为全部）内的组件按报告的成员重算，金额按单位换算、按所选位数舍入；Word 文件原样
     */
    private static byte[] content(String url, List<DimensionInfo> dims, GenerateInputFormular formular) {
        byte[] bytes = DisclosureFileHelper.getFileBytes(url, false);
        // Word .docx files are ZIP archives beginning with the bytes 'P' 'K', so such content is
        // returned untouched; the length check keeps a 0- or 1-byte file from indexing past the
        // array.
        if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K') {
            return bytes;
        }
        JSONObject content = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        for (JSONObject module : ReportModuleResetService.getValidItems(content, true)) {
            // A null moduleRange recalculates every component; otherwise only components whose
            // type string is listed are touched, so an empty list leaves all with their template
            // data.
            if (formular.getModuleRange() == null || formular.getModuleRange().contains(module.getString("type"))) {
                ReportModuleResetService.compute(module, dims);
                // Scaling runs after compute, on the freshly computed data, and its result
                // replaces the module's "data".
                module.put("data", scale(module.get("data"), formular));
            }
        }
        return content.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Object scale(Object data, GenerateInputFormular formular) {
        // For a list, each element is taken as a map and every value in it is replaced by its
        // scaled form, recursing into nested lists; the same list, changed in place, is returned
        // below, and a non-map element throws ClassCastException.
        if (data instanceof List) {
            ((List<Map<String, Object>>) data).forEach(row -> row.replaceAll((k, v) -> scale(v, formular)));
        }
        // Only BigDecimal values are converted; strings, nulls and other types come back as they
        // were.
        if (!(data instanceof BigDecimal)) {
            return data;
        }
        // Unit "2" looks up 4 digits, so 1234567.891 becomes 123.4567891, and with decimalEnable
        // and decimal 2, HALF_UP gives 123.46. A non-numeric or null unit throws
        // NumberFormatException, one outside 0 to 4 ArrayIndexOutOfBoundsException, both caught by
        // generateDispatch.
        BigDecimal value = ((BigDecimal) data).movePointLeft(UNIT_DIGITS[Integer.parseInt(formular.getUnit())]);
        return formular.isDecimalEnable() ? value.setScale(formular.getDecimal(), RoundingMode.HALF_UP) : value;
    }

    /**
     * 下载报告：各报告的文件打成一个压缩包
     */
    public static void reportDownloadDispatch(IFormPlugin plugin, IFormView view, ReportDownloadTaskInput input) {
        ReportDownloadTaskResult result = new ReportDownloadTaskResult();
        try {
            // All packaging work is in downloadReports; this method only wraps its result or
            // failure message for the callback.
            result.setResult(DisclosureReportFileHelper.downloadReports(input.getInput()));
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        plugin.closedCallBack(new ClosedCallBackEvent(view, REPORTDOWNLOAD_CLOSE_BACK, JSON.toJSONString(result)));
    }

    public static ReportDownloadTaskResult getReportDownloadCallBackData(Object returnData) {
        return returnData == null ? null : JSON.parseObject(returnData.toString(), ReportDownloadTaskResult.class);
    }

    /**
     * 报告章节的组件重新计算
     */
    public static void moduleResetDispatch(IFormPlugin plugin, IFormView view, ModuleResetTaskInput input) {
        ModuleResetTaskResult result = new ModuleResetTaskResult();
        try {
            result.setResult(ReportModuleResetService.reset(input.getInput()));
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        plugin.closedCallBack(new ClosedCallBackEvent(view, MODULERESET_CLOSE_BACK, JSON.toJSONString(result)));
    }

    public static ModuleResetTaskResult getModuleResetCallBackData(Object returnData) {
        return returnData == null ? null : JSON.parseObject(returnData.toString(), ModuleResetTaskResult.class);
    }
}
