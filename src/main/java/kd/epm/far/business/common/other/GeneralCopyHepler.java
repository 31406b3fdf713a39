/*
 * Copies a variable or template record under a new number and name chosen in the fidm_data_copy
 * modal window. The first openWindow loads the source, prepares a CopyFormParam with suggested
 * values and opens the window; on confirmation copyData validates the input against the source's
 * model, clones the record and saves it. For templates the chapters are cloned and repointed to
 * the new template inside the same transaction, and stamp refreshes creator and time fields on
 * every clone.
 */
package kd.epm.far.business.common.other;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;

/**
 * 通用复制：复制窗口（fidm_data_copy）中输入新编码、名称后复制变量或模板（连同其章节）
 */
public class GeneralCopyHepler {

    private static final String FORM_ID = "fidm_data_copy";
    /**
     * Applies to the trimmed number and name alike, matching the 50-character limit in the error
     * text.
     */
    private static final int MAX_LENGTH = 50;

    /**
     * 复制窗口的初始编码、名称为来源的编码、名称加 copy
     */
    public static void openWindow(IFormView view, IFormPlugin plugin, Long dmModelId, DisclosureCopyEnum type,
                                  Long sourceId, String title) {
        DynamicObject source = QueryServiceHelper.queryOne(type.getEntity(), "id,number,name",
                new QFilter[]{new QFilter("id", "=", sourceId)});
        if (source == null) {
            throw new KDBizException(getNotExistMessage());
        }
        CopyFormParam param = new CopyFormParam();
        param.setDmModelId(dmModelId);
        param.setType(type.getType());
        param.setSoucreId(sourceId);
        // The suggestions are the source values with copy appended, so T01 becomes T01copy; they
        // are not length-checked here because copyData validates whatever the user submits.
        param.setInitNumber(source.getString("number").concat("copy"));
        param.setInitName(source.getString("name").concat("copy"));
        openWindow(view, plugin, title, param);
    }

    public static void openWindow(IFormView view, IFormPlugin plugin, String title, CopyFormParam param) {
        FormShowParameter showParameter = DisclosureFormHelper.createFormParam(param);
        showParameter.setFormId(FORM_ID);
        showParameter.setCaption(title);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback action id is the form id, so the plugin's close handler can tell this
        // window's result apart from others it opens.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, FORM_ID));
        view.showForm(showParameter);
    }

    /**
     * 按新编码、名称复制来源数据；编码在体系内须唯一
     */
    public static CopyFormResult copyData(CopyFormParam input, String newNumber, String newName) {
        DisclosureCopyEnum type = DisclosureCopyEnum.getByType(input.getType());
        // An unrecognized type string returns null instead of throwing, so callers must handle a
        // null result.
        if (type == null) {
            return null;
        }
        // Trimming first means input of only spaces fails the empty check, and the length limit
        // counts characters after trimming.
        newNumber = newNumber == null ? "" : newNumber.trim();
        newName = newName == null ? "" : newName.trim();
        if (newNumber.isEmpty() || newName.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请输入编码和名称。", "GeneralCopyHepler_0", "epm-far-business"));
        }
        if (newNumber.length() > MAX_LENGTH || newName.length() > MAX_LENGTH) {
            throw new KDBizException(ResManager.loadKDString("编码和名称不能超过50个字符。", "GeneralCopyHepler_1", "epm-far-business"));
        }
        // The full source record is loaded because every field is cloned into the copy.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(input.getSoucreId(), type.getEntity());
        if (source == null) {
            throw new KDBizException(getNotExistMessage());
        }
        // Uniqueness is checked within the source's own model, read from model.id, rather than
        // against the dmModelId carried in the parameter.
        QFilter sameNumber = new QFilter("model", "=", source.getLong("model.id")).and(new QFilter("number", "=", newNumber));
        if (QueryServiceHelper.exists(type.getEntity(), new QFilter[]{sameNumber})) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码“%s”已存在，请修改。", "GeneralCopyHepler_2", "epm-far-business"), newNumber));
        }
        CloneUtils cloneUtils = new CloneUtils(false, true);
        DynamicObject copy = (DynamicObject) cloneUtils.clone(source);
        copy.set("number", newNumber);
        copy.set("name", newName);
        stamp(copy);
        // A copied template is saved with status 0 whatever the source's status was.
        if (type == DisclosureCopyEnum.Template) {
            copy.set("status", "0");
        }
        // The copy and its chapters are saved in one transaction: a failure in either marks it for
        // rollback and is rethrown, so no template copy is left without its chapters.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{copy});
                if (type == DisclosureCopyEnum.Template) {
                    copyChapters(cloneUtils, source.getLong("id"), copy.getLong("id"));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        CopyFormResult result = new CopyFormResult();
        result.setType(type.getType());
        result.setNewId(copy.getLong("id"));
        result.setNewNumber(newNumber);
        result.setNewName(newName);
        return result;
    }

    private static void copyChapters(CloneUtils cloneUtils, long oldTemplateId, long newTemplateId) {
        // All chapter fields are loaded so each clone carries the whole chapter before it is
        // repointed to the new template and stamped.
        DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter", "*",
                new QFilter[]{new QFilter("template", "=", oldTemplateId)});
        List<DynamicObject> copies = new ArrayList<>(chapters.length);
        for (DynamicObject chapter : chapters) {
            DynamicObject copy = (DynamicObject) cloneUtils.clone(chapter);
            copy.set("template", newTemplateId);
            stamp(copy);
            copies.add(copy);
        }
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies);
        }
    }

    /**
     * Uses one timestamp for both time fields and the current user for both user fields, and sets
     * only fields the entity type defines, so entities lacking them are left alone.
     */
    private static void stamp(DynamicObject copy) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (String field : new String[]{"creator", "modifier"}) {
            if (copy.getDataEntityType().getProperties().containsKey(field)) {
                copy.set(field, userId);
            }
        }
        for (String field : new String[]{"createtime", "modifytime"}) {
            if (copy.getDataEntityType().getProperties().containsKey(field)) {
                copy.set(field, now);
            }
        }
    }

    private static String getNotExistMessage() {
        return ResManager.loadKDString("复制的数据不存在。", "GeneralCopyHepler_3", "epm-far-business");
    }
}
