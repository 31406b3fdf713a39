/*
 * Serves the WPS client edit mode on top of WebServiceHelper. Chapter and report data come from
 * the web-mode methods and get a wordType marking the WPS plugin. Saves are passed straight
 * through, so the same commit and report checks apply. Report preview and the middle page instead
 * build an open-document payload carrying a file url.
 */
package kd.epm.far.business.fidm.wpsplugin;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.web.WebServiceHelper;

/**
 * WPS 客户端编辑方式的章节：数据与网页方式相同，另带编辑方式，保存时内容存为章节文件
 */
public class WpsPluginServiceHelper {

    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReport, List<String> tips,
                                      Map<Long, String> chapterPermMap) {
        JSONObject result = WebServiceHelper.dataInit(dmModelId, chapterId, isReport, tips, chapterPermMap);
        // Only wordType is added; read-only, content and tips are exactly as the web-mode dataInit
        // produced them.
        result.getJSONObject("pageConfig").put("wordType", OpenWordEnum.WPSPLUGIN.getType());
        return result;
    }

    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String content) {
        return WebServiceHelper.saveTemplateChapter(dmModelId, chapterId, content);
    }

    public static JSONObject dataReportEdit(Long dmModelId, Long reportId, Long chapterId, List<String> tips,
                                            Map<Long, String> chapterPermMap, boolean isReport) {
        JSONObject result = WebServiceHelper.dataReportEdit(dmModelId, reportId, chapterId, tips, chapterPermMap, isReport);
        // wordType is added after WebServiceHelper has settled read-only, so report state still
        // decides it.
        result.getJSONObject("pageConfig").put("wordType", OpenWordEnum.WPSPLUGIN.getType());
        return result;
    }

    public static JSONObject dataReportEdit(Long dmModelId, Long reportId, List<String> tips, Map<Long, String> chapterPermMap) {
        // The report-level data is the web-mode payload, always read-only, with wordType added.
        JSONObject result = WebServiceHelper.dataReportEdit(dmModelId, reportId, chapterPermMap);
        result.getJSONObject("pageConfig").put("wordType", OpenWordEnum.WPSPLUGIN.getType());
        return result;
    }

    public static boolean saveReportChapter(Long reportId, Long chapterId, String content) {
        return WebServiceHelper.saveReportChapter(reportId, chapterId, content);
    }

    /**
     * 报告文件在客户端打开：文件地址（带访问令牌）与是否只读
     */
    public static JSONObject dataReportPreview(Long reportId, String docUrl, boolean readOnly) {
        // An empty or null document url fails at once with a business error asking for the report
        // file to be generated again.
        if (StringUtils.isEmpty(docUrl)) {
            throw new KDBizException(ResManager.loadKDString("报告文件不存在，请重新生成。", "WpsPluginServiceHelper_0", "epm-far-business"));
        }
        JSONObject pageConfig = new JSONObject();
        pageConfig.put("reportId", String.valueOf(reportId));
        // The client gets the url with an access token added; readOnly is used as given, with no
        // report check here.
        pageConfig.put("url", DisclosureFileHelper.addToken(docUrl));
        pageConfig.put("readOnly", readOnly);
        pageConfig.put("wordType", OpenWordEnum.WPSPLUGIN.getType());
        JSONObject result = new JSONObject();
        result.put("type", DisclosureConstants.PropsDataType.DATA_OPENDOC.toString());
        result.put("pageConfig", pageConfig);
        return result;
    }

    /**
     * 中间页交给客户端的数据：文档页面类型与地址
     */
    public static JSONObject dataMiddle(String documentFormType, String url) {
        // Unlike the other payloads, no token is added and no wordType is set; the url goes out as
        // given.
        JSONObject pageConfig = new JSONObject();
        pageConfig.put("documentFormType", documentFormType);
        pageConfig.put("url", url);
        JSONObject result = new JSONObject();
        result.put("type", DisclosureConstants.PropsDataType.DATA_OPENDOC.toString());
        result.put("pageConfig", pageConfig);
        return result;
    }
}
