/*
 * Runs the list page for theme analysis records (entity far_themeanalysis) and limits it to the
 * model id kept in the page cache under "dmmodelid". That id is set from the user's selection when
 * the page is created, or from a change to the model field. Search text is cached too, and
 * refreshBill rebuilds the list filter from both, minus the records the permission map returns
 * under key "1". Toolbar items and buttons lead to add, layout editing, preview, copy and delete;
 * delete and the fallback copy path go through confirm dialogs handled in confirmCallBack. Child
 * forms report back through closedCallBack, which refreshes the list, and row clicks cache a
 * permission value and enable or disable delete and copy.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

/**
 * Listens for hyperlink clicks on the bill list, so clicking a link opens the
 * far_themeanalysisview tab for the focused row.
 */
public class ThemeAnalysisListPlugin extends AbstractBaseDMListPlugin implements HyperLinkClickListener {

    /**
     * Used both as the model field key on this form and as the column that setBillListFilter
     * compares with the cached model id.
     */
    public static final String disc_model = "model";

	public static final String BILLLISTAP = "billlistap";

	/**
	 * Callback id for the delete confirm; confirmCallBack deletes only when the result is Yes.
	 */
	public static final String callbackid_del_confirm = "callbackid_del_confirm";
	
	  /**
	   * Page cache key for the search box text; when it is absent, setBillListFilter adds no
	   * number or name filter.
	   */
	  public static final String SEARCH_LIST_TEMP = "search_list_temp";
	
	/**
     * "复制"按钮
     */
    public static final String BTN_COPY = "btn_copy";
    /**
     * "编辑"按钮
     */
    public static final String BTN_EDIT = "btn_edit";

    /**
     * Toolbar item key handled in itemClick; it leads to the same layout page as the BTN_EDIT
     * button.
     */
    public static final String BTN_EDIT_ITEM = "btn_edit_item";

    /**
     * 新增按钮
     */
    public static final String BTN_ADDNEW = "btn_addnew";

    public static final String BTN_DELETE = "btn_delete";

    public static final String BTN_REFRESH = "btn_refresh";

    public static final String BTN_PREVIEW = "btn_preview";
	
	/**
	 * Custom parameter key passed to far_themeanalysis, holding ADDNEW when no id is given and
	 * EDIT otherwise.
	 */
	public static final String OPERATION = "operation";
	
	public static final String ADDNEW = "addnew";

	public static final String EDIT = "edit";
	
    /**
     * Same value as BILLLISTAP; registerListener looks the list up by this key.
     */
    private static final String  BILL_LIST_AP = "billlistap";
    
    /**
     * Page cache key for the permission value computed in listRowClick for the last clicked row;
     * openThemeAnalysisLayout passes it on as "perm".
     */
    private static final String ANISISPERM = "anisisperm";
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	 @Override
	    public void registerListener(EventObject e) {
		    super.registerListener(e);
	        BillList billList = this.getControl(BILL_LIST_AP);
	        // Row clicks must reach listRowClick, which recomputes the cached permission and the
	        // enabled state of delete and copy.
	        billList.addHyperClickListener(this);
	        billList.addListRowClickListener(this);
	        //预览、编辑、复制按钮
	        this.addClickListeners(BTN_PREVIEW, BTN_COPY, BTN_EDIT);
	        
	        Search search = this.getControl("searchap");
	        search.addEnterListener(new SearchEnterListener(){
	            @Override
	            public void search(SearchEnterEvent event) {
	                // Empty or null text removes the cache key, so the refresh below shows all
	                // rows of the model again.
	                if(event.getText()!=null && !"".equals(event.getText())) {
	                    ThemeAnalysisListPlugin.this.getPageCache().put(SEARCH_LIST_TEMP, event.getText());
	                }else {

	                    ThemeAnalysisListPlugin.this.getPageCache().remove(SEARCH_LIST_TEMP);
	                }
	                refreshBill();
	            }

	        });
	    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A null or zero selection leaves "dmmodelid" unset, so setBillListFilter falls back to a
		// model id of -1.
		Long modelId = getUserSelect();
		if (modelId != null && modelId.longValue() != 0) {
			getModel().setValue(disc_model, modelId);
			this.getPageCache().put("dmmodelid", modelId.toString());
		}
		
		BillList billList = this.getControl(BILLLISTAP);
        // Opens the list in card view; the hyperlink listener is attached here as well as in
        // registerListener.
        billList.setDefaultView("cardview"); 
        billList.addHyperClickListener(this);
		this.refreshBill();
	}
	
	@Override
	 public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
	        //点击列表视图中的超链接，打开主题分析查看页面
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        // Uses the focused row's primary key, so the row whose link was clicked is the one opened.
        Object pkId = list.getFocusRowPkId();
        openThemeAnalysisView(pkId.toString());
	 }

	  @Override
	    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
	        super.confirmCallBack(messageBoxClosedEvent);
	        String callBackId = messageBoxClosedEvent.getCallBackId();
	        switch (callBackId) {
	            case callbackid_del_confirm: {
	                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
	                	actionDeleteResult();
	                }
	                break;
	            }
	            // Raised by copyNewThemeAnalysis when the copied number would clash or be too
	            // long; on Yes it opens far_theme_copy as a modal, passing the model id and the
	            // first selected id so the user can enter a new number and name.
	            case "CopyTheme_Comfirm":
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
					Object[] selectedIds = getSelectedIds();
					if (selectedIds != null && selectedIds.length > 0) {
						BillList billList = this.getControl(BILLLISTAP);
						Map<String, Object> params = new HashMap<>();
						params.put("modelId", getDMModelId());
						params.put("themeId", selectedIds[0]);
						openFormPage("far_theme_copy",
								ResManager.loadKDString("编码名称维护", "AnalysisDesignListPlugin_15", "epm-far-formplugin", new Object[0]), params);
					}
				}
				break;
            default:
            	break;
	        }
	    }

	/**
	 * Checks every selected row again before deleting; rows that no longer exist, or that a home
	 * page card still references, get a tip and are skipped. For example, with 3 rows selected,
	 * one already deleted and one referenced, a single delete call removes one record and the
	 * success message reports 1.
	 */
	private void actionDeleteResult() {
		String msg = "";
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		List<Long> ids = Lists.newArrayListWithExpectedSize(2);
		for (ListSelectedRow row : billList.getSelectedRows()) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "far_themeanalysis");
			if (dynamicObject == null) {
				msg = String.format(ResManager.loadKDString("%s已删除，请刷新列表数据后再操作。", "ThemeAnalysisListPlugin_15", "epm-far-formplugin", new Object[0]), row.getName());
				this.getView().showTipNotification(msg);
				continue;
			}
			
			msg = checkActionDelete(dynamicObject.getLong("id"));
	        if(!StringUtils.isEmpty(msg)){
	        	this.getView().showTipNotification(msg);
	        	continue;
	        }
			
			ids.add(dynamicObject.getLong("id"));
		}
		
		// All ids that pass go to one delete call; the list is refreshed afterwards even when
		// nothing was deleted.
		if (ids.size() > 0) {
			QFilter filter = new QFilter("id", "in", ids);
			DeleteServiceHelper.delete("far_themeanalysis", filter.toArray());
			msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "ThemeAnalysisListPlugin_16", "epm-far-formplugin", new Object[0]), ids.size());
			this.getView().showSuccessNotification(msg);
		}
		
		refreshBill();
	}
	 
    /**
     * Returns an empty string when the record may be deleted, otherwise a message naming it.
     * Deletion is blocked when a far_moduleandcard row links this record to a card and
     * bos_mainpagecardconfig has a row with that card id.
     */
    private String checkActionDelete(Long copyFromId) {
		String msg = "";
		// 待删除的主题分析
		DynamicObject copyFrom = QueryServiceHelper.queryOne("far_themeanalysis",
				"id,number,status,name", new QFilter("id", "=", copyFromId).toArray());
		// If the record can no longer be found, there is nothing left to protect, so the empty
		// message lets deletion go on.
		if (copyFrom == null) {
			return msg;
		}

		String copyFromName = copyFrom.getString("name");

		// 取模块卡片关联关系
		DynamicObject moduleandcardFrom = QueryServiceHelper.queryOne(
				"far_moduleandcard", "card",
				new QFilter("thematicanalysis", "=", copyFromId).toArray());

		// queryOne reads a single link row, so only one linked card is checked.
		if (moduleandcardFrom != null) {
			String fcardid = moduleandcardFrom.getString("card");
			DynamicObject pageCardConfigCollection = QueryServiceHelper.queryOne(
					"bos_mainpagecardconfig", "cardid",
					new QFilter("cardid", "=", Long.parseLong(fcardid)).toArray());
			if (pageCardConfigCollection != null) {
				msg = String.format(
						ResManager.loadKDString(
								"首页组件卡片关系”的字段“主题分析”引用了主题分析【%s】，不能被删除。",
								"ThemeAnalysisListPlugin_14", "epm-far-formplugin", new Object[0]),
						copyFromName);
				return msg;
			}
		}
		return msg;
	}

	 @Override
    public void itemClick(ItemClickEvent evt) {
	    super.itemClick(evt);
	    Long modelId = getDMModelId();
    // Every toolbar action needs a current model; without one it stops here before any key is
    // examined.
    if (modelId == null || modelId.equals(0L)) {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin"));
        return;
    }
    String key = evt.getItemKey();
    switch (key) {
        case BTN_ADDNEW: {
        	openThemeAnalysis(null);
            break;
        }
        case BTN_DELETE: {
        		actionDelete();
            break;
        }
        case BTN_REFRESH: {
        	refreshBill();
        	break;
        }
        case BTN_COPY: {
        	copyNewThemeAnalysis();
        	break;
        }
        // Goes through actionLayout, which itself checks that exactly one existing row is
        // selected.
        case BTN_EDIT_ITEM: {
        	actionLayout();
        	break;
        }
        
    }
}
	 
	 @Override
	    public void click(EventObject evt) {

	        super.click(evt);
	        Long modelId = getDMModelId();
	        // Same model guard as itemClick, applied to the preview, copy and edit buttons.
	        if (modelId == null || modelId.equals(0L)) {
	            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin"));
	            return;
	        }
	        String key = ((Control) evt.getSource()).getKey();
	        switch (key) {
	            case BTN_COPY: {
	            	// checkExistThemeData returns true when the action must stop; it has already
	            	// shown the reason.
	            	if(checkExistThemeData())
	            		return;
	            	copyNewThemeAnalysis();
	                break;
	            }
	        	case BTN_PREVIEW: {
	        		if(checkExistThemeData())
	            		return;
	                BillList billList = this.getControl(BILLLISTAP);
	                Object pkId = billList.getFocusRowPkId();
	                // The focus row can be null. It falls back to the selected row.
	                if (pkId == null) {
	                    // The guard above ensures exactly one selected row, so get(0) has an
	                    // element.
	                    pkId = billList.getSelectedRows().get(0).getPrimaryKeyValue();
	                }
	                openThemeAnalysisView(pkId.toString());
	                break;
	            }
	        	case BTN_EDIT:{
	        		if(checkExistThemeData())
	            		return;
	        		actionLayout();
	        	}
	        }

	        
    }

	/**
	 * Returns true, meaning the caller must stop, when no row or more than one row is selected, or
	 * when the selected record has been deleted; otherwise it returns false.
	 */
	private boolean checkExistThemeData() {
		// 获取列表的控件
		BillList billList = (BillList) this.getControl(BILLLISTAP);
		// 判断选择行
		if (billList.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "MyAnalysisListPlugin_5", "epm-far-formplugin", new Object[0]));
			return true;
		}
		
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows.size()>1){
            this.getView().showTipNotification(ResManager.loadKDString("请勿多选。", "MyAnalysisListPlugin_13", "epm-far-formplugin"));
         return true;
        }
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), "far_themeanalysis");
		if (dynamicObject == null) {
	        this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "ThemeAnalysisListPlugin_3", "epm-far-formplugin"));
	        return true;
    	}
		return false;
	}
	 
	 @Override
	    public void closedCallBack(ClosedCallBackEvent e) {
	        super.closedCallBack(e);
	        String actionId = e.getActionId();
	        Object returnData = e.getReturnData();
	        // The action ids match the callback ids set in openThemeAnalysis and openFormPage; a
	        // null return value, such as closing without saving, shows nothing and does not
	        // refresh.
	        switch (actionId) {
	            case "far_themeanalysis":
	            	if (Objects.nonNull(returnData)) {
	                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ThemeAnalysisListPlugin_1", "epm-far-formplugin"));
	                    this.refreshBill();
	                }
	                break;
	            case "far_theme_copy":
	            	if (Objects.nonNull(returnData)) {
	                    this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisDesignListPlugin_8", "epm-far-formplugin"));
	                    this.refreshBill();
	                }
	                break;
	            default:
	                break;
	        }
	    }

	 /**
	  * Requires exactly one selected row that still exists, then asks for confirmation showing its
	  * number and name; the actual deletion runs in actionDeleteResult once Yes is chosen.
	  */
	 private void actionDelete() {
		 BillList billList = this.getControl(BILLLISTAP);
				if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "ThemeAnalysisListPlugin_2", "epm-far-formplugin"));
					return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), "far_themeanalysis");
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "ThemeAnalysisListPlugin_3", "epm-far-formplugin"));
            return;
        }
        this.getView().showConfirm(String.format(ResManager.loadKDString("您正在删除编码为“%1$s”，名称为“%2$s”的主题分析，是否继续？", "ThemeAnalysisListPlugin_4", "epm-far-formplugin", new Object[0]), dynamicObject.getString("number"), dynamicObject.getString("name")), MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackid_del_confirm, this));
			
		}

    /**
     * Opens the layout tab only for exactly one selected row that still exists; the record's id is
     * passed on as a string.
     */
    private void actionLayout() {
        BillList billList = this.getControl(BILLLISTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条需要编辑的数据。", "ThemeAnalysisListPlugin_9", "epm-far-formplugin"));
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), "far_themeanalysis");
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "ThemeAnalysisListPlugin_3", "epm-far-formplugin"));
            return;
        }
        openThemeAnalysisLayout(dynamicObject.getString("id"));

    }

    /**
     * Clears the selection before refreshing, so rows selected under the old filter are not kept
     * once the filter changes.
     */
    private void refreshBill() {
        BillList billList = this.getControl(BILLLISTAP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(setBillListFilter());
        billList.setFilterParameter(fp);
		billList.clearSelection();
        billList.refresh();
    }
     
	/**
	 * With model 100 and search text "ab", the filter becomes model = 100 AND (number like %ab% OR
	 * name like %ab%) AND id not in the ids from getNoPermIds. Without a cached model, only model
	 * = -1 is returned, with no search or permission part.
	 */
	private QFilter setBillListFilter() {
		if (this.getPageCache().get("dmmodelid") == null) {
			return new QFilter(disc_model, "=", -1);
		}

		Long modelId = Long.valueOf(this.getPageCache().get("dmmodelid"));
		QFilter filter = new QFilter(disc_model, "=", modelId);
		if(this.getPageCache().get(SEARCH_LIST_TEMP) != null) {
            String searchStr = this.getPageCache().get(SEARCH_LIST_TEMP);
            QFilter filter1 = new QFilter("number", "like", "%" + searchStr + "%");
            filter1.or("name", "like", "%" + searchStr + "%");
            filter.and(filter1);
        }
		List<Long> noPermIds = getNoPermIds(modelId);
		filter.and("id", "not in", noPermIds);
		return filter;
	}


	/**
	 * A null id opens far_themeanalysis in add mode, and any other id opens it in edit mode; both
	 * are modal and report back under the action id far_themeanalysis.
	 */
	private void openThemeAnalysis(String id) {
		
		Map<String, Object> openParameter = new HashMap<String, Object>(16);
		openParameter.put("formId", "far_themeanalysis");
		openParameter.put("pkId", id);
				
		// The form parameter is only built after this check, because the model id is copied into
		// its custom parameters.
		if (this.getPageCache().get("dmmodelid") == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请进入体系管理页面设置当前体系。", "ThemeAnalysisListPlugin_5", "epm-far-formplugin"));
			return;
		}		
			
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setCustomParam("dmmodelid", this.getPageCache().get("dmmodelid"));		
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);		
		if (id == null) {
			formShowParameter.setCustomParam(OPERATION, ADDNEW);
			formShowParameter.setCaption(ResManager.loadKDString("主题新增", "ThemeAnalysisListPlugin_6", "epm-far-formplugin", new Object[0]));
		} else {
			formShowParameter.setCustomParam(OPERATION, EDIT);
			formShowParameter.setCaption(ResManager.loadKDString("主题编辑", "ThemeAnalysisListPlugin_7", "epm-far-formplugin", new Object[0]));
		}
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "far_themeanalysis"));
		this.getView().showForm(formShowParameter);
	}
	
	

	/**
	 * Builds the page id from the theme id, the view form id and the main page id, so opening the
	 * same theme again in the same main page reuses its tab. For example, id 123 with main page P
	 * gives "123far_themeanalysisviewP", and an existing view under that id is activated instead
	 * of opening a new one.
	 */
	private void openThemeAnalysisView(String themeAnalysisId) {
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getParentView();
		String pageId;
		if (mainPageView != null) {
			pageId = themeAnalysisId + "far_themeanalysisview" + mainPageView.getPageId();
		} else {
			// Without a main view, a fixed suffix is used; the reuse check below also needs a main
			// view, so this path always opens a new form.
			pageId = themeAnalysisId + "far_themeanalysisview" + "0000000000000000";
		}
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		} else {
			Map<String, Object> customParams = new HashMap<>(8);
			// 主题分析
			DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(themeAnalysisId),
					"far_themeanalysis", "id, name, number");
			customParams.put("themeAnalysisId", templateDy.get("id"));
			customParams.put("number", templateDy.getString("number"));
			customParams.put("fileName", templateDy.getString("name"));
			customParams.put("appId", getBizAppId());
			customParams.put("dmmodelid", getDMModelId());
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("far_themeanalysisview");
			formShowParameter.setCustomParams(customParams);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCaption(templateDy.getString("name"));
			formShowParameter.setPageId(pageId);
			// The tab is opened through the parent view, and nothing is opened when there is no
			// parent view.
			if (parentView != null) {
				parentView.showForm(formShowParameter);
				this.getView().sendFormAction(parentView);
			}
		}
	}
	
	    /**
	     * Works like openThemeAnalysisView but for far_themeanalysislayout; it also passes the
	     * cached row permission and uses "<name>-布局" as the caption.
	     */
	    private void openThemeAnalysisLayout(String themeAnalysisId) {
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        String pageId;
        if (Objects.isNull(mainPageView)) {
            // Without a main view, two SecureRandom doubles are appended so each opening gets its
            // own page id.
            final Random random = new SecureRandom();
            pageId = themeAnalysisId + "far_themeanalysislayout" + random.nextDouble() + random.nextDouble();

        } else {
            pageId = themeAnalysisId + "far_themeanalysislayout" + mainPageView.getPageId();
        }
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            Map<String, Object> customParams = new HashMap<>(8);
            // 主题分析
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(themeAnalysisId),
                    "far_themeanalysis", "id, name, number");
            String caption = String.format(ResManager.loadKDString("%s-布局", "ThemeAnalysisListPlugin_11", "epm-far-formplugin"), templateDy.getString("name"));
            customParams.put("themeAnalysisId", templateDy.get("id"));
            customParams.put("number", templateDy.getString("number"));
            customParams.put("fileName", templateDy.getString("name"));
            customParams.put("appId", getBizAppId());
            customParams.put("perm", this.getPageCache().get(ANISISPERM));
            customParams.put("dmmodelid", getDMModelId());

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("far_themeanalysislayout");
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(caption);
            formShowParameter.setPageId(pageId);
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

	 @Override
	    public void propertyChanged(PropertyChangedArgs e) {
	        super.propertyChanged(e);
	        String keyName = e.getProperty().getName();
	        // Reacts only to the model field getting a non-null value; clearing the field keeps
	        // the previously cached model id.
	        if (disc_model.equals(keyName) && e.getChangeSet()[0].getNewValue() != null) {
	            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
	            if (newValue != null) {
	                this.getPageCache().put("dmmodelid", newValue.getString("id"));
	            }
	            this.refreshBill();
	        }
	    }
	 
    /**
     * Copies the selected records through ThemeAnalysisServiceHelper and logs the result with the
     * first row's number. When the helper reports a number conflict, or the copied name or number
     * would be too long, a CopyTheme_Comfirm confirm is shown instead, and its Yes path opens the
     * manual copy dialog.
     */
    private void copyNewThemeAnalysis() {
        BillList billList = this.getControl(BILLLISTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        ListSelectedRow selectedRow = dys.isEmpty() ? null : dys.get(0);
        Object[] primaryKeyValues = dys.getPrimaryKeyValues();
        if (primaryKeyValues.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("先选中面板后进行复制操作。", "ThemeAnalysisListPlugin_8", "epm-far-formplugin"));
            return;
        }
		// Only the first selected row's number is checked, even when several rows are selected.
		if (ThemeAnalysisServiceHelper.isExistNumberThemeAnalysis(getDMModelId(), dys.get(0).getNumber())) {
			String tips = String.format(ResManager.loadKDString(
					"复制失败。复制后的主题分析编码与“%1$s”编码重复，请修改“%2$s”编码后再执行复制。",
					"ThemeAnalysisListPlugin_10", "epm-far-formplugin"), dys.get(0).getNumber() + "_copy",dys.get(0).getNumber() + "_copy");
			this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("CopyTheme_Comfirm", this));
			return;
		}
        try {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues, billList.getEntityType());
            List<DynamicObject> dyList = Arrays.asList(dynamicObjects);
            // 复制后的编码或名称超长
                if ((dys.get(0).getNumber() + "_copy").length() > 30
                        || ((dys.get(0).getName() + "_copy").length() > 50)) {
                	this.getView().showConfirm(ResManager.loadKDString("编码或名称超过长度限制，请重新命名。",
						"AnalysisDesignListPlugin_6", "epm-far-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CopyTheme_Comfirm", this));
                    return;
                }
            ThemeAnalysisServiceHelper.copyThemeAnalysisToNew(dyList, null, null);
            writeOpLog(OperationResult.SUCCESS, OperationName.COPY, selectedRow);
        } catch (Exception e){
            writeOpLog(OperationResult.FAILURE, OperationName.COPY, selectedRow);
            // A failure is logged first and then rethrown, so the refresh below does not run after
            // an error.
            throw e;
        }
		billList.refresh();
	}
    
    /**
     * Opens a modal whose close callback id equals formId, so closedCallBack can match it on
     * "far_theme_copy"; the parent page id ties it to this list.
     */
    private void openFormPage(String formId, String caption, Map<String, Object> params) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.setCustomParams(params);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(caption);
		CloseCallBack closeCallBack = new CloseCallBack(this, formId);
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Returns null, after showing a tip, when nothing is selected; otherwise it returns the
	 * primary keys of all selected rows.
	 */
	private Object[] getSelectedIds() {
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		if (billList.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin", new Object[0]));
			return null;
		}
		return billList.getSelectedRows().getPrimaryKeyValues();
	}
	
	@Override
    public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        if(billList.getSelectedRows().size()>0){
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            Long selectNodeId = 0L;
            // If the key array is null, the permission lookup is done with id 0.
            if (selectNodeIds != null) {
                selectNodeId = LongUtil.toLong(selectNodeIds[0]);
            }
            String perm = PermClassEntityHelper.getSingleDiscPermission("far_themeanalysis",selectNodeId,getDMModelId(),getUserId(),"fidmmodel",getBizAppId());
           this.getPageCache().put(ANISISPERM,perm);
             if (StringUtils.equals("2",perm)){
                this.getView().setEnable(Boolean.FALSE, BTN_DELETE,BTN_COPY);
             }else {
              this.getView().setEnable(Boolean.TRUE,BTN_DELETE,BTN_COPY);
            }
        }else{
            this.getView().setEnable(Boolean.TRUE,BTN_DELETE,BTN_COPY);
        }
    }

	/**
	 * Collects the ids listed under key "1" of the permission map for this model, user and app;
	 * setBillListFilter excludes them with "not in".
	 */
	private List<Long> getNoPermIds(Long modelId) {

		List<Long> noPerms = new ArrayList<Long>();
		noPerms.addAll(PermClassEntityHelper
				.getDiscPermissionMap("far_themeanalysis", modelId, Long.valueOf(getUserId()),
						this.getView().getFormShowParameter().getAppId())
				.get("1"));
		return noPerms;
	}
	
	
	/**
	 * Logs the operation under the theme analysis category, using an empty number when there is no
	 * selected row.
	 */
	private void writeOpLog(OperationResult result, OperationName opName, ListSelectedRow selectedRow) {
		String number = selectedRow != null ? selectedRow.getNumber() : "";
		super.writeOpLog(OperationCategory.THEMEANLYSIS,
				opName, result, "far_themeanalysis", number);
	}
}
