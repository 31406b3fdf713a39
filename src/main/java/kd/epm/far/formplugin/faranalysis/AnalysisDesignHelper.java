/*
 * Builds the JSON payloads returned to the front-end analysis designer, and for preview payloads
 * pushes values from dimension-parameter modules into the datasets of other modules. Every payload
 * carries a dataType tag and the current time under "t". For preview and theme payloads,
 * getDimParamsModuleVars first groups each "analysis_dimparam" module's dims by pid, and
 * buildPreviewPanelParams then matches each other module's dataset to that group by pid before
 * calling buildDimParam and buildVarParam. Two factory methods build the text and combo edit
 * controls, sized by their source.
 */
package kd.epm.far.formplugin.faranalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.Style;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.common.control.ComboEditElement;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.far.enums.DynamicControlSourceEnum;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

/**
 * Holds no state: every method is static and works only on its arguments, editing the passed JSON
 * objects in place where it changes them.
 */
public class AnalysisDesignHelper {

    /**
     * 构建返回 js 的最小 json，只带 dataType (和 t)。
     */
    public static Object getPropsDataResult(Object dataType) {
        JSONObject dataObj = new JSONObject();
        // dataType must not be null, since toString is called on it directly.
        dataObj.put("dataType", dataType.toString());
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

  /**
   * 构建返回 js 的 json data没有初始化的情况。
   */
  public static Object getPropsDataResult(Object dataType, Object data, String primaryKey) {
    JSONObject dataObj = new JSONObject();
    dataObj.put("dataType", dataType.toString());
    dataObj.put("data", data);
    dataObj.put("t", TimeServiceHelper.now());
    // A null or empty primaryKey is sent as "", so the key is always present as a string.
    dataObj.put("primaryKey", StringUtils.isEmpty(primaryKey) ? "" : primaryKey);
    return dataObj;
  }

    /**
     * 控制维度、变量的赋值 及 预览面板的维度、变量
     */
    public static Map<String, Map<String, Map<String, Object>>> getDimParamsModuleVars(
            JSONObject dataObj) {

        // 过滤面板转换后的数据, 维度变量模块 id_modules
        Map<String, Map<String, Map<String, Object>>> dimParamsModules = new HashMap<>(12);

        // itemList must be present, and each "analysis_dimparam" module must carry a "dims" array,
        // because both are looped over without a null check.
        JSONArray allModules = dataObj.getJSONArray("itemList");
        for (Object mdObject : allModules) {
            JSONObject md = (JSONObject) mdObject;
            String type = md.getString("type"); // analysis_amount

            // The result is keyed by the module's pid, so two dimparam modules with the same pid
            // leave only the later one's buckets.
            if (StringUtils.equals(type, "analysis_dimparam")) { // 维度变量模块

                JSONArray dims = md.getJSONArray("dims"); // 维度/变量， modules下 多维分析面板维度变量容器
                String pid = md.getString("pid"); // 维度变量模块 id_papges

                // All three buckets are always put, even when empty, so callers can read them
                // without a null check.
                Map<String, Map<String, Object>> vars = Maps.newHashMapWithExpectedSize(3);
                Map<String, Object> normalVarsL = new HashMap<>(12);
                Map<String, Object> normalVarsQ = new HashMap<>(12);
                Map<String, Object> dimVars = new HashMap<>(12);
                for (Object dimObject: dims) {
                    JSONObject dim = (JSONObject) dimObject;
                    String varType = dim.getString("vartype"); // 1：普通变量,2：局部变量
                    String isDim = dim.getString("isDim"); // 非空：分析面板维度
                    // isDim wins over vartype: an entry with a non-empty isDim goes only to
                    // dimVars (keyed by id) even if its vartype is "1" or "2". Entries with an
                    // empty isDim and a vartype other than "1" or "2" are dropped. For example,
                    // dims [{id:"d1",isDim:"1"},{number:"p1",vartype:"2"}] gives dimVars {d1},
                    // normalVarsL {p1} and an empty normalVarsQ. A repeated number keeps the last
                    // entry.
                    if (!StringUtils.isEmpty(isDim)) {
                        dimVars.put(dim.getString("id"), dim);
                        continue;
                    }

                    if (StringUtils.equals(varType, "1")) { // 普通变量，以 number 为 key
                        normalVarsQ.put(dim.getString("number"), dim);
                    } else if (StringUtils.equals(varType, "2")) { // 局部变量，以 number 为 key
                        normalVarsL.put(dim.getString("number"), dim);
                    }
                }
                vars.put("dimVars", dimVars);
                vars.put("normalVarsQ", normalVarsQ);
                vars.put("normalVarsL", normalVarsL);
                dimParamsModules.put(pid, vars);
            }
        }
        return dimParamsModules;
    }

    /**
     * 将 多维分析 面板的维度、变量赋值到 预览面板
     */
    public static void buildPreviewPanelParams(JSONObject dataObj) {

        JSONArray allModules = dataObj.getJSONArray("itemList");
        if (Objects.isNull(allModules) || allModules.isEmpty()) {
            return;
        }

        // 过滤面板数据, 维度变量模块 id_modules， 用来修改 非 多维分析面板
        Map<String, Map<String, Map<String, Object>>> dimParamsModuleVars =
                getDimParamsModuleVars(dataObj);

        for (Object mdObject : allModules) {
            JSONObject md = (JSONObject) mdObject;
            String type = md.getString("type"); // analysis_crosstable

            if (StringUtils.equals(type, "analysis_dimparam")) { // 跳过 多维分析面板
                continue;
            }

            JSONObject dataset = md.getJSONObject("dataset");
            if (Objects.isNull(dataset)) {
                continue;
            }
            // Runs before the empty-map check, so unpinned values are removed even when the page
            // has no dimparam module.
            clearIconParam(dataset); // 去除，若 面板级参数非修改，且	视图级参数非修改

            // 没有维度变量模块时，保留默认值或者已有值
            if (dimParamsModuleVars.isEmpty()) {

                continue;
            }

            // 构建对应模块的 维度 和 普通变量
            String pid = md.getString("pid"); // builing_8yHD

            // 杜邦节点取其父组件的 pid
            if (StringUtils.equals(type, "analysis_dupont_node")) {
                // A dupont node's pid names another component's id. The loop swaps in that
                // component's own pid. If no component has that id, the node's own pid is used.
                for (Object moduleObject : allModules) {
                    JSONObject joA = (JSONObject) moduleObject;
                    if (Objects.isNull(joA)) {
                        continue;
                    }

                    if (StringUtils.equals(joA.getString("id"), pid)) {
                        pid = joA.getString("pid");
                        break;
                    }
                }
            }

            Map<String, Map<String, Object>> curModuleAllVars = dimParamsModuleVars.get(pid);
            if (Objects.isNull(curModuleAllVars)) {
                continue;
            }
            // Dimensions are filled before variables. Both read only curModuleAllVars, so neither
            // depends on the other's result.
            buildDimParam(dataset, curModuleAllVars);
            buildVarParam(dataset, curModuleAllVars);
        }
    }

    /**
     清除既未重置也非固定的维度成员和变量修改值
     */
    public static void clearIconParam(JSONObject dataset) {
        JSONArray dimParams = dataset.getJSONArray("dimParams");
        if (Objects.nonNull(dimParams)) {
            for (Object dimParamObject : dimParams) {
                JSONObject dimVar = (JSONObject) dimParamObject;

                // Any non-null isRest or isFixed value, including "NO", keeps the entry. Only
                // entries with neither flag lose their member, or their modifyvalue and
                // modifyvalueid.
                if (Objects.nonNull(dimVar.getString("isRest"))
                        || Objects.nonNull(dimVar.getString("isFixed")) ) {
                    continue;
                }

                dimVar.remove("member");
            }
        }

        JSONArray varParams = dataset.getJSONArray("varParams");
        if (Objects.nonNull(varParams)) {
            for (Object varParamObject : varParams) {
                JSONObject var = (JSONObject) varParamObject;
                if (Objects.nonNull(var.getString("isRest"))
                        || Objects.nonNull(var.getString("isFixed")) ) {
                    continue;
                }

                var.remove("modifyvalue");
                var.remove("modifyvalueid");
            }
        }
    }


    /**
     * 构建维度参数
     */
    public static void buildDimParam(JSONObject dataset, Map<String, Map<String, Object>> curModuleAllVars) {

        JSONArray dimParams = dataset.getJSONArray("dimParams");
        if (Objects.isNull(dimParams)) {
            return;
        }
        // Never null when the map came from getDimParamsModuleVars, which always puts the
        // "dimVars" bucket.
        Map<String, Object> dimVars = curModuleAllVars.get("dimVars");

        // 组件无成员时取多维分析面板的维度成员
        for (Object dimParamObject : dimParams) {
            JSONObject dimVar = (JSONObject) dimParamObject;
            String dimId = dimVar.getString("id");
            JSONObject dim = (JSONObject) dimVars.get(dimId);
            // Only dimensions that the matching dimparam module also holds are touched. The rest
            // keep their member and isRest as they are.
            if (Objects.isNull(dim)) {
                continue;
            }

            // With no member of its own, the dataset takes the panel's member and is marked isRest
            // YES. If the panel has no member either, the entry is left without an isRest flag.
            if (Objects.isNull(dimVar.getJSONObject("member"))
                    || dimVar.getJSONObject("member").size() == 0) {
                JSONObject member = dim.getJSONObject("member");
                if (Objects.isNull(member) || member.size() <= 0) {
                    continue;
                }

                // The panel's JSONObject itself is put, not a copy, so the dimension and the
                // dataset then share one member object.
                dimVar.put("member", member);
                dimVar.put("isRest", "YES");
                continue;
            }

            // A member flagged YES follows the panel and is refreshed with the panel's current
            // member. If the panel's member is empty, the old member stays. Any other flag marks
            // the dataset's own member as a user choice with NO.
            if (StringUtils.equals("YES", dimVar.getString("isRest"))) {
                JSONObject member = dim.getJSONObject("member");
                if (Objects.isNull(member) || member.size() <= 0) {
                    continue;
                }

                dimVar.put("member", member);
                dimVar.put("isRest", "YES");
            } else {
                dimVar.put("isRest", "NO");
            }
        }
    }

    /**
     * 构建普通变量参数
     * 构建顺序：先判断是否为局部变量，若无，在全局变量中获取最新值
     * 若 isRest 为 YES 则恢复默认值，否则保持用户修改值
     */
    public static void buildVarParam(JSONObject dataset, Map<String, Map<String, Object>> curModuleAllVars) {

        JSONArray varParams = dataset.getJSONArray("varParams");
        if (Objects.isNull(varParams)) {
            return;
        }
        Map<String, Object> normalVarsQ = curModuleAllVars.get("normalVarsQ");
        Map<String, Object> normalVarsL = curModuleAllVars.get("normalVarsL");

        for (Object varParamObject : varParams) {
            JSONObject var = (JSONObject) varParamObject;
            String valuetype = var.getString("valuetype"); // 3 4
            String number = var.getString("number"); // p1

            // Both maps are looked up, but a local variable wins: when a number is in both, only
            // varL is used.
            JSONObject varQ = (JSONObject) normalVarsQ.get(number);
            JSONObject varL = (JSONObject) normalVarsL.get(number);
            if (Objects.nonNull(varL)) {

                String defaultvalue = varL.getString("defaultvalue");
                String modifyValueId = null;
                // For valuetype "4", the default is the number of vardim.member and its id is kept
                // for modifyvalueid. Such a variable must therefore carry vardim.member. Other
                // value types use defaultvalue and leave modifyvalueid alone.
                if (StringUtils.equals("4", valuetype)) {
                    defaultvalue = varL.getJSONObject("vardim").getJSONObject("member").getString("number");
                    modifyValueId = varL.getJSONObject("vardim").getJSONObject("member").getString("id");
                }

                // 未修改过的变量带出默认值
                if (StringUtils.isEmpty(var.getString("modifyvalue"))) {
                    var.put("modifyvalue", defaultvalue);
                    if (StringUtils.equals("4", valuetype)) {
                        var.put("modifyvalueid", modifyValueId);
                    }
                    var.put("isRest", "YES");
                } else {
                    // A modified value flagged YES is reset to the default again. Any other flag
                    // keeps the user's value and sets isRest to NO.
                    if (StringUtils.equals("YES", var.getString("isRest"))) {
                        var.put("modifyvalue", defaultvalue);
                        if (StringUtils.equals("4", valuetype)) {
                            var.put("modifyvalueid", modifyValueId);
                        }
                        var.put("isRest", "YES");
                    } else {
                        var.put("isRest", "NO");
                    }
                }
            } else if (Objects.nonNull(varQ)) {

                String defaultvalue = varQ.getString("defaultvalue");
                String modifyValueId = null;
                if (StringUtils.equals("4", valuetype)) {
                    defaultvalue = varQ.getJSONObject("vardim").getJSONObject("member").getString("number");
                    modifyValueId = varQ.getJSONObject("vardim").getJSONObject("member").getString("id");
                }

                if (StringUtils.isEmpty(var.getString("modifyvalue"))) {
                    var.put("modifyvalue", defaultvalue);
                    if (StringUtils.equals("4", valuetype)) {
                        var.put("modifyvalueid", modifyValueId);
                    }
                    var.put("isRest", "YES");
                } else {
                    if (StringUtils.equals("YES", var.getString("isRest"))) {
                        var.put("modifyvalue", defaultvalue);
                        if (StringUtils.equals("4", valuetype)) {
                            var.put("modifyvalueid", modifyValueId);
                        }
                        var.put("isRest", "YES");
                    } else {
                        var.put("isRest", "NO");
                    }
                }
            }
        }
    }


	/*
	 * 分析表数据返回前端
	 * @Param itemList: 组件配置
	 * @Param pageConfig  页面配置
	 * @Param i18n：语言包
	 */
	public static Object dataInit(Object itemList, Object pageConfig, Object queryConfig,Object gbVarList,
								  Object localVarList,
								  Object gbDatasetList, Object localDatasetList, Object dimList,
								  Object moduleList, Object ii18n, boolean isReset, Long chapterId) {
		// Builds the initial designer payload: designMode is always true, and the variable and
		// dataset lists are passed through as given.
		JSONObject dataObj = new JSONObject();
		dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_INIT.toString());
		dataObj.put("designMode", true);
		dataObj.put("i18n", ii18n);
		dataObj.put("pageConfig", pageConfig);
		dataObj.put("queryConfig", queryConfig);
		dataObj.put("gbVarList", gbVarList); // 全局变量
		dataObj.put("localVarList", localVarList); // 局部变量
		dataObj.put("gbDatasetList", gbDatasetList); // 全局取数集
		dataObj.put("localDatasetList", localDatasetList); // 局部取数集
		dataObj.put("dimList", dimList);
		dataObj.put("itemList", itemList);
		dataObj.put("moduleList", moduleList);
		dataObj.put("isReset",isReset);
		dataObj.put("t", TimeServiceHelper.now());
		// A present chapterId is sent as its decimal string; a null one stays null.
		dataObj.put("chapterId", Objects.isNull(chapterId) ? null : chapterId.toString());
		return dataObj;
	}

	/**
	 * 设计器点击预览的数据返回前端
	 */
	public static Object dataPreviewResult(boolean isDesignMode, Object itemList, Object pageConfig,
										   Object queryConfig, Object ii18n, Long chapterId) {
		JSONObject dataObj = new JSONObject();
		dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_PREVIEW_RESULT.toString());
		dataObj.put("designMode", isDesignMode);
		dataObj.put("pageConfig", pageConfig);
		dataObj.put("queryConfig", queryConfig);
		dataObj.put("i18n", ii18n);
		dataObj.put("itemList", itemList);
		dataObj.put("t", TimeServiceHelper.now());
		// Must run after itemList is put, since buildPreviewPanelParams reads itemList from
		// dataObj. It edits the module objects in place.
		buildPreviewPanelParams(dataObj); // 预览时将多维分析面板的值注入预览面板

		return dataObj;
	}
	

	/**
	 * 个性化返回前端的数据
	 */
	public static Object paramPreviewResult(boolean isDesignMode, Object data, Object pageConfig,
			Object queryConfig,Object ii18n, String primaryKey) {
		// Unlike the preview payloads, this one does not inject dimparam values; data is passed
		// through as given.
		JSONObject dataObj = new JSONObject();
		dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.EVENT_INDIVIDUALIZED_SETTING_RWSULT.toString());
		dataObj.put("designMode", isDesignMode);
		dataObj.put("data", data);
		dataObj.put("primaryKey", StringUtils.isEmpty(primaryKey) ? "" : primaryKey);
		dataObj.put("pageConfig", pageConfig);
		dataObj.put("queryConfig", queryConfig);
		dataObj.put("i18n", ii18n);
		dataObj.put("t", TimeServiceHelper.now());
		return dataObj;
	}

    /**
     * 集群报告初始化
     */
    public static Object themeInitResult(boolean isDesignMode, Object pageConfig, Object ii18n, Object theme){
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_THEME_INIT.toString());
        dataObj.put("designMode",isDesignMode);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("i18n", ii18n);
        dataObj.put("theme", theme);
        dataObj.put("t", TimeServiceHelper.now());
        // Requires theme to be a HashMap holding a "pageList" ArrayList of HashMaps, because
        // buildThemePreviewParams casts to those types.
        buildThemePreviewParams(dataObj);
        return dataObj;
    }


    /**
     * 集群报告预览
     */
    public static void buildThemePreviewParams(JSONObject dataObj){
        HashMap<String, Object> themeMap = (HashMap<String, Object>) dataObj.get("theme");
        ArrayList<HashMap<String, Object>> pageList = (ArrayList<HashMap<String, Object>>) themeMap.get("pageList");
        for (HashMap<String, Object> pageMap : pageList) {// pageList里为各页签页
            // Each page's "data_init" is handled as its own preview payload. A page without one is
            // skipped, and one without an itemList returns early inside buildPreviewPanelParams.
            JSONObject dataInit = (JSONObject)pageMap.get("data_init");// dataInit为集群报告下每张子报告的原始配置数据
            if(Objects.isNull(dataInit)){
                continue;
            }
            buildPreviewPanelParams(dataInit);
        }
    }

	/**
	 * 集群报告页签切换后, 刷新预览的结果
	 */
	public static Object themePageRefreshPreviewResult(boolean isDesignMode, Object itemList, Object pageConfig,
			Object queryConfig, Object ii18n) {

		JSONObject dataObj = new JSONObject();
		dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_THEME_PAGE_REFRESH_RESULT.toString());
		dataObj.put("designMode", isDesignMode);
		dataObj.put("pageConfig", pageConfig);
		dataObj.put("queryConfig", queryConfig);
		dataObj.put("i18n", ii18n);
		dataObj.put("itemList", itemList);
		dataObj.put("t", TimeServiceHelper.now());
		// Same injection as dataPreviewResult, under a different dataType, for the newly selected
		// theme page.
		buildPreviewPanelParams(dataObj);

		return dataObj;
	}


	/**
	 * sourceName must not be null, since equals is called on it. A DATASET source gets a wider
	 * field (230px) and edit style 2; any other source gets 210px and style 0.
	 */
	public static TextEditElement createTextEditElement(String name, String sign, Integer index, String sourceName) {
		TextEditElement textEditElement = new TextEditElement(name, sign, null);
		textEditElement.setLabelDirection("v");
		textEditElement.setFontSize(12);
		if (sourceName.equals(DynamicControlSourceEnum.DATASET.getSourceName())) {
			textEditElement.setWidth(new LocaleString("230px"));
			textEditElement.setEditStyle(2); //设置为多输查询状态
		} else {
			textEditElement.setWidth(new LocaleString("210px"));
			textEditElement.setEditStyle(0);//设置为单输一般控件
		}
		textEditElement.setFieldTextAlign("left"); // 内容左对齐
		// Label width is (characters + 1) × 12px, matching the 12px font set above. For example, a
		// 4-character name gives 60px.
		String LabelLength = (name.length() + 1) * 12 + "px";
		textEditElement.setLabelWidth(new LocaleString(LabelLength));
		// Position and look come from setCustomControlStyle, which is given the control's index
		// and its source.
		Style style = AnalysisCommonOperateHelper.setCustomControlStyle(index, sourceName);
		textEditElement.setStyle(style);
		return textEditElement;
	}

	public static ComboEditElement createComboEditElement(String name, String sign, Integer index, List<String> items, String sourceName) {
		List<ComboItem> comboItem = new ArrayList<>();
		// Each item string serves as both the shown text and the stored value.
		items.forEach(value -> {
			comboItem.add(new ComboItem(new LocaleString(value), value));
		});
		// Unlike TextEditElement, the lowercased sign is passed first and the name second.
		ComboEditElement comboEditElement = new ComboEditElement(sign.toLowerCase(), name, comboItem);
		comboEditElement.setMustinput(false); // 非必录
		comboEditElement.setDragable(true);
		comboEditElement.setDropable(true);
		// The label width is a fixed 100px here, not derived from the name length as in
		// createTextEditElement.
		comboEditElement.setLabelWidth(new LocaleString("100px")); // 标签宽度
		// Width depends on the source: DATASETDISPLAY gets 120px, DATASETINFO 80px, and any other
		// source 210px. sourceName must not be null.
		if (sourceName.equals(DynamicControlSourceEnum.DATASETDISPLAY.getSourceName())) {
			comboEditElement.setWidth(new LocaleString("120px"));
		}else if(sourceName.equals(DynamicControlSourceEnum.DATASETINFO.getSourceName())) {
            comboEditElement.setWidth(new LocaleString("80px"));
		}  else {
			comboEditElement.setWidth(new LocaleString("210px"));
		}
		comboEditElement.setLabelDirection("v");
		comboEditElement.setFieldTextAlign("left"); // 内容左对齐
		comboEditElement.setBasedataEditStyle(3);
		comboEditElement.setFontSize(12);
		Style style = AnalysisCommonOperateHelper.setCustomControlStyle(index, sourceName);
		comboEditElement.setStyle(style);
		return comboEditElement;
	}



}
