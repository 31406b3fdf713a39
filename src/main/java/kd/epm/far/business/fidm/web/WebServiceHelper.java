package kd.epm.far.business.fidm.web;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;

/**
 * 网页编辑方式的章节：内容（Vue 控件的 JSON）存为章节文件，读取时连同章节信息交给控件
 */
public class WebServiceHelper {

    /**
     * 章节的编辑数据：{type, pageConfig: {id, number, name, readOnly, ...}, content}
     *
     * @param isReport 报告中的章节（报告章节同模板章节一样读写）
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReport, List<String> tips,
                                      Map<Long, String> chapterPermMap) {
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        String perm = chapterPermMap.get(chapterId);
        boolean committed = ChapterCommitStatusEnum.COMMIT.getType().equals(chapter.getString("commitstatus"));
        boolean readOnly = committed || PermClassBaseHelper.isReadPerm(perm) || PermClassBaseHelper.isNoPerm(perm);
        if (committed) {
            tips.add(ResManager.loadKDString("章节已提交，只能查看。", "WebServiceHelper_0", "epm-far-business"));
        }
        JSONObject pageConfig = new JSONObject();
        pageConfig.put("id", chapter.getString("id"));
        pageConfig.put("docId", chapter.getString("id"));
        pageConfig.put("number", chapter.getString("number"));
        pageConfig.put("name", chapter.getString("name"));
        pageConfig.put("modelId", String.valueOf(dmModelId));
        pageConfig.put("readOnly", readOnly);
        JSONObject result = new JSONObject();
        result.put("type", DisclosureConstants.PropsDataType.DATA_INIT.toString());
        result.put("pageConfig", pageConfig);
        result.put("content", readContent(chapter));
        return result;
    }

    static Object readContent(DynamicObject chapter) {
        String url = chapter.getString("url");
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        JSONObject saved = JSON.parseObject(new String(DisclosureFileHelper.getFileBytes(url, false), StandardCharsets.UTF_8));
        return saved.containsKey("content") ? saved.get("content") : saved;
    }

    /**
     * 保存章节内容；已提交的章节不能保存
     */
    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String content) {
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        if (ChapterCommitStatusEnum.COMMIT.getType().equals(chapter.getString("commitstatus"))) {
            throw new KDBizException(ResManager.loadKDString("章节已提交，不能保存。", "WebServiceHelper_1", "epm-far-business"));
        }
        String url = DisclosureFileHelper.saveFile("chapter_" + chapterId + ".json", content.getBytes(StandardCharsets.UTF_8));
        chapter.set("url", url);
        chapter.set("modifier", RequestContext.get().getCurrUserId());
        chapter.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        return true;
    }

    public static void previewByUrl(IFormView view, String appId, Long dmModelId, ChapterPreviewResult previewResult) {
        DisclosurePageJumpHelper.preview(view, dmModelId, previewResult);
    }
}
