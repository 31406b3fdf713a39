/*
 * Drives a form that saves a chapter into the disclosure chapter repository. When the form opens,
 * it limits the permission-class and group pickers to the current model. It pre-fills number and
 * name from the chapter given by oldChapterId, or fills number, name, group, permission class and
 * description from the chapter given by chapterId. For an existing chapter, the save button is
 * turned off when the user has no permission or only read permission. On save, the form values and
 * the passed ids go into a ChapterSaveInput for ChapterRepositoryHelper.save; on success the
 * result data goes back to the parent and the form closes.
 */
package kd.epm.far.formplugin.disclosure.chapter;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.chapter.ChapterRepositoryHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.chapter.dto.ChapterSaveInput;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassChapterRepositoryHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

public class ChapterRepositoryPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, IBillPlugin {
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String GROUP = "group";
    private static final String DESCRIPTION = "description";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";
    private static final String PARAM_CHAPTER_ID = "chapterId";
    private static final String PARAM_OLDCHAPTER_ID = "oldChapterId";
    private static final String BTN_CLOSE = "btn_close";
    private static final String BTN_SAVE = "btn_save";

    @Override
    protected IDataModel getModel() {
        return super.getModel();
    }

    @Override
    public void registerListener(EventObject e) {

        // The model id comes from the "dmmodelid" custom parameter first; if that is absent and
        // the form's "model" field holds a row, that row's id is used instead. With neither, the
        // permission-class picker gets no model filter.
        Long modelId = getParamModelId();
        if(modelId == null && getModel().getValue("model") instanceof DynamicObject) {
            modelId = ((DynamicObject)getModel().getValue("model")).getLong("id");
        }

        if (Objects.nonNull(modelId)) {
            PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERMCLASS), modelId, FIDMMODEL, ApplicationTypeEnum.FIDM.getAppnum());
        }

        // The group control may be absent from the form layout; in that case no catalog filter is
        // attached.
        BasedataEdit datasetBaseGroup = (BasedataEdit) this.getControl(GROUP);
        if (datasetBaseGroup != null) {
            datasetBaseGroup.addBeforeF7SelectListener(this);
        }

        addClickListeners(BTN_CLOSE, BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The catalog root is fetched or created for the model and used as the default group; a
        // chapter loaded by chapterId below replaces it.
        DynamicObject root = DisclosureChapterHelper.getAndCreateChapterCatalogRoot(getModelId());
        if (root != null) {
            setValue(GROUP, root.getLong("id"));
        }

        String number = "";
        String name = "";

        // oldChapterId supplies only number and name, so the group, permission class and
        // description keep their defaults.
        Long oldChapterId = (Long)this.getFormCustomParam(PARAM_OLDCHAPTER_ID);
        if (Objects.nonNull(oldChapterId)) {
            DynamicObject chapterDyn = DisclosureChapterHelper.getChapterInfo(oldChapterId);
            number = chapterDyn.getString("number");
            name = chapterDyn.getString("name");
        }

        // This runs after the oldChapterId block, so when both ids are passed, chapterId's number
        // and name win and it also fills permission class, group and description from
        // fidm_chapter.
        Long chapterId = (Long)this.getFormCustomParam(PARAM_CHAPTER_ID);
        if (Objects.nonNull(chapterId)) {
            DynamicObject chapterDyn =  BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
            number = chapterDyn.getString("number");
            name = chapterDyn.getString("name");
            setValue(PERMCLASS, chapterDyn.getLong("permclass.id"));
            setValue(GROUP, chapterDyn.getLong("group.id"));
            setValue(DESCRIPTION, chapterDyn.get(DESCRIPTION));
        }

        // When neither id is passed, number and name are set to empty strings.
        setValue(NUMBER, number);
        setValue(NAME, name);

        initSaveButton(chapterId);

    }

    private Long getParamModelId() {
        return TypeUtils.convertToLong(this.getFormCustomParam("dmmodelid"));
    }

    /**
     * Checks the user's permission on the chapter only when LongUtil.isvalidLong accepts the id; a
     * no-permission or read-only result disables btn_save, and any other result leaves it as it
     * was.
     */
    private void initSaveButton(Long chapterId) {
        //修改权限
        if (LongUtil.isvalidLong(chapterId)) {
            String perm = PermClassChapterRepositoryHelper.getChapterRepositoryPerm(getModelId(), chapterId);
            if (PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
                getView().setEnable(false, BTN_SAVE);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_SAVE.equals(key)) {
            save();
        } else if (BTN_CLOSE.equals(key)) {
            getView().close();
        }
    }

    private void save() {
        // The ids are read again from the raw custom parameters, while catalog and permission
        // class come from the picker rows and are null when a picker is empty; WEB is always the
        // save word type here.
        ChapterSaveInput input  = new ChapterSaveInput();
        input.setDmModelId(TypeUtils.convertToLong(this.getFormCustomParam("dmmodelid")));
        input.setChapterId(TypeUtils.convertToLong(this.getFormCustomParam(PARAM_CHAPTER_ID)));
        input.setOldChapterId(TypeUtils.convertToLong(this.getFormCustomParam(PARAM_OLDCHAPTER_ID)));

        input.setCatalogId(getIdFromDynamic((DynamicObject)getModel().getValue(GROUP), "id"));
        input.setDescription(getModel().getValue(DESCRIPTION));
        input.setNumber(TypeUtils.convertToString(getModel().getValue(NUMBER)));
        input.setName(getModel().getValue(NAME));
        input.setPermClassId(getIdFromDynamic((DynamicObject)getModel().getValue(PERMCLASS), "id"));
        input.setSaveWordType(OpenWordEnum.WEB);

        // On failure only the message is shown: the form stays open and nothing is returned to the
        // parent.
        ResultInfo resultInfo = ChapterRepositoryHelper.save(input);
        if (!resultInfo.isSuccess()) {
            getView().showTipNotification(resultInfo.getMessage());
            return;
        }

        returnDataToParent(resultInfo.getData());
        getView().close();
    }

    /**
     * Null-safe id read used for the optional picker values in save.
     */
    private Long getIdFromDynamic(DynamicObject dy, String propertyName) {
        if(dy == null) {
            return null;
        }
        return dy.getLong(propertyName);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the group picker is filtered; both its list and its tree are limited to catalogs
        // that the write-permission filter allows for the model.
        if (GROUP.equals(key) ) {
            Long modelId = getParamModelId();
            evt.setCustomQFilters(PermClassChapterRepositoryHelper.getChapterRepositoryCatalogdWritePermFilter(modelId));
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            fsp.getTreeFilterParameter().setQFilters(PermClassChapterRepositoryHelper.getChapterRepositoryCatalogdWritePermFilter(modelId));
        }
    }
}
