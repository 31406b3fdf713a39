/*
 * Supports the pivot-analysis forms. It builds column descriptors from dataset expressions or
 * preview rows, seeds the default catalog and ad hoc scheme records, and adds dimension filter
 * controls to a panel. It also resolves saved or default dimension members for a scheme.
 * buildDimPanel stores the dimension map returned by getDimMap in the page cache, and later
 * getDimMap calls on that page read it back instead of querying. Member selections travel as maps
 * from short number to lists of number/range/id maps. buildFetchDataParams turns them into
 * "number.range" strings, and getEnhanceRes substitutes those strings into the dataset expression
 * before running a preview.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.dataset.PreviewDataSet;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.enums.FidmDataTypeEnum;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.adapter.DimMemberAdapter;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.eb.EBDataReader;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.ModelSourceEnum;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.formplugin.faranalysis.pivot.dto.ColsField;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.dto.PivotModelStrategyEx;

import org.apache.commons.lang.RandomStringUtils;

public class PivotServiceHelper {

	/**
	 * Page-cache key for the Base64-serialized map from upper-case short number to dimension
	 * attributes. buildDimPanel writes it and getDimMap reads it first.
	 */
	private static final String ALL_DIM_MAP_CACHE = "allDimMap";
	/**
	 * Same text as the literal key under which getDimMap stores the map from lower-case dimension
	 * number to dimension id.
	 */
	private static final String DIMF7MAP = "dimf7map";
	protected static final String DIMENSION_NUMBER_MAP_CACHE = "dimension_number_map_cache";
    /**
     * Page-cache key for the byte-serialized map from each built control's key (lower-case
     * dimension number) to its short number.
     */
    private static final String DISF7SET = "DisF7Set";

	/**
	 * Runs a preview of the stored dataset with the given default member per dimension. The result
	 * must be a list, but its element types are not checked by this cast.
	 */
	public static List<Map> getPivotData(Long datasetId, Map<String, String> dimDefaultMembers) {
		return (List<Map>) new PreviewDataSet(datasetId, dimDefaultMembers).getResult();
	}

	/**
	 * 获取数据集列信息
	 *
	 * @param datasetDto:
	 * @return: java.util.List<kd.epm.far.formplugin.faranalysis.pivot.dto.ColsField>
	 */
	public static List<ColsField> getColsFields(DatasetDto datasetDto) {
		// Columns come from the dataset's expression and are then reordered by buildColsFields.
		List<Map<String, Object>> columnList = DatasetUtil.getColumnsByExpression(datasetDto, false);
		return buildColsFields(columnList);
	}

    /**
     * Splits columns into dimension columns and value columns, keeps each group in input order,
     * and puts all value columns after all dimension columns. A column is a value column when its
     * "type" equals the DM, LEM or REM type. For example, [A(dim), V1(DM), B(dim)] becomes [A, B,
     * V1]. Number and name go through String.valueOf, so a missing key becomes the text "null".
     */
    private static List<ColsField> buildColsFields(List<Map<String, Object>> columnList) {
        List<ColsField> colsFields = new ArrayList<>();
        List<ColsField> valCols = new ArrayList<>();
        columnList.forEach(m -> {
            boolean isValue = false;
            if (FidmDataTypeEnum.DM.getType().equals(m.get("type"))
                    || FidmDataTypeEnum.LEM.getType().equals(m.get("type"))
                    || FidmDataTypeEnum.REM.getType().equals(m.get("type"))) {
                isValue = true;
            }
            ColsField colsField = new ColsField(String.valueOf(m.get("number")), String.valueOf(m.get("name")), isValue);
            if (isValue) {
                valCols.add(colsField);
            } else {
                colsFields.add(colsField);
            }
        });
        colsFields.addAll(valCols);
        return colsFields;
    }

    /**
	 * 获取数据集列信息
	 *
	 * @param data
	 * @return
	 */
    @SuppressWarnings("unchecked")
	public static List<ColsField> getColsFields(Object data) {
		// The raw object must be a list of row maps; any other object throws ClassCastException
		// here.
		List<Map<String, Object>> da = (List<Map<String, Object>>) data;
		List<ColsField> list = new ArrayList<>(12);
		if (da.isEmpty()) {
			return list;
		}
		// Only the first row is inspected. Columns are its keys, in the map's iteration order,
		// with each key reused as the display name. A column is a value column when the first row
		// holds a BigDecimal in it, so a null there marks the column as non-value even if later
		// rows hold numbers.
		Map<String, Object> map = da.get(0);
		for (Entry<String, Object> entry : map.entrySet()) {
			list.add(new ColsField(entry.getKey(), entry.getKey(), entry.getValue() instanceof BigDecimal));
		}
		return list;
	}
	
	/**
	 * 判断该表达式是否含有变量
	 * 
	 * @param modelId
	 * @param dataSetId
	 * @return
	 */
	public static boolean hasVariable(Long modelId, Long dataSetId) {
		// The returned map must contain both "variableList" and "shortNumberList"; a missing entry
		// makes the isEmpty calls below throw NullPointerException.
		Map<String, Object> vars = DatasetServiceHelper.getVarAndDimVars(modelId, dataSetId, 0L, true);
		List<Map<String,Object>> variableList = (List)vars.get("variableList");
		List<Object> shortNumberList = (List)vars.get("shortNumberList");
		// True when the expression has dimension variables (short numbers), other variables, or
		// both.
		return !shortNumberList.isEmpty() || !variableList.isEmpty();
	}
	
	/**
	 * Same lookup as hasVariable, but only dimension variables count, so ordinary variables alone
	 * give false.
	 */
	public static boolean hasDimsVariable(Long modelId, Long dataSetId) {
		Map<String, Object> res = DatasetServiceHelper.getVarAndDimVars(modelId, dataSetId, 0L, true);
		List<Object> shortNumberList = (List)res.get("shortNumberList");
		return !shortNumberList.isEmpty();
	}

	/**
	 * 添加分析分类默认节点
	 *
	 * @param dmModelId:数据模型id
	 * @return: boolean
	 */
	@SuppressWarnings("unchecked")
	public static boolean addCatalogRoot(Long dmModelId, String modelType) {
		// Finds the root by model, the fixed number "default" and the model type. A second call
		// for the same model and type therefore finds the record and saves nothing.
		QFilter mqFilter = new QFilter("model", QCP.equals, dmModelId);
		mqFilter.and("number", QCP.equals, "default").and("model_type", QCP.equals, modelType);

		boolean exists = QueryServiceHelper.exists("far_pivotcatalog", new QFilter[]{mqFilter});
		if (!exists) {
			try {
				// The new root is a leaf whose longnumber equals its number, with status "C",
				// enable "1" and a localized name.
				DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("far_pivotcatalog");
				catalog.set("model", dmModelId);
				catalog.set("model_type", modelType);
				catalog.set("number", "default");
				catalog.set("longnumber", "default");
				catalog.set("name", ResManager.getLocaleString("默认分析分类", "PivotServiceHelper_2", "epm-far-formplugin"));
				catalog.set("isleaf", true);
				catalog.set("status", "C");
				catalog.set("enable", "1");

				SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[]{catalog});
			} catch (Exception e) {
				throw e;
			}
		}
		// Returns true whether the root was created or already existed. A save failure propagates
		// as an exception rather than returning false.
		return true;
	}

	/**
	 * @return boolean
	 * @descripion 添加即兴分析到方案中  far_pivot_scheme 分析方案
	 * @params [modelId]
	 */
	public static boolean addImprovisation(Long modelId) {
		// The existence check uses getImprovisationQFilter, so the lookup matches the same four
		// fields that are written below.
		boolean exists = QueryServiceHelper.exists("far_pivot_scheme", new QFilter[]{getImprovisationQFilter(modelId)});
		if (!exists) {
			try {
				DynamicObject sch = BusinessDataServiceHelper.newDynamicObject("far_pivot_scheme");
				sch.set("model", modelId);
				sch.set("model_type", "bcm_model");
				sch.set("number", "improvisation-analysis");
				sch.set("name", ResManager.loadKDString("即席分析", "PivotServiceHelper_3", "epm-far-formplugin"));
				// Catalog 0, the fixed number and the "bcm_model" type are exactly what
				// getImprovisationQFilter matches. Changing any of them here without changing the
				// filter would create a new record on every call.
				sch.set("catalog", 0L);

				SaveServiceHelper.save(sch.getDynamicObjectType(), new Object[]{sch});
			} catch (Exception e) {
				throw e;
			}
		}
		return true;
	}

	/**
	 * @return kd.bos.orm.query.QFilter
	 * @descripion 查询即兴分析方案
	 * @params [modelId]
	 */
	public static QFilter getImprovisationQFilter(Long modelId) {
		// Identifies the ad hoc scheme by model id, number "improvisation-analysis", catalog 0 and
		// model type "bcm_model", the values addImprovisation writes.
		QFilter mqFilter = new QFilter("model", QCP.equals, modelId);
		mqFilter.and("number", QCP.equals, "improvisation-analysis").and("catalog", QCP.equals, 0L)
				.and("model_type", QCP.equals, "bcm_model");
		return mqFilter;
	}

	/**
	 * Adds one dimension edit control per short number to the panel, single- or multi-select as
	 * f7DimsType says, after caching the full dimension map. Every short number needs an entry in
	 * the dimension map, or addBaseEditElement throws KDBizException. It also needs an entry in
	 * f7DimsType, or unboxing a null Boolean throws NullPointerException.
	 */
	public static void buildDimPanel(final Area dimPanel, final List<String> shortNumberList,
									 Map<String, Boolean> f7DimsType, IFormView view, DatasetDto dto) {
		// A null or empty list leaves both the panel and the page cache untouched.
		if (shortNumberList == null || shortNumberList.isEmpty()) {
			return;
		}
		Map<String, Map<String, String>> allDimMap = getDimMap(view, dto);
		if (allDimMap == null) {
			throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3", "epm-far-formplugin"));
		}
		// Caching here lets later getDimMap calls on the same page skip the database query.
		view.getPageCache().put(ALL_DIM_MAP_CACHE, SerializationUtils.serializeToBase64(allDimMap));
		Map<String, String> elements = new HashMap<>(12);
		for (String shortNumber : shortNumberList) {
			addBaseEditElement(dimPanel, shortNumber, f7DimsType, allDimMap);
			Map<String, String> dimMap = allDimMap.get(shortNumber);
			if (Objects.nonNull(dimMap)) {
                // The key is the lower-case dimension number, the same text used as the control's
                // sign, so a control key can be mapped back to its short number.
                elements.put(dimMap.get("number").toLowerCase(Locale.ENGLISH), shortNumber);
            }
		}
        if (shortNumberList.isEmpty()) {
            view.getPageCache().remove(DISF7SET);
        } else {
            // Stores the control-key-to-short-number map so later handlers can tell which
            // dimension a control edits.
            view.getPageCache().put(DISF7SET, ObjectSerialUtil.toByteSerialized(elements));
        }
    }

	/**
	 * A dimension missing from the map is reported to the user by its short number instead of
	 * being skipped.
	 */
	private static void addBaseEditElement(final Area dimPanel, final String shortNumber, Map<String, Boolean> f7DimsType, Map<String, Map<String, String>> allDimMap) {
		Map<String, String> dimMap = allDimMap.get(shortNumber);
		if (dimMap == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”不存在。", "DataSetPreviewPlugin_2", "epm-far-formplugin"), shortNumber));
		}
		// A single-select control is built first and replaced by a multi-select one when
		// f7DimsType marks the dimension true. Both use the lower-case dimension number as sign
		// and the member entity as lookup entity.
		Element baseEditElement = createSingleBaseEditElement(dimMap.get("name"), dimMap.get("number").toLowerCase(Locale.ENGLISH), dimMap.get("membermodel"));
		if (f7DimsType.get(shortNumber)) {
			baseEditElement = createMultiBaseEditElement(dimMap.get("name"), dimMap.get("number").toLowerCase(Locale.ENGLISH), dimMap.get("membermodel"));
		}
		dimPanel.addElement(baseEditElement);
	}

	/**
	 * Multi-select controls turn off fuzzy search and get a custom button icon class. Their width
	 * is 12.5%, one eighth of the row.
	 */
	public static Element createMultiBaseEditElement(String name, String sign, String entity) {
		MultiBaseEditElement baseEdit = new MultiBaseEditElement(name, sign, entity);
		baseEdit.setFuzzySearch(false);
		baseEdit.setBtnFontClass("kdfont kdfont-zidingyi");
		ElementHelper.buildPivotF7Style(baseEdit);
		baseEdit.setWidth(new LocaleString("12.5%"));
		return baseEdit;
	}

	/**
	 * Uses the same pivot styling and width as the multi-select control but keeps the default
	 * search behaviour.
	 */
	private static Element createSingleBaseEditElement(String name, String sign, String entity) {
		BaseEditElement baseEdit = new BaseEditElement(name, sign, entity);
		ElementHelper.buildPivotF7Style(baseEdit);
		baseEdit.setWidth(new LocaleString("12.5%"));
		return baseEdit;
	}

	/**
	 * Returns dimensions keyed by upper-case short number, each value holding id, name,
	 * shortnumber, number and member entity. A copy in the page cache wins. Otherwise the
	 * dimensions of the dataset's source model are queried in "dseq" order, and only the
	 * number-to-id map is cached; the returned map itself is cached by buildDimPanel.
	 */
	public static Map<String, Map<String, String>> getDimMap(IFormView view, DatasetDto dto) {
		String s = (String) view.getPageCache().get(ALL_DIM_MAP_CACHE);
		if (s != null) {
			return (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(s);
		}
		ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(dto);
		String dimEntity = modelStrategyEx.getDim().getDimEntity();
		// The dimension entity comes from the pivot model strategy for this dataset, and rows are
		// filtered by the dataset's data source id.
		DynamicObjectCollection dyns = QueryServiceHelper.query(dimEntity, "id,shortnumber,number,name,membermodel,issysdimension", new QFilter("model", QCP.equals, dto.getDataSrcId()).toArray(), "dseq");
		Map<String, Map<String, String>> allDimMap = new HashMap<>(32);
		Map<String, Long> dimF7Map = new HashMap<>(32);
		for (DynamicObject dyn : dyns) {
			String dimensionId = dyn.getString("id");
			// Upper-casing makes lookups by expression short numbers, which getF7Dims also
			// upper-cases, match whatever case is stored.
			String shortNumber = dyn.getString("shortnumber").toUpperCase(Locale.ENGLISH);
			String dimNumber = dyn.getString("number");
			Map<String, String> dimMap = new HashMap<>(16);
			dimMap.put("id", dimensionId);
			dimMap.put("name", dyn.getString("name"));
			dimMap.put("shortnumber", shortNumber);
			dimMap.put("number", dimNumber);
			// The stored member model is converted by getNewEntityNum to the entity number that
			// the edit controls use as their lookup entity.
			dimMap.put("membermodel", DmDimMemberEntityEnum.getNewEntityNum(dyn.getString("membermodel")));
			allDimMap.put(shortNumber, dimMap);
			// The id string must be numeric, or Long.parseLong throws NumberFormatException.
			dimF7Map.put(dimNumber.toLowerCase(Locale.ENGLISH), Long.parseLong(dimensionId));
		}
		view.getPageCache().put("dimf7map", SerializationUtils.serializeToBase64(dimF7Map));
		return allDimMap;
	}

	/**
	 * 打开表格预演弹框
	 *
	 * @param result:
	 * @param view:
	 * @param modelId:
	 * @return: void
	 */
	public static void showTableView(Object result, IFormView view, String modelId, String dataset) {
		// The modal preview opens only when the result is neither null nor an Exception; otherwise
		// nothing is shown.
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		String formId = "fidm_preview_multi_line";
		fsp.setFormId(formId);
		fsp.setParentPageId(view.getPageId());
		fsp.setCaption(ResManager.loadKDString("数据集预览", "PivotServiceHelper_1", "epm-far-formplugin"));
		fsp.setCustomParam("dmmodelid", modelId);
		if (!(result instanceof Exception) && !Objects.isNull(result)) {
			fsp.setCustomParam("result", ObjectSerialUtil.toByteSerialized(result));
			// A null or "0" dataset is passed as null. Any other value must parse as a long, or
			// NumberFormatException is thrown.
			fsp.setCustomParam("datasetId", (Objects.isNull(dataset) || StringUtils.equals("0", dataset)) ? null : Long.parseLong(dataset));
			fsp.setCustomParam("type", DataSetTypeEnum.MULTIPLE_ROW.getType());
			StyleCss inlineStyleCss = new StyleCss();
			// The preview dialog has a fixed size of 960 by 540 pixels.
			inlineStyleCss.setHeight("540px");
			inlineStyleCss.setWidth("960px");
			fsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
			view.showForm(fsp);
		}
	}

	/**
	 * Shows the F7 form inside the "dimpanel" container of the current view, under a freshly
	 * generated page id registered in the page pool.
	 */
	public static void showF7Panel(IFormView view, Map<String, Object> params) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.InContainer);
		fsp.getOpenStyle().setTargetKey("dimpanel");
		String formId = "far_pivot_f7";
		fsp.setFormId(formId);
		fsp.setPageId(getPageIdAndCache(view.getPageCache(), formId));
		fsp.setParentPageId(view.getPageId());
		fsp.setCustomParams(params);
		view.showForm(fsp);
	}

	/**
	 * The page id is the form id followed by ten random alphanumerics, for example "far_pivot_f7"
	 * plus "a1B2c3D4e5". Each id is added to the JSON map under "pagePool", which maps page id to
	 * form id and grows across calls.
	 */
	private static String getPageIdAndCache(IPageCache pageCache, String formId) {
		String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
		String cache = pageCache.get("pagePool");
		Map<String, String> map = new HashMap<>();
		if (cache != null) {
			// The existing pool is read back from JSON so earlier entries survive when the new one
			// is added.
			map = (Map<String, String>) SerializationUtils.fromJsonString(cache, Map.class);
		}
		map.put(pageId, formId);
		pageCache.put("pagePool", SerializationUtils.toJsonString(map));
		return pageId;
	}

	/**
	 * 打开透视表方案编辑页面
	 *
	 * @param id
	 * @param view
	 * @param params
	 */
	public static void editScheme(Long id, IFormView view, Map<String, Object> params, CloseCallBack closeCallBack) {
		// Opens the scheme record in edit status as a modal form.
		BaseShowParameter info = new BaseShowParameter();
		info.getOpenStyle().setShowType(ShowType.Modal);
		info.setFormId("far_pivot_scheme");
		// Writes "entity" into the caller's own params map, so the caller sees that key
		// afterwards.
		params.put("entity", "far_pivot_scheme");
		info.setCustomParams(params);
		info.setPkId(id);
		info.setStatus(OperationStatus.EDIT);
		if (closeCallBack != null) {
			info.setCloseCallBack(closeCallBack);
		}
		view.showForm(info);
	}

	/**
	 * 删除透视表方案
	 *
	 * @param pkId
	 * @param view
	 */
	public static void deleteScheme(Long pkId, IFormView view) {
		// Deletes by primary key, and the success notification is shown once the delete call
		// returns.
		DeleteServiceHelper.delete("far_pivot_scheme", new QFilter("id", QCP.equals, pkId).toArray());
		view.showSuccessNotification(ResManager.loadKDString("删除成功。", "PivotSchemeListPlugin_9", "epm-far-formplugin"));
	}

	/**
	 * 获取报表默认维度
	 *
	 * @return
	 */
	public static Map<String, List<Map<String, String>>> getFarDefaultDimValue(Long modelId, Long datasetId, Long SchemeId, Map<String, Map<String, String>> allDimMap) {
		// A non-zero dataset id means the scheme is built on a stored dataset. Otherwise the
		// dataset definition is read from the scheme's own dataparams. Both paths return an empty
		// map for a null or zero scheme id.
		if (datasetId != null && datasetId != 0) {
			return getDefaultMembers(modelId,datasetId,SchemeId,allDimMap);
		}
		return getPopDefaultMembers(modelId, SchemeId, allDimMap);
	}

	/**
	 * Resolves member selections for each F7 dimension of the stored dataset. Saved selections
	 * from the scheme's "dims" JSON come first, and model defaults are used where nothing is saved
	 * or nothing saved still exists. The dataset's discmodel id replaces modelId when it is set
	 * and non-zero.
	 */
	public static Map<String, List<Map<String, String>>> getDefaultMembers(Long modelId, Long datasetId, Long SchemeId,
																		   Map<String, Map<String, String>> allDimMap) {
		if (Objects.isNull(SchemeId) || SchemeId == 0) {
			return new HashMap<>();
		}
		DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
		if (dto == null) {
			return new HashMap<>();
		}
		Long farModelId = modelId;
        if (dto.getDiscmodelId() != null && dto.getDiscmodelId() != 0) {
            farModelId = dto.getDiscmodelId();
        }
		Map<String, Boolean> f7Dims = PivotServiceHelper.getF7Dims(dto.getExpression());
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(SchemeId, "far_pivot_scheme", "dims");
		Map<String, List<Map<String, String>>> dbMs = new HashMap<>(12);
		if (Objects.nonNull(dy)) {
			String dims = dy.getString("dims");
			if (StringUtils.isNotEmpty(dims)) {
				Map<String, Object> dimMap = JSONObject.parseObject(dims, Map.class);
				if (!dimMap.isEmpty()) {
					// The saved "dims" JSON comes in two shapes, told apart by its first value.
					// Lists of member maps are used as they are. A plain number string per
					// dimension goes through convertDimsParamsToCm, so {"ENTITY":"E01"} becomes
					// {"ENTITY":[{"number":"E01","range":"10"}]}. Any other value type leaves no
					// saved selections.
					Object o = dimMap.values().stream().findFirst().get();
					if (o instanceof List) {
						Map<String, List<Map<String, String>>> newData = JSONObject.parseObject(dims, Map.class);
						dbMs.putAll(newData);
					} else if (o instanceof String) {
						Map<String, String> newData = JSONObject.parseObject(dims, Map.class);
						dbMs.putAll(convertDimsParamsToCm(newData));
					}
				}
			}
		}
		return buildFarDefaultDimValue(farModelId, allDimMap, f7Dims, dbMs, dto);
	}

	/**
	 * Handles schemes without a stored dataset: the dataset definition, F7 dimensions and saved
	 * selections all come from the scheme's dataparams JSON. Returns an empty map when the scheme
	 * id is null or zero, the scheme is not found, or dataparams holds no dataset.
	 */
	public static Map<String, List<Map<String, String>>> getPopDefaultMembers(Long modelId, Long SchemeId,
																			  Map<String, Map<String, String>> allDimMap) {
		if (Objects.isNull(SchemeId) || SchemeId == 0) {
			return new HashMap<>(12);
		}
		Map<String, Boolean> f7Dims = new HashMap<>(12);
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(SchemeId, "far_pivot_scheme", "dataparams");
		Map<String, List<Map<String, String>>> dbMs = new HashMap<>(12);
		DatasetDto dto = null;
		Long farModelId = modelId;
		if (dy != null) {
			DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
			if (dataparams != null && dataparams.getDatasetDto() != null) {
				dto = dataparams.getDatasetDto();
                if (dto.getDiscmodelId() != null && dto.getDiscmodelId() != 0) {
                    farModelId = dto.getDiscmodelId();
                }
                f7Dims = getF7Dims(dto.getExpression());
				dbMs = dataparams.getDimParams();
			}
		}
		// Saved params may be missing from the JSON; an empty map makes every dimension fall back
		// to its defaults.
		if (dbMs == null) {
			dbMs = new HashMap<>(12);
		}
		if (dto == null) {
			return new HashMap<>();
		}
		return buildFarDefaultDimValue(farModelId, allDimMap, f7Dims, dbMs, dto);
	}

	/**
	 * For each F7 dimension key in dimVarMaps, keeps the saved members that still exist in the
	 * source model and fills in their current id. When nothing was saved or nothing survives the
	 * check, it uses the model's default members instead. For example, saved ENTITY=[E01,E99]
	 * where only E01 exists gives [E01 with its id]; if neither exists, the ENTITY defaults are
	 * used.
	 */
	private static Map<String, List<Map<String, String>>> buildFarDefaultDimValue(Long modelId, Map<String, Map<String, String>> allDimMap, Map<String, Boolean> dimVarMaps,
																				  Map<String, List<Map<String, String>>> dbMs, DatasetDto dto) {
		Map<String, List<Map<String, String>>> members = new HashMap<>(12);
		Long farModelId = modelId;
        if (dto.getDiscmodelId() != null && dto.getDiscmodelId() != 0) {
            farModelId = dto.getDiscmodelId();
        }
		List<String> dimOrVar = dimVarMaps.keySet().stream().collect(Collectors.toList());
		// An unset EB dataset is passed on as an empty string.
		String ebDataset = dto != null && dto.getEbDataset() != null ? dto.getEbDataset() : "";
		// 当前体系默认维度
		Map<String, List<Map<String, String>>> defaultMs = getCurModelMembers(farModelId, ebDataset, dimVarMaps);
		// Member lookups use the adapter from the dataset's pivot strategy. Saved members are kept
		// only when the adapter is non-null and finds them.
		DimMemberAdapter dimMemberSrcHelper = PivotModelStrategyEx.getPivotModelStrategyEx(dto).getDimMember();
		dimOrVar.stream().forEach(v -> {
			List<Map<String, String>> m = dbMs.get(v);
			Map<String, String> dim = allDimMap.get(v);
			String dimNum = dim != null ?dim.get("number") : null;
			if (Objects.isNull(m) || m.isEmpty()) {
				buildUserDefaultDims(members, defaultMs.get(v), dimNum, v, dimMemberSrcHelper);
			} else {
				List<Map<String, String>> dbM = new ArrayList<>(m.size());
				for (Map<String, String> em : m) {
					if (dimMemberSrcHelper != null) {
						DimMemberInfo mSrcVo = dimMemberSrcHelper.findMemberByNumber(dimNum, em.get("number"), false);
						if (Objects.nonNull(mSrcVo)) {
							// Saved entries are updated in place with the current member id, so
							// the maps inside the caller's dbMs change too. Entries that are not
							// found are dropped.
							em.put("id", String.valueOf(mSrcVo.getId()));
							dbM.add(em);
						}
					}
				}
				// The filtered list is stored first and then replaced by defaults when it came out
				// empty.
				members.put(v, dbM);
				if (dbM.isEmpty()) {
					buildUserDefaultDims(members, defaultMs.get(v), dimNum, v, dimMemberSrcHelper);
				}
			}
		});
		return members;
	}

	/**
	 * Keeps only the default members the adapter finds in the dimension. It always writes an
	 * entry, which is an empty list when no default is given or none exists. Unlike saved members,
	 * the ids here stay as getCurModelMembers produced them.
	 */
	private static void buildUserDefaultDims(Map<String, List<Map<String, String>>> members,
											 List<Map<String, String>> defaultNumbers, String dimNum, String shortNumber,
											 DimMemberAdapter dimMemberSrcHelper) {
		List<Map<String, String>> newData = new ArrayList<>(4);
		if (defaultNumbers != null && !defaultNumbers.isEmpty()) {
			for (Map<String, String> dM : defaultNumbers) {
				String number = dM.get("number");
				DimMemberInfo mSrcVo = dimMemberSrcHelper.findMemberByNumber(dimNum, number, false);
				if (Objects.nonNull(mSrcVo)) {
					newData.add(dM);
				}
			}
		}
		members.put(shortNumber, newData);
	}

	/**
	 * 当前财务云模型默认维度值
	 *
	 * @param ebDataSet
	 * @param dimVarMaps
	 * @return
	 */
	public static Map<String, List<Map<String, String>>> getCurModelMembers(Long modelId, String ebDataSet, Map<String, Boolean> dimVarMaps) {
		// For each F7 key, looks up the model's configured default. Multi-select dimensions get
		// every default member with its id and range. Single-select ones get the single default
		// number with id "0" and range "10". Keys that match no model dimension still get an
		// entry, with an empty list.
		Map<String, List<Map<String, String>>> members = new HashMap<>(12);
		DynamicObject model = DatasetDataReader.getModel(modelId);
		String modelType = model.getString("modeltype");
		DisModelTypeEnum enumByType = DisModelTypeEnum.getEnumByType(modelType);
		Map<String, String> realDimMap = getRealDimShortNumber(modelId);
		if (dimVarMaps != null && !dimVarMaps.isEmpty()) {
			for (Entry<String, Boolean> entry : dimVarMaps.entrySet()) {
				String key = entry.getKey();
				Boolean value = entry.getValue();
				// Matching ignores case and surrounding spaces: the key " entity" becomes "ENTITY"
				// and maps back to the model's own short number.
				String dim = realDimMap.get(key.trim().toUpperCase(Locale.ENGLISH));
				List<Map<String, String>> ms = new ArrayList<>(12);
				if (dim != null) {
					DimDefaultValueVo dfV = DimDefaultValueHelper.getDefaultValue(
							realDimMap.get(key.trim().toUpperCase(Locale.ENGLISH)), modelId, enumByType, ebDataSet);
					if (value) {
						for (DimMemberInfo memberInfo : dfV.getDefaultCurs()) {
							// A null id becomes "0" and a range of 0 becomes "10"; a member with
							// range 30 keeps "30".
							ms.add(buildMs(memberInfo.getId() == null ? "0" : memberInfo.getId().toString(), memberInfo.getNumber(),
									memberInfo.getRange() == 0 ? "10" : String.valueOf(memberInfo.getRange())));
						}
					} else {
						String defaultValue = dfV.getDefaultValue();
						ms.add(buildMs("0", defaultValue, "10"));
					}
				}
				members.put(key, ms);
			}
		}
		return members;
	}

	/**
	 * Builds the three-key member map (id, number, range) that the selection lists in this class
	 * use.
	 */
	private static Map<String, String> buildMs(String id, String number, String range) {
		Map<String, String> de = new HashMap<>(3);
		de.put("id", id);
		de.put("number", number);
		de.put("range", range);
		return de;
	}

	/**
	 * Maps each trimmed, upper-case short number to the short number as stored. Collectors.toMap
	 * throws IllegalStateException when two dimensions normalise to the same key.
	 */
	public static Map<String, String> getRealDimShortNumber(Long modelId) {
		return new ModelStrategyEx(modelId).getDim().getDimList().stream()
				.collect(Collectors.toMap(dim -> dim.getShortNumber().trim().toUpperCase(Locale.ENGLISH),
						DimensionInfo::getShortNumber));
	}

	/**
	 * Same mapping as the one-argument form, but the model strategy is built for the given data
	 * source type.
	 */
	public static Map<String, String> getRealDimShortNumber(Long modelId, String dataSrcType) {
		return new ModelStrategyEx(modelId, dataSrcType).getDim().getDimList().stream()
				.collect(Collectors.toMap(dim -> dim.getShortNumber().trim().toUpperCase(Locale.ENGLISH),
						DimensionInfo::getShortNumber));
	}

	/**
	 * @param expression:
	 * @return: java.util.Map<java.lang.String, java.lang.Boolean>
	 * @description 获取表达式所有可以创建F7控件的维度Map (默认能创建F7的值为true)
	 */
	public static Map<String, Boolean> getF7Dims(String expression) {
		// Splits the expression on commas and keeps terms like "DIM.$Cur" or "DIM.$Curs", mapping
		// the upper-case dimension to whether it is multi-select. For example,
		// "entity.$Curs,year.$Cur,account.A01" gives {ENTITY=true, YEAR=false}. Terms with more
		// than one dot are skipped. Terms are not trimmed, and a later term for the same dimension
		// overwrites an earlier one.
		Map<String, Boolean> keys = new HashMap<>(12);
		if (StringUtils.isEmpty(expression)) {
			return keys;
		}
		Arrays.stream(expression.split(",")).filter(v -> v.contains(".$Cur") || v.contains(".$Curs")).collect(Collectors.toList())
				.forEach(v -> {
					String[] split = v.split("\\.");
					if (split.length == 2) {
						keys.put(split[0].toUpperCase(Locale.ENGLISH), split[1].contains("Curs"));
					}
				});
		return keys;
	}

	/**
	 * @param params:
	 * @param isOnlyAnalysis:
	 * @return: kd.epm.far.business.common.dataset.dto.DatasetDto
	 * @description 创建临时的DatasetDto
	 * 无userId记录
	 */
	public static DatasetDto createDataSetDto(Map<String, Object> params, boolean isOnlyAnalysis) {
		// Builds an unsaved CM dataset definition from the analysis form parameters. The filter
		// and property columns go into the data JSON. The expression comes from the CM F7
		// configuration, or, in analysis-only mode, from the chosen dimension map. The value field
		// lists the fmoney entries, and modelId serves as both discmodel and data source id.
		DatasetDataVo datasetDataVo = new DatasetDataVo();
		// A missing or empty filter is stored as null.
		datasetDataVo.setParam(Objects.nonNull(params.get("filter")) && StringUtils.isNotEmpty(params.get("filter").toString()) ? params.get("filter").toString() : null);
		if (Objects.nonNull(params.get("dproMap"))) {
			List<Map<String, String>> propertyList = (List<Map<String, String>>) params.get("dproMap");
			List<DatasetPropertyVo> propertyVoList = Lists.newArrayListWithCapacity(propertyList.size());
			for (Map<String, String> propertyInfo : propertyList) {
				DatasetPropertyVo propertyVo = new DatasetPropertyVo();
				propertyVo.setType(3);
				// A number such as "entity:field" is split into the layout entity code and the
				// field key, and the second part of the name becomes the property name. The name
				// must then also contain ":", or indexing it throws
				// ArrayIndexOutOfBoundsException.
				if (propertyInfo.get("number").contains(":")) {
					String[] numbers = propertyInfo.get("number").split(":");
					propertyVo.setNumber(numbers[0]);// 布局实体编码
					propertyVo.setPropertyNumber(numbers[1]); // 字段标识
					String[] names = propertyInfo.get("name").split(":");
					propertyVo.setName(names[1]); // 属性名称
				} else {
					propertyVo.setNumber(propertyInfo.get("number"));
					propertyVo.setName(propertyInfo.get("name"));
				}
				propertyVo.setSource(propertyInfo.get("source"));
				propertyVoList.add(propertyVo);
			}
			datasetDataVo.setColumns(propertyVoList);
		}
		Object type = params.get("type");
		if (isOnlyAnalysis) {
			// In analysis-only mode with type "2", the fmoney list replaces any property columns
			// set above, because setColumns is called again.
			if (Objects.nonNull(params.get("fmoney")) && Objects.equals("2", type)) {
				List<String> fmoneyList = (List<String>) params.get("fmoney");
				List<DatasetPropertyVo> propertyVoList = Lists.newArrayListWithCapacity(fmoneyList.size());
				for (String fmoney : fmoneyList) {
					DatasetPropertyVo propertyVo = new DatasetPropertyVo();
					propertyVo.setType(1);
					propertyVo.setSource("extend");
					propertyVo.setNumber(fmoney);
					propertyVo.setFilters(Lists.newArrayListWithCapacity(0));
					propertyVoList.add(propertyVo);
				}
				datasetDataVo.setColumns(propertyVoList);
			}
		}
		// The default expression comes from the CM F7 configuration and is kept unless the mode is
		// analysis-only.
		String dimMapExpression = F7DimHelper.getCMExExpression();
		if (isOnlyAnalysis) {
			Map<String, Set<String>> allCurs = new HashMap<>();
			Map<String, List<Map<String, String>>> dimMap = (Map<String, List<Map<String, String>>>) params.get("dimMap");
			// Type "1" makes every dimension in dimMap multi-select. Other types follow the CM F7
			// config: true goes to curs, false goes to cur, and dimensions absent from the config
			// are left out of both sets. dimMap must be present in analysis-only mode.
			if (Objects.equals("1", type)) { // 默认表达式
				Set<String> curs = dimMap.keySet(); // 默认全部使用F7
				allCurs.put("curs", curs);
			} else {
				Map<String, Boolean> defaultCmDims = F7DimHelper.getCMF7Config();
				Set<String> curs = Sets.newHashSetWithExpectedSize(dimMap.size());
				Set<String> cur = Sets.newHashSetWithExpectedSize(dimMap.size());
				for (Entry<String, List<Map<String, String>>> entry : dimMap.entrySet()) {
					Object isCreateF7 = defaultCmDims.get(entry.getKey());
					if (Objects.isNull(isCreateF7)) {
						continue;
					}
					if (Objects.equals(isCreateF7, Boolean.TRUE)) {
						curs.add(entry.getKey());
						continue;
					}
					cur.add(entry.getKey());
				}
				allCurs.put("curs", curs);
				allCurs.put("cur", cur);
			}
			// 构建表达式 params 键:维度短编码 值:.$Cur/.$Curs
			dimMapExpression = DatasetUtil.buildExpression((Map) params.get("dimMap"), allCurs, false);
		}
		String jsonString = JSON.toJSONString(params.get("fmoney"));
		// The fmoney list is serialized to JSON, stripped of quotes, brackets and backslashes,
		// then trimmed and re-joined, so ["A01", "A02"] becomes "A01,A02". A missing fmoney
		// serializes as null and ends up as the text "null".
		String fmoney = Arrays.stream(jsonString.replaceAll("[\"\\[\\]\\\\]", "").split(",")).map(String::trim).collect(Collectors.joining(","));
		DatasetDto datasetDto = new DatasetDto();
		datasetDto.setDiscmodelId((Long) params.get("modelId"));
		datasetDto.setDataSrcId((Long) params.get("modelId"));
		datasetDto.setExtendsModelId((Long) params.get("extendsModelId"));
		datasetDto.setExtendsModelNumber((String) params.get("extendsModelNumber"));
		if (Objects.nonNull(params.get("excludeDynaData"))) {
			// Boolean flags are stored as "1" or "0"; an absent flag leaves the DTO's default in
			// place.
			datasetDto.setExcludeDynaData((Boolean) params.get("excludeDynaData") ? "1" : "0");
		}
		if (Objects.nonNull(params.get("excludeNullData"))) {
			datasetDto.setExcludeNullData((Boolean) params.get("excludeNullData") ? "1" : "0");
		}
		datasetDto.setType("2");
		datasetDto.setDataSrcType(ModelSourceEnum.CM.getType());
		datasetDto.setExpression(dimMapExpression);
		datasetDto.setTempExpression(dimMapExpression);
		datasetDto.setValue(fmoney);
		datasetDto.setData(JSON.toJSONString(datasetDataVo));
		// The source-organization flag is set only for type "2".
		datasetDto.setHasSourceOrg(Objects.equals("2", type));
		datasetDto.setCm(true);
		return datasetDto;
	}

	/**
	 * Collapses each dimension's member list to the number of its first member and drops empty
	 * lists, so {ENTITY:[{number:E01},{number:E02}]} becomes {ENTITY:E01}. The String branch
	 * covers maps whose values are plain strings at runtime, which the generic type does not rule
	 * out after an unchecked cast.
	 */
	public static Map<String, String> convertDimsParamsToFar(Map<String, List<Map<String, String>>> dimMembers) {
		Map<String, String> paramsMap = new HashMap<>(dimMembers.size());
		for (Entry<String, List<Map<String, String>>> entry : dimMembers.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof List) {
				List<Map<String, String>> dimMemberLists = (List<Map<String, String>>) value;
				if (dimMemberLists.isEmpty()) {
					continue;
				}
                paramsMap.put(entry.getKey(), dimMemberLists.get(0).get("number"));
			} else if (value instanceof String) {
				paramsMap.put(entry.getKey(), entry.getValue().toString());
			}
		}
		return paramsMap;
	}

	/**
	 * The reverse direction: each number becomes a one-member list with range "10" and no id.
	 */
	public static Map<String, List<Map<String, String>>> convertDimsParamsToCm(Map<String, String> dimMembers) {
		Map<String, List<Map<String, String>>> paramsMap = new HashMap<>(dimMembers.size());
		for (Entry<String, String> entry : dimMembers.entrySet()) {
			Map<String, String> member = new HashMap<>(1);
			member.put("number", entry.getValue());
			member.put("range", "10");
			paramsMap.put(entry.getKey(), Lists.newArrayList(member));
		}
		return paramsMap;
	}

	/**
	 * Loads the scheme's dataparams. A dataset definition inside that JSON is returned with
	 * properties added by addDtoProperty, and it takes precedence over the stored dataset loaded
	 * for a non-zero dataSetId. Returns null when the scheme does not exist. dataSetId must be
	 * non-null, because it is unboxed for the comparison with 0.
	 */
	public static DatasetDto getDataSetDto(Long schemeId, Long dataSetId) {
		DatasetDto dto = null;
		DynamicObject dy = BusinessDataServiceHelper.loadSingle("far_pivot_scheme", "dataparams", new QFilter[]{new QFilter("id", QCP.equals, schemeId)});
		if (dy != null) {
			if (dataSetId != 0) {
				dto = DatasetUtil.getSingleDataSetDto(dataSetId);
			}
			DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
			if (dataparams != null && dataparams.getDatasetDto() != null) {
				dto = dataparams.getDatasetDto();
				DatasetUtil.addDtoProperty(dto);
			}
		}
		return dto;
	}

	/**
	 * Returns null when the scheme is missing or its dataparams JSON is empty.
	 */
	public static DataFormula getDataFormula(Long schemeId) {
		DataFormula dfl = null;
		DynamicObject dy = BusinessDataServiceHelper.loadSingle("far_pivot_scheme", "dataparams", new QFilter[]{new QFilter("id", QCP.equals, schemeId)});
		if (dy != null) {
			dfl = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
		}
		return dfl;
	}

	/**
	 * @param dto:
	 * @param params:
	 * @return: java.lang.Object
	 * @description 用params替换DatasetDto表达式中的维度变量后执行预览查询
	 */
	public static Object getEnhanceRes(DatasetDto dto, Map<String, List<Map<String, String>>> params, boolean isFar) {
		// Substitutes the selected members into the dimension variables of the dataset expression
		// and runs the preview. The dto is changed in place, so its expression and temp expression
		// keep the substituted text. A null dto or a null result gives an empty list.
		if (dto == null) {
			return new ArrayList<>(12);
		}
		Map<String, Set<String>> fetchDataParams = buildFetchDataParams(params, isFar);
		String modelShowNumber = getModelShowNumber(dto, isFar);
		String tmpEx = dto.getExpression();
		// Substitution needs the model's show number; when none is found, the expression runs
		// unchanged.
		if (StringUtils.isNotEmpty(modelShowNumber)) {
			tmpEx = DatasetUtil.replaceExpressionDimVar(modelShowNumber, dto.getExpression(), fetchDataParams);
		}
		dto.setExpression(tmpEx);
		dto.setTempExpression(tmpEx);
		Object result = DatasetUtil.getResultByPreview(dto, Boolean.FALSE);
		return result == null ? new ArrayList<>(12) : result;
	}

	public static FormShowParameter getPivotPopForm(Long modelId, Long schemeId, boolean isFar) {
		// Opens the scheme's own dataset definition when there is one. Otherwise it prepares a new
		// multi-row dataset on the given model, with the source type set from the model type for
		// far analysis and the CM flag set otherwise.
		DatasetDto dto = PivotServiceHelper.getDataSetDto(schemeId, 0L);
		OperationStatus status = OperationStatus.EDIT;
		status = OperationStatus.ADDNEW;
		if (dto == null) {
			status = OperationStatus.ADDNEW;
			dto = new DatasetDto();
			dto.setType(DataSetTypeEnum.MULTIPLE_ROW.getType());
			dto.setDataSrcId(modelId);
			dto.setDataSrcType(DataSrcTypeEnum.MERGE_MODEL.getType());
			dto.setDiscmodelId(modelId);
			// The chapter id field carries the scheme id.
			dto.setChapterId(schemeId);
			dto.setSave(false);
			if (isFar) {
				ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(modelId, isFar);
				String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
				// EB and report models change the source type; any other model type keeps the
				// merge-model type.
				if (ModelSourceEnum.EB.getType().equals(modelType)) {
					dto.setDataSrcType(DataSrcTypeEnum.EB_MODEL.getType());
				} else if (ModelSourceEnum.RPT.getType().equals(modelType)) {
					dto.setDataSrcType(DataSrcTypeEnum.RPT_MODEL.getType());
				}
			} else {
				dto.setCm(true);
			}
		}
		FormShowParameter popFormShow = DatasetUtil.getPopFormShow(dto, false);
		return popFormShow;
	}

	public static void saveDto(Long schemeId) {
		DynamicObject dy = QueryServiceHelper.queryOne("far_pivot_scheme", "dataparams", new QFilter[]{new QFilter("id", QCP.equals, schemeId)});
		if (dy != null) {
			DataFormula dataparams = JSONObject.parseObject(dy.getString("dataparams"), DataFormula.class);
		}
	}

	/**
	 * Turns each dimension's member list into a set of "number.rangeNumber" strings, so duplicates
	 * collapse. A range of digits only is mapped through RangeEnum to its number text, any other
	 * non-empty range is appended as given, and an empty range gives the bare number. For example,
	 * {ENTITY:[{number:E01,range:""}]} becomes {ENTITY:{"E01"}}. Null params give an empty map,
	 * and a null member list throws NullPointerException.
	 */
	public static Map<String, Set<String>> buildFetchDataParams(Map<String, List<Map<String, String>>> params, boolean isFar) {
		Map<String, Set<String>> newParams = new HashMap<>(12);
		if (params != null) {
			for (Entry<String, List<Map<String, String>>> entry : params.entrySet()) {
				String key = entry.getKey();
				Set<String> innerParams = new HashSet<>(entry.getValue().size());
				List<Map<String, String>> value = entry.getValue();
				for (Map<String, String> member : value) {
					String number = member.get("number");
					String range = member.get("range");
					String rangeNumber = "";
					// Only an all-digit range is looked up: "10" goes through RangeEnum, while
					// "-1" is appended as is.
					if (!StringUtils.isEmpty(range) && range.matches("^\\d+$")) {
						rangeNumber = RangeEnum.getRangeByVal(Integer.parseInt(range)).getNumber();
					} else {
						rangeNumber = range;
					}
					innerParams.add(number + (StringUtils.isEmpty(range) ? ""
							: "." + rangeNumber));
				}
				newParams.put(key, innerParams);
			}
		}
		return newParams;
	}

	/**
	 * @param dto:
	 * @param isFar:
	 * @return: java.lang.String
	 * @description 获取shownumber
	 */
	public static String getModelShowNumber(DatasetDto dto, boolean isFar) {
		// Chooses the model reader by context. For far analysis, EB models are read with
		// EBDataReader and CM or report models with BCMDataReader; other model kinds or a null
		// strategy give "". Outside far analysis, BCMDataReader is always used, and a null dto
		// returns "" at once.
		String number = "";
		if (dto == null) {
			return number;
		}
		Long srcId = dto.getDataSrcId();
		if (isFar) {
			ModelStrategyEx modelStrategyEx = PivotModelStrategyEx.getPivotModelStrategyEx(dto);
			if (modelStrategyEx != null) {
				DisModelTypeEnum modelTypeEnum = DisModelTypeEnum.getModelType(dto.getDataSrcType(),
						dto.getDataSrcId());
				String modelType = modelTypeEnum.getType();
				if (DisModelTypeEnum.EB.getType().equals(modelType)) {
					DynamicObject model = EBDataReader.getModel(srcId);
					number = model.getString("shownumber");
				} else if (DisModelTypeEnum.CM.getType().equals(modelType)
						|| DisModelTypeEnum.RPT.getType().equals(modelType)) {
					DynamicObject model = BCMDataReader.getModel(srcId);
					number = model.getString("shownumber");
				}
			}
		} else {
			DynamicObject model = BCMDataReader.getModel(srcId);
			number = model.getString("shownumber");
		}
		return number;
	}

	/**
	 * @param dto:
	 * @param fillParams: eg: dims={"entity":[{"number":"BizUnit","range":"100"}]}
	 * @return: boolean
	 * @description 判断过滤维度是否填完整
	 */
	public static boolean checkFillAllParams(DatasetDto dto, Map<String, List<Map<String, String>>> fillParams) {
		// Returns true when the expression has no F7 dimensions. Otherwise every F7 key needs a
		// non-empty member list in fillParams. Keys are the upper-case short numbers from
		// getF7Dims, so for "entity.$Cur", {ENTITY:[...]} passes and {entity:[...]} fails.
		boolean isFullParams = true;
		Map<String, Boolean> f7Dims = PivotServiceHelper.getF7Dims(dto.getExpression());
		if (f7Dims == null || f7Dims.isEmpty()) {
			return isFullParams;
		}
		if (fillParams == null || fillParams.isEmpty()) {
			return false;
		}
		for (Entry<String, Boolean> entry : f7Dims.entrySet()) {
			String key = entry.getKey();
			if (fillParams.get(key) == null || fillParams.get(key).isEmpty()) {
				isFullParams = false;
				break;
			}
		}
		return isFullParams;
	}

	/**
	 * 数据集参数无法解析时清空参数
	 *
	 * @param dto
	 * @return
	 */
	public static DatasetDto handleDtoParamException(DatasetDto dto) {
		// Parses the dataset's data JSON. If deserializing the stored filter param throws, the
		// param is cleared and the data JSON rewritten, so later previews run without that filter.
		// The dto is changed in place and returned.
		DatasetDataVo datasetDataVo = JSON.parseObject(dto.getData(),
				new TypeReference<DatasetDataVo>() {
				}, new Feature[0]);
		if (datasetDataVo != null) {
			try {
				datasetDataVo.getSerializedParam();
			} catch (Exception exception) {
				datasetDataVo.setParam(null);
				dto.setData(JSONObject.toJSONString(datasetDataVo));
			}
		}
		return dto;
	}
}
