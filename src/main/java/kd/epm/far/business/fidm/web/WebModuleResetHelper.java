/*
 * Filters the blocks of a module recalculation request down to those still present in a chapter's
 * HTML, then wraps the recalculation result as a module refresh payload for the Vue control.
 */
package kd.epm.far.business.fidm.web;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.business.fidm.report.ReportModuleResetService;

/**
 * 网页编辑方式的组件重算：只重算仍在章节 HTML（正文、页眉、页脚）中的块
 */
public class WebModuleResetHelper {

    public static List<JSONObject> check(Long dmModelId, Long reportId, Long chapterId, HtmlNode htmlNode,
                                         JSONObject eventArgs, boolean isResetAll) {
        // Null parts count as empty text, so a chapter without a header or footer still forms one
        // searchable string.
        String html = text(htmlNode.getHtml()) + text(htmlNode.getHeadHtml()) + text(htmlNode.getFootHtml());
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : ReportModuleResetService.getValidItems(eventArgs, isResetAll)) {
            String itemId = item.getString("itemId");
            // A block with no itemId is always kept; otherwise a plain substring search decides,
            // so an itemId found anywhere in the body, header or footer text keeps the block.
            if (StringUtils.isEmpty(itemId) || html.contains(itemId)) {
                items.add(item);
            }
        }
        return items;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * 重算结果交给 Vue 控件
     */
    public static JSONObject moduleResetReturn(JSONObject result) {
        return (JSONObject) DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULE_REFRESH, result, "");
    }
}
