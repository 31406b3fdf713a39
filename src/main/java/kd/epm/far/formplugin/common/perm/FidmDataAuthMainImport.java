/*
 * Imports data-permission rows into bcm_auth_info for the model named by the import option
 * "BcmModelId". beforeSave calls initData, which caches the model, the permission classes of this
 * model and of its linked original model (keyed by number), the existing records (keyed by user
 * number|user type|class number), and the users and groups named in the batch. validateBillData,
 * getDbOld and the two build methods read only these caches, so they rely on initData having
 * filled them. An update rewrites only data_auth on the existing record; an insert resolves user,
 * class and model ids from the caches.
 */
package kd.epm.far.formplugin.common.perm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.helper.ImportHelper;
import kd.epm.far.formplugin.common.imp.AbsCommonImport;
import kd.epm.far.formplugin.common.imp.ImportOperateType;

public class FidmDataAuthMainImport extends AbsCommonImport {

	private static final String BOS_USER = "bos_user";
	private static final String BOS_USER_GROUP = "bos_usergroup";
	/**
	 * Keys of the rows validated so far on this instance; a later row with an already-seen key is
	 * rejected as a duplicate within the file.
	 */
	private final Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);
	/**
	 * The only two user-type values a row may carry; they also pick which of userMap or
	 * userGroupMap is consulted.
	 */
	private final List<String> userTypeList = Lists.newArrayList(BOS_USER, BOS_USER_GROUP);
	/**
	 * Existing records for the model, keyed like getRepeatKey; rebuilt on every initData call,
	 * unlike model and permClassMap, which load once per instance.
	 */
	private Map<String, DynamicObject> recordMap;
	private Map<String, DynamicObject> permClassMap;
	private DynamicObject model;
	private Map<String, DynamicObject> userMap;
	private Map<String, DynamicObject> userGroupMap;
	private Long modelId;

	@Override
	public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
		super.setContext(rc,ctx,startArgs);
		// Set after super.setContext so this entity name is the one used by getDataAuthFromDb and
		// buildInsertDynamicObject.
		this.entityName = "bcm_auth_info";
		return this;
	}

	@Override
	protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
		super.beforeSave(billDatas, logger);
		// Fills the caches that validation and the build methods read.
		initData(billDatas);
	}

	private void initData(List<ImportBillData> billDatas) {
		// The model is loaded only while the field is still null, so later calls reuse the first
		// model even though modelId is re-read each time.
		this.modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
		if (Objects.isNull(this.model)) {
			model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
		}
		if (Objects.isNull(this.permClassMap)) {
			// Classes of this model are added first and those of the original model (its model.id)
			// second; keys are whatever PermClassEntityHelper returns, so a repeated key keeps the
			// second entry.
			Map<Object, DynamicObject> permissionClass = new HashMap<>(16);
			permissionClass.putAll(PermClassEntityHelper.getPermissionClass(modelId, "fidmmodel.id"));
			Long orimodelId = model.getLong("model.id");
			permissionClass.putAll(PermClassEntityHelper.getPermissionClass(orimodelId));
			// Re-keyed by class number; if two classes share a number, the first one streamed is
			// kept.
			permClassMap = permissionClass.values().stream()
					.collect(Collectors.toMap(t -> t.getString("number"), Function.identity(), (k1, k2) -> k1));
		}
		recordMap = getDataAuthFromDb(modelId);
		// Grouping by usertype lets each type be looked up with one query; for example, three
		// bos_user rows and one bos_usergroup row give one user query and one group query.
		Map<String, List<ImportBillData>> usertypeMap =
				billDatas.stream().collect(Collectors.groupingBy(t -> ImportHelper.getImportBillProp(t, "usertype").toString()));
		// userMap and userGroupMap are only assigned when the batch has rows of that type;
		// otherwise they keep whatever they held before.
		if (!CollectionUtils.isEmpty(usertypeMap.get(BOS_USER))) {
			userMap = getUserFromDb(usertypeMap.get(BOS_USER));
		}
		if (!CollectionUtils.isEmpty(usertypeMap.get(BOS_USER_GROUP))) {
			userGroupMap = getUserGroupFromDb(usertypeMap.get(BOS_USER_GROUP));
		}
	}

	private Map<String, DynamicObject> getUserFromDb(List<ImportBillData> importBillData) {
		// Distinct row numbers go into a single "in" query, so repeated numbers in the file cost
		// nothing extra.
		Set<String> numbers = importBillData.stream()
				.map(t -> ImportHelper.getImportBillProp(t, "users.number").toString()).collect(Collectors.toSet());
		DynamicObjectCollection dys = QueryServiceHelper.query(BOS_USER, "id,number,name",
				new QFilter[]{new QFilter("number", "in", numbers)});
		// An empty result gives an empty map, so every lookup in validateBillData returns null and
		// the row is rejected as unknown.
		if (CollectionUtils.isEmpty(dys)) {
			return Maps.newHashMapWithExpectedSize(16);
		}
		return dys.stream().collect(Collectors.toMap(t -> t.getString("number"), Function.identity()));
	}

	private Map<String, DynamicObject> getUserGroupFromDb(List<ImportBillData> importBillData) {
		Set<String> numbers = importBillData.stream()
				.map(t -> ImportHelper.getImportBillProp(t, "users.number").toString()).collect(Collectors.toSet());
		DynamicObjectCollection dys = QueryServiceHelper.query(BOS_USER_GROUP, "id,number,name",
				new QFilter[]{new QFilter("number", "in", numbers)});
		if (CollectionUtils.isEmpty(dys)) {
			return Maps.newHashMapWithExpectedSize(16);
		}
		return dys.stream().collect(Collectors.toMap(t -> t.getString("number"), Function.identity()));
	}

	private Map<String, DynamicObject> getDataAuthFromDb(Long modelId) {
		QFilter filter = new QFilter("fidmmodel", "=", modelId);
		// Loads every field of the entity type for records whose fidmmodel equals modelId.
		DynamicObject[] load = BusinessDataServiceHelper.load(entityName,
				String.join(",", EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet()),
				new QFilter[]{filter});
		if (Objects.isNull(load) || load.length == 0) {
			return Collections.emptyMap();
		}
		// Keyed by users.number|usertype|authclass.number; when two stored records give the same
		// key, the first is kept.
		return Arrays.stream(load)
				.collect(Collectors.toMap(this::getRepeatKey, Function.identity(), (value1, value2) -> value1));
	}

	/**
	 * Checks run in a fixed order and the first failure returns its message: model number, user
	 * number present and at most 36 characters, user name, user type, user or group existence,
	 * permission class, data permission, existing record (NEW mode only), then duplicates within
	 * the file.
	 */
	@Override
	protected Optional<String> validateBillData(ImportBillData bill) {

		String number = ImportHelper.getImportBillProp(bill,"model_number").toString();
		if (!Objects.equals(model.getString("number"), number)) {
			return Optional.of(ResManager.loadKDString("不能导入其他体系。", "DataAuthMainImport_1", "epm-far-formplugin"));
		}
		String usersNumber = ImportHelper.getImportBillProp(bill,"users.number").toString();
		if (StringUtils.isEmpty(usersNumber)) {
			return Optional.of(ResManager.loadKDString("用户或用户组.编码不能为空。", "DataAuthMainImport_2", "epm-far-formplugin"));
		}

		if (usersNumber.length() > 36) {
			return Optional.of(ResManager.loadKDString("用户编码不能超过36个字符。", "DataAuthMainImport_3", "epm-far-formplugin"));
		}
		String username = String.valueOf(ImportHelper.getImportBillProp(bill,"username"));
		if (StringUtils.isEmpty(username)) {
			return Optional.of(ResManager.loadKDString("用户名称不能为空。", "DataAuthMainImport_4", "epm-far-formplugin"));
		}
		String usertype = ImportHelper.getImportBillProp(bill,"usertype").toString();
		if (StringUtils.isEmpty(usertype)) {
			return Optional.of(ResManager.loadKDString("用户类型不能为空。", "DataAuthMainImport_6", "epm-far-formplugin"));
		}
		if (!userTypeList.contains(usertype)) {
			return Optional.of(ResManager.loadKDString("用户类型只允许填入bos_user或bos_usergroup。", "DataAuthMainImport_7", "epm-far-formplugin"));
		}
		// Number and name must both match the cached user; for example, number u01 stored with
		// name Alice but imported with name Bob is rejected.
		if (Objects.equals(BOS_USER, usertype)) {
			DynamicObject dynamicObject = this.userMap.get(usersNumber);
			if (Objects.isNull(dynamicObject) || !Objects.equals(dynamicObject.getString("name"), username)) {
				String message = String.format(
						ResManager.loadKDString("系统中不存在用户编码为%1$s且用户名称为%2$s的用户。", "DataAuthMainImport_8", "epm-far-formplugin"),
						usersNumber, username);
				return Optional.of(message);
			}
		}
		if (Objects.equals(BOS_USER_GROUP, usertype)) {
			DynamicObject dynamicObject = this.userGroupMap.get(usersNumber);
			if (Objects.isNull(dynamicObject) || !Objects.equals(dynamicObject.getString("name"), username)) {
				String message = String.format(
						ResManager.loadKDString("系统中不存在用户组编码为%1$s且用户名称为%2$s的用户。", "DataAuthMainImport_9", "epm-far-formplugin"),
						usersNumber, username);
				return Optional.of(message);
			}
		}

		String auth = ImportHelper.getImportBillProp(bill,"auth").toString();
		if (StringUtils.isEmpty(auth)) {
			return Optional.of(ResManager.loadKDString("权限类不能为空。", "DataAuthMainImport_10", "epm-far-formplugin"));
		}
		// auth holds a class number and is looked up in permClassMap, so classes of the original
		// model are accepted as well.
		if (Objects.isNull(this.permClassMap.get(auth))) {
			return Optional.of(
					ResManager.loadKDString("系统中不存在导入的权限类。", "DataAuthMainImport_11", "epm-far-formplugin"));
		}
		String dataAuth = ImportHelper.getImportBillProp(bill,"data_auth").toString();
		if (StringUtils.isEmpty(dataAuth)) {
			return Optional.of(
					ResManager.loadKDString("数据权限不能为空。", "DataAuthMainImport_12", "epm-far-formplugin"));
		}
		ImportOperateType importType = ImportHelper.getImportType(this.ctx);
		// Only NEW mode rejects a row whose key already has a stored record.
		if (Objects.equals(importType, ImportOperateType.NEW)) {
			Optional<DynamicObject> dbOld = getDbOld(bill);
			if (dbOld.isPresent()) {
				return Optional.of(
						ResManager.loadKDString("本条数据已存在，无法新增。", "DataAuthMainImport_13", "epm-far-formplugin"));
			}
		}
		// The key is recorded last, so only rows passing every earlier check count; a rejected row
		// does not block a later identical row.
		String repeatKey = getRepeatKey(bill);
		if (!this.repeatKeys.add(repeatKey)) {
			return Optional.of(
					ResManager.loadKDString("当前记录在文件中重复。", "DataAuthMainImport_17", "epm-far-formplugin"));
		}
		return Optional.empty();
	}

	/**
	 * Reuses the stored record placed in "existingRecordDy" and changes only data_auth; user,
	 * type, class and model stay as stored.
	 */
	@Override
	protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
		DynamicObject[] dys = new DynamicObject[billDataList.size()];
		for (int i = 0; i < billDataList.size(); i++) {
			JSONObject data = billDataList.get(i).getData();
			DynamicObject old = (DynamicObject) data.get("existingRecordDy");
			old.set("data_auth", data.getString("data_auth"));
			dys[i] = old;
		}
		return dys;
	}

	/**
	 * Builds one new record per row, taking ids from the caches that validation already checked:
	 * the user or group id by usertype, the class id by number, and the model id.
	 */
	@Override
	protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
		DynamicObject[] dys = new DynamicObject[billDataList.size()];
		for (int i = 0; i < billDataList.size(); i++) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(this.entityName);
			ImportBillData billData = billDataList.get(i);
			dynamicObject.set("id", LongUtil.toLong(ImportHelper.getImportBillProp(billData,"id")));
			String usertype = ImportHelper.getImportBillProp(billData,"usertype").toString();
			long usersId;
			// Any type other than bos_user is treated as a group; validation allows only these two
			// values.
			if (usertype.equals(BOS_USER)) {
				DynamicObject user = userMap.get(ImportHelper.getImportBillProp(billData,"users.number").toString());
				usersId = user.getLong("id");
			} else {
				DynamicObject userGroup = userGroupMap.get(ImportHelper.getImportBillProp(billData,"users.number").toString());
				usersId = userGroup.getLong("id");
			}
			dynamicObject.set("users", usersId);
			dynamicObject.set("usertype", usertype);
			dynamicObject.set("username", ImportHelper.getImportBillProp(billData,"username").toString());

			DynamicObject permClass = permClassMap.get(ImportHelper.getImportBillProp(billData,"auth").toString());
			dynamicObject.set("authclass", permClass.getLong("id"));
			dynamicObject.set("fidmmodel", model.getLong("id"));
			dynamicObject.set("data_auth", ImportHelper.getImportBillProp(billData,"data_auth").toString());
			dys[i] = dynamicObject;
		}
		return dys;
	}

	/**
	 * 根据字段获取数据库中旧数据 一般是根据一行中的编码,在系统中寻找对应的数据，存在则返回，不存在就返回空
	 */
	@Override
	protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
		// Uses the same key as recordMap, so a row matches a stored record only when user number,
		// user type and class number all agree.
		DynamicObject dynamicObject = this.recordMap.get(getRepeatKey(rowData));
		return Optional.ofNullable(dynamicObject);
	}

	/**
	 * Key from an import row, for example "u01|bos_user|P001"; it must join the same fields in the
	 * same order as the DynamicObject overload for lookups to match.
	 */
	private String getRepeatKey(ImportBillData data) {
		String usersNumber = ImportHelper.getImportBillProp(data,"users.number").toString();
		String userType = ImportHelper.getImportBillProp(data,"usertype").toString();
		String auth = ImportHelper.getImportBillProp(data,"auth").toString();
		return new StringJoiner("|").add(usersNumber).add(userType).add(auth).toString();
	}

	/**
	 * Same layout read from a stored record, with the class number taken through authclass.number.
	 */
	private String getRepeatKey(DynamicObject dy) {
		return new StringJoiner("|").add(dy.getString("users.number")).add(dy.getString("usertype"))
				.add(dy.getString("authclass.number")).toString();
	}
}
