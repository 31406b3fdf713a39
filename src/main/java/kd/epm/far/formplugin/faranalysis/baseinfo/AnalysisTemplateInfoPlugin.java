/*
 * Edits the base information of one stored analysis template (a "fidm_template" record) whose id
 * comes from the form's "analysis_id" custom parameter. When the form is created, the template is
 * loaded and its number, name, catalog, description and permission class are copied into the form
 * fields. Clicking the OK button then runs the checks in order: permission, catalog, number,
 * number uniqueness, name, number format. It then writes the form values back onto a freshly
 * loaded template, saves it together with its permission class, logs the operation and closes the
 * view. The catalog F7 is filtered to the current model and to catalog types that depend on the
 * business app.
 */
package kd.epm.far.formplugin.faranalysis.baseinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * @className: AnalysisTemplateInfoPlugin
 * @description:分析模板基础信息表单插件
 */
public class AnalysisTemplateInfoPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener {
	private static final String CATALOG = "catalog";//目录
	private static final String PERMCLASS = "permclass";//权限分类
	private static final String ANALYSIS_ID = "analysis_id";//分析模板ID参数
	private static final String btn_save = "btnok";//保存按钮
	/**
	 * Both initialization and save load the template with only these properties, so every field
	 * this class reads from or writes to the template object is in this list.
	 */
	private static final String SELECT_FIELDS = "number,name,templatecatalog,permclass,description,model";
	private static final String NUMBER = "number";//编码
	private static final String NAME = "name";//名称
	private static final String TEMPLATECATALOG = "templatecatalog";//目录
	private static final String DESCRIPTION = "description";//描述
	/**
	 * Passed as the model field key to every PermClassEntityHelper call in this class.
	 */
	private static final String FIDMMODEL = "fidmmodel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//点击监听.
		this.addClickListeners(btn_save);
		//目录监听
		BasedataEdit catalog = this.getControl(CATALOG);
		catalog.addBeforeF7SelectListener(this);
		//权限类别
		Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl(PERMCLASS), modelId, FIDMMODEL, getView().getFormShowParameter().getAppId());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Fills the new form from the stored template so that the user edits the saved values.
		initAnalysisBaseInfo();
	}

	/**
	 * F7点击监听
	 */
	@Override
	public void beforeF7Select(final BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		// Only the catalog field gets an extra filter here; any other property falls through
		// unchanged.
		switch (key) {
			case CATALOG:    //目录
				setCatalogQfilter(evt);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 按钮点击处理
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		//获取按钮操作
		Control e = (Control) evt.getSource();
		String key = e.getKey();
		// Each failed check shows a tip and returns, so the template is neither saved nor closed
		// until every check passes.
		if (btn_save.equals(key)) {//保存
				
				// 权限控制
				String permMsg = checkAnalysisTemplatePerm();
				if (!StringUtils.isEmpty(permMsg)) {
					getView().showTipNotification(permMsg);
					return;
				}

				Object catalog = getModel().getValue(CATALOG);
				if (Objects.isNull(catalog) || StringUtils.isEmpty(catalog.toString())) {
					//请填写必填项
					getView().showTipNotification(ResManager.loadKDString("请填写必填项。", "AnalysisTemplateInfoPlugin_1", "epm-far-formplugin", new Object[0]));
					return;
				}
				Long analysis_id = (Long) getView().getFormShowParameter().getCustomParam(ANALYSIS_ID);

				// The template is loaded again on every click. The duplicate check takes its model
				// from this copy, and the save is written onto it.
				DynamicObject dns = BusinessDataServiceHelper.loadSingle(analysis_id, "fidm_template", SELECT_FIELDS);

				//判断编码是否为空及是否重复
				Object number = getModel().getValue(NUMBER);
				if (number == null || StringUtils.isEmpty(String.valueOf(number))) {
					//编码不能为空。
					getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "ModuleReportityBakPlugin_0", "epm-far-formplugin", new Object[0]));
					return;
				}
				// A duplicate means the same number on a different template within the same model
				// as the stored template. For example, "A01" may exist once per model, and
				// re-saving a template with its own number passes because its own id is excluded.
				QFilter filter = new QFilter(NUMBER, "=", String.valueOf(number));
				filter.and("id", "!=", analysis_id);
				filter.and(new QFilter("model", "=", dns.getLong("model.id")));//切换模型判重过滤
				boolean existRepeatNumber = QueryServiceHelper.exists("fidm_template", new QFilter[] {filter});
				if (existRepeatNumber) {
					//编码重复。
					getView().showTipNotification(ResManager.loadKDString("编码重复。", "ModuleReportityBakPlugin_1", "epm-far-formplugin", new Object[0]));
					return;
				}
				Object name = getModel().getValue(NAME);
				if (name == null || StringUtils.isEmpty(String.valueOf(name))) {
					//名称不能为空。
					getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "ModuleReportityBakPlugin_2", "epm-far-formplugin", new Object[0]));
					return;
				}
				
				// Returns true when the number is invalid, after it has already shown the tip, so
				// true means stop.
				if (checkAnalysisNumber(String.valueOf(number))) {// 检查编码是否合法
					return;
				}
				
				// A failure is logged and then rethrown, so getView().close() is skipped and the
				// form stays open. Only a successful save reaches the close.
				try {

					saveAnalysisBaseInfo(dns, number);
					writeOpLog(OperationResult.SUCCESS, dns);

				} catch (Exception ex) {
					writeOpLog(OperationResult.FAILURE, dns);
					throw ex;
				}
				getView().close();
		}
	}

	/**
	 * 初始化分析模板基础信息
	 */
	private void initAnalysisBaseInfo() {
		//获取分析模板的id参数
		Long analysis_id = (Long) getView().getFormShowParameter().getCustomParam(ANALYSIS_ID);
		//获取分析模板基础资料信息
		DynamicObject dns = BusinessDataServiceHelper.loadSingle(analysis_id, "fidm_template", SELECT_FIELDS);
		//获取详情基础信息
		Object number = dns.get(NUMBER);
		Object name = dns.get(NAME);
		Object description = dns.get(DESCRIPTION);
		Object templatecatalog = dns.get(TEMPLATECATALOG);
		Long modelId = dns.getDynamicObject("model").getLong("id");

		// The permission class field is set only when a permission class entity is found;
		// otherwise it keeps its created value.
		DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_template", analysis_id, modelId, FIDMMODEL, ApplicationTypeEnum.FAR.getAppnum());
		if(permClassEntity!=null){
			Long permClassId = permClassEntity.getLong("permclass.id");
			getModel().setValue(PERMCLASS, permClassId);
		}

		getModel().setValue(NUMBER, number);
		getModel().setValue(NAME, name);
		getModel().setValue(CATALOG, templatecatalog);
		getModel().setValue(DESCRIPTION, description);
	}

	/**
	 * 保存分析模板基础信息
	 * @param dns: 分析模板
	 * @param number: 编码
	 * @return: void
	 */
	private void saveAnalysisBaseInfo(DynamicObject dns, Object number) {
		Object name = getModel().getValue(NAME);
		Object catalog = getModel().getValue(CATALOG);
		Object description = getModel().getValue(DESCRIPTION);
		Long modelId = dns.getLong("model.id");
		// The number is the value validated in click, passed in rather than read again from the
		// model.
		dns.set(NUMBER, number);
		dns.set(NAME, name);
		dns.set(TEMPLATECATALOG, catalog);
		dns.set(DESCRIPTION, description);
		SaveServiceHelper.save(dns.getDynamicObjectType(), new DynamicObject[]{dns});

		// 权限分类
		PermClassEntityHelper.saveDiscPermClass(getModel(), "fidm_template", dns.getLong("id"), modelId, OperationStatus.EDIT,
				FIDMMODEL, getView().getFormShowParameter().getAppId());

		// Sends "Successful" back to the parent form; the caller in click then closes the view.
		returnDataToParent("Successful");
	}

	private void setCatalogQfilter(final BeforeF7SelectEvent evt) {
		ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
		//限制目录在当前的模型
		QFilter qFilter = new QFilter("model", "=", getDMModelId());
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(qFilter);
		// In the FAR catalog app the allowed catalog types are "0" and "2"; in any other app they
		// are "0" and "1", so type "0" is offered in both.
		if(AppCatalogTypeEnum.FAR_CATALOG.getAppId().equals(getBizAppId())){
			qFilter.and("catalogtype", "in", Arrays.asList("0","2"));
		}else{
			qFilter.and("catalogtype", "in", Arrays.asList("0","1"));
		}
		// The same filter object is added to the list filters and also becomes the tree's only
		// filter.
		fsp.getListFilterParameter().getQFilters().add(qFilter);
		fsp.getTreeFilterParameter().setQFilters(qFilters);
	}

	/**
	 * @param number:
	 * @return: boolean
	 */
	private boolean checkAnalysisNumber(String number){
		// The character class admits only ASCII letters, digits, "." and "-", and the extra tests
		// reject ".." anywhere and a leading "." or "-". For example, "1.0-a" passes, while
		// "a..b", ".a" and "-a" are rejected.
		Matcher matcherNumber = Pattern.compile("^(?!_)[-a-zA-Z0-9.]+$").matcher(number);
		if (!matcherNumber.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
			//编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。
			getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。","DiscTemplateEditPlugin_0","epm-far-formplugin",new Object[0]));
			return true;
		}
		return false;
	}
	
	private void writeOpLog(OperationResult result, DynamicObject template) {
		
		// An empty number is logged when no template is given.
		String templateNumber = "";
		if (template != null) {
			templateNumber = template.getString(NUMBER);
		}
		
		super.writeOpLog(OperationCategory.ANALYSIS_DESIGN, OperationName.EDIT_BASEINFO, 
				result, "far_analysisdesign", getDMModelId(), new Object[] {templateNumber});
	}

}
