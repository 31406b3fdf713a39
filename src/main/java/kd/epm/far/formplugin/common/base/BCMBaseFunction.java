/*
 * Default behaviour that a form plugin gains by implementing this interface and returning itself
 * from getPlugin, which every method uses to reach the view, model and page cache. Model ids are
 * resolved through a chain: the per-thread cache, then a model field on the form, then the page
 * cache, then the form's custom parameters; getDiscModelId falls back further to the user's saved
 * row in far_usermemory, kept only if the user has permission on it. When the implementer is also
 * a DynamicPage, the value, entity-type and control hooks route through its Page so element values
 * are mirrored in the page cache. The rest checks licence and permission, and exports records
 * through an import template into an xlsx download.
 */
package kd.epm.far.formplugin.common.base;

import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.export.ExportUtil;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.DownFileUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.common.common.util.ThrowableHelper;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.license.BcmLicenceControl;
import kd.epm.far.formplugin.common.util.BcmBasePluginUtil;
import kd.epm.far.formplugin.common.util.ModelUtil;

import org.apache.commons.collections.CollectionUtils;

public interface BCMBaseFunction {
    /**
     * Interface fields are implicitly public static final, so this one logger is shared by every
     * implementer; the export methods log failures to it.
     */
    WatchLogger watchlogger = BcmLogFactory.getWatchLogInstance(true,BCMBaseFunction.class);
	/**
	 * Implementers must return a plugin whose view is already available, since every default
	 * method dereferences getPlugin().getView() without a null check.
	 */
	public AbstractFormPlugin getPlugin();
	/**
	 * BCM平台预处理
	 * 
	 * @param e
	 */
	default void bcmPreOpen(PreOpenFormEventArgs e) {
		FormShowParameter fs = (FormShowParameter) e.getSource();
		// The right is granted up front; the checks below refuse access only by cancelling the
		// event.
		fs.setHasRight(true);
		String formId = fs.getFormId();
		String appId = e.getFormShowParameter().getAppId();
		// The version check runs first; a non-empty message cancels with that text and returns, so
		// the app licence check is skipped.
		String msg = BcmLicenceControl.checkByVersion(fs);
		if (StringUtils.isNotEmpty(msg)) {
			e.setCancel(true);
			e.setCancelMessage(msg);
            return;
		}
		LicenseCheckResult re = null;
		// A null result leaves the event uncancelled and the form opens.
		re = BcmLicenceControl.check(appId, formId);
		if (re != null && !re.getHasLicense()) {
			e.setCancel(true);
			e.setCancelMessage(re.getMsg());
		}
	
	}
	
	default long getModelId() {
		// The key does not depend on the view, so every plugin in the same thread sees the id
		// cached by the first caller.
		Object model = ThreadCache.get(CacheKey.PrefixString + "getModelId");
		if (model != null) {
				return LongUtil.toLong(model);
		}
		long modelid = loadModelId();
		// Zero is not cached, so a later call in the same thread runs loadModelId again.
		if(modelid!=0L) {
			ThreadCache.put(CacheKey.PrefixString + "getModelId", modelid);
		}
		return modelid;
	}

	default Long loadModelId() {
		// Order of sources: the model field, then the modelbd field, then the page cache, then the
		// custom parameter; a field counts only when its value is a DynamicObject, so an empty
		// field falls through.
		if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
			Object model = getPlugin().getView().getModel().getValue("model"); 
			if (model instanceof DynamicObject) {
				return ((DynamicObject) model).getLong("id");
			}
		}
		if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("modelbd")) {
			Object model = getPlugin().getView().getModel().getValue("modelbd");
			if (model instanceof DynamicObject) {
				return ((DynamicObject) model).getLong("id");
			}
		}
		String modelId = getPlugin().getPageCache().get("KEY_MODEL_ID");
		// 页面缓存中没有时从表单自定义参数中取
		if (StringUtils.isEmpty(modelId)) {
			modelId = getFormCustomParam("KEY_MODEL_ID") == null ? "" : getFormCustomParam("KEY_MODEL_ID").toString();
		}
		// The text "null" is treated as missing; other non-numeric text such as "12a" makes
		// Long.parseLong throw NumberFormatException.
		if (!StringUtils.isEmpty(modelId) && !"null".equals(modelId)) {
			return Long.parseLong(modelId);
		} else {
			// Writing "0" back means the next call on this view finds "0" in the page cache and
			// parses it to 0 without reading the custom parameter.
			getPlugin().getPageCache().put("KEY_MODEL_ID", "0");
			getPlugin().getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", 0);
			return 0L;
		}
	}
	default Long getDMModelId() {
		Object id = getDiscModelId();
		return LongUtil.toLong(id);
	}
	default Long getDiscModelId() {
		// Same per-thread caching as getModelId, under a separate key; zero is not cached.
		Object model = ThreadCache.get(CacheKey.PrefixString + CacheKey.USERMEMORY_KEY);
		if (model != null) {
				return LongUtil.toLong(model);
		}
		long modelid = getUserSelect();
		if(modelid!=0L) {
			ThreadCache.put(CacheKey.PrefixString + CacheKey.USERMEMORY_KEY, modelid);
		}
		return modelid;
	}
	default Long getUserMemoryModelId() {
		ApplicationTypeEnum applicationTypeEnum = getApplicationType();
		Long modifier = getUserId();
		String appSign = applicationTypeEnum.getOIndex();
		// Selects the current user's saved row for the app sign of the current application type.
		QFilter[] filters = { new QFilter("modifier", "=", modifier), new QFilter("appsign", "=", appSign) };
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_usermemory", "modelid,modelid.status", filters);
		Long dmModelId = 0L;
		if (Objects.nonNull(dynamicObject)) {
			String modelStatus = dynamicObject.getString("modelid.status");
			// A saved model with status "0" is ignored: a row with modelid 100 and status "0"
			// yields 0.
			if ("0".equals(modelStatus)) {

				return dmModelId;
			}
			dmModelId = dynamicObject.getLong("modelid");
		}
		return dmModelId;
	}
	default Long getUserSelect() {
		// Unlike loadModelId, only the model field is checked, not modelbd, and the page cache key
		// is dmmodelid.
		if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
			Object model = getPlugin().getView().getModel().getValue("model");
			if (model instanceof DynamicObject) {
				return ((DynamicObject) model).getLong("id");
			}
		}
		String modelId = getPlugin().getPageCache().get("dmmodelid");
		// 页面缓存中没有时从表单自定义参数中取
		if (StringUtils.isEmpty(modelId)) {
			modelId = getFormCustomParam("dmmodelid") == null ? "" : getFormCustomParam("dmmodelid").toString();
		}
		// "0" counts as absent here, so the lookup falls back to the saved choice; nothing is
		// written back to the page cache.
		if (StringUtils.isNotEmpty(modelId) && !"0".equals(modelId)) {
			return LongUtil.toLong(modelId);
		} else {
			Long dmmodelId = getUserMemoryModelId();
			if (0L == dmmodelId) {
				return 0L;
			}
			// The saved model is kept only if the user may see it on fidm_model: full permission
			// returns it, otherwise it must be in the permitted set, else 0.
			HasPermDimObjResult permresult = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "fidm_model");
			if (permresult.hasAllDimObjPerm()) {
				return LongUtil.toLong(dmmodelId);
			}
			if (permresult.getHasPermDimObjs().contains(dmmodelId)) {// 有权限
				return dmmodelId;
			} else {
				return 0L;
			}
		}
	}
	default long getUserId() {
		// Throws NumberFormatException if the context user id is not numeric.
		return Long.parseLong(RequestContext.get().getUserId());
	}

	@SuppressWarnings("unchecked")
	default <T> T deSerializedBytes(String serial) {
		// A null string yields null without calling the util; the cast is unchecked, so a wrong T
		// surfaces as a ClassCastException at the caller's assignment.
		return (T) (serial == null ? null : ObjectSerialUtil.deSerializedBytes(serial));
	}

	default String toByteSerialized(Object t) {
		return ObjectSerialUtil.toByteSerialized(t);
	}

	@SuppressWarnings("unchecked")
	default <T> T getFormCustomParam(String key) {
		return (T) getPlugin().getView().getFormShowParameter().getCustomParam(key);
	}

	/**
	 * 平台动态实体初始化绑定
	 */
	default void bcmInit() {
		// Does nothing unless the implementer is also a DynamicPage.
		if (this instanceof DynamicPage) {
			DynamicPage dp = (DynamicPage) this;
			Page page = dp.getPage(getPlugin().getView());
			if (page != null) {
				// For a changeable page the data entity is requested before controls are bound;
				// the returned object is not used.
				if (page.isChangeable()) {
					getPlugin().getView().getModel().getDataEntity();
				}
				((DynamicPage) this).getPage(getPlugin().getView()).bindCtrlMapping(getPlugin().getView());
			}
		}
	}

	/**
	 * 情景刷新数据值以及情景选择变化同步缓存
	 * 
	 * @param e
	 */
	default void bcmProChange(PropertyChangedArgs e) {
		if (this instanceof DynamicPage) {
			String propertyName = e.getProperty().getName();
			DynamicPage dp = (DynamicPage) this;
			// With needCache false nothing is mirrored.
			if (dp.needCache()) {
				Page page = dp.getPage(getPlugin().getView());
				if (page != null) {
					Element ele = page.findElementBySign(propertyName);
					if (ele != null) {
						// Only the first entry of the change set is stored in the element; the
						// updated page is then saved back through setPage.
						ele.setValue(getPlugin().getPageCache(), e.getChangeSet()[0].getNewValue());
						dp.setPage(getPlugin().getView(), page);
					}
				}
			}
		}

	}

	/**
	 * 情景加载取值
	 * 
	 * @param sign 元素标识
	 */
	default Object getValue(String sign) {
		// When caching applies, the element's cached value replaces the model value; a missing
		// page shows a tip and returns null, and a sign with no element falls through to the
		// model.
		if (this instanceof DynamicPage) {
			DynamicPage dp = (DynamicPage) this;
			if (dp.needCache()) {
				Page page = dp.getPage(getPlugin().getView());
				if (null == page) {
					getView().showTipNotification(ResManager.loadKDString("请先选择情景", "BCMBaseFunction_2", "epm-far-formplugin", new Object[0]));
					return null;
				}
				Element ele = page.findElementBySign(sign);
				if (ele != null) {
					Object ori = getPlugin().getView().getModel().getValue(sign);
					// For a collection field the cached list is copied into the model's
					// collection: a cached list of base-data objects A and B leaves two rows whose
					// fbasedataid are A and B.
					if (ori instanceof DynamicObjectCollection) {
						@SuppressWarnings("unchecked")
						List<DynamicObject> relist = (List<DynamicObject>) ele.getValue(getPlugin().getPageCache());
						// No cached list means the model's collection is returned untouched.
						if (relist == null) {
							return getPlugin().getView().getModel().getValue(sign);
						}
						DynamicObjectCollection result = (DynamicObjectCollection) ori;
						// Clears and refills the collection object obtained from the model rather
						// than building a new one.
						result.clear();
						for (DynamicObject oo : relist) {
							DynamicObject addnew = result.addNew();
							addnew.set("fbasedataid", oo);
						}
						return result;
					} else {
						return ele.getValue(getPlugin().getPageCache());
					}
				}
			}
		}
		return getPlugin().getView().getModel().getValue(sign);
	}

	/**
	 * 设置元素值
	 * 
	 * @param sign  元素标识
	 * @param value 元素值
	 */
	default void setValue(String sign, Object value) {
		// Defaults to saving the page after the element is updated.
		setValue(sign, value, true);
	}

	default void setValue(String sign, Object value, boolean cachePage) {
		// The model is set first and the element then stores the value read back from the model,
		// not the raw argument.
		getPlugin().getView().getModel().setValue(sign, value);
		if (this instanceof DynamicPage) {
			DynamicPage dp = (DynamicPage) this;
			if (dp.needCache()) {
				Page page = dp.getPage(getPlugin().getView());
				if (page != null) {
					Element ele = page.findElementBySign(sign);
					if (ele != null) {
						ele.setValue(getPlugin().getPageCache(), getPlugin().getView().getModel().getValue(sign));
						// With cachePage false the element value still goes to the page cache but
						// the page itself is not saved through setPage.
						if (cachePage) {
							dp.setPage(getPlugin().getView(), page);
						}
					}
				}
			}
		}

	}

	/**
	 * 缓存情景属性,以便在属性动态变化时候,保存情景选择的值
	 * 
	 * @param e
	 */
	default void getBcmEntityType(GetEntityTypeEventArgs e) {
		if (this instanceof DynamicPage) {
			MainEntityType copy;
			try {
				// The framework receives a clone of the original type, and the page caches the
				// clone's properties; a clone failure is rethrown as an unchecked
				// RuntimeException.
				copy = (MainEntityType) ((MainEntityType) e.getOriginalEntityType()).clone();
				e.setNewEntityType(copy);
				Page page = ((DynamicPage) this).getPage(getPlugin().getView());
				if (page != null) {
					page.cacheMainProp(getPlugin().getPageCache(), copy.getProperties());
				}
			} catch (CloneNotSupportedException ex) {
				throw new RuntimeException(ex);
			}

		}
	}

	/**
	 *
	 * 获取元素的IDbcontrol
	 * 
	 * @param e
	 */
	default void getBcmControl(OnGetControlArgs e) {
		if (this instanceof DynamicPage) {
			DynamicPage dp = (DynamicPage) this;
			Page page = dp.getPage(getPlugin().getView());
			if (page != null) {
				// The control key is matched against element signs; an unmatched key leaves the
				// control unset.
				Element ele = page.findElementBySign(e.getKey());
				if (ele != null) {
					e.setControl(ele.getControl(getPlugin().getView()));
				}
			}

		}
	}

	/**
	 * 已废弃,始终返回false
	 * 
	 * @return false
	 */
	@Deprecated
	default boolean isEPM() {
		return false;
	}

	/**
	 * 是否是FIDM应用
	 * 
	 * @return
	 */
	default boolean isFIDM() {
		String appId = getView().getFormShowParameter().getAppId();
		// Objects.equals is null-safe, so a null app id compares equal only if appnum is also
		// null.
		return Objects.equals(ApplicationTypeEnum.FIDM.appnum, appId);
	}

	/**
	 * 是否是FAR管理
	 * 
	 * @return
	 */
	default boolean isFAR() {
		String appId = getView().getFormShowParameter().getAppId();
		return Objects.equals(ApplicationTypeEnum.FAR.appnum, appId);
	}

	/**
	 * 是否是RPT应用
	 * 
	 * @return
	 */
	default boolean isRPT() {

		// Unlike isFIDM and isFAR, the application type is resolved through ModelUtil rather than
		// the form's app id.
		ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
		return ApplicationTypeEnum.RPT == sign;
	}

	/**
	 * 是否是CM单据型报告
	 * 
	 * @return
	 */
	default boolean isCM() {
		ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
		return ApplicationTypeEnum.CM == sign;
	}

	/**
	 * 查询应用类型
	 * 
	 * @return
	 */
	default ApplicationTypeEnum getApplicationType() {
		return ModelUtil.queryApp(getPlugin().getView());
	}

	/**
	 * 获取IFormView
	 * 
	 * @return
	 */
	default IFormView getView() {
		return getPlugin().getView();
	}

	

	/**
	 * 检查平台维度视图权限
	 * 
	 * @param entityNum  实体视图id
	 * @param permItemId 新增，修改，查询权限申请id
	 * @param modelId    模型id
	 * @param curAppId   当前使用的平台应用id
	 */
	default void doCheckPermission(String entityNum, String permItemId, Long modelId, String curAppId) {
		PermissionControlType pct = EntityMetadataCache.getPermissionControlType(entityNum);
		if (pct != null) {
			// If the entity is published to other apps and the current app is neither its own app
			// nor among them, the method returns without checking and without throwing.
			List<String> publishApps = pct.getPublishApps();
			if (publishApps != null) {
				String appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
				String currAppId = AppMetadataCache.getAppInfo(curAppId).getId();
				if (!currAppId.equals(appId) && !publishApps.contains(currAppId)) {
					return;
				}
			}
		}
		// A result of 0 means denied; any other value passes.
		int is = BcmBasePluginUtil.checkPermission(getUserId(), modelId, AppMetadataCache.getAppInfo(curAppId).getId(), entityNum, permItemId);
		if (is == 0) {
			// A user with root permission on the model passes even when the check returns 0.
			if (isCurModelAdmin(modelId)) {
				return;
			}
			throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4", "epm-far-formplugin", new Object[0]));

		}

	}

	default boolean isCurModelAdmin(Long modelId) {
		// A null modelId becomes the string "null".
		return MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(modelId));
	}

	default void exportData(String entityName, QFilter[] qFilters, String filename, String templateNumber,
			String entityNameImp) {
		// An empty filter array exports nothing and returns silently.
		if (qFilters.length == 0) {
			return;
		}
		if (StringUtils.isEmpty(filename)) {
			filename = ResManager.loadKDString("导出数据", "BCMBaseFunction_7", "epm-far-formplugin", new Object[0]);
		}
		if (StringUtils.isEmpty(entityNameImp)) {
			entityNameImp = entityName;
		}

		QFBuilder filters = new QFBuilder();
		// The template is chosen by its number when one is given, otherwise by business object
		// number; either way the template type must be IMPT or empty.
		if (StringUtils.isEmpty(templateNumber)) {
			filters.add(new QFilter("bizobject.number", "=", entityNameImp));
		} else {
			filters.add(new QFilter("number", "=", templateNumber));
		}
		String tempLateType = "templatetype";
		filters.add(new QFilter(tempLateType, "=", "IMPT").or(new QFilter(tempLateType, "is null", null)));
		// At most two keys are fetched and only the first is used; with none, pkIds.get(0) throws
		// and the generic handler below reports the missing-template message.
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters.toArray(),
				StringUtils.getEmpty(), 2);
		try {
			// A view that is not a FormView throws ClassCastException, which the generic handler
			// also turns into that message.
			FormView formView = (FormView) getView();
			String routeAppId = formView.getFormShowParameter().getServiceAppId();
			DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName, qFilters).values()
					.toArray(new DynamicObject[0]);
			// Records pass through handleDys before export; a filename of "report" becomes
			// "report.xlsx".
			String url = ExportUtil.export(handleDys(dys), pkIds.get(0), routeAppId, entityNameImp, filename + ".xlsx");
			// 添加url下载授权
			if(StringUtils.isNotEmpty(url)) {
				// Authorization is granted before the download action is sent to the client.
				authorizedDownLoadFileUrl(url);
				((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
			}
		} catch (KDBizException bizException) {
			// Rethrown with the message only; the original cause is not attached.
			throw new KDBizException(bizException.getMessage());
		} catch (Exception e) {
		    watchlogger.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			throw new KDBizException(e, new ErrorCode(StringUtils.getEmpty(), ResManager.loadKDString("请检查导出模板是否存在。", "BCMBaseFunction_8", "epm-far-formplugin", new Object[0])),
					new Object[0]);
		}

	}
	
	// 单据型报告导出后url添加授权下可下载
    default void authorizedDownLoadFileUrl(String url) {
		try {
			// Any non-null value of authDownloadFileFlag enables the grant; errors are logged and
			// swallowed, so the download still proceeds.
			if(getView().getFormShowParameter().getCustomParam("authDownloadFileFlag")!=null) {
			    DownFileUtil.authorizedDownLoadFileUrl4CM(url,getView().getEntityId());				
			}
		} catch (Exception e) {
		    watchlogger.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}
	}

	default void exportData(String entityName, QFilter[] qFilters, String filename) {
		// Passes an empty template number, so the template is found by entityName as business
		// object.
		exportData(entityName, qFilters, filename, StringUtils.getEmpty(), entityName);
	}

	default DynamicObject[] handleDys(DynamicObject[] dys) {
		// Returns the array unchanged; implementers override it to adjust records before export.
		return dys;
	}
	
	/**
	 * 设置F7按钮不可点击
	 * 
	 */
	default void setF7Disable() {
		// The custom parameter is a list of control keys; a null or empty list does nothing and
		// keys with no control on the view are skipped.
		List<String> f7Keys = (List<String>)getPlugin().getView().getFormShowParameter().
				getCustomParam("f7_disable_list");
        if(CollectionUtils.isNotEmpty(f7Keys)){
            for (String f7Key:f7Keys) {
                if(null != getPlugin().getView().getControl(f7Key)){
                    getPlugin().getView().setEnable(false,new String[]{f7Key});
                }
            }   
        }
	}

}
