/*
 * Packages an analysis board (template, chapter and datasets) as a JSON file and returns a
 * download URL for it. The constructor resolves the template's default chapter once, and every
 * later query uses that chapter. exportTemplate gathers the template's number and name, the
 * chapter's formula variables, the board's components and its datasets into one JSON object. It
 * serializes that object with ObjectSerialUtil, writes it to the temporary file cache and
 * authorizes the URL for download. The component check can abort the export with a business
 * exception before any file is written.
 */
package kd.epm.far.formplugin.faranalysis.design;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.variable.VariableService;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.DownFileUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

/**
 * @description: 分析看板导出
 */
public class AnalysisDesignExportPlugin {

	private long modelId;
	private long templateId;
	/**
	 * Default chapter of the template, resolved in the constructor; the component, variable and
	 * dataset lookups all read from it.
	 */
	private long chapterId;

	public AnalysisDesignExportPlugin(long modelId, long templateId) {
		this.modelId = modelId;
		this.templateId = templateId;
		chapterId = AnalysisServiceHelper.getDefaultChapterId(modelId, templateId);
	}

	public String exportTemplate() throws IOException {
		JSONObject exportJson = new JSONObject();
		// Fetched first because its number is needed for the file-name prefix.
		JSONObject templateInfo = getTemplateInfo();
		String templateNum = templateInfo.getString("number");
		String fileNamePrefix =
				String.format(ResManager.loadKDString("%s_分析看板_", "AnalysisDesignExportPlugin_01",
						"epm-far-formplugin", new Object[0]), templateNum);
		exportJson.put("templateInfo", templateInfo);
		exportJson.put("chapterVariable", getChapterVariable());
		exportJson.put("itemInfo", getItemList());
		exportJson.put("boardDataset", getDatasetInfo());
		exportJson.put("templateVersion", "2024/05/19");
		// The whole JSON text is passed through ObjectSerialUtil before writing, so the file holds
		// its serialized form rather than plain JSON.
		String exportString = ObjectSerialUtil.toByteSerialized(exportJson.toJSONString());
		String fileName = getFileName(fileNamePrefix);
		return createJsonFile(exportString, fileName);
	}


	/**
	 * @return 看板配置信息
	 */
	private Map<String, Object> getItemList() {
		Map<String, Object> dataInit = AnalysisServiceHelper.getDataInit(modelId, modelId, chapterId, false);
		List<JSONObject> itemList = (List<JSONObject>) dataInit.get("itemList");
		for (Object itemObj : itemList) {
			JSONObject item = (JSONObject) itemObj;
			JSONObject dataSet = item.getJSONObject("dataset");
			// Only a component whose dataset object is present and non-empty but has no id blocks
			// the export; a component with a null or empty dataset object passes.
			if (Objects.nonNull(dataSet) && !dataSet.isEmpty() && StringUtils.isEmpty(dataSet.getString("id"))) {
				throw new KDBizException(ResManager.loadKDString("当前看板存在没有选择数据集的组件，请先编辑再导出。",
						"AnalysisDesignExportPlugin_02", "epm-far-formplugin", new Object[0]));
			}
		}
		return dataInit;
	}

	/**
	 * @return 模板基础信息（code、name)
	 */
	private JSONObject getTemplateInfo() {
		QFilter filter = new QFilter("id", "=", templateId);
		// Reads only the number and name columns of the template record matching templateId.
		DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "number,name", new QFilter[]{filter});
		JSONObject jsonObject = new JSONObject();
		jsonObject.fluentPut("number", template.getString("number"));
		jsonObject.fluentPut("name", template.getString("name"));
		return jsonObject;
	}

	/**
	 * @return 章节的公式变量信息
	 */
	private JSONArray getChapterVariable() {
		// Each chapter variable, excluding dimension variables, is stored as one serialized string
		// in the array.
		DynamicObject[] variableList = VariableService.queryChapterVariablesWithoutDimension(chapterId);
		JSONArray variableJson = new JSONArray();
		for (DynamicObject variable : variableList) {
			variableJson.add(ObjectSerialUtil.toSerializedToDynaObj(variable));
		}
		return variableJson;
	}

	/**
	 * @return 看板数据集信息
	 */
	private JSONObject getDatasetInfo() {
		// Each entry carries an "id" and a "parentid"; the loop below treats parentid as the
		// dataset type.
		List<Map<String, String>> localDatasetList = DatasetServiceHelper.getChapterTreeList(modelId, chapterId, ApplicationTypeEnum.FAR.getAppnum());
		//看板的所有数据集信息
		JSONObject jsonObject = new JSONObject();
		JSONArray singleDataset = new JSONArray();
		JSONArray multiRowDataset = new JSONArray();
		JSONArray multiValueDataset = new JSONArray();
		JSONObject getDatasetBindVariableInfo = new JSONObject();
		JSONObject getDatasetBindSourceModel = new JSONObject();
		// All five containers are registered before the loop, so the output has every key even
		// when the chapter has no datasets.
		jsonObject.fluentPut("singleDataset", singleDataset).fluentPut("multiRowDataset", multiRowDataset).fluentPut("multiValueDataset", multiValueDataset).fluentPut("getDatasetBindVariableInfo", getDatasetBindVariableInfo).fluentPut("getDatasetBindSourceModel", getDatasetBindSourceModel);
		for (Map<String, String> localDataset : localDatasetList) {
			String datasetType = localDataset.get("parentid");
			// A non-numeric id throws NumberFormatException and stops the export.
			Long datasetId = Long.parseLong(localDataset.get("id"));
			//是否为多值数据集
			if (DataSetTypeEnum.MULTIPLE_VALUED.getType().equals(datasetType)) {
				Collection<DynamicObject> multiDatasets = DatasetDataReader.getMultiDataSetValues(new QFBuilder("dataset.id", "=", datasetId).toArray());
				List<String> multiValues = multiDatasets.stream().map(ObjectSerialUtil::toSerializedToDynaObj).collect(Collectors.toList());
				multiValueDataset.add(multiValues);
				continue;
			}
			DynamicObject sgDataset = DatasetDataReader.getSingleDS(datasetId);
			// The dataset reference is replaced with the fully loaded dataset record before
			// serialization, so the serialized entry carries the dataset's own fields.
			DynamicObject dataset = DatasetDataReader.getDataSet(sgDataset.getLong("dataset.id"));
			sgDataset.set("dataset", dataset);
			String oneDataset = ObjectSerialUtil.toSerializedToDynaObj(sgDataset);
			//eb模型数据集不支持导出
			if (DataSrcTypeEnum.EB_MODEL.getType().equals(sgDataset.get("datasrctype"))) {
				continue;
			}
			//数据集绑定的数据源模型信息
			JSONObject modelInfo = new JSONObject(4);
			// Keyed by dataset number; a later dataset with the same number replaces the earlier
			// entry. For current-model datasets the map stays empty.
			getDatasetBindSourceModel.put(sgDataset.getString("dataset.number"), modelInfo);
			// For any other source, datasrcid is resolved through ModelStrategyEx to the source
			// model's number and type.
			if (!DataSrcTypeEnum.CURRENT_MODEL.getType().equals(sgDataset.get("datasrctype"))) {
				Long sourceModelId = sgDataset.getLong("datasrcid");
				//获取数据集绑定的数据源信息
				//数据源的模型编码
				ModelStrategyEx modelStrategyEx = new ModelStrategyEx(sourceModelId);
				modelInfo.put("modelNumber", modelStrategyEx.getModel().getModelInfo().getNumber());
				modelInfo.put("modelType", modelStrategyEx.getModel().getModelInfo().getModelType());
			}
			//区分普通数据集和交易数据集
			if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
				singleDataset.add(oneDataset);
			} else {
				multiRowDataset.add(oneDataset);
				//交易集的扩展模型编码
				if (Objects.nonNull(sgDataset.get("extendsmodelnumber"))) {
					modelInfo.put("extendsModelNumber", sgDataset.get("extendsmodelnumber"));
				}
			}
			//数据集绑定的变量信息
			Collection<DynamicObject> datasetBindVariable = DatasetDataReader.getDataSetVars(new QFBuilder("dataset.id", "=", datasetId).toArray());
			JSONArray variables = new JSONArray();
			getDatasetBindVariableInfo.put(sgDataset.getString("dataset.number"), variables);
			for (DynamicObject datasetVar : datasetBindVariable) {
				JSONObject variableInfo = new JSONObject();
				final DynamicObject variable =
						BusinessDataServiceHelper.loadSingleFromCache(datasetVar.getLong("variable.id"), "fidm_disc_variable");
				variableInfo.fluentPut("variable.number", variable.getString("number")).fluentPut("variable.scope", variable.getString("scope"));
				variables.add(variableInfo);
			}
		}
		return jsonObject;
	}

	/**
	 * Encodes the text as UTF-8 and saves it to the temporary file cache under the given name. It
	 * then authorizes the returned URL for download from far_analysis_list. The stream is closed
	 * in the finally block even if saving fails.
	 */
	public String createJsonFile(String jsonString, String fileName) throws IOException {

		ByteArrayInputStream inStream = null;
		try {
			inStream = new ByteArrayInputStream(jsonString.getBytes(Charset.forName("UTF-8")));
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream,
					10000);
			DownFileUtil.authorizedDownLoadFileUrl4Far(url, "far_analysis_list", "44ETG5XKVRY9");
			return url;
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}
	}

	/**
	 * Appends the year in full, then the month and day padded to two digits, then ".json". For
	 * example, prefix "T1_X_" on 5 March of a year Y gives "T1_X__Y0305.json".
	 */
	private String getFileName(String filename) {
		String fileName = filename;
		LocalDate now = LocalDate.now();
		fileName += String.format("_%02d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth()) + ".json";
		return fileName;
	}

}
