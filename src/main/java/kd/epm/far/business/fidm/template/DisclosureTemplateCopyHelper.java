/*
 * Copies a report template by handing the template's id and the template copy type to the general
 * copy helper, which does the copy and returns its result.
 */
package kd.epm.far.business.fidm.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;

/**
 * 报告模板复制（连同章节）
 */
public class DisclosureTemplateCopyHelper {

    /**
     * Only the template's "id" is read, so template must be non-null; newNumber and newName are
     * passed through unchanged.
     */
    public static CopyFormResult copyTempalte(DynamicObject template, String newNumber, String newName) {
        CopyFormParam param = new CopyFormParam();
        param.setType(DisclosureCopyEnum.Template.getType());
        param.setSoucreId(template.getLong("id"));
        return GeneralCopyHepler.copyData(param, newNumber, newName);
    }
}
