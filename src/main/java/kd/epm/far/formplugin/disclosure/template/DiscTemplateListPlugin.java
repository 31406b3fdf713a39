/*
 * Drives the disclosure template list page, where a catalog tree filters a bill list of
 * fidm_template records by the current model, the focused catalog and the user's permissions, and
 * toolbar items act on the selected rows. Setup runs in initialize, registerListener and
 * afterCreateNewData, which resolve the model id, ensure a root catalog exists and cache the id
 * under KEY_MODEL_ID in the page cache for later form parameters. Actions that need user input
 * open modal forms or confirm boxes, and their answers come back through closedCallBack and
 * confirmCallBack, keyed by action or callback id. During list rendering, each template's
 * open-document type is fetched in a before-package step, kept in the page cache, and written into
 * each row as it is packaged.
 */
package kd.epm.far.formplugin.disclosure.template;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewSelectHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.business.fidm.report.dto.GenerateFormInput;
import kd.epm.far.business.fidm.report.dto.GenerateFormResult;
import kd.epm.far.business.fidm.report.dto.GenerateResult;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.GenerateTaskInput;
import kd.epm.far.business.fidm.task.dto.GenerateTaskResult;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.task.dto.PreviewTaskResult;
import kd.epm.far.business.fidm.template.DisclosureTemplateCopyHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.template.TemplateCatalogHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.AppUtils;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Inherits the tree and focus helpers called throughout, such as getFocusCataLog,
 * isCataLogReadOnly, getTreeList and setButtonEnable.
 */
public class DiscTemplateListPlugin extends AbstractDiscTemplateTreePlugin {

	/**
	 * Control key of the bill list; every lookup of the list control goes through it.
	 */
	private static final String BILL_LIST_AP = "billlistap";
	/**
	 * Model field holding the include-child-catalogs flag; changing it re-filters the list, and
	 * getCatalogqFilter reads it to decide whether subcatalogs count.
	 */
	private static final String TREE_CHECK_BOX = "treecheckbox";
	/**
	 * Template property matched against catalog ids when the list is filtered.
	 */
	private static final String TEMPLATE_CATALOG = "templatecatalog";
	
	/**
	 * Model field holding the selected model; its key is also what getModelSign returns.
	 */
	private static final String CTL_MODEL = "modelbd";

	/**
	 * callBackId for del
	 */
	private static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";
	/**
	 * callbackid_copytempalte_confirm
	 */	
	private static final String CALLBACKID_COPYTEMPALTE_COMFIRM = "copyTempalte_comfirm";
	/**
	 * Per-instance copy of the template-to-word-type map read from the page cache; once it holds
	 * entries, getTemplateWordTypes returns it without rereading the cache.
	 */
	private Map<Long,String> realWordTypesMap = new HashMap<>(1);

	/**
	 * Resets the app id before the base setup, then binds the list to the business entity and
	 * routes its hyperlink clicks to hyperLinkClick.
	 */
	@Override
	public void initialize() {		
	    DisclosureFormHelper.resetAppId(getView());   //重置formShowParameter中AppId
		super.initialize();
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		billList.setBillFormId(this.getBizEntityNumber());
		
		// 超链接打开单据详情页
		billList.addHyperClickListener(this::hyperLinkClick);
	}

	/**
	 * Registers this plugin for row clicks so that listRowClick can toggle the buttons by
	 * permission.
	 */
	@Override
	public void registerListener(EventObject e) {
	    DisclosureFormHelper.resetAppId(getView());   //重置formShowParameter中AppId
		super.registerListener(e);
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		billList.addListRowClickListener(this);// 列表行点击
	}

	/**
	 * Page-load order: toolbar visibility, root catalog for the model, model field and
	 * KEY_MODEL_ID cache, then a tree and list refresh with no focused node. The id must be cached
	 * here because bar_add and bar_uploadtemplate read it back with Long.valueOf, which throws if
	 * the entry was never written.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
	    DisclosureFormHelper.resetAppId(getView());   //重置formShowParameter中AppId
	    super.afterCreateNewData(e);		
	    setBtnVisable();
	    Long dmModelId = this.getDMModelId();
		//增加根节点
	    addCatalogRoot(dmModelId);
		this.getModel().setValue(CTL_MODEL, dmModelId);
		this.getPageCache().put("KEY_MODEL_ID", dmModelId.toString());
		// 刷新左侧节点
		this.refreshTreeAndList(null);
		DMConfigServiceHelper.repair();
	}	
	
	/**
	 * Acts only after validator passes. Toggling the child-catalog checkbox just re-filters the
	 * list. Changing the model re-caches its id, ensures its root catalog and rebuilds both tree
	 * and list.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		if(!validator()){  //检测模型
            return;
        }
		
		String key = e.getProperty().getName();
		
		if(key.equals(TREE_CHECK_BOX))
		{
			refreshBillList();
		}
		else if(key.equals(CTL_MODEL))
		{
			DynamicObject newValue =  (DynamicObject)e.getChangeSet()[0].getNewValue();
			DynamicObject oldValue =  (DynamicObject)e.getChangeSet()[0].getOldValue();
			// When both values have the same primary key nothing really changed, so the rebuild is
			// skipped; a null on either side, such as a first pick, still falls through to the
			// rebuild.
			if(newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue()))
            {
                return;
            }
			this.getPageCache().put("KEY_MODEL_ID", this.getDMModelId().toString());
			addCatalogRoot(this.getDMModelId());
			// 刷新左侧节点
			this.refreshTreeAndList(null);
		}
	}

    /**
     * 根据应用展示按钮
     */
	private void setBtnVisable(){
        // Report apps show the generate-report button and hide publish, and other apps get the
        // reverse, so exactly one of the two is visible.
        if(AppUtils.isFidmReport(this.getBizAppId())){
        	this.getView().setVisible(false, "bar_publish");
        	this.getView().setVisible(true, "bar_generatereport");
        }else{
        	this.getView().setVisible(true, "bar_publish");
        	this.getView().setVisible(false, "bar_generatereport");
        }
    }
	
	/**
	 * Ensures the template-catalog root exists for the model; it is called on load and on each
	 * model change.
	 */
	private void addCatalogRoot(Long dmModelId)
	{
		TemplateCatalogHelper.addCatalogRoot(dmModelId,DiscTemplateCatalogTypeEnum.TMPL_CATALOG);
	}

	/**
	 * Dispatches toolbar items after validator passes. Items that create templates need a focused
	 * catalog, and items that act on one template require exactly one selected row.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

        if(!validator()){  //检测模型
            return;
        }
		// 获取点击的按钮标识key值
		String key = evt.getItemKey();
		// Focused catalog id as a string, or null when no node is focused; bar_add and
		// bar_uploadtemplate both stop with a tip in that case.
		String catelogId = this.getFocusCataLog();
		
		
		// 根据key值进行业务流程
		switch(key) {
		case "bar_add":
			if(catelogId == null)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请选择模板分类后再操作。","DiscTemplateListPlugin_2", "epm-far-formplugin", new Object[0]));
			}
			else
			{
				Map<String, Object> params = new HashMap<>();
				// The model id comes from the page cache filled on load or on a model change, not
				// from the model field.
				params.put("modelId", Long.valueOf(this.getPageCache().get("KEY_MODEL_ID")));
				params.put("templateCatalogId", Long.valueOf(catelogId));
				
				// The caption defaults to the template wording and switches to the board wording
				// when the app is not the report app.
				String title = ResManager.loadKDString("新增模板", "DiscTemplateListPlugin_3", "epm-far-formplugin", new Object[0]);
		        if(!AppUtils.isFidmReport(this.getBizAppId())){
		             title = ResManager.loadKDString("新增看板", "DiscTemplateListPlugin_25", "epm-far-formplugin", new Object[0]);
		        }
				this.openFormPage("fidm_template", title, params);
			}
			break;
		case "bar_uploadtemplate":
			// Permission is checked as for bar_add, then the same fidm_template form opens with
			// isUploadTemplateFile set to "1".
			checkPerm("bar_add");
			if(catelogId == null)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请选择模板分类后再操作。","DiscTemplateListPlugin_2", "epm-far-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> params = new HashMap<>();
			params.put("modelId", Long.valueOf(this.getPageCache().get("KEY_MODEL_ID")));
			params.put("templateCatalogId", Long.valueOf(catelogId));
			params.put("isUploadTemplateFile","1");
			
			String title = ResManager.loadKDString("新增模板", "DiscTemplateListPlugin_3", "epm-far-formplugin", new Object[0]);
			if(!AppUtils.isFidmReport(this.getBizAppId())){
			     title = ResManager.loadKDString("新增看板", "DiscTemplateListPlugin_25", "epm-far-formplugin", new Object[0]);
			}
			this.openFormPage("fidm_template", title, params);
			break;
		case "bar_delete":
			actionDelete();
			break;
		case "bar_copy":
			copyTempalte();
			break;
		case "bar_enable":
			// 启用
			setStatus(true);
			break;
		case "bar_disable":
			// 禁用
			setStatus(false);
			break;
		case "bar_preview" :
		    // Preview needs exactly one selected row whose template already has chapters.
		    // getSelectedIds has already shown a tip when nothing is selected, so that case just
		    // returns.
		    Object[] selectedIds0 = getSelectedIds();
            if (selectedIds0 == null || selectedIds0.length == 0) {
                return;
            }
		    if(selectedIds0.length != 1){
		        this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateListPlugin_34", "epm-far-formplugin", new Object[0]));
		        return;
		    }
		    String previewMsg = ResManager.loadKDString("请先进入模板编辑页面，新增章节后再进行预览。", "DiscTemplateListPlugin_19", "epm-far-formplugin", new Object[0]);
            if(!checkHaveChapterIds(previewMsg)){
                return;
            }
			if(selectedIds0 != null && selectedIds0.length > 0) {
                //页面跳转至预览选择页面                      
			    DisclosurePreviewSelectHelper.openByTemplate(this,this.getView(),getDMModelId(),LongUtil.toLong(selectedIds0[0]));
			}
			break;
		case "bar_generatereport":
			generatereport();
			break;
		case "bar_refresh" :
			// Refresh keeps the currently focused catalog rather than resetting to none, as
			// happens on load.
			this.refreshTreeAndList(this.getFocusCataLog());
			break;
		case "bar_baseinfo" :
		    modifyBaseInfo();
		    break;
		default:
			break;
		}
	}
	
	/**
	 * Opens the modal generate form for one enabled template that has chapters. The form id
	 * doubles as the action id, so the answer returns to closedCallBack under
	 * fidm_report_generate.
	 */
	private void generatereport(){
        Object[] selectedIds = getSelectedIds();
        if(selectedIds == null){
            return;
        }
        if(selectedIds.length !=1 ){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。","DiscTemplateListPlugin_34", "epm-far-formplugin", new Object[0]));
            return;
        }
        Long templateId =  LongUtil.toLong(selectedIds[0]);
        // Only the status field is loaded; a false value means the template is disabled, and
        // generation stops with a tip.
        DynamicObject tmpl = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template", "status");
        boolean status = tmpl.getBoolean("status");
        if(status) {
            String generateMsg = ResManager.loadKDString("请先进入模板编辑页面，新增章节后再生成报告。","DiscTemplateListPlugin_20", "epm-far-formplugin", new Object[0]);
            if(!checkHaveChapterIds(generateMsg)){
                return;
            }
            String formId = "fidm_report_generate";
            String caption0=  ResManager.loadKDString("生成报告", "DiscTemplateListPlugin_8", "epm-far-formplugin", new Object[0]);
            
            // The generate input carries the model id, the template id and the operation type
            // "generate", and DisclosureFormHelper builds the form parameters from it.
            GenerateFormInput formInput = new GenerateFormInput();
            formInput.setDmModelId(this.getModelId());
            formInput.setTemplateId(templateId);
            formInput.setOperType("generate");
            
            FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(formInput);
            formShowParameter.setFormId(formId);
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCaption(caption0);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
            this.getView().showForm(formShowParameter);

        }else{
          this.getView().showTipNotification(ResManager.loadKDString("该模板已禁用，请先启用。","DiscTemplateListPlugin_9", "epm-far-formplugin", new Object[0]));
        }
	}
	
    /**
     * Opens the template form in edit mode for the one selected row, passing its id both as the
     * primary key and as templateId. A non-null return under fidm_tmpl_modifyBaseInfo refreshes
     * the list.
     */
    private void modifyBaseInfo()
    {
        Object[] selectedIds = getSelectedIds();
        if (selectedIds == null || selectedIds.length <= 0) {
            return;
        }
        // 非单行不能修改
        if (selectedIds.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行。","DiscTemplateListPlugin_34", "epm-far-formplugin", new Object[0]));
            return;
        }
        Object templateID = selectedIds[0];
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fidm_template");
        param.setCaption(ResManager.loadKDString("基本信息", "DiscTemplateListPlugin_28", "epm-far-formplugin", new Object[0]));
        param.setPkId(templateID);
        param.setCustomParam("templateId", templateID);
        param.setStatus(OperationStatus.EDIT); 
        param.setCloseCallBack(new CloseCallBack(this, "fidm_tmpl_modifyBaseInfo")); 
        this.getView().showForm(param); 
    }		
	
	/**
	 * Disables the toolbar buttons when the focused catalog is read-only and enables them
	 * otherwise, including when no node is focused.
	 */
	@Override
    protected void refreshControl()
    {
        // 根据目录分类，控制
        String nodeId = this.getFocusCataLog();
        if(!StringUtils.isEmpty(nodeId) && isCataLogReadOnly(nodeId))
        {
            this.setButtonEnable(false);
        }
        else
        {
            this.setButtonEnable(true);
        }
    }   
    
    /**
     * Returns true only when at least one fidm_chapter row references the first selected template;
     * otherwise shows msg. With no selection, getSelectedIds has already shown its own tip and
     * false is returned without msg.
     */
    private boolean checkHaveChapterIds(String msg) {
        Object[] selectedIds = getSelectedIds();
        if(selectedIds != null && selectedIds.length > 0){
            boolean exists = QueryServiceHelper.exists("fidm_chapter", new QFilter("template","=",selectedIds[0]).toArray());
            if(exists){
                return true;
            }else{
                this.getView().showTipNotification(msg);
            }
        }
        return false;
    }

    /**
     * Re-evaluates the button state on each row click, but only inside a writable catalog; in a
     * read-only catalog the state set by refreshControl is left alone.
     */
    @Override
	public void listRowClick(ListRowClickEvent evt) {
    	super.listRowClick(evt);
    	
    	BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
	
    	String nodeId = this.getFocusCataLog();
		boolean cateLogReadOnly = this.isCataLogReadOnly(nodeId);
		
		if(billList.getSelectedRows().size()>0 && !cateLogReadOnly) //有选中行时控制
		{
			// 选中的是 主表
			Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
			
			// 检测权限
			Map<Long, String> tempaltePermMap = PermClassTemplateHelper.getTemplatePermMap(this.getDMModelId(),TypeUtils.convertValueToLongList(selectNodeIds));
			boolean isWrite = true;
			for(Map.Entry<Long, String> cateEntry : tempaltePermMap.entrySet())
			{				
				// 无权限或者只读
		        if(PermClassBaseHelper.isNoPerm(cateEntry.getValue())
		                || PermClassBaseHelper.isReadPerm(cateEntry.getValue()) )
		        {	      
		        	isWrite = false;
		        	break;
		        }		
			}
			
			if (isWrite) {
				setButtonEnable(true);
			} else {
				setButtonEnable(false);
			}
		}
		else if (billList.getSelectedRows().size() == 0 && !cateLogReadOnly) {// 取消行选择
	        	  setButtonEnable(true);
	        }
    }

	

	// 复制报告模板
	private void copyTempalte()
	{
		// Copies the one selected template as number+"copy" and name+"copy", e.g. T01 and Report
		// become T01copy and Reportcopy. The copy is made directly only when the new number fits
		// 50 characters, the new name fits 100, and no template in the same model already uses
		// that number. Otherwise a confirm box asks, and a Yes opens the general copy window
		// instead. A null selection result stops the copy.
		DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。",
                "DiscTemplateListPlugin_10",
                "epm-far-formplugin", new Object[0]));
		if(tempObjs!=null)
		{
			if(tempObjs.length != 1)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateListPlugin_34", "epm-far-formplugin", new Object[0]));
				return;
			}
			
			String newNumber = tempObjs[0].getString("number").concat("copy");
			String newName = tempObjs[0].getString("name").concat("copy");
			// The duplicate-number check is limited to the source template's model.
			QFilter qf = new QFilter("model", "=", tempObjs[0].getLong("model.id"));
			qf.and("number", "=", newNumber);
			if(newNumber.length() <= 50 && newName.length() <= 100)
			{
				if (QueryServiceHelper.exists("fidm_template", qf.toArray())) 
				{
					// 编码已经存在，通知用户
					this.getView().showConfirm(ResManager.loadKDString("您复制生成的报告模板编码已存在，是否继续？",
							"DiscTemplateListPlugin_12", "epm-far-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_COPYTEMPALTE_COMFIRM, this));  				
				}
				else
				{
					// 可以复制
					DisclosureTemplateCopyHelper.copyTempalte(tempObjs[0], newNumber, newName);
					this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "DiscTemplateListPlugin_13", "epm-far-formplugin", new Object[0]));
					// The list reload makes the new copy visible.
					this.refreshBillList();
				}
			}
			else
			{
				this.getView().showConfirm(ResManager.loadKDString("您复制生成的报告模板编码或名称超过指定长度无法保存，是否继续？",
						"DiscTemplateListPlugin_11", "epm-far-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_COPYTEMPALTE_COMFIRM, this)); 
			}           
		}
	}
	
	// 删除报告处理
	private void actionDelete() {
		// Only asks for confirmation; the deletion itself runs in actionDeleteResult when the
		// confirm box returns Yes under CALLBACKID_DEL_CONFIRM.
		Object[] selectedIds = getSelectedIds();
        if (selectedIds == null || selectedIds.length == 0) {
        	
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要删除的数据。", "ChapterRepositoryListPlugin_18",
                            "epm-far-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(
                ResManager.loadKDString("请确认是否删除？", "DiscTemplateListPlugin_15",
                        "epm-far-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));     
	}
	
	/**
	 * Deletes the selected rows one by one through DisclosureTemplateHelper. A refused deletion
	 * shows the row name and reason, then moves on. An exception logs a failure for that row and
	 * is rethrown, so later rows are not attempted. The success count, e.g. 2 of 3 rows, is
	 * reported once at the end, before the list refresh.
	 */
	private void actionDeleteResult() {
        String msg = "";
        Long dmModelId = getDMModelId();
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        List<Long> deleteSuccessIds = new ArrayList<>(billList.getSelectedRows().size());
        for (ListSelectedRow row : billList.getSelectedRows()) {
        	Long templateId = LongUtil.toLong(row.getPrimaryKeyValue());
        	try {
        		ResultInfo resultInfo = DisclosureTemplateHelper.deleteTemplate(dmModelId,templateId);
                if (!resultInfo.isSuccess()) {
                    // msg is overwritten for each failing row, so each refusal gets its own tip.
                    msg = row.getName() + "：" + resultInfo.getMessage();
                    this.getView().showTipNotification(msg);
                    continue;
                }
               // 写日志--成功
            	deleteSuccessIds.add(templateId);
            	this.writeOpLog(OperationResult.SUCCESS, OperationName.DELETE, row);
        	} catch (Exception ex) {
	            // 写日志--失败
        		this.writeOpLog(OperationResult.FAILURE, OperationName.DELETE, row);
        		throw ex;
        	}
        }
        if (deleteSuccessIds.size() > 0) {
            msg = String.format(ResManager.loadKDString("成功删除%s条数据。",
                    "ChapterRepositoryListPlugin_20", "epm-far-formplugin", new Object[0]),
            		deleteSuccessIds.size());
            this.getView().showSuccessNotification(msg);
        }
        this.refreshBillList();
    }

	
	// 启用禁用
	private void setStatus(boolean status) {
		// Writes status as "1" or "0" on every selected template and saves them in one call.
		// Logging is batched over the selected list rows: a save exception logs a failure for all
		// of them and is rethrown; otherwise success is logged and notified, then the list
		// reloads.
		DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。",
                "ModuleRepositoryListPlugin_1",
                "epm-far-formplugin", new Object[0]));
		BillList billList = (BillList)this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (tempObjs != null) {
			for (DynamicObject tempObj : tempObjs) {
				tempObj.set("status", status? "1" :"0");
			}
			try {
				SaveServiceHelper.save(tempObjs);
				
			} catch (Exception e) {
				// 启用、禁用--失败
				OperationName  opName = status ? OperationName.ENABLE : OperationName.DISABLE;
				this.batchWriteOpLog(OperationResult.FAILURE, opName, selectedRows);
				throw e;
			}
			
			if (status) {
				// 启用--成功
				this.batchWriteOpLog(OperationResult.SUCCESS, OperationName.ENABLE, selectedRows);
				this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DiscTemplateListPlugin_17",
						"epm-far-formplugin", new Object[0]));
			} else {
				// 禁用--成功
				this.batchWriteOpLog(OperationResult.SUCCESS, OperationName.DISABLE, selectedRows);
				this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DiscTemplateListPlugin_24",
						"epm-far-formplugin", new Object[0]));
			}
			refreshBillList();
		}
	}

	/**
	 * Returns the primary keys of the selected list rows, or null after showing a tip when nothing
	 * is selected; callers treat null as the end of the action.
	 */
	private Object[] getSelectedIds() {
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		if (billList.getSelectedRows().size() != 0) {
			return billList.getSelectedRows().getPrimaryKeyValues();
		} else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_10",
					"epm-far-formplugin", new Object[0]));
			return null;
		}
	}

	/*** 加载编辑子页面 */
	private void openFormPage(String formId, String caption, Map<String, Object> params) {
		// Opens formId modally with the given params plus this class's name under classname, so
		// the caller's map is modified. The close callback uses formId as its action id, which is
		// how closedCallBack recognizes fidm_template.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		params.put("classname", DiscTemplateListPlugin.class.getName());
		formShowParameter.setCustomParams(params);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(caption);
		// 页面关闭回调返回
		CloseCallBack closeCallBack = new CloseCallBack(this, formId);
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Handles answers from the forms opened here, switched on action id. Most branches act only on
	 * non-null return data. Serialized payloads are decoded with deSerializedBytes, and the two
	 * task_ branches read task results through DisclosureTaskHepler.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		switch (actionId) {
		case "fidm_template":
			// A returned template id opens the template editor for it; the list refreshes whether
			// or not an id came back.
			if (returnData != null) {
			    DisclosurePageJumpHelper.showTemplateEdit(getView(),getDMModelId(),(Long)returnData);
			}
			refreshBillList();
			break;
		case "fidm_data_copy":
			if (returnData != null) {
				this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "DiscTemplateListPlugin_13",
						"epm-far-formplugin", new Object[0]));
				refreshBillList();
			}
			break;
		case "fidm_tmpl_modifyBaseInfo":
			if (returnData != null) { // 基本信息修改完成 刷新数据
				refreshBillList();
			}
			break;
		case "fidm_report_preview":
			if (returnData != null) { // 分发报告预览任务
				// The preview form returns a serialized PreviewTaskInput, which is dispatched as a
				// preview task.
				PreviewTaskInput previewTaskParam = (PreviewTaskInput)deSerializedBytes((String)returnData);
				if(previewTaskParam == null){
				    return;
				}
				DisclosureTaskHepler.previewDispatch(this, getView(), previewTaskParam);
			}
			break;
		case "task_preview_close_back"://预览之后处理关闭事件
	            // A failed preview shows its message, and a successful one opens the preview page
	            // for the chapter result; missing data ends without a message.
	            PreviewTaskResult taskResult = DisclosureTaskHepler.getPreviewCallBackData(returnData);
	            if(taskResult == null){
	                return;
	            }
	            if (!taskResult.success) {
	                this.getView().showTipNotification(taskResult.message);
	            } else {
	                ChapterPreviewResult previewResult = taskResult.getResult();
	                if(previewResult == null){
	                    return;
	                }
	                // 打开预览页
	                DisclosurePageJumpHelper.preview(getView(),getDMModelId(),previewResult);
	            }
	            break;
		case "fidm_report_generate": // 生成报告返回
			if (returnData != null) {
			    // The generate form returns a serialized GenerateFormResult, which is wrapped in a
			    // GenerateTaskInput and dispatched as a generate task.
			    GenerateFormResult genetateFormResult = (GenerateFormResult)deSerializedBytes((String)returnData);
			    if(genetateFormResult == null) {
			        return;
                }
			    GenerateTaskInput generateTaskInput = new GenerateTaskInput();
			    generateTaskInput.setGenetateFormResult(genetateFormResult);
			    DisclosureTaskHepler.generateDispatch(this,getView(),generateTaskInput);
			}
			break;
        case "task_general_close_back"://报告生成之后处理关闭事件
            GenerateTaskResult generateTaskResult = DisclosureTaskHepler.getGeneralCallBackData(returnData);
            if(generateTaskResult == null) {
                return;
            }
            if (!generateTaskResult.getSuccess()) {
                this.getView().showTipNotification(generateTaskResult.getMessage());
            } else {
                List<GenerateResult> generateResults = generateTaskResult.getResult();
                // A missing or empty result list ends without any message.
                if(generateTaskResult.getResult() == null || generateTaskResult.getResult().size() == 0){
                    return;
                }
                
                this.getView().showSuccessNotification(ResManager.loadKDString("生成成功。","ReportListPlugin_28", "epm-far-formplugin", new Object[0]));
                if(generateResults.size()>0){
                    GenerateResult firstResult = generateResults.get(0);
                    // Only the first generated report is opened, and only when the form result
                    // asked to go to the report detail.
                    if(generateTaskResult.getInput().getGenetateFormResult().getGoToReportDetail()){
                        DisclosurePageJumpHelper.openEditPage(getView(), firstResult.getReportId(), getDMModelId());
                    }
                }
            }
            break;
		default:
			break;
		}
	}


	/**
	 * Handles confirm-box answers by callback id; for delete and copy, only a Yes result
	 * continues.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		switch (callBackId) {
		case CALLBACKID_DEL_CONFIRM:
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				actionDeleteResult();
			}
			break;
		case CALLBACKID_COPYTEMPALTE_COMFIRM:
			if (!mbce.getResult().equals(MessageBoxResult.Yes)) {
				break;
			}
			// The selection is re-read when the answer arrives, so the copy window uses whichever
			// first row is selected at that point.
			Object[] selectedIds = this.getSelectedIds();
			if(selectedIds == null  || selectedIds.length <=0) {
				return;
			}
			Long oldValId = LongUtil.toLong( selectedIds[0]);
			String title = ResManager.loadKDString("报告模板复制", "DiscTemplateListPlugin_32", "epm-far-formplugin", new Object[0]);
			// The general copy window opens for the template instead of the direct copy done in
			// copyTempalte.
			GeneralCopyHepler.openWindow(this.getView(), this, this.getDMModelId(),
					DisclosureCopyEnum.Template, oldValId, title);		
			
			break;		    	
		case "settingmodel":
		    // Opens the fidm_model list in a new main tab, passing this form's service app id,
		    // then closes the current page.
		    ListShowParameter lShowParameter = new ListShowParameter();
		    lShowParameter.setBillFormId("fidm_model");
		    Map<String, Object> parameter = new HashMap<>();
            lShowParameter.setCustomParams(parameter);
		    lShowParameter.setCustomParam("billFormId", "fidm_model");
		    lShowParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
		    lShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		    this.getView().showForm(lShowParameter);
		    this.getView().invokeOperation("close");
		    break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds the list filter from the current model, the focused catalog or its subtree, and the
	 * exclusion of templates without permission. The selection is cleared, and rows sort by
	 * sequence and then number. The package-data listeners are attached before the refresh so the
	 * word-type column is filled during rendering.
	 */
	@Override
	protected void refreshBillList() {
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		billList.addBeforePackageDataListener(this::beforePackData);
		billList.addPackageDataListener(this::packData);
		QFilter filter = new QFilter("model", "=", getDMModelId());
		getCatalogqFilter(filter);
		addPermClassFilter(filter);
		billList.clearSelection();
		// 按目录过滤并排序展示数据
		billList.setFilterParameter(new FilterParameter(filter, "sequence asc,number asc"));
		billList.refresh();
	}

    /**
     * 设置关联的文档信息到pageCache中
     * @param wordTypesMap	{模板id:打开文档类型}
     */
	private void setTemplateWordTypes(Map<Long, String> wordTypesMap)
    {
        // Stored as a JSON string because the page cache holds string values.
        this.getPageCache().put("TemplateWordTypes", JSON.toJSONString(wordTypesMap));
    }

    /**
     * 获取关联的文档信息
     * @return	{模板id:打开文档类型}
     */
    @SuppressWarnings("unchecked")
	private Map<Long, String> getTemplateWordTypes()
    {
        // Returns the instance field when it already has entries; otherwise parses the page cache
        // JSON, and a missing entry yields an empty map. An empty result is stored too, but the
        // size check makes the next call read the cache again.
        if(realWordTypesMap != null && realWordTypesMap.size() > 0 )
        {
            return realWordTypesMap;
        }

        Map<Long, String> wordTypesMap = new HashMap<>(1);
        String templateWordTypesStr = this.getPageCache().get("TemplateWordTypes");
        if(!StringUtils.isEmpty(templateWordTypesStr))
        {
            wordTypesMap = (Map<Long, String>)JSON.parseObject(templateWordTypesStr, Map.class);
        }
        realWordTypesMap = wordTypesMap;
        return realWordTypesMap;
    }
	
	/**
	 * 收集报告模板关联的文档类型信息
	 * @param e
	 */
	private void beforePackData(BeforePackageDataEvent e)
    {
        // Collects the ids of the page's rows and fetches their open-document types in one helper
        // call before the rows are packaged; a page with no rows leaves the cached map untouched.
        List<Long> templateIds = e.getPageData().stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        if(templateIds.size() > 0)
        {
            Map<Long,String> wordTypesMap = DisclosureTemplateHelper.getTemplateOpenWordType(templateIds);
            setTemplateWordTypes(wordTypesMap);
        }
    }

    /**
     * 设置列表-报告模板类型
     * @param e
     */
    private void packData(PackageDataEvent e)
    {
        // Writes the template's word type, or an empty string when none is mapped, into each row's
        // creator.number property, so that column shows the open-document type. Exceptions are
        // logged and swallowed, so a failure here does not stop the list from rendering.
        try
        {
            Map<Long,String> wordTypesMap = getTemplateWordTypes();
            if(e.getRowData() != null)
            {
                String wordTypeText = wordTypesMap.get(e.getRowData().getLong("id"));
                if(wordTypeText == null)
                {
                    wordTypeText = "";
                }
                e.getRowData().set("creator.number", wordTypeText);
            }
        }
        catch(Exception ex)
        {
           log.error("fimd packData failed",ex);
        }
    }
	
	/**
	 * Excludes the template ids that PermClassBaseHelper reports as having no permission in this
	 * model; when there are none, the filter is left unchanged.
	 */
	private void addPermClassFilter(QFilter qFilter)
	{		
		List<Long> noPermIds = PermClassBaseHelper.getNoPermIds(this.getDMModelId(),"fidm","fidm_template");
        if(noPermIds.size() > 0)
        {
            qFilter.and(new QFilter("id", "not in", noPermIds));    //不在无权限范围内
        }
	}
	
	/**
	 * Adds the catalog condition. With a focused node, templates must lie in that node, or, when
	 * the checkbox is set, in any id DisclosureTreeHelper returns for that node. With no focused
	 * node, the always-false condition 1 != 1 leaves the list empty.
	 */
	private void getCatalogqFilter(QFilter filter) {
        List<DisclosureTreeDto> treeDtos = getTreeList();
		String nodeId = getFocusCataLog();
		if (!StringUtils.isEmpty(nodeId)) {// 节点编码
			// 判断是否过滤子节点
			boolean isallchild = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(TREE_CHECK_BOX));
			
			List<String> cataLogIds = new ArrayList<String>(treeDtos.size());			
			if(isallchild)
			{
				cataLogIds.addAll(DisclosureTreeHelper.getTreeIds(treeDtos, nodeId));
			}
			else
			{
				cataLogIds.add(nodeId);
			}
			filter.and(new QFilter(TEMPLATE_CATALOG, "in",LongUtil.toLongList(cataLogIds)));
			
		} else {// 未选中节点时不显示数据
			filter.and(new QFilter("1", "!=", 1));
		}
	}	
		
	
	/**
     * 分录点击打开模板编辑页面
     * @param arg
     */
	public void hyperLinkClick(HyperLinkClickEvent arg) {
		// Only clicks on the number column open the template editor, using the clicked row's
		// primary key.
		if (arg.getFieldName().equals("number")) {
			ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) arg).getCurrentRow();
			DisclosurePageJumpHelper.showTemplateEdit(getView(),getDMModelId(),(Long)currentRow.getPrimaryKeyValue());
		}
		
	}
    
    /**
     * Returns the modelbd field key as this page's model sign.
     */
    @Override
    public String getModelSign()
    {
    	return CTL_MODEL;
    }
    
	/**
	 * Logs one row under the TEMPLATE category for the fidm_templatelist form, identified by the
	 * row's number and name.
	 */
	private void writeOpLog(OperationResult result, OperationName opName, ListSelectedRow row) {
        super.writeOpLog(OperationCategory.TEMPLATE, opName, result, "fidm_templatelist", 
        			row.getNumber(), row.getName());
	}  

	/**
	 * Batch counterpart of writeOpLog that logs all the given rows in one call.
	 */
	private void batchWriteOpLog(OperationResult result, OperationName opName, ListSelectedRowCollection selectedRows) {
        super.batchWriteOpLogRows(OperationCategory.TEMPLATE, opName, result, 
            	"fidm_templatelist", selectedRows);
	}		
}
