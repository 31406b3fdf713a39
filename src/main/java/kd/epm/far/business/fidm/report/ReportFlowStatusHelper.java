/*
 * Moves a report through its flow states and records each move. FlowOper lists the six operations,
 * each with the report field it changes (status or isarchived), the target value and the values it
 * may start from; of() resolves either a button key or a one-letter code. updateFlowStatus checks
 * the transition, saves the report, then saves a fidm_fieldchangelog row with the old and new
 * values in a second, separate save. The dialog and naming helpers resolve the same enum, so an
 * unknown operation throws KDBizException from each of them.
 */
package kd.epm.far.business.fidm.report;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormInput;
import kd.epm.far.common.common.log.oplog.OperationName;

/**
 * 报告流程：提交、打回、审核、反审核、归档、反归档；每次变更记入 fidm_fieldchangelog
 */
public class ReportFlowStatusHelper {

    /**
     * 流程操作：按钮标识、客户端的操作码、名称、要求的状态（流程字段的旧值）与变更后的值
     */
    private enum FlowOper {
        /**
         * On status: submit goes from UNCOMMIT or BACKED to COMMITED, back from COMMITED to
         * BACKED, audit from COMMITED to AUDITED, and unaudit from AUDITED back to COMMITED;
         * archive and unarchive switch isarchived.
         */
        SUBMIT("btn_submit", "A", "提交", "status", MyReportStatusEnum.COMMITED, MyReportStatusEnum.UNCOMMIT, MyReportStatusEnum.BACKED),
        BACK("btn_back", "B", "打回", "status", MyReportStatusEnum.BACKED, MyReportStatusEnum.COMMITED),
        AUDIT("btn_audit", "C", "审核", "status", MyReportStatusEnum.AUDITED, MyReportStatusEnum.COMMITED),
        UNAUDIT("btn_unaudit", "D", "反审核", "status", MyReportStatusEnum.COMMITED, MyReportStatusEnum.AUDITED),
        ARCHIVE("btn_archiver", "E", "归档", "isarchived", MyReportStatusEnum.ARCHIVED, MyReportStatusEnum.UNARCHIVE),
        UNARCHIVE("btn_cancelarchiver", "F", "反归档", "isarchived", MyReportStatusEnum.UNARCHIVE, MyReportStatusEnum.ARCHIVED);

        private final String key;
        private final String code;
        private final String name;
        private final String field;
        private final MyReportStatusEnum target;
        private final MyReportStatusEnum[] from;

        /**
         * The trailing varargs are the values the field must currently hold for the operation to
         * be allowed.
         */
        FlowOper(String key, String code, String name, String field, MyReportStatusEnum target, MyReportStatusEnum... from) {
            this.key = key;
            this.code = code;
            this.name = name;
            this.field = field;
            this.target = target;
            this.from = from;
        }

        String getName() {
            // The resource key is built from the constant name, e.g.
            // "ReportFlowStatusHelper_SUBMIT", with the Chinese name as default text.
            return ResManager.loadKDString(name, "ReportFlowStatusHelper_" + name(), "epm-far-business");
        }

        static FlowOper of(String operType) {
            for (FlowOper oper : values()) {
                // "btn_submit" and "A" both resolve to SUBMIT; a null or unmatched value reaches
                // the KDBizException below.
                if (oper.key.equals(operType) || oper.code.equals(operType)) {
                    return oper;
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的流程操作：%s", "ReportFlowStatusHelper_0",
                    "epm-far-business"), operType));
        }
    }

    /**
     * 打开流程确认页（回调 fidm_flowcommitpage）
     */
    public static void comfirmForm(IFormView view, IFormPlugin plugin, List<Long> reportIds, String operType) {
        ReportFlowFormInput input = new ReportFlowFormInput();
        input.getReports().addAll(reportIds);
        input.setOperType(operType);
        FormShowParameter param = DisclosureFormHelper.createFormParam(input);
        param.setFormId("fidm_flowcommitpage");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // FlowOper.of runs while the caption is set, so an unknown operation throws before the
        // form is shown.
        param.setCaption(FlowOper.of(operType).getName());
        param.setCloseCallBack(new CloseCallBack(plugin, "fidm_flowcommitpage"));
        view.showForm(param);
    }

    /**
     * 操作日志中的操作：提交、打回；其他流程操作没有对应的日志操作
     */
    public static OperationName getOperationName(String operType) {
        FlowOper oper = FlowOper.of(operType);
        // Example: "C" (audit) gives UNSUPPORTED.
        return oper == FlowOper.SUBMIT ? OperationName.COMMIT : oper == FlowOper.BACK ? OperationName.BACKED : OperationName.UNSUPPORTED;
    }

    public static String getOperMsg(String operType) {
        return FlowOper.of(operType).getName();
    }

    /**
     * 执行一份报告的流程操作；状态不允许时抛出异常。提交、打回、审核、反审核要求报告未归档，归档要求已审核
     */
    public static void updateFlowStatus(Long reportId, String operType, String remark) {
        FlowOper oper = FlowOper.of(operType);
        // The report is loaded by id alone, without a model check.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        if (report == null) {
            throw new KDBizException(ResManager.loadKDString("报告已不存在。", "ReportFlowStatusHelper_1", "epm-far-business"));
        }
        String name = report.getString("name");
        String status = report.getString("status");
        boolean archived = MyReportStatusEnum.ARCHIVED.getValue().equals(report.getString("isarchived"));
        // For archive operations, any isarchived value other than ARCHIVED counts as UNARCHIVE,
        // and that normalized value is also logged as oldvalue.
        String old = "status".equals(oper.field) ? status
                : (archived ? MyReportStatusEnum.ARCHIVED : MyReportStatusEnum.UNARCHIVE).getValue();
        boolean allowed = false;
        for (MyReportStatusEnum from : oper.from) {
            // Allowed when the old value equals any of the operation's starting values.
            allowed |= from.getValue().equals(old);
        }
        // No status operation may run on an archived report, whatever its status.
        if ("status".equals(oper.field) && archived) {
            allowed = false;
        }
        // Archiving also requires AUDITED status; e.g. an unarchived COMMITED report cannot be
        // archived.
        if (oper == FlowOper.ARCHIVE && !MyReportStatusEnum.AUDITED.getValue().equals(status)) {
            allowed = false;
        }
        if (!allowed) {
            // The message shows the archived name when archived, otherwise the current status.
            throw new KDBizException(String.format(ResManager.loadKDString("报告“%1$s”当前为%2$s，不能%3$s。", "ReportFlowStatusHelper_2",
                    "epm-far-business"), name, archived ? MyReportStatusEnum.ARCHIVED.getName()
                    : MyReportStatusEnum.getStatusEnumByValue(status), oper.getName()));
        }
        // The report is saved before the log row is created.
        report.set(oper.field, oper.target.getValue());
        report.set("modifier", RequestContext.get().getCurrUserId());
        report.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{report});

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fidm_fieldchangelog");
        // The log row takes the model id from the report's model reference.
        log.set("model", report.getLong("model.id"));
        log.set("entitykey", reportId);
        log.set("dealfieldkey", oper.field);
        log.set("oldvalue", old);
        log.set("newvalue", oper.target.getValue());
        log.set("operation", oper.getName());
        log.set("remark", remark);
        log.set("dealuser", RequestContext.get().getCurrUserId());
        log.set("dealtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
