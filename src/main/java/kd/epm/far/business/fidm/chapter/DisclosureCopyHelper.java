/*
 * Copies disclosure data. A global variable is copied through the general copy helper, using a
 * copy parameter typed as a variable. A chapter imported from the chapter library gets its own
 * copy of the source chapter's content file, and that copy is saved on the target chapter.
 */
package kd.epm.far.business.fidm.chapter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;

/**
 * 披露数据的复制
 */
public class DisclosureCopyHelper {

    /**
     * 复制全局变量（连同枚举项），新变量用给定的编码、名称
     */
    public static void copyVariable(Long variableId, String newNumber, String newName) {
        CopyFormParam param = new CopyFormParam();
        param.setType(DisclosureCopyEnum.Variable.getType());
        param.setSoucreId(variableId);
        GeneralCopyHepler.copyData(param, newNumber, newName);
    }

    /**
     * 从章节库导入的章节：复制来源章节的内容
     */
    public static void copyChapter(long sourceChapterId, Long chapterId) {
        // This lookup passes false as a second argument, unlike the single-argument lookup of the
        // target below. A missing source, or a source with no content url, leaves the target
        // chapter untouched.
        DynamicObject source = DisclosureChapterHelper.getChapter(sourceChapterId, false);
        if (source == null || StringUtils.isEmpty(source.getString("url"))) {
            return;
        }
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        // The copied file is named after the target chapter's number plus .json, so number C01
        // gives C01.json, and the returned url replaces the chapter's url before saving.
        chapter.set("url", DisclosureFileHelper.copyFile(source.getString("url"), chapter.getString("number") + ".json"));
        SaveServiceHelper.save(new DynamicObject[]{chapter});
    }
}
