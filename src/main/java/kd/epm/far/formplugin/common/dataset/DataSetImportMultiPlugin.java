/*
 * Imports multi-valued datasets for the model whose id arrives in the import option "BcmModelId",
 * storing one fidm_dataset header per record and one fidm_dataset_multivalue row per entry line.
 * beforeSave fills recordMap with the stored rows whose dataset number appears in the batch, and
 * getDbOld reads that map, so it must be filled before records are matched. validateBillData runs
 * every field and formula check through buildDataSet, then applies the new-or-update rules and the
 * in-file duplicate check. Inserts write headers and entry rows in batchInsertDBOpt, while updates
 * replace all entry rows of each matched dataset and restamp the header's modifier and time.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetmMultiDto;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetMutilExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.helper.ImportHelper;
import kd.epm.far.formplugin.common.imp.AbsCommonImport;
import kd.epm.far.formplugin.common.imp.ImportOperateType;

public class DataSetImportMultiPlugin extends AbsCommonImport {
    /**
     * Model loaded in setContext; its id scopes every dataset built, validated or looked up here.
     */
    private DynamicObject model;

    /**
     * Stored entry rows keyed by their dataset number, or null until initData has run.
     */
    private Map<String, DynamicObject> recordMap;

    /**
     * Dataset numbers already accepted by validateBillData; it lives as long as the plugin
     * instance, so the first record with a number passes and every later one is rejected.
     */
    private Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);

    /**
     * Captured once when the instance is created and used as creator and modifier of inserted
     * headers.
     */
    private Long userId = RequestContext.get().getCurrUserId();

	@Override
	public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
		super.setContext(rc, ctx, startArgs);
		// The model id option is read here and again in initData, so both see the same model.
		model = DatasetDataReader.getModel(LongUtil.toLong(ctx.getOption().get("BcmModelId")));
		// Entity used by initData to pick the fields to load and to query stored rows.
		this.entityName = "fidm_dataset_multivalue";

		return this;
	}

	@Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // Runs before records are matched, because getDbOld reads the map built here.
        initData(billdatas);
    }

    private void initData(List<ImportBillData> billData) {

        // The set drops duplicate numbers from the batch, so the "in" filter lists each number
        // once.
        Set<String> numbers = Sets.newHashSetWithExpectedSize(billData.size());
        for (ImportBillData billDatum : billData) {
            String number = ImportHelper.getImportBillProp(billDatum, "number").toString();
            numbers.add(number);
        }

        QFilter modelFilter = new QFilter("dataset.discmodel", "=", ctx.getOption().get("BcmModelId"));
        QFilter numberFilter = new QFilter("dataset.number", "in", numbers);

        // Loads every field of the entity for rows whose dataset belongs to this model and whose
        // number is in the batch.
        DynamicObject[] load = BusinessDataServiceHelper.load(this.entityName, String.join(",", EntityMetadataCache.getDataEntityType(this.entityName).getAllFields().keySet()), new QFilter[]{modelFilter, numberFilter});

        // A dataset usually has several entry rows; the merge keeps the first one met for each
        // number, which is enough to find the dataset id and name.
        recordMap = Arrays.stream(load).collect(Collectors.toMap(dy -> dy.getString("dataset.number"), Function.identity(), (k1, k2) -> k1));

    }

	
	/**
	 * Returns the first problem found as a message, or empty when the record may be imported; any
	 * KDBizException raised while building turns into its message.
	 */
	@Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        DatasetmMultiDto datasetDto = new DatasetmMultiDto();
        try {
            // No id is passed, so the DTO is used only to check the record and read its number and
            // name.
            buildDataSet(bill, null, datasetDto);

            ImportOperateType importType = ImportHelper.getImportType(ctx);
            Optional<DynamicObject> dbOld = getDbOld(bill);
            // NEW mode rejects a number that already exists; in other modes an existing record
            // must carry the same dataset name as the stored one.
            if (dbOld.isPresent() && Objects.equals(importType, ImportOperateType.NEW)) {
                return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。", "DataAuthMainImport_13", "epm-far-formplugin"));
            } else if (dbOld.isPresent() && !Objects.equals(importType, ImportOperateType.NEW)
                    && !Objects.equals(dbOld.get().getString("dataset.name"), datasetDto.getName().toString()))
                return Optional.of(ResManager.loadKDString("编码与名称不匹配。", "DataSetImportPlugin_7",
                        "epm-far-formplugin"));

        } catch (KDBizException e) {
            return Optional.of(e.getMessage());
        }
        // Comes after the other checks, so a record that failed earlier never claims its number.
        if (!repeatKeys.add(datasetDto.getNumber()))
            return Optional.of(ResManager.loadKDString("当前记录在文件中重复。", "DataAuthMainImport_17", "epm-far-formplugin"));

        return Optional.empty();
    }
	/**
	 * Fills the DTO and throws KDBizException at the first failed rule, so one record reports only
	 * one problem.
	 */
	private void buildDataSet(ImportBillData bill, Long id, DatasetmMultiDto dto) {
		//如果传了id
		if(id != null) {
			dto.setId(id);
		}
		//模型id
		dto.setDiscmodelId(model.getLong("id"));
		//编码
		dto.setNumber(ImportHelper.getImportBillProp(bill, "number").toString());
        //对用户导入的数据进行校验
        DatasetServiceHelper.checkDatasetNumberFormat(dto.getNumber());
		//名称
		Object name = ImportHelper.getImportBillProp(bill, "name");
		// Plain text of the name, used only for the 50-character length check.
		String curName = null;
		if(name instanceof Map) {
			// A name given as a map of languages is kept as a LocaleString, and its value for the
			// current locale is what gets length-checked.
			curName = LocaleString.fromMap((Map)name).getLocaleValue();
			dto.setName(LocaleString.fromMap((Map)name));
		} else {
			curName = name.toString();
			dto.setName(name.toString());
		}
		
		String mulNumAndName = checkMulNumAndName(dto.getNumber(),curName);
		if (Objects.nonNull(mulNumAndName)) {
			throw new KDBizException(mulNumAndName);
		}
		//校验明细单据体信息
		Object entryentity = ImportHelper.getImportBillProp(bill, "entryentity");
		// At least one entry line is required; a record without entry lines fails here.
		if(((JSONArray)entryentity).isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString("请填写完整单据体信息。", "DataSetImportPlugin_8",
	                "epm-far-formplugin")));
		}
		JSONArray entryentityJsonArr = (JSONArray)entryentity;
		//用于校验明细行的名称和编码是否重复
		Set<String> currentNames = Sets.newHashSetWithExpectedSize(16);
		// Gathers the formula texts of all type "1" lines so that each type "2" expression is
		// checked against the single-value datasets named in the same record, wherever those lines
		// sit.
		Set<String> singleDatasetNum = entryentityJsonArr.stream().filter(c -> Objects.equals("1", (((JSONObject) c).getString("formulatype")))).map(c -> ((JSONObject) c).getString("formulatext")).collect(Collectors.toCollection(HashSet::new));
		Set<String> currentNumbers=new HashSet<>(12);
		// Checks lines in file order, and the first failing line stops the whole record.
		entryentityJsonArr.forEach(c -> {
			JSONObject rowJSONObject = (JSONObject) c;
			String msg = checkEntryFieldsLength(rowJSONObject);
			if (Objects.nonNull(msg)) {
				throw new KDBizException(msg);
			}
			String formulanumber = rowJSONObject.getString("formulanumber");
			String formulatype = rowJSONObject.getString("formulatype");
			String formulaText = rowJSONObject.getString("formulatext");
			String formulaname = rowJSONObject.getString("formulaname");
			// Entry numbers must be unique within one record; for example, two lines numbered "F1"
			// fail on the second.
			if (currentNumbers.contains(formulanumber)) {
				throw new KDBizException(String.format(ResManager.loadKDString("编码 %s 存在重复。",
						"DateSetMultiValueEditPlugin_1",
						"epm-far-formplugin"), formulanumber));
			}
			currentNumbers.add(formulanumber);

			if("2".equals(formulatype)) {
				// Full-width parentheses are rejected before the expression check runs.
				if (formulaText.contains("（") || formulaText.contains("）")) {
		            throw new KDBizException(
		                    ResManager.loadKDString("计算公式中包含中文括号,请修改后保存。",
		                            "DateSetMultiValueNewPlugin_2", "epm-far-formplugin",
		                            new Object[0]));
				}
				DatasetMutilExpressionHelper.checkExpression(dto.getDiscmodelId(), formulaText, singleDatasetNum);
			}

			// Entry names must also be unique within the record, checked after the formula.
			if(currentNames.contains(formulaname)) {
				throw new KDBizException(String.format(ResManager.loadKDString("名称\"%s\"不能重复。", "DatasetExpressionHelper_3", "epm-far-formplugin", new Object[0]),formulaname));
			}
			currentNames.add(formulaname);
		});
	}

    /**
     * Finds the single-value dataset with this number in the model, limited to scope "1" and type
     * "1", and throws when it is missing or its status is not "1".
     */
    public DynamicObject getDataSet(Long discmodel, String formulaText) {
        // 根据编码查询单值数据集，并校验是否启用。
        QFilter qFilter = new QFilter("dataset.discmodel", "=", discmodel);
        qFilter.and("dataset.scope", "=", "1");
        qFilter.and("dataset.type", "=", "1");
        qFilter.and("dataset.number", "=", formulaText);
        DynamicObject dataSet = QueryServiceHelper.queryOne("fidm_dataset_single",
                "id,datasrcid,datasrctype,dataset.status", qFilter.toArray());
        if (Objects.isNull(dataSet)) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有\"%s\"单值数据集,导入失败。",
                    "DataSetImportPlugin_9", "epm-far-formplugin", new Object[0]), formulaText));
        }
        String status = dataSet.getString("dataset.status");
        if (!"1".equals(status)) {
            throw new KDBizException(String.format(ResManager.loadKDString("\"%s\"单值数据集未启用,导入失败。",
                    "DataSetImportPlugin_10", "epm-far-formplugin", new Object[0]), formulaText));
        }
        return dataSet;
    }

	@Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        String number = ImportHelper.getImportBillProp(rowData, "number").toString();
        DynamicObject dynamicObject = recordMap.get(number);
        return Optional.ofNullable(dynamicObject);
    }

	@Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
		// Headers and entry rows for new records are built and saved in batchInsertDBOpt.
		return new DynamicObject[0];
	}

	@Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        List<DynamicObject> dys = Lists.newArrayListWithExpectedSize(billDataList.size());
        for (ImportBillData bill : billDataList) {
            Optional<DynamicObject> dbOld = getDbOld(bill);
            if (!dbOld.isPresent())
                continue;
            // 获取数据集
            DynamicObject dataSet = dbOld.get();
            //重新构建数据集单据体
            buildDatasetDsDym(dys, bill, dataSet,dataSet.getLong("dataset.id"));
        }

        return dys.toArray(new DynamicObject[0]);

	}
	/**
	 * Creates one entry row per JSON line in file order; desq holds the 1-based position, so the
	 * third line gets 3.
	 */
	private void buildDatasetDsDym(List<DynamicObject> dys,ImportBillData bill, DynamicObject singleDyn,Long datasetId) {
		Object entryentity = ImportHelper.getImportBillProp(bill, "entryentity");
		JSONArray entryentityJsonArr = (JSONArray)entryentity;
		for(int i =0; i < entryentityJsonArr.size(); i++) {
			JSONObject obj = (JSONObject)entryentityJsonArr.get(i);
			DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_multivalue");
			String formulanumber = obj.getString("formulanumber");
			String formulatype = obj.getString("formulatype");
			String formulatext = obj.getString("formulatext");
			dyn.set("dataset",datasetId);
			dyn.set("number",formulanumber);
			dyn.set("name",obj.get("formulaname"));
			dyn.set("formulatype", formulatype);
			dyn.set("formulatext", formulatext);
			dyn.set("desq",i + 1);
			if("1".equals(formulatype)) {
				// Type "1" lines point to a single-value dataset, so the row stores that dataset's
				// id, and the lookup throws if the dataset is missing or not enabled.
				DynamicObject dataSet = getDataSet(model.getLong("id"),formulatext);
				dyn.set("single",dataSet.getLong("id"));
			}
			dys.add(dyn);
		}
	}

	@Override
	protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
		// Takes one new id per record up front, so the id at index i goes to the i-th record's
		// header and its entry rows.
		long[] longs = DBServiceHelper.genLongIds("fidm_dataset", billDataList.size());
		List<DynamicObject> dataSets = Lists.newArrayListWithExpectedSize(billDataList.size());
		List<DynamicObject> dataSetEntries = Lists.newArrayListWithExpectedSize(billDataList.size());
		for(int i = 0; i < billDataList.size(); i++) {
			ImportBillData bill = billDataList.get(i);
			DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
			//填基础信息
			Object name = ImportHelper.getImportBillProp(bill, "name");
			if(name instanceof Map) {
				dataSet.set("name", LocaleString.fromMap((Map)name));
			} else {
				dataSet.set("name", name.toString());
			}
			dataSet.set("id",longs[i]);
			dataSet.set("discmodel", model.getLong("id"));
			// Headers are created as multi-valued, enabled (status "1") and with scope 1, matching
			// the scope the single-value lookup filters on.
			dataSet.set("type", DataSetTypeEnum.MULTIPLE_VALUED.getType());
			dataSet.set("number", ImportHelper.getImportBillProp(bill, "number").toString());
			dataSet.set("status", "1");
			//创建人等信息
			dataSet.set("creator",this.userId);
			dataSet.set("createtime",TimeServiceHelper.now());
			dataSet.set("modifier",this.userId);
			dataSet.set("modifytime",TimeServiceHelper.now());
			dataSet.set("scope",1);
			dataSet.set("chapterid",0);
			dataSets.add(dataSet);
			//构建明细行数据
			buildDatasetDsDym(dataSetEntries, bill, null, dataSet.getLong("id"));
			//删除数据集对应的明细行数据
			Set<Long> dataset = dataSetEntries.stream().map(dy -> dy.getLong("dataset")).collect(Collectors.toSet());
			QFilter[] qFilters = new QFBuilder("dataset", "in", dataset).toArray();
			DeleteServiceHelper.delete("fidm_dataset_multivalue", qFilters);
		}
		
		// Headers are saved before entry rows, so each entry row's dataset id exists when the rows
		// are written.
		SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(dataSetEntries.toArray(new DynamicObject[0]));
	}
	@Override
	protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
		// Only records with a stored match give rows here.
		DynamicObject[] dys = buildUpdateDynamicObject(billDataList);
		Set<Long> dataset = Arrays.stream(dys).map(dy -> dy.getLong("dataset")).collect(Collectors.toSet());
		QFilter[] qFilters = new QFBuilder("dataset", "in", dataset).toArray();
		// All stored entry rows of the matched datasets are deleted before the rebuilt ones are
		// saved, so an update replaces the whole entry list rather than merging lines.
		DeleteServiceHelper.delete("fidm_dataset_multivalue", qFilters);
		SaveServiceHelper.save(dys);
		//修改修改人信息
		DynamicObject[] datasets = BusinessDataServiceHelper.load("fidm_dataset",
				"id,modifier,modifytime",new QFilter[] {new QFilter("id", "in", dataset)});
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		for(DynamicObject dy : datasets) {
			dy.set("modifier",currUserId);
			dy.set("modifytime",date);
		}
		SaveServiceHelper.save(datasets);
	}

	/**
	 * Returns the first message found or null; the number is checked before the name, each against
	 * 50 characters, so a 51-character number is reported even if the name is also too long.
	 */
	private String checkMulNumAndName (String number,String name) {
		if(Objects.nonNull(number) && number.length() > 50) {
			return String.format(ResManager.loadKDString("数据集编码number： %s 超过最大50个字符。",
		            "DataSetImportPlugin_14", "epm-far-formplugin"), number);
		}
		if(Objects.nonNull(name) && name.length() > 50) {
			return String.format(ResManager.loadKDString("数据集名称name： %s 超过最大50个字符。",
		            "DataSetImportPlugin_15", "epm-far-formplugin"), name);
		}
		return null;
	}
	/**
	 * Returns null for a null row or when all fields fit; otherwise reports the first field over
	 * its limit: number 50, name 50, then formula text 300.
	 */
	private String checkEntryFieldsLength (JSONObject rowJSONObject) {
		if(Objects.isNull(rowJSONObject)) {
			return null;
		}
		String formulanumber = rowJSONObject.getString("formulanumber");
		String formulaText = rowJSONObject.getString("formulatext");
		String formulaname = rowJSONObject.getString("formulaname");
		if(Objects.nonNull(formulanumber) && formulanumber.length() > 50) {
			return String.format(ResManager.loadKDString("编码formulanumber： %s 超过最大50个字符。",
		            "DataSetImportPlugin_11", "epm-far-formplugin"), formulanumber);
		}
		if(Objects.nonNull(formulaname) && formulaname.length() > 50) {
			return String.format(ResManager.loadKDString("名称formulaname： %s 超过最大50个字符。",
		            "DataSetImportPlugin_12", "epm-far-formplugin"), formulaname);
		}
		if(Objects.nonNull(formulaText) && formulaText.length() > 300) {
			return String.format(ResManager.loadKDString("取数公式formulatext： %s 超过最大300个字符。",
		            "DataSetImportPlugin_13", "epm-far-formplugin"), formulaText);
		}
		return null;
	}
}
