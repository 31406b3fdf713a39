/*
 * Reads an uploaded file's content into form text fields when the get-XML button is clicked. The
 * click handler dispatches to confirm, which takes the attachment panel's first attachment,
 * fetches its bytes by URL, parses them with ExcelDemoHelper.openXML into key/value pairs, and
 * writes each value into the field named "txt" plus its key.
 */
package kd.epm.far.formplugin.disclosure.other;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.excel.ExcelDemoHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class WordTestPlugin extends AbstractBaseFormPlugin {
    private static final String BTNGETXML = "btngetxml";
    private static final String ATTACHMENT_PANEL = "attachmentfield";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTNGETXML);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);



    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key =((Control)evt.getSource()).getKey();
        switch (key){
            case BTNGETXML:
                confirm();
                break;
            default:
                break;

        }
    }

    /**
     * Stops with a tip notification when the panel holds no attachment; otherwise only the first
     * attachment is read, even if several were uploaded.
     */
    private void confirm() {
        Control attachmentControl = getView().getControl(ATTACHMENT_PANEL);
        AttachmentPanel panel = (AttachmentPanel) attachmentControl;
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        if (CollectionUtils.isEmpty(attachmentData) || attachmentData.size()==0){
            getView().showTipNotification((ResManager.loadKDString("请上传文件", "AnalysisUploadImagePlugin_0", "epm-far-formplugin", new Object[0])));
            return;
        }

        //导入文件
        Map<String, Object> item = attachmentData.get(0);
        String url = (String)item.get("url");
        byte[] fileDatas = DisclosureFileHelper.getFileBytes(url,true);
        Map<String,String> data = ExcelDemoHelper.openXML(fileDatas);

        // Each parsed key is turned into a field key by prefixing "txt", so a key "1" sets field
        // "txt1"; fields are written in the iteration order of the map returned by openXML.
        for (Map.Entry<String,String> item1:data.entrySet()){
            getModel().setValue("txt"+item1.getKey(),item1.getValue());
        }

        getView().showSuccessNotification("get xml success");
        return;
    }
}
