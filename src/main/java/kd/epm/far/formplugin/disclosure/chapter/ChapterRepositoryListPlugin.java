/*
 * Backs the chapter repository list of a disclosure model, which shows chapters filtered by the
 * focused node of the catalog tree, by permission class and by the search box. The toolbar runs
 * delete (confirm first, then each row is deleted separately), enable and disable, preview, and
 * refresh. The search enter listener stores its terms as JSON in the page cache and refreshes the
 * list; the refresh raises setFilter, which reads the terms back and builds the query. Modal forms
 * opened here report back through closedCallBack, keyed by action id, and the delete confirmation
 * comes back through confirmCallBack.
 */
package kd.epm.far.formplugin.disclosure.chapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.chapter.ChapterRepositoryHelper;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewSelectHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassChapterRepositoryHelper;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.task.dto.PreviewTaskResult;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.MessageConstant;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Catalog tree state comes from base class methods, such as getFocusCataLog, getTreeList and
 * isCataLogReadOnly; this class adds the list, toolbar and search handling on top of it.
 */
public class ChapterRepositoryListPlugin extends AbstractChapterTreePlugin {

	private static final String CTL_MODEL = "model";

	private static final String BILL_LIST_AP = "billlistap";

	private static final String SEARCHAP = "searchap";

	private static final String SEARCHMAPJSON = "searchMap";

	private static final String SEARCH_ALL = "all";

	private static final String SEARCH_NUMBER = "number";

	private static final String SEARCH_NAME = "name";

	private static final String FIELDNAME = "fieldName";

	private static final String VAL = "value";

	private static final String TREE_CHECK_BOX = "treecheckbox";

	/**
	 * The same id is passed to showConfirm in actionDelete and matched in confirmCallBack, so the
	 * two must stay equal or a confirmed delete does nothing.
	 */
	private static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";

	@Override
	public void initialize() {
		// The app id is also reset in afterCreateNewData, so both entry points work against the
		// same app.
		DisclosureFormHelper.resetAppId(this.getView());
		super.initialize();
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		// The list hands its page data, hyperlink clicks and filter building back to methods of
		// this class, so setFilter and setCatalogText run on every list refresh.
		billList.addBeforePackageDataListener(this::setCatalogText);
		billList.addHyperClickListener(this::hyperLinkClick);
		billList.addSetFilterListener(this::setFilter);
		billList.setBillFormId(this.getBizEntityNumber());
		Search se = this.getControl(SEARCHAP);
		// Builds a new map on each enter, so an empty search clears the earlier terms. A field
		// list with two or more names becomes key "all"; a single "number" or "name" keeps its own
		// key; other fields are skipped. Only the first value is kept, e.g. fieldName
		// ["number","name"] with value ["A01"] gives {"all":"A01"}.
		se.addEnterListener(v -> {
			List<Map<String, Object>> searchFields = v.getSearchFields();
			Map<String, String> searMap = new HashMap<>(12);
			if (searchFields != null) {
				for (Map<String, Object> searchField : searchFields) {
					List<String> fieldName = (List<String>) searchField.get(FIELDNAME);
					String key = null;
					if (fieldName.size() >= 2) {
						key = SEARCH_ALL;
					} else {
						if (SEARCH_NUMBER.equals(fieldName.get(0))) {
							key = SEARCH_NUMBER;
						} else if (SEARCH_NAME.equals(fieldName.get(0))) {
							key = SEARCH_NAME;
						}
					}
					if (!Objects.isNull(key)) {
						List<String> value = (List<String>) searchField.get(VAL);
						searMap.put(key, value.get(0));
					}
				}
			}
			// The refresh below raises setFilter, which reads this cached JSON back in
			// setSearchFields.
			this.getPageCache().put(SEARCHMAPJSON, SerializationUtils.toJsonString(searMap));
			// Clearing the selection first keeps rows that the new filter hides from staying
			// selected.
			billList.clearSelection();
			billList.refresh();
		});
		// 设置列表对应的单据为章节
		if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
			parameter.setBillFormId("fidm_chapter");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		DisclosureFormHelper.resetAppId(this.getView());
		ModelInfo model = this.getDiscModel();
		// Without a model, the model field, the cached model id and the tree stay unset, and the
		// base afterCreateNewData is skipped.
		if (model == null) {
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return;
		}
		super.afterCreateNewData(e);
		// 初始模型
		Long dmModelId = this.getDMModelId();
		this.getModel().setValue(CTL_MODEL, dmModelId);
		// 将dm_id放入cache，给qfilter使用
		this.getPageCache().put("KEY_MODEL_ID", dmModelId.toString());
		// 初始目录树、列表
		this.refreshTreeAndList(null);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Every later branch depends on validator passing; when it fails, neither the tree nor the
		// list is refreshed.
		if (!this.validator()) {
			return;
		}
		String key = e.getProperty().getName();
		if (key.equals(TREE_CHECK_BOX)) {
			this.refreshBillList();
		} else if (key.equals(CTL_MODEL)) {
			// Only the first change set entry is read. A reselect of the same primary key returns
			// early, while a change to or from null always refreshes.
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
				return;
			}
			// 将dm_id放入cache，给qfilter使用
			this.getPageCache().put("KEY_MODEL_ID", this.getDMModelId().toString());
			// 初始目录树、列表
			this.refreshTreeAndList(null);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (!this.validator()) {
			return;
		}
		String key = evt.getItemKey();
		switch (key) {
		case "bar_delete":
			this.actionDelete();
			break;
		case "bar_enable":
			this.setStatus(true);
			break;
		case "bar_disable":
			this.setStatus(false);
			break;
		case "bar_preview":
			// A null result skips the preview; more than one selected row is refused, so the
			// preview always receives exactly one chapter id.
			DynamicObject[] tempObjs1 = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。",
					"ChapterRepositoryListPlugin_1", "epm-far-formplugin", new Object[] {}));
			if (tempObjs1 != null) {
				if (tempObjs1.length > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("只能选择一个“章节”。",
							"ChapterRepositoryListPlugin_14", "epm-far-formplugin", new Object[] {}));
					return;
				}
				DisclosurePreviewSelectHelper.openByChapterRepository(this, this.getView(), this.getDMModelId(),
						tempObjs1[0].getLong("id"));
			}
			break;
		case "bar_refresh":
			// The refresh passes the focused catalog so the same tree node stays selected.
			this.refreshTreeAndList(this.getFocusCataLog());
			break;
		default:
			break;
		}

	}

	/**
	 * 删除条目
	 */
	private void actionDelete() {
		// Only checks that a selection exists and asks for confirmation; the delete itself runs in
		// actionDeleteResult after the user answers Yes.
		Object[] selectedIds = this.getSelectedIds();
		if (selectedIds == null || selectedIds.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。",
					"ChapterRepositoryListPlugin_18", "epm-far-formplugin", new Object[] {}));
			return;
		}
		this.getView().showConfirm(
				ResManager.loadKDString("确认是否删除？", "ChapterRepositoryListPlugin_4", "epm-far-formplugin",
						new Object[] {}),
				MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
	}

	/**
	 * Reads the selection again at confirm time and deletes row by row. A failed result shows a
	 * tip naming the row and the loop goes on; a thrown exception logs a failure for that row and
	 * stops the rest. For example, with 3 rows and 1 refused, the message reports 2 deleted.
	 */
	private void actionDeleteResult() {
		String msg = "";

		Long dmModelId = this.getDMModelId();
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		List<Long> deleteSuccessIds = new ArrayList<>(billList.getSelectedRows().size());
		for (ListSelectedRow row : billList.getSelectedRows()) {
			Long chapterId = LongUtil.toLong(row.getPrimaryKeyValue());
			try {
				ResultInfo resultInfo = ChapterRepositoryHelper.deleteChapter(dmModelId, chapterId);
				if (!resultInfo.isSuccess()) {
					msg = row.getName() + "：" + resultInfo.getMessage();
					this.getView().showTipNotification(msg);
				} else {
					deleteSuccessIds.add(chapterId);
					this.writeOpLog(OperationResult.SUCCESS, OperationName.DELETE, row);
				}
			} catch (Exception ex) {
				this.writeOpLog(OperationResult.FAILURE, OperationName.DELETE, row);
				throw ex;
			}
		}
		if (deleteSuccessIds.size() > 0) {
			msg = String.format(
					ResManager.loadKDString("成功删除%s条数据。", "ChapterRepositoryListPlugin_20", "epm-far-formplugin", new Object[0]),
					deleteSuccessIds.size());
			this.getView().showSuccessNotification(msg);
		}
		// Runs even when nothing was deleted, and clears the selection through refreshBillList.
		this.refreshBillList();
	}

	private void setStatus(boolean status) {

		// Each selected chapter gets enable set to "1" or "0", along with the current user and
		// time as the modifier fields, and all of them are saved in one call.
		DynamicObject[] tempObjs = this
				.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "ChapterRepositoryListPlugin_1",
						"epm-far-formplugin", new Object[] {}));
		boolean repeat = false;
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (tempObjs != null) {
			for (DynamicObject tempObj : tempObjs) {
				tempObj.set("enable", status ? "1" : "0");
				// 当前登录人
				tempObj.set("modifier", RequestContext.get().getCurrUserId());
				// 修改时间
				tempObj.set("modifytime", TimeServiceHelper.now());
			}
			if (repeat) {
				return;
			}
			OperationName opName = status ? OperationName.ENABLE : OperationName.DISABLE;
			try {
				// If the save throws, every selected row is logged as a failure and the exception
				// is rethrown, so no success message is shown and the list is not refreshed.
				SaveServiceHelper.save(tempObjs);
			} catch (Exception e) {
				this.batchWriteOpLog(OperationResult.FAILURE, opName, selectedRows);
				throw e;
			}
			if (status) {
				// The logs use the selection taken before the save, which matches the rows that
				// were saved.
				this.batchWriteOpLog(OperationResult.SUCCESS, OperationName.ENABLE, selectedRows);
				this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
						"ChapterRepositoryListPlugin_6", "epm-far-formplugin", new Object[] {}));
			} else {
				this.batchWriteOpLog(OperationResult.SUCCESS, OperationName.DISABLE, selectedRows);
				this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。",
						"ChapterRepositoryListPlugin_7", "epm-far-formplugin", new Object[] {}));
			}
			this.refreshBillList();
		}

	}

	private Object[] getSelectedIds() {
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		return billList.getSelectedRows().getPrimaryKeyValues();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// The action ids are set where each form is opened, e.g. showChapterEdit uses its form id
		// "fidm_chaptersave", so each case must match the id used when that form was shown.
		switch (actionId) {
		case "fidm_chaptersave":
			this.refreshBillList();
			if (Objects.nonNull(returnData)) {
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportDesignPlugin_15",
						"epm-far-formplugin", new Object[] {}));
			}
			break;
		case "fidm_modulerepository":
			if (Objects.nonNull(returnData)) {
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportDesignPlugin_15",
						"epm-far-formplugin", new Object[] {}));
			}
			break;
		case "fidm_chapter":
			// 新增数据成功，返回刷新
			if (returnData != null) {
				this.refreshBillList();
			}
			break;
		case "fidm_report_preview":
			if (returnData != null) {
				// The preview selection form returns a serialized string, which is decoded into
				// the task input and then passed on to start the preview task.
				PreviewTaskInput previewTaskParam = (PreviewTaskInput) deSerializedBytes((String) returnData);
				if (previewTaskParam == null) {
					return;
				}
				DisclosureTaskHepler.previewDispatch(this, this.getView(), previewTaskParam);
			}
			break;
		case "task_preview_close_back":
			// The task result is checked for null before use; on success the chapter preview
			// result opens the preview page for the current model.
			PreviewTaskResult taskResult = DisclosureTaskHepler.getPreviewCallBackData(returnData);
			if (taskResult == null) {
				return;
			}
			if (!taskResult.success) {
				this.getView().showTipNotification(taskResult.message);
			} else {
				ChapterPreviewResult previewResult = (ChapterPreviewResult) taskResult.getResult();
				if (previewResult == null) {
					return;
				}
				DisclosurePageJumpHelper.preview(this.getView(), this.getDMModelId(), previewResult);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		switch (callBackId) {
		case CALLBACKID_DEL_CONFIRM:
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				this.actionDeleteResult();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 刷新列表
	 */
	@Override
	protected void refreshBillList() {
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		billList.clearSelection();
		billList.refresh();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The base filter keeps only chapters of the current model whose group is not 0; the
		// helpers below AND further clauses onto this same object.
		QFilter filter = new QFilter("model", "=", this.getDiscModelId());
		filter.and(new QFilter("group", "!=", 0));
		// 权限分类过滤
		addPermClassFilter(filter);
		// 目录过滤
		this.getCatalogQFilter(filter);
		// 列表搜索框
		this.setSearchFields(filter);
		// 列表条件
		e.setCustomQFilters(Collections.singletonList(filter));
		// 列表排序
		e.setOrderBy("sequence asc,number asc");
	}

	/**
	 * 添加权限分类过滤
	 * 
	 * @param qFilter
	 */
	private void addPermClassFilter(QFilter qFilter) {
		// The clause is added only when some chapters are forbidden, so an empty list never
		// produces an empty "not in".
		List<Long> noPermIds = PermClassBaseHelper.getNoPermIds(this.getDMModelId(),
				"fidm", "fidm_chapter");
		if (noPermIds.size() > 0) {
			qFilter.and(new QFilter("id", "not in", noPermIds));
		}
	}

	/**
	 * 左边列表控制显示内容
	 *
	 * @param filter
	 */
	private void getCatalogQFilter(QFilter filter) {
		// 获取左边目录树
		List<DisclosureTreeDto> treeDtos = this.getTreeList();
		// 焦点对应左边节点
		String nodeId = this.getFocusCataLog();
		// With no focused node, the always false condition 1 != 1 makes the list empty instead of
		// showing every chapter.
		if (!StringUtils.isEmpty(nodeId)) {
			// 获取复选框是否勾选
			boolean isallchild = DisclosureFormHelper.getFormControlValueBool(this.getModel().getValue(TREE_CHECK_BOX));
			// 根据查询勾选框，来设置左侧目录树过滤。
			List<String> cataLogIds = new ArrayList<>(treeDtos.size());
			// When the checkbox is ticked, the focused node and its descendants from getTreeIds
			// are used; otherwise only the focused node's own chapters are shown.
			if (isallchild) {
				cataLogIds.addAll(DisclosureTreeHelper.getTreeIds(treeDtos, nodeId));
			} else {
				cataLogIds.add(nodeId);
			}

			// 将上述列表转为long， 加入列表
			filter.and(new QFilter("group", "in", LongUtil.toLongList(cataLogIds)));
		} else {
			filter.and(new QFilter("1", "!=", 1));
		}
	}

	/**
	 * 上级目录名称
	 *
	 * @param e
	 */
	private void setCatalogText(BeforePackageDataEvent e) {
		String categoryText = ResManager.loadKDString("章节分类", "ChapterRepositoryListPlugin_0", "epm-far-formplugin",
				new Object[] {});
		// Before rendering, a group named "root" (any case) is shown under the localized category
		// label; rows whose entity has no group property are left as they are.
		for (DynamicObject object : e.getPageData()) {
			if (object.getDataEntityType().getProperties().contains("group")
					&& "root".equalsIgnoreCase(object.getString("group.name"))) {
				object.set("group.name", categoryText);
			}
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		String nodeId = this.getFocusCataLog();
		// In a read-only catalog, no branch below runs, so the button state is left untouched.
		boolean cateLogReadOnly = this.isCataLogReadOnly(nodeId);
		// 启用禁用、删除的按钮也要控制
		if (billList.getSelectedRows().size() > 0 && !cateLogReadOnly) {
			Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
			Map<Long, String> tempaltePermMap = PermClassChapterRepositoryHelper.getChapterRepositoryPermMap(this.getDMModelId(),
					TypeUtils.convertValueToLongList(selectNodeIds));
			boolean isWrite = true;
			// A single selected chapter with no permission or read permission is enough to disable
			// the buttons for the whole selection.
			for (Map.Entry<Long, String> cateEntry : tempaltePermMap.entrySet()) {
				if (PermClassBaseHelper.isNoPerm(cateEntry.getValue())
						|| PermClassBaseHelper.isReadPerm(cateEntry.getValue())) {
					isWrite = false;
					break;
				}
			}
			if (isWrite) {
				this.setButtonEnable(true);
			} else {
				this.setButtonEnable(false);
			}

		} else if (billList.getSelectedRows().size() == 0 && !cateLogReadOnly) {
			this.setButtonEnable(true);
		}
	}

	private void setSearchFields(QFilter qFilter) {
		String searchMap = this.getPageCache().get(SEARCHMAPJSON);
		Map<String, String> searchFileds = null;
		// The cached JSON is read back, and only one clause is applied, in the order all, then
		// number, then name; e.g. {"number":"01","name":"x"} filters on number only.
		if (searchMap != null) {
			searchFileds = SerializationUtils.fromJsonString(searchMap, Map.class);
		}
		if (searchFileds != null && !searchFileds.isEmpty()) {
			String all = searchFileds.get("all");
			String number = searchFileds.get(SEARCH_NUMBER);
			String name = searchFileds.get(SEARCH_NAME);
			if (all != null) {
				QFilter qFilter1 = new QFilter(SEARCH_NUMBER, "like", this.getSearchTextField(all));
				QFilter qFilter2 = new QFilter(SEARCH_NAME, "like", this.getSearchTextField(all));
				QFilter or = qFilter1.or(qFilter2);
				qFilter.and(or);
			} else if (number != null) {
				QFilter qFilter1 = new QFilter(SEARCH_NUMBER, "like", this.getSearchTextField(number));
				qFilter.and(qFilter1);
			} else if (name != null) {
				QFilter qFilter1 = new QFilter(SEARCH_NAME, "like", this.getSearchTextField(name));
				qFilter.and(qFilter1);
			}
		}
	}

	private String getSearchTextField(String tx) {
		// Wraps the text for a contains match, e.g. "01" becomes "%01%"; wildcard characters typed
		// by the user pass through unchanged.
		return "%" + tx + "%";
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The list's default hyperlink handling is cancelled so that hyperLinkClick alone decides
		// what opens.
		args.setCancel(true);
	}

	public void hyperLinkClick(HyperLinkClickEvent arg) {
		// Only the number column opens the editor; the cast assumes the list raises a
		// BillListHyperLinkClickEvent.
		if (arg.getFieldName().equals("number")) {
			BillListHyperLinkClickEvent argNew = (BillListHyperLinkClickEvent) arg;
			ListSelectedRow currentRow = argNew.getCurrentRow();
			this.showChapterEdit((Long) currentRow.getPrimaryKeyValue());
		}
	}

	/**
	 * Opens the chapter editor as a modal with the chapter and model ids. Its close callback id
	 * equals the form id, so closedCallBack refreshes the list and shows "saved" when data is
	 * returned.
	 */
	private void showChapterEdit(Long chapterId) {
		if (Objects.isNull(chapterId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择章节。", "AbstractChapterPlugin_5", "epm-far-formplugin", new Object[] {}));
			return;
		}

		String formId = "fidm_chaptersave";

		Long dmModelId = this.getDMModelId();

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("chapterId", chapterId);
		formShowParameter.setCustomParam("dmmodelid", dmModelId);
		formShowParameter.setFormId(formId);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
		this.getPlugin().getView().showForm(formShowParameter);

	}

	/**
	 * Single-row log entries take the row's number and name, under the chapter repository category
	 * and list form id.
	 */
	private void writeOpLog(OperationResult result, OperationName opName, ListSelectedRow row) {
		super.writeOpLog(OperationCategory.CHAPTEREPOSITORY, opName, result, "fidm_chapterepositorylist", row.getNumber(), row.getName());
	}

	/**
	 * Batch logging uses the same category and form id as writeOpLog, for every row in the given
	 * collection.
	 */
	private void batchWriteOpLog(OperationResult result, OperationName opName, ListSelectedRowCollection selectedRows) {
		super.batchWriteOpLogRows(OperationCategory.CHAPTEREPOSITORY, opName, result, "fidm_chapterepositorylist", selectedRows);
	}

}
