package kd.epm.far.business.fidm.report;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 披露报告
 */
public class DisclosureReportHelper {

    public static DynamicObject getReport(Long reportId) {
        return BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
    }

    /**
     * 报告下的章节 id
     */
    public static List<Long> getChapterInfoByReport(Long reportId) {
        return QueryServiceHelper.query("fidm_chapter", "id", new QFilter[]{new QFilter("report", "=", reportId)})
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
