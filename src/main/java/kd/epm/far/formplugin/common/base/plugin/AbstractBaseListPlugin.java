/*
 * Serves as the base for list plugins tied to a selected model. initialize runs the shared setup,
 * lists are served through LangListDataProvider, and toolbar item clicks, control clicks, row
 * double-clicks and list hyperlinks each run a permission check after the platform handling.
 * getPerm looks up BcmPermSingleModel entries by the list's bill form id and falls back to the
 * view's entity id; getPermOpKey and getPermEntity are hooks for subclasses. beforeF7Select adds
 * model filters to the model picker and, when isSingleF7() is true, limits the currency picker to
 * the selected model. destory runs the platform teardown at most once per instance.
 */
package kd.epm.far.formplugin.common.base.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.common.perm.BcmPermSingleModel;
import kd.epm.far.common.common.MessageConstant;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.oplog.IWatchableClickPlugin;
import kd.epm.far.common.common.oplog.IWatchableItemClickPlugin;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ThreadCacheUtil;
import kd.epm.far.formplugin.common.base.BCMBaseFunction;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.model.DiscModelListPlugin;
import kd.epm.far.formplugin.common.proxy.PluginClickProxy;
import kd.epm.far.formplugin.common.proxy.PluginItemClickProxy;
import kd.epm.far.formplugin.common.util.ModelUtil;

public abstract class AbstractBaseListPlugin extends AbstractListPlugin
		implements BeforeF7SelectListener, BCMBaseFunction, IWatchableClickPlugin, IWatchableItemClickPlugin {

	/**
	 * Field keys shared with subclasses.
	 */
	protected final static String scenario = "scenario";
	protected final static String year = "year";
	protected final static String period = "period";
	protected final static String model = "model";
	protected final static String entity = "entity";


	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);

	/**
	 * Set once the first destory call completes, so later calls return early.
	 */
	private boolean isPrint = false;

	@Override
	public void initialize() {
		// Same order as the form base: platform setup, then bcmInit, then the current app id into
		// the thread cache. The page-cache flag is set only when a view exists.
		super.initialize();
		bcmInit(); // 执行bcm的逻辑
		ThreadCacheUtil.putCurrentAppId(getView());
		Optional.ofNullable(getView()).map(IFormView::getPageCache)
				.ifPresent(pageCache -> pageCache.put("BOS.setRowDataByNumberDisable", "true"));
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);

		// Set after the base call, so LangListDataProvider is the provider that ends up on the
		// args.
		args.setListDataProvider(new LangListDataProvider());
	}

	@Override
	public void registerListener(EventObject e) {
	    super.registerListener(e);
		// An exact class comparison: only a view whose runtime class is FormView itself, not a
		// subclass, gets the toolbarap item listener.
		if (this.getView().getClass().equals(FormView.class)) {
			this.addItemClickListeners("toolbarap");
		}

		// Assumes the model-key control is a BasedataEdit; when none is returned, this plugin does
		// not filter the model picker.
		BasedataEdit basedataEdit = (BasedataEdit) this.getControl(getModelSign());
		if (basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(this);
		}
		
		// The currency picker gets the listener only when isSingleF7() is true and its control is
		// a BasedataEdit; instanceof also rules out a missing control.
		if(isSingleF7() && this.getControl("currency") instanceof BasedataEdit) {
			basedataEdit = (BasedataEdit) this.getControl("currency");
			if (basedataEdit != null) {
				basedataEdit.addBeforeF7SelectListener(this);
			}
		}

	}
	
	/**
	 * Subclasses return true to turn on the currency filtering in beforeF7Select.
	 */
	public boolean isSingleF7() {
		return false;
	}

	
	public String getModelSign() {
		// Key of the model field and picker; overriding it moves the F7 registration and filtering
		// to another control.
		return "model";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setF7Disable();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {  
		// There is no isEPM() bypass here, so every item key is checked.
		super.itemClick(evt);
		String opKey = evt.getItemKey();
		checkPerm(opKey);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The event source must be a Control; its key becomes the operation key.
		String opkey = ((Control) evt.getSource()).getKey();
		checkPerm(opkey);

	}

	/**
	 * When no entry exists for the key, the action goes ahead without a check.
	 */
	public void checkPerm(String opkey) {
		String[] perm = getPerm(opkey);
		if (perm == null) {
			return;
		}
		doCheckPermission(perm[0], perm[1]);
	}

	protected String[] getPerm(String opkey) {
		opkey = getPermOpKey(opkey);
		// 权限管控项
		Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
		Map<String, String> map;
		// On a list, entries under the bill form id take priority; the view's entity id, passed
		// through getPermEntity, is tried only when the bill form has none. Example: if the bill
		// form has entries but none for the clicked key, null is returned and the fallback is
		// never tried.
		if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter parameter =(ListShowParameter)this.getView().getFormShowParameter();
			map = permitem.get(parameter.getBillFormId());
			
			if(map == null) {
				map = permitem.get(getPermEntity(getView().getEntityId()));
			}
		} else {
			map = permitem.get(getPermEntity(getView().getEntityId()));
		}

		if (map == null || map.get(opkey) == null) {
			// 无对应权限项时忽略权限校验
			return null;
		}
		// An entry such as "bill@item" yields two parts that go on to doCheckPermission. An entry
		// without a separator yields one part, so the check is skipped.
		String[] perm = map.get(opkey).split("@");
		if (perm.length < 2) {
			return null;
		}
		return perm;
	}

	protected void doCheckPermission(String entityNum, String permItemId) {
		long modelId = this.getModelId();
		// A model id of 0 means no model is selected. That stops the action with a prompt, except
		// on DiscModelListPlugin pages. The app id is passed on without the BGMD-to-EB mapping the
		// form base applies.
		if (Objects.equals(modelId, 0L) && !(this instanceof DiscModelListPlugin)) {
			throw new KDBizException(
					ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "epm-far-formplugin"));
		}
		doCheckPermission(entityNum, permItemId, modelId, getBizAppId());
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		// Opening a row is checked against the view's entity with a fixed permission item, after
		// the platform's double-click handling.
		doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String entityId = getView().getEntityId();
		// Same pattern for list hyperlinks, using a different fixed permission item.
		doCheckPermission(entityId, "47150e89000000ac");
	}

	public String getPermOpKey(String opKey) {
		// Identity hook; override it to map toolbar keys onto permission keys.
		return opKey;
	}

	public String getPermEntity(String entityId) {
		// Identity hook for the entity id used in the fallback lookup.
		return entityId;
	}

	/**
	 * 校验页面缓存中是否有有效的体系。
	 *
	 * @return boolean
	 */
	protected boolean validator() {
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		// An empty value fails with a tip, but a non-numeric value makes Long.parseLong throw
		// NumberFormatException instead of returning false.
		if (StringUtils.isEmpty(modelId) || !LongUtil.isvalidLong(Long.parseLong(modelId))) {
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return false;
		}
		return true;
	}

	/**
	 * 获取业务单据编码
	 * 
	 * @return
	 */
	public String getBizEntityNumber() {
		return this.getModel().getDataEntityType().getName();
	}

	/**
	 * 获取单据所属的应用编码
	 * 
	 * @return
	 */
	public String getBizAppId() {
		return this.getView().getFormShowParameter().getAppId();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {  
		// 体系F7：追加体系过滤条件
		if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())
				&& StringUtils.isNotEmpty(getModelSign()) && this.getControl(getModelSign()) != null) {
			// Assumes a list show parameter. The control's own filters are copied before the model
			// filters are appended, so the list from getQFilters is not extended.
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList<>();
			}
			qFilterList = new ArrayList<>(qFilterList);
			qFilterList.addAll(ModelUtil.getModelFilter(getView()));
			ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList, null);
			showParameter.setListFilterParameter(listFilterParameter);
		}

		//以下代码支持单一成员控制
		if (isSingleF7() && ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("currency")) {
			 
			// Runs after the model block; with no model chosen, the picker is cancelled with a
			// tip.
			Object modelDyn = this.getModel().getValue(getModelSign());
			if (modelDyn == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择体系。", "AbstractBaseListPlugin_8", "epm-far-formplugin"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// Unlike the form base, this keeps the currency control's own filters, then
				// excludes numbers PC and Currency and requires the selected model's id.
				List<QFilter> qFilterList = new ArrayList<>();
				List<QFilter> currencyFilters = ((BasedataEdit) this.getControl("currency")).getQFilters();
				if (currencyFilters != null) {
					qFilterList.addAll(currencyFilters);
				}
				qFilterList.add(new QFilter("number", "not in", new Object[] { "PC", "Currency" }));
				qFilterList.add(new QFilter("model", "=", ((DynamicObject)modelDyn).get("id")));
				// Replaces any list filter parameter the picker already had.
				ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList, null);
				showParameter.setListFilterParameter(listFilterParameter);
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		bcmPreOpen(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Runs only bcmProChange; the superclass handler is skipped.
		bcmProChange(e);
	}

	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// DynamicPage implementations build their own entity type.
		if (this instanceof DynamicPage) {
			getBcmEntityType(e);
		} else {
			super.getEntityType(e);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}

	/**
	 * 获取前端视图代理
	 * 
	 * @return IClientViewProxy
	 */
	public IClientViewProxy getClientViewProxy() {
		return (IClientViewProxy) getView().getService(IClientViewProxy.class);
	}

	@Override
	public void destory() {
		// Stops the platform teardown from running twice. isPrint is set only after super.destory
		// returns, so if it throws, the flag stays false.
		if (isPrint) {
			return;
		}
		super.destory();
		isPrint = true;
	}

	public String getCurModelNumber() {
		long modelId = this.getModelId();
		if (modelId == 0) {
			return "";
		}
		String modelNumber = BCMMemberReader.findModelNumberById(modelId);
		// A model number that StringUtils.isNull flags is returned as an empty string.
		return StringUtils.isNull(modelNumber) ? "" : modelNumber;
	}

	/**
	 * 返回业务单据编码
	 * 
	 * @return
	 */
	public String getSourceKey() {
		return getBizEntityNumber();
	}

	@Override
	public void addClickListeners(String... keys) {
		// Controls that are absent or do not support clicks are skipped, and each clickable one
		// gets its own proxy.
		for (String key : keys) {
			Control c = this.getControl(key);
			if (c instanceof ISuportClick) {
				((ISuportClick) c).addClickListener(new PluginClickProxy(this));
			}
		}
	}

	@Override
	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control c = this.getControl(key);
			if (c instanceof ISuportClick) {
				((ISuportClick) c).addItemClickListener(new PluginItemClickProxy(this));
			}
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);


	}

	/**
	 * Adds no members of its own; every list this plugin creates uses it as its data provider.
	 */
	public static class LangListDataProvider extends ListDataProvider {
	}
}
