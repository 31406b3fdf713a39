package kd.epm.far.business.fidm.perm;

/**
 * 报告下章节的权限
 */
public class PermClassReportHelper {

    public static String getReportChapterPerm(Long modelId, Long reportId, Long chapterId) {
        return PermClassBaseHelper.getPerm("fidm_chapter", chapterId, modelId);
    }
}
