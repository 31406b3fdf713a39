/*
 * Builds QFilter lists that limit which model records a form may show. queryApp maps the form to
 * an ApplicationTypeEnum, which selects the apptype or ReportType condition. needAdmin,
 * getHasPermModel and the MemberPermHelper and FarFunPermissionHelper calls then add id conditions
 * based on the parent form and the current user. Within getModelFilter several id sources are
 * OR-ed into one filter, while the list's separate entries are left for the caller to apply. The
 * static set, map and list are filled once at class load and only read afterwards.
 */
package kd.epm.far.formplugin.common.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.config.ConfigServiceHelper;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.CurrencyEnum;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * @Description 模型方法类
 * 
 */
public class ModelUtil {


	/**
	 * Forms on this list also admit models granted through consolidation app roles, both in
	 * getModelFilter and in the RPT branch of getModelQfilterByApp.
	 */
	public static final Set<String> CM_VIEW_LIST = Sets.newHashSet("bcm_report_list",
			"bcm_report_search", "bcm_user_assignperm", "bcm_user_assignrole", "bcm_systemperm_report",
			"bcm_roleorguser", "report_card_financialdata","perm_user_assigndisfun",
			"bcm_functionperm_log","bcm_chkspeechlist","bcm_datacollection","bcm_analyticssolutiondata");

	private static final String APP_HOME = "apphome";
    
    private static final String REPORT_TYPE = "ReportType";

    private static final String PARENTFORMID = "parentFormId";

    /**
     * 页面与其共用的按钮权限实体的映射
     */
	private static final Map<String, String> PAGE_MAP = new HashMap<>(10);
	/**
	 * When the parent page is one of these forms, models are limited to those the user
	 * administers, and the normal permission lookup is skipped.
	 */
	private static final List<String> NEED_ADMIN_FORM = Lists.newArrayList("fidm_user_assignperm",
			"fidm_user_assignrole",
			"fidm_roleuserorg",
			"fidm_roleorguser");
	static {
		PAGE_MAP.put("bcm_query_mainpage",
				"bcm_dimensionmanager");
		PAGE_MAP.put("bcm_bdmapping",
				"bcm_dimensionmanager");
		PAGE_MAP.put("bcm_sycndimensionmember",
				"bcm_dimensionmanager");
		PAGE_MAP.put("bcm_showprogress", "bcm_mergecontrollist");
		PAGE_MAP.put("bcm_mergeoperationlog", "bcm_mergecontrollist");
		PAGE_MAP.put("bcm_analyticssolutionlist", "bcm_analyticssolutiondata");
		PAGE_MAP.put("bcm_extendsmodel_list","bcm_dimensionmanager");
	}

    /**
     * 根据页面应用id 翻译为ApplicationTypeEnum
     * 
     * @param view
     * @return ApplicationTypeEnum
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        // CM is returned only when the app id is empty; otherwise the enum comes from the app
        // number.
        ApplicationTypeEnum application = ApplicationTypeEnum.CM;
        // The view must be a FormView, or this cast throws ClassCastException.
        String formNumber = ((FormView) view).getFormId();
        String appnumber = view.getFormShowParameter().getAppId();
        
        // This form is always treated as the far app, whatever its show parameter says.
        if("far_cardapphome_bcm".equals(formNumber)) {
            appnumber = "far";
        }
        
        if (StringUtils.isEmpty(appnumber)) {
            return application;
        }
        return ApplicationTypeEnum.getEnumByNumber(appnumber);
    }
    
    
    public static List<QFilter> getDmModelFilter(IFormView view) {
        ApplicationTypeEnum app = queryApp(view);
        
        List<QFilter> modelQFilters = new ArrayList<QFilter>();
        // apptype "3" is kept in both cases; FAR adds "2" and every other app adds "1".
        if(app==ApplicationTypeEnum.FAR) {
            //财务报表取报表模型，公共模型的数据
            modelQFilters.add(new QFilter("apptype", "in", Lists.newArrayList("3", "2")));
        }else {
            //其他取合并和公共模型的数据
            modelQFilters.add(new QFilter("apptype", "in", Lists.newArrayList("3", "1")));
        }
        modelQFilters.add(new QFilter("status", "=", "1"));
        // The admin branch returns early, so the user's model permissions are never consulted
        // there.
        if(needAdmin(view)){
			String appNumber = view.getFormShowParameter().getAppId();
			modelQFilters.add( new QFilter("id", "in", MemberPermHelper.getDisModelAdmin(appNumber)));
        	return modelQFilters;
		}
        // 用户的具备权限的模型
        HasPermDimObjResult result = getHasPermModel(app);
        // If no permission result comes back, no id filter is added and only the apptype and
        // status filters remain.
        if (Objects.nonNull(result)) {
            //用户有全部模型权限
            if(result.hasAllDimObjPerm()) {
                return modelQFilters;
            }else {
                modelQFilters.add(new QFilter("id", "in", result.getHasPermDimObjs()));
            }
        }
        
        return modelQFilters;
    }

	/**
	 * 获取财务报表及公共模型的过滤器
	 * 
	 * @param view
	 * @return
	 */
	public static List<QFilter> getFarPubModelFilter(IFormView view) {
		// Takes the same steps as getDmModelFilter with the app fixed to FAR, so the view matters
		// only for the needAdmin check.
		List<QFilter> modelQFilters = Lists.newArrayListWithExpectedSize(4);
		modelQFilters.add(new QFilter("apptype", "in", Lists.newArrayList("3", "2")));
		modelQFilters.add(new QFilter("status", "=", "1"));
		if (needAdmin(view)) {
			modelQFilters.add(new QFilter("id", "in", MemberPermHelper.getDisModelAdmin(ApplicationTypeEnum.FAR.getAppnum())));
			return modelQFilters;
		}
		// 用户的具备权限的模型
		HasPermDimObjResult result = getHasPermModel(ApplicationTypeEnum.FAR);
		if (Objects.nonNull(result)) {
			// 用户有全部模型权限
			if (result.hasAllDimObjPerm()) {
				return modelQFilters;
			} else {
				modelQFilters.add(new QFilter("id", "in", result.getHasPermDimObjs()));
			}
		}

		return modelQFilters;
	}
    
    /**
     * 获取模型过滤器
     * @param view
     * @return
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        QFilter qf = getModelQfilterByApp(view);
        List<QFilter> modelQFilters = new ArrayList<QFilter>();
        modelQFilters.add(qf);
        
        // Without a parent view, only the app-based ReportType filter is returned.
        if(view.getParentView() != null) {
            // Under any other parent, only models that have a currency member numbered as the DC
            // currency are kept.
            if(!"bcm_card_myvalue".equals(view.getParentView().getEntityId()) && !"bcm_upgrademanage".equals(view.getParentView().getEntityId())) {
                QFilter upgradedid = new QFilter("id", "in", getUpgradesModelIds()); 
                modelQFilters.add(upgradedid);
            }
			// Under this parent, the list holds only the user's limited models, with no role or
			// function-permission models OR-ed in.
			if ("bcm_user_assignperm".equals(view.getParentView().getEntityId())) {
				// 授权人先取的是授权模型
				Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
				modelQFilters.add(new QFilter("id", "in", ids));
			} else {
				QFilter qFilter = null;
				// When a parentFormId custom parameter is present, the limited model list is
				// computed for that form and the view's app.
				if (view.getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)) {
					qFilter = new QFilter("id", "in", MemberPermHelper
							.getLimitedModelListByUser((String) view.getFormShowParameter().getCustomParam(
									PARENTFORMID), queryApp(view)));
				} else {
					qFilter = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
				}
				// On this page, when the global parameter isPEnableGrantPerm is false, the limited
				// list alone is used and the method returns early.
				if ("bcm_memberperm_view".equals(view.getEntityId())
						&& !ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
					modelQFilters.add(qFilter);
					return modelQFilters;
				}
				QFilter haspermid = new QFilter("id", "in", FarFunPermissionHelper.getEffectiveByPermModel(view.getEntityId(), queryApp(view)));
				// addSpecialFilter returns nothing, so the role models it ORs in reach the list
				// only through qFilter.
				addSpecialFilter(view.getEntityId(), qFilter, view);
				if (CM_VIEW_LIST.contains(view.getEntityId())) {
					// 这些页面额外放开按合并应用角色授权的模型
					QFilter perRoleIds = new QFilter("id", "in", FarFunPermissionHelper.getRoleModel(
							Long.parseLong(RequestContext.get().getUserId()), "bcm_model", ApplicationTypeEnum.CM,
							view.getEntityId(), "47150e89000000ac"));
					qFilter.or(perRoleIds);
				}
				// a or b or c or d
				modelQFilters.add(qFilter.or(haspermid));
			}
		}
        return modelQFilters;
    }
    
    
    /**
     * 同时权限增加当前币种为升级币别
     * @return
     */
	private static Set<Object> getUpgradesModelIds() {
		// Collects the model of every currency member whose number equals the DC currency;
		// repeated models collapse into one entry in the set.
		QFBuilder qb = new QFBuilder("number", "=", CurrencyEnum.DC.getNumber());
		DynamicObjectCollection records = QueryServiceHelper.query("bcm_currencymembertree", "id,number,model", qb.toArray());
		return getFieldSet(records,"model");
	}
    
    private static Set<Object> getFieldSet(DynamicObjectCollection doc,String field) {
        Set<Object> set = Sets.newHashSet();
        for(DynamicObject dy : doc) {
            set.add(dy.get(field));
        }
        return set;
    }
    
    /**
     * 
     * @param entryId  bcm_dimensionmanager
     * @param superId
     * @param view
     */
    private static void addSpecialFilter(String entryId ,QFilter superId,IFormView view) {
        
		// For a mapped page, the role models are looked up under the shared entity instead of the
		// page itself.
		if (PAGE_MAP.containsKey(entryId)) {
			entryId = PAGE_MAP.get(entryId);
		}
        // Uses the same permission item id as the CM role lookup in getModelFilter, but with the
        // view's own app.
        QFilter roleIds = new QFilter("id", "in",
				FarFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model",
						queryApp(view), entryId, "47150e89000000ac"));
		superId.or(roleIds);
    }

	private static boolean needAdmin(IFormView view) {
		// The parent is found through the show parameter's parent page id; if no parent view is
		// found, the result is false.
		IFormView parentViewNoPlugin = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		if (Objects.isNull(parentViewNoPlugin)) {
			return false;
		}
		return NEED_ADMIN_FORM.contains(parentViewNoPlugin.getEntityId());
    }
    
    public static QFilter getModelQfilterByApp(IFormView view) {
        ApplicationTypeEnum application = queryApp(view);
        // The app's own report type is the default, and the cases below replace it for the apps
        // they list.
        QFilter qcf = new QFilter(REPORT_TYPE, "=", application.getOIndex());
        switch (application) {
            case RPT:
                qcf = FarFunPermissionHelper.getRptAdminModelQFilter();
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
				// RPT starts from the admin model filter and also accepts CM report types when the
				// form or its parent is in CM_VIEW_LIST, or when the parent's entity id contains
				// "apphome".
				if (CM_VIEW_LIST.contains(view.getEntityId()) || (parentView != null && (CM_VIEW_LIST.contains(parentView.getEntityId()) || (parentView.getEntityId() != null && parentView.getEntityId().contains(APP_HOME))))) {
                    qcf.or(new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.CM.getOIndex()));
                }
                break;
            // IEP and DI both use CM's report type.
            case IEP:
            case DI:
                qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.CM.getOIndex());
                break;
            case BGM:
                qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.BGMD.getOIndex());
                break;
            case EB:
                qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.EB.getOIndex());
                break;
			case BGC:
            // BGC and BGBD accept either the EB or the BGMD report type.
            case BGBD:
                qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.EB.getOIndex())
                        .or(new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.BGMD.getOIndex()));
                break;
            // Any other app keeps the default filter on its own report type.
            default:
                break;
        }
        return qcf;
    }

	@SuppressWarnings("unchecked")
	public static HasPermDimObjResult getHasPermModel(ApplicationTypeEnum app) {
		HasPermDimObjResult result = null;
		try {
			// 优先按应用取用户有权限的模型，平台版本不支持时退回不区分应用的接口
			Class version = Class.forName("kd.bos.permission.cache.UserHasPermDimObjCache");
			Method newVersionMethod = version.getDeclaredMethod("getUserHasPermDimObjs", long.class, String.class, String.class);
			// Only NoSuchMethodException falls back to the app-independent call. Any other
			// failure, including one thrown inside invoke, is rethrown so that no unrestricted
			// model list is produced.
			result = (HasPermDimObjResult) newVersionMethod.invoke(new UserHasPermDimObjCache(), RequestContext.get().getCurrUserId(), app.getAppnum(), "fidm_model");
		} catch (NoSuchMethodException exc) {
			// The fallback does not separate by app: every app gets the user's fidm_model objects.
			result = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "fidm_model");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		return result;
	}

}
