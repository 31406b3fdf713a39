/*
 * Drives an import start dialog: it checks that a file was uploaded and a match rule chosen, then
 * replaces itself with the fidm_importing form carrying the import parameters. Both the OK and
 * preview buttons go through importData, and preview only adds a dry-run flag. Most parameters are
 * copied from this dialog's own custom params. The parent page id and close callback are passed
 * on, so the caller's callback fires when the import page closes.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Operations;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.ImportStartPlugin;

import org.apache.commons.lang.StringUtils;

public class FidmBatchImportStartPlugin extends ImportStartPlugin {

    /**
     * Does not call super.initialize(); it registers the four click listeners and the upload
     * listener itself.
     */
    public void initialize() {
        this.addClickListeners(new String[]{"btnok", "btndownload", "btnresetfile", "btnpreview"});
        Image label=(Image)this.getControl("btnupload");
        label.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view=getView();
        view.getFormShowParameter();
        // The preview button is hidden on every open, so the dry-run path is normally not
        // reachable from the page.
        getView().setVisible(false,"btnpreview");
    }

    public void click(EventObject evt) {
        String eventKey = ((Control)evt.getSource()).getKey();
        // Keys are compared case-insensitively; other keys such as btndownload and btnresetfile go
        // to the parent handler.
        if ("btnok".equalsIgnoreCase(eventKey)) {
            this.importData(false);
        } else if ("btnpreview".equalsIgnoreCase(eventKey)) {
            this.importData(true);
        } else {
            super.click(evt);
        }

    }

    private void importData(boolean isDryRun) {
        String url = (String)this.getModel().getValue("filepath");
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作", "ImportStartPlugin_0", "epm-far-formplugin", new Object[0]));
        } else if (!Objects.equals("new", this.getModel().getValue("importtype")) && Objects.isNull(this.getModel().getValue("keyfields"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择匹配规则", "ImportStartPlugin_1", "epm-far-formplugin", new Object[0]));
        } else {
            this.importData(url, isDryRun);
        }
    }

    private void importData(String url, boolean isDryRun) {
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        String billFormId = (String)showParam.getCustomParam("BillFormId");
        String listName = (String)showParam.getCustomParam("ListName");
        String serviceAppId = view.getFormShowParameter().getServiceAppId();
        String checkRightAppId = (String)showParam.getCustomParam("CheckRightAppId");
        // The entity's operations are looked up from the bill form's config so that its save
        // operation key can be passed as OpSave.
        Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fidm_importing");
        // InCurrentForm shows the importing page in place of this dialog.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        Map<String, Object> params = new HashMap(16);
        String importType = (String)this.getModel().getValue("importtype");
        params.put("Type", importType);
        if (!Objects.equals("new", importType)) {
            params.put("KeyFields", this.getModel().getValue("keyfields"));
        }

        params.put("IsDryRunPattern", isDryRun);
        params.put("ServiceAppId", serviceAppId);
        params.put("CheckRightAppId", checkRightAppId);
        params.put("RealPermissionEntityId", showParam.getCustomParam("RealPermissionEntityId"));
        params.put("BillFormId", billFormId);
        params.put("ListName", listName);
        params.put("OpSave", ops.getSave());
        params.put("Url", url);
        params.put("ImportPlugin", this.getImportPlugin(showParam));
        //传入bcm的体系id
        params.put("BcmModelId",showParam.getCustomParam("modelid"));
        //fidm下用户自定义属性导入
        String who= (String)showParam.getCustomParam("fromUserDefinedPropertyImport");
        // Any non-empty value sets the flag to the fixed string "userDefinedPropertyImport".
        if(StringUtils.isNotEmpty(who)){
            params.put("fromUserDefinedPropertyImport", "userDefinedPropertyImport");
        }
        params.put("OperateKey",showParam.getCustomParam("OperateKey"));
        showParameter.setCustomParams(params);
        showParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
        showParameter.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
        view.showForm(showParameter);
    }

    private String getImportPlugin(FormShowParameter showParam) {
        // An explicit ImportPlugin param wins; otherwise the ClassName of the first entry whose
        // Enabled is Boolean.TRUE is used, and if none qualifies the blank value is returned.
        String pluginName = (String)showParam.getCustomParam("ImportPlugin");
        if (StringUtils.isBlank(pluginName)) {
            List<Map<String, Object>> plugins = (List)showParam.getCustomParam("plugins");
            if (plugins != null) {
                Iterator iterator = plugins.iterator();

                while(iterator.hasNext()) {
                    Map<String, Object> p = (Map)iterator.next();
                    if (Boolean.TRUE.equals(p.get("Enabled"))) {
                        return (String)p.get("ClassName");
                    }
                }
            }
        }

        return pluginName;
    }
}
