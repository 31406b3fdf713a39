/*
 * Imports permission classes for the model named by the import option "BcmModelId". beforeSave
 * calls initData, which loads the model once and fills permClassMap with the classes of this model
 * and of its original model, keyed by number. validateBillData checks the model number, the number
 * and remark lengths, existence in NEW mode, and duplicates within the file. An update rewrites
 * the remark and the modifier and time on the stored record; an insert builds a new record tied to
 * the model, the current app and the current user.
 */
package kd.epm.far.formplugin.common.perm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.helper.ImportHelper;
import kd.epm.far.formplugin.common.imp.AbsCommonImport;
import kd.epm.far.formplugin.common.imp.ImportOperateType;

public class FidmPermissionClassImport extends AbsCommonImport {
	
	private final Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);
	/**
	 * Never cleared, so each initData call adds on top of earlier entries; it serves both
	 * existence checks and name lookups.
	 */
	private Map<String,DynamicObject> permClassMap = Maps.newHashMap();
	private DynamicObject model;

	@Override
	protected Optional<String> validateBillData(ImportBillData rowData) {
		
		String showNumber = ImportHelper.getImportBillProp(rowData,"fidmmodel.number").toString();
		if (!Objects.equals(this.model.getString("number"), showNumber)) {
			return Optional.of(ResManager.loadKDString("不能导入其他体系。", "PermissionClassImport_1", "epm-far-formplugin"));
		}
		// 1.数据检验
		String number = ImportHelper.getImportBillProp(rowData,"number").toString();
		// A number of up to 20 characters passes; 21 or more is rejected.
		if (number.length() > 20) {
			return Optional.of(ResManager.loadKDString("字段“编码 ”输入长度超出限定范围[0,20]。", "PermissionClassImport_2", "epm-far-formplugin"));
		}
		Object objRemark = ImportHelper.getImportBillProp(rowData,"remark");
		if (Objects.nonNull(objRemark)&&StringUtils.isNotEmpty(objRemark.toString())) {
			// The remark arrives as a locale-to-text map; only the text for the current locale is
			// measured against the 100-character limit.
			String remark= LocaleString.fromMap((Map<String, String>) objRemark).getLocaleValue();
			if (remark!=null&&remark.length() > 100) {
				return Optional.of(ResManager.loadKDString("字段“备注”输入长度超出限定范围[0,100]。", "PermissionClassImport_3", "epm-far-formplugin"));
			}
		}

		// 2.是否重复
		ImportOperateType importType = ImportHelper.getImportType(this.ctx);
		if (Objects.equals(importType, ImportOperateType.NEW)) {
			Optional<DynamicObject> dbOld = getDbOld(rowData);
			if (dbOld.isPresent()) {
				return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。", "PermissionClassImport_4", "epm-far-formplugin"));
			}
		}
		// Checked last and keyed by number alone, so only rows that passed every earlier check
		// count as seen.
		if (!this.repeatKeys.add(number)) {
			return Optional.of(ResManager.loadKDString("当前记录在文件中重复。", "PermissionClassImport_5", "epm-far-formplugin"));
		}
		return Optional.empty();
	}
	
	private void initData() {
		Long modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
		if (Objects.isNull(this.model)) {
			this.model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
		}
		Long oriModelId = this.model.getLong("model.id");
		
		// Classes are loaded for this model through fidmmodel.id and for the original model
		// through model.id.
		DynamicObject[] fidmPermClass = PermClassEntityHelper.getPermissionClassByLoad(modelId,"fidmmodel.id");
		DynamicObject[] permClass = PermClassEntityHelper.getPermissionClassByLoad(oriModelId,"model.id");
		permClassMap.putAll(Arrays.stream(fidmPermClass)
				.collect(Collectors.toMap(t->t.getString("number"), Function.identity(),(k1,k2)->k1)));
		// Added second, so when both models have a class with the same number, the original
		// model's class replaces this model's entry.
		permClassMap.putAll(Arrays.stream(permClass)
				.collect(Collectors.toMap(t->t.getString("number"), Function.identity(),(k1,k2)->k1)));
	}

	@Override
	protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
		// One timestamp is shared by every row in the batch.
		Date now = new Date();
		DynamicObject[] dys = new DynamicObject[billDataList.size()];
		for(int i=0;i<billDataList.size();i++) {
			JSONObject data = billDataList.get(i).getData();
			DynamicObject old = (DynamicObject) data.get("existingRecordDy");

			Object remarkObj = data.get("remark");

			// A missing remark becomes an empty string; otherwise only the current-locale text is
			// stored.
			old.set("remark", Objects.nonNull(remarkObj)? LocaleString.fromMap((Map<String, String>)remarkObj).getLocaleValue(): "");
			old.set("modifier",RequestContext.get().getCurrUserId());
			old.set("modifytime", now);
			dys[i]=old;
		}
		return dys;
	}

	@Override
	protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
		DynamicObject[] dys = new DynamicObject[billDataList.size()];
		Date now = new Date();
		for (int i = 0; i < billDataList.size(); i++) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(this.entityName);
			dynamicObject.set("id", billDataList.get(i).getData().getLong("id"));
			dynamicObject.set("number", billDataList.get(i).getData().getString("number"));
			// The record is linked to the loaded model object and to the app id of the import
			// context.
			dynamicObject.set("fidmmodel", this.model);
			dynamicObject.set("app",this.ctx.getAppId());
			dynamicObject.set("modifier",RequestContext.get().getCurrUserId());
			dynamicObject.set("modifytime", now);
			
			Object remark = billDataList.get(i).getData().get("remark");
			dynamicObject.set("remark", Objects.nonNull(remark)? LocaleString.fromMap((Map<String, String>)remark).getLocaleValue(): "");
			dys[i] = dynamicObject;
		}
		return dys;
	}
	
	@Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        initData();
    }

	/**
	 * 根据字段获取数据库中旧数据 一般是根据一行中的编码,在系统中寻找对应的数据，存在则返回，不存在就返回空
	 */
	@Override
	protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
		String number = ImportHelper.getImportBillProp(rowData,"number").toString();
		// Existence is decided by number across both models' classes, so a number already used by
		// the original model counts as existing.
		DynamicObject old = permClassMap.get(number);
		return Optional.ofNullable(old);
	}
}
