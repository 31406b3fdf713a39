/*
 * Extends the platform user-group tree list so that it hides unneeded toolbar buttons and runs a
 * confirmed "clear permissions" flow for users selected in the billlistap list. A click on the
 * clear button checks the selection and shows one confirmation, or two chained through
 * confirmCallBack when several users are chosen. On final confirmation, deleteAppUserPermission
 * deletes the users' permission rows in one transaction, limited to the dimension types a subclass
 * returns from getDimType, and then clears the platform permission cache. On success,
 * deleteAdminRecord removes those users from bcm_modelperm entries chosen by a subclass filter,
 * and both outcomes are written to the operation log and the permission log.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.plugin.UserGroupTreeListPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.config.ConfigServiceHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;

public abstract class CommonUserGroupTreeListPlugin extends UserGroupTreeListPlugin {

	/**
	 * Control key of the user bill list; beforeItemClick, itemClick and confirmCallBack all read
	 * the selected users from it.
	 */
	protected static final String USER_LIST = "billlistap";
	protected static final String BTN_CLEARCACHE = "btn_clearcache";
	protected static final String BTN_COPYPERM = "btn_copyperm";
	protected static final String BTN_USRGRPASSIGNUSER = "btn_usrgrpassignuser";
	protected static final String BTN_USERASSIGNUSRGRP = "btn_userassignusrgrp";
	/*按钮*/
	private static final String BARITEM_CLEARPERM = "btn_clearperm";//清除权限按钮
	/*确认回调ID*/
	private static final String CONFIRMCALLBACK_DELUSERGROUP = "confirmCallBack_deleteUserGroup";
	private static final String CONFIRMCALLBACK_CLEARPERM = "confirmCallBack_clearPerm";
	/**
	 * Callback ID for the first prompt shown when several users are selected; confirming it opens
	 * the CONFIRMCALLBACK_CLEARPERM prompt, which does the actual clearing.
	 */
	private static final String CONFIRM_CLEAR = "confirm_clearPerm_one";
	private static final String TBL_SUB_DISABLE = "tblsubdisable";
	private static final String TBL_SUB_ENABLE = "tblsubenable";
	/*USER METADATA*/
	private static final String BTN_DIRECT_DIS_FUN = "btn_directdisfun";
	private static final String BTN_ASSIGN_BIZROLE = "btn_assign_bizrole";
	private static final String BTN_CLEARPERM = "btn_clearperm";
	private static final String BTN_USER_MANAGE = "usermanage";
	private static final String TBLSUBDISABLE = "tblsubdisable";
	private static final String TBLSUBSCRIBERENABLE = "tblsubscriberenable";
	private static final String BTN_UNLOCK = "btn_unlock";
	private static final String BTN_RESET_D = "btn_resetpwd";
	private static final String BTN_D_STRATEGY = "btn_pwdstrategy";

	/**
	 * The logger is obtained for the parent class, so these entries appear under
	 * UserGroupTreeListPlugin's name.
	 */
	private static final Log logger = LogFactory.getLog(UserGroupTreeListPlugin.class);

	@Override
	public void afterBindData(EventObject e) {
		// The parent binds first, so the visibility calls below come after its own and decide the
		// final state of these buttons.
		super.afterBindData(e);
		//隐藏不需要的按钮
		getView().setVisible(Boolean.FALSE, new String[] { TBL_SUB_DISABLE, TBL_SUB_ENABLE,BTN_DIRECT_DIS_FUN,BTN_ASSIGN_BIZROLE,
				BTN_CLEARPERM, BTN_USER_MANAGE, TBLSUBDISABLE, TBLSUBSCRIBERENABLE, BTN_UNLOCK, BTN_RESET_D,
				BTN_D_STRATEGY,BTN_COPYPERM});
		//根据全局参数判断是否隐藏用户组分配按钮
		getView().setVisible(!ConfigServiceHelper.getGlobalBoolParam("isPHideUserGroupButton"), BTN_USERASSIGNUSRGRP,BTN_USRGRPASSIGNUSER);
		
		// A null app id is replaced by an empty string so that the comparison below has a value to
		// test.
		String appId = getView().getFormShowParameter().getAppId() == null ? "" : getView().getFormShowParameter().getAppId();;
		// 智能稽核隐藏用户组分配、分配业务角色及分配权限按钮
		if(ApplicationTypeEnum.DI.appnum.equalsIgnoreCase(appId)) {
			getView().setVisible(Boolean.FALSE, new String[] {BTN_USRGRPASSIGNUSER,BTN_USERASSIGNUSRGRP,BTN_ASSIGN_BIZROLE,"btn_allocprem"});
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
	}


	@Override// 复制权限前校验：必须且只能选中一个用户
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Only the copy-permission button is validated here; every other key goes straight to the
		// parent.
		if (!BTN_COPYPERM.equals(itemKey)) {
			super.beforeItemClick(evt);
		} else {
			BillList billList = (BillList) getView().getControl(USER_LIST);
			ListSelectedRowCollection listSelectRows = billList.getSelectedRows();
			// Zero rows and more than one row both cancel the click, so copying proceeds only with
			// exactly one selected user.
			if (listSelectRows.size() == 0) {
				getView().showTipNotification(
						ResManager.loadKDString("请先勾选“用户”。", "BcmUserGroupTreeListPlugin_8", "epm-far-formplugin", new Object[0]));
				evt.setCancel(true);
			} else if (listSelectRows.size() > 1) {
				getView().showTipNotification(
						ResManager.loadKDString("只能选择一个用户。", "BcmUserGroupTreeListPlugin_7", "epm-far-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		BillList billList = (BillList) getView().getControl(USER_LIST);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// The key comparison ignores case.
		if (BARITEM_CLEARPERM.equalsIgnoreCase(itemkey.toLowerCase(Locale.ENGLISH))) {
			// An empty selection shows a 2500 ms tip and stops before any prompt.
			if ((rows == null) || (rows.isEmpty())) {
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BcmUserGroupTreeListPlugin_0",
						"epm-far-formplugin", new Object[0]), Integer.valueOf(2500));
				return;
			}
			// With several users, the first prompt only confirms the multi-user scope, so these
			// users confirm twice; a single user sees only the irreversible-warning prompt below.
			if (rows.size() > 1) {
				getView().showConfirm(ResManager.loadKDString("确定清除多个用户的数据权限吗？", "BcmUserGroupTreeListPlugin_1", "epm-far-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CLEAR));
				return;
			}
			getView().showConfirm(ResManager.loadKDString("清除用户权限数据后将无法复原，继续操作？", "BcmUserGroupTreeListPlugin_2", "epm-far-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_CLEARPERM));
		} else {
			super.itemClick(evt);
		}
	}


    /**
     * 打开界面
     * @param rows
     * @param formId
     * @param showType
     */
    protected void showForm(ListSelectedRowCollection rows, String formId, ShowType showType) {
        Map<String, Object> params = new HashMap(16);
        // Without a selection, the form opens with an empty custom-parameter map.
        if (rows != null && rows.size() > 0) {
            // Only the first selected row's key is passed, even when several rows are selected.
            String userId = String.valueOf(rows.get(0).getPrimaryKeyValue());
            params.put("paramUserId", userId);

            Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
            // The caller's parameters are copied after paramUserId, so a paramUserId already in
            // them replaces the selected user's id.
            params.putAll(originalCustParams);
            // Defaults the dimension to DIM_ORG only when the opening form did not supply one.
            if (originalCustParams.get("FormShowParam_dimension") == null) {
                params.put("FormShowParam_dimension", "DIM_ORG");
            }
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParams(params);
        fsp.setFormId(formId);
        // 此处可以定义打开页面的方式
        fsp.getOpenStyle().setShowType(showType);
        getView().showForm(fsp);
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		// Callback IDs that match no case are ignored.
		switch (callBackId) {
			case CONFIRM_CLEAR:
				// Only Yes continues to the second prompt; Cancel ends the flow.
				if (event.getResult() == MessageBoxResult.Yes) {
					//清除用户权限数据后将无法复原，继续操作？
					this.getView().showConfirm(ResManager.loadKDString("清除用户权限数据后将无法复原，继续操作？", "BcmUserGroupTreeListPlugin_2", "epm-far-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_CLEARPERM));
				}
				break;
			case CONFIRMCALLBACK_DELUSERGROUP:
				super.confirmCallBack(event);
				break;
			case CONFIRMCALLBACK_CLEARPERM:
				if (event.getResult() == MessageBoxResult.Yes) {
					// The selection is read again when the user confirms, so any change made while
					// the prompt was open is what gets cleared.
					BillList billList = (BillList) getControl(USER_LIST);
					if (billList == null) {
						getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BcmUserGroupTreeListPlugin_0",
								"epm-far-formplugin", new Object[0]));
						return;
					}
					ListSelectedRowCollection selectedRows = billList.getSelectedRows();
					if ((selectedRows == null) || (selectedRows.isEmpty())) {
						getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BcmUserGroupTreeListPlugin_0",
								"epm-far-formplugin", new Object[0]));
						return;
					}
					List<Long> userIDs = new ArrayList<>(1);
					for (ListSelectedRow selectedRow : selectedRows) {
						// Each row's string form is parsed as a Long id; text that is not a number
						// throws NumberFormatException.
						userIDs.add(Long.valueOf(selectedRow.toString()));
					}
					// The log message takes the name and id of the first row only, even when
					// several users are cleared.
					String name = selectedRows.get(0).getName();
					Long userId = Long.valueOf(selectedRows.get(0).toString());
					StringBuilder errorInfo = new StringBuilder();
					// 移除封装成了一个方法，可供调用
					boolean isSuccess = deleteAppUserPermission(userIDs,errorInfo);
					if (isSuccess) {
						// The operation-log entry is recorded against bcm_usergroupuser with the
						// outcome of the deletion.
						AnalysisOpLogHelper.writeOpLog(OperationCategory.FUNCTION_PERM, OperationName.DELETE_PERM, OperationResult.SUCCESS, "bcm_usergroupuser", this.getView());
					} else {
						AnalysisOpLogHelper.writeOpLog(OperationCategory.FUNCTION_PERM, OperationName.DELETE_PERM, OperationResult.FAILURE, "bcm_usergroupuser", this.getView());
					}
					if (isSuccess) {
						//从管理员模型权限记录中移除这些用户
						deleteAdminRecord(userIDs);
						this.getView()
								.showSuccessNotification(ResManager.loadKDString("执行成功。", "BcmUserGroupTreeListPlugin_3", "epm-far-formplugin", new Object[0]));
						PermFormCommonUtil.addLog(getClearPermOpName(), String.format(ResManager.loadKDString("清除用户：%1$s(id = %2$s) 所有权限配置成功", "BcmUserGroupTreeListPlugin_13", "epm-far-formplugin", new Object[0]), name, userId), "perm_userperm");
					} else {
						this.getView()
								.showErrorNotification(ResManager.loadKDString("执行失败。", "BcmUserGroupTreeListPlugin_6", "epm-far-formplugin", new Object[0]));
						// errorInfo holds the exception message appended by
						// deleteAppUserPermission.
						logger.error("ClearCache failed：" + errorInfo);
                        PermFormCommonUtil.addLog(ResManager.loadKDString("清除权限", "BcmUserGroupTreeListPlugin_4", "epm-far-formplugin", new Object[0]), String.format(ResManager.loadKDString("清除用户：%1$s(id = %2$s) 所有权限配置失败", "BcmUserGroupTreeListPlugin_9", "epm-far-formplugin", new Object[0]), name, userId), "perm_userperm");
					}
				}
				break;
		}
	}


	/**
	 * 子类提供需要清理的管理员模型权限记录的过滤条件
	 * @param userIds
	 */
	protected QFilter[] getDeleteAdminRecordFilter(List<Long> userIds) {
		// Subclasses override this to choose which bcm_modelperm records deleteAdminRecord loads
		// and rewrites; the base version returns null.
		return  null;
	}
	/**
	 * 用户清理后，从模型权限记录的分录中移除这些用户，
	 * 并重新生成记录上的用户名称
	 *
	 * @param userIds
	 */

	protected void deleteAdminRecord(List<Long> userIds) {
		QFilter [] qf = getDeleteAdminRecordFilter(userIds);
		// Every field name from the bcm_modelperm metadata is joined into the select list, so the
		// records saved below are fully loaded.
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_modelperm", String.join(",",EntityMetadataCache.getDataEntityType("bcm_modelperm").getAllFields().keySet()),qf);
		for (DynamicObject dynamicObject : load) {
			DynamicObjectCollection permEntrys = dynamicObject.getDynamicObjectCollection("modelpermentry");
			if(!CollectionUtils.isEmpty(permEntrys)){
				StringBuilder userName = new StringBuilder();
				// An explicit iterator is used so that entries can be removed during the walk.
				for(Iterator<DynamicObject> iterator = permEntrys.iterator(); iterator.hasNext();){
					DynamicObject e = iterator.next();
					DynamicObject user = e.getDynamicObject("eusers");
					// An entry whose user is among the cleared ids is removed; each kept user's
					// name is appended with '、' as the separator.
					if(userIds.contains(user.getLong("id"))) {
						iterator.remove();
					}else{
						userName.append(user.getString("name")).append('、');
					}
				}
				// Drops the trailing separator, so "A、B、" becomes "A、B".
				if(userName.length()>0){
					userName.replace(userName.length()-1,userName.length(),"");
				}
				// Names longer than 50 characters are cut to the first 45 plus "...", so a
				// 60-character list is stored as 48 characters.
				if(userName.toString().length()>50){
					dynamicObject.set("username", userName.substring(0,45)+"...");
				}else{
					dynamicObject.set("username", userName.toString());
				}
			}
		}
		// All loaded records are saved, including those whose entry collection was empty and left
		// unchanged.
		SaveServiceHelper.save(load);
	}
	private String getClearPermOpName() {
		return ResManager.loadKDString("清除权限", "BcmUserGroupTreeListPlugin_4", "epm-far-formplugin", new Object[0]);
	}

	/**
	 * 子类根据自身需要的业务，提供删除权限的维度类型条件
	 * @return
	 */
	protected abstract List<String> getDimType();


	/**
	 * 删除用户在当前应用维度类型下的权限
	 *
	 * @param ids       用户id集合
	 * @param errorInfo 异常信息
	 * @return true成功 false失败
	 */
	public boolean deleteAppUserPermission(List<Long> ids, StringBuilder errorInfo) {
		// A null or empty id list counts as success and skips both the deletes and the cache
		// clearing.
		if (ids == null || ids.isEmpty()) {
			return true;
		}
		// A null errorInfo is replaced by a local builder, so appending never fails, but the
		// caller does not see the message.
		if (errorInfo == null) {
			errorInfo = new StringBuilder();
		}

		boolean result = true;
		QFilter userFilter = new QFilter("user", "in", ids);

		// All six deletes run in one required transaction and either commit together or roll back
		// together.
		try (TXHandle txHandle = TX.required()) {
			try {
				// getDimType is called inside the try, so a failure there also rolls back; the
				// business-role delete filters by user only, so it removes those rows for every
				// dimension type.
				QFilter dimTypeFilter = new QFilter("dimtype", "in", getDimType());
				//用户授权
				DeleteServiceHelper.delete("perm_userperm", new QFilter[]{userFilter,dimTypeFilter});
				//用户角色授权
				DeleteServiceHelper.delete("perm_userrole", new QFilter[]{userFilter,dimTypeFilter});
				// 业务角色权限
				DeleteServiceHelper.delete("perm_userbizrole",new QFilter[]{userFilter});
				//编辑权限
                DeleteServiceHelper.delete("perm_disfunperm", new QFilter[]{userFilter,dimTypeFilter});
				//字段授权
                DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[]{userFilter,dimTypeFilter});
                //实体授权
                DeleteServiceHelper.delete("perm_userdataperm", new QFilter[]{userFilter,dimTypeFilter});
			} catch (Exception ex) {
				// Marks the whole transaction for rollback, so deletes that had already run are
				// undone as well.
				txHandle.markRollback();
				logger.error("delete user fail", ex);
				result = false;
				errorInfo.append(ex.getMessage());
			}
		}
		// The cache is cleared after the transaction closes, whether or not it succeeded; the
		// boolean it returns is ignored and does not change result.
		clearAllCacheFidm();
		return result;
	}

	/**
	 * 清除平台缓存
	 *
	 */
	private boolean clearAllCacheFidm() {
		try {
			// A failure here is only logged and reported as false, never thrown to the caller.
			CacheMrg.clearAllCache();
		} catch (Exception e) {
			logger.error("PermissionServiceImpl-clearAllCache-fail: " + e.getMessage());
			return false;
		}
		return true;
	}

}
