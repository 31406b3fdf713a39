/*
 * Backs an upload dialog. On confirm it takes the first file from the attachment panel and, when
 * the file's URL points at a temp file, moves it from the temporary file cache into attachment
 * storage. It then returns the name, the original path and a full ticketed URL to the parent view
 * and closes. The dialog reads formId and pkId from its show parameters and always uses "far" as
 * appId; these three values build the stored file path. The close button just closes the view
 * without returning data.
 */
package kd.epm.far.formplugin.faranalysis;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

public class AnalysisUploadImagePlugin extends AbstractBaseFormPlugin{

	private static final String BTN_CONFIRM = "btn_confirm";
	private static final String BTN_CLOSE = "btn_close";
	private static final String ATTACHMENT_PANEL = "attchment";
	/**
	 * Only URLs containing "tempfile" are uploaded; any other URL skips storage and is only given
	 * a ticket and made absolute. The returned map always holds fileName, filePath (the caller's
	 * value, unchanged by the upload) and url.
	 */
	public static Map<String,String> uploadTempFile(String url,String filePath,String fileName,Map fileNameData,String type){
    	Map<String,String> dataMap=new HashMap<>();
    	String appId =(String) fileNameData.get("appId");
    	String formId =(String) fileNameData.get("formId");
    	Object pkId = fileNameData.get("pkId");
    	String turl="";
    	if(url.contains("tempfile"))
    	{
    		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    		InputStream in =cache.getInputStream(url);
    		FileService service = FileServiceFactory.getAttachmentFileService();
    		FileItem fileItem=null;
    		String utf8FileName=fileName;
    		try {
				// The encoded name is only the FileItem display name; the storage path below is
				// built from the raw fileName. If encoding fails, the raw name is kept.
				utf8FileName = URLEncoder.encode(utf8FileName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				log.info(e.getMessage());
			}
            try {
            fileItem = new FileItem(utf8FileName,getAttachmentFileName(appId, formId, pkId, fileName),in);
            fileItem.setCreateNewFileWhenExists(false);
            turl=service.upload(fileItem);
            // The temp entry is removed only after upload returns, so a failed upload leaves it in
            // the cache; the stream is closed in either case.
            cache.remove(url);
            url=turl;
            } finally {
            try {in.close();} catch (IOException e) { log.info(e.getMessage());}
            }
    	}
    	dataMap.put("fileName", fileName);
    	dataMap.put("filePath", filePath);
    	url=AnalysisCommonOperateHelper.urlAddTicket(url);
    	String docUrl=UrlService.getAttachmentFullUrl(url);
    	dataMap.put("url", docUrl);
    	return dataMap;
    }
	 /**
     * 获取文档文件名
     */
    public static String getAttachmentFileName(String appId,String formId,Object pkId,String filename) {
        // Tenant and account come from the current request context, so the stored path is scoped
        // to that tenant and account.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        return FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, pkId, filename);
    }
	@Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_CONFIRM,BTN_CLOSE);
    }
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
    }
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        switch (key) {
        case BTN_CONFIRM: {
          confirm();
          break;
        }
        case BTN_CLOSE: {
        	getView().close();
          break;
        }
        default:
          break;
        }
      }
      private void confirm() {
    	  	Control attachmentControl=getView().getControl(ATTACHMENT_PANEL);
    	  	AttachmentPanel panel=(AttachmentPanel) attachmentControl;
    	  	List<Map<String, Object>> attachmentData =panel.getAttachmentData();
    	  	if (CollectionUtils.isEmpty(attachmentData)|| attachmentData.size()==0) {
    			getView().showTipNotification(ResManager.loadKDString("请上传文件","AnalysisUploadImagePlugin_0","epm-far-formplugin",new Object[0]));
    			return;
    		}
    	  	String formId=(String)getView().getFormShowParameter().getCustomParam("formId");
    	  	String pkId=(String)getView().getFormShowParameter().getCustomParam("pkId");
    	  	// Only the first attachment is used; any further uploaded files are ignored.
    	  	String url=(String)attachmentData.get(0).get("url");
    	  	String fileName=(String)attachmentData.get(0).get("name");
    	  	String type=(String)attachmentData.get(0).get("type");
    	  	Map<String,Object> filePathDataMap=new HashMap<>(4);
    	  	filePathDataMap.put("appId", "far");
    	  	filePathDataMap.put("formId", formId);
    	  	filePathDataMap.put("pkId", pkId);
    	  	// The attachment URL is passed as both url and filePath, so filePath in the result
    	  	// keeps the pre-upload temp URL while url holds the stored one.
    	  	Map<String,String> uploaDataMap=uploadTempFile(url, url, fileName, filePathDataMap, type);
    	  	returnDataToParent(uploaDataMap);
  			getView().close();
      }
}
