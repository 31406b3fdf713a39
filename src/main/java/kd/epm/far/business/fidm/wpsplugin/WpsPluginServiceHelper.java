package kd.epm.far.business.fidm.wpsplugin;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.web.WebServiceHelper;

/**
 * WPS 客户端编辑方式的章节：数据与网页方式相同，另带编辑方式，保存时内容存为章节文件
 */
public class WpsPluginServiceHelper {

    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReport, List<String> tips,
                                      Map<Long, String> chapterPermMap) {
        JSONObject result = WebServiceHelper.dataInit(dmModelId, chapterId, isReport, tips, chapterPermMap);
        result.getJSONObject("pageConfig").put("wordType", OpenWordEnum.WPSPLUGIN.getType());
        return result;
    }

    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String content) {
        return WebServiceHelper.saveTemplateChapter(dmModelId, chapterId, content);
    }
}
