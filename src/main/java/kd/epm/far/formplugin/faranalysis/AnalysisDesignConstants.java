/*
 * Holds shared string keys and two enums of event and data type names for the analysis design
 * forms; it has no behaviour of its own.
 */
package kd.epm.far.formplugin.faranalysis;

public class AnalysisDesignConstants {
	/**
	 * Key values are case-sensitive strings, so changing one breaks any map or payload lookup
	 * still using the old spelling.
	 */
	public static final String KEY_DATATYPE = "dataType";
	public static final String KEY_PAGECONFIG = "pageConfig";
	public static final String KEY_QUERYCONFIG = "queryConfig";
	public static final String KEY_I18N = "i18n";
	public static final String KEY_DESIGNMODE = "designMode";
	public static final String KEY_DATA = "data";
	public static final String KEY_GBVARLIST = "gbVarList";
	public static final String KEY_LOCALVARLIST = "localVarList";
	public static final String KEY_GBDATASETLIST = "gbDatasetList";
	public static final String KEY_LOCALDATASETLIST = "localDatasetList";
	public static final String KEY_ITEMLIST = "itemList";
	public static final String CHAPTER_ID ="chapterId";

	public static final String KEY_ITEM = "item";
	public static final String KEY_DIMLIST = "dimList";
	public static final String KEY_MODULELIST = "moduleList";

	public static final String KEY_THEME = "theme";
	public static final String KEY_PRIMARYKEY = "primaryKey";
	/**
	 * This key is the single letter t, so searching the code for the constant finds its uses more
	 * reliably than searching for the text.
	 */
	public static final String KEY_TIME = "t";
	public static final String KEY_ISRESET = "isReset";
	public static final String KEY_CARDTYPE = "cardType";
	public static final String IS_THEMATIC_ANALYSIS = "isThematicAnalysis";
	public static final String KEY_SCHEMEID = "schemeId";
	
	/**
	 * Names of callback events; an enum's name() and valueOf() work on the exact constant text, so
	 * after a rename valueOf with the old text throws IllegalArgumentException.
	 */
	public enum CallBackType {
        EVENT_SAVE,
        EVENT_PREVIEW,
        EVENT_PREVIEW2,
        EVENT_DOSEARCH,
        EVENT_DIMPARAM_PREVIEW,
        EVENT_DIM_PARAM_F7,
        DATA_THEME_PAGE_REFRESH, // 主题刷新、条件、联动查询
        EVENT_GETITEMID,
        EVENT_ITEM_REFRESH, // 图形刷新、条件、联动查询
        EVENT_DRILL, EVENT_ITEM_LINKAGE, EVENT_DATA_JOINT_SEARCH,
        EVENT_VAR_ADD, EVENT_VAR_DELETE, EVENT_VAR_EDIT,
        EVENT_DS_ADD, EVENT_DS_DELETE, EVENT_DS_EDIT, EVENT_DS_F7, EVENT_DS_FILTER, EVENT_DATASET_VIEW, EVENT_DATASET_FORMULA, EVENT_DIM_F7,
        EVENT_MODULE_SAVE, EVENT_MODULE_ADDITEM, EVENT_SELECTIMAGE,
        EVENT_THEME_SAVE, EVENT_MYANALYSIS, EVENT_THEMATICANALYSIS,EVENT_INDIVIDUALIZED_SETTING,EVENT_COPY, EVENT_ITEM_REFRESHANDSAVE,
        EVENT_SAVE_MAP_MAPPING, EVENT_DATAPOINT_FORMULA,
		EVENT_PIVOT_SAVE, //透视分析保存
		EVENT_PIVOT_STYLE_CONDI_SAVE, // 透视样式保存
		EVENT_PIVOT_STYLE_CONDI_DELETE, // 样式配置删除
		EVENT_PIVOT_STYLE_CONDI_MODIFY, // 样式配置修改
		EVENT_PIVOT_STYLE_CONDI_QUERY_ALL, // 查找所有透视样式配置
		EVENT_ITEMS_REFRESH,	// 多个item刷新
		EVENT_CALCULATE_EXPRESSION,// 计算表达式
		EVENT_CALCULATE_EXPRESSION_CEHCK,// 计算表达式校验
		EVENT_MANAGE_HYPERLINK,// 管理超级链接
		/**
		 * This is the last constant, so appending a new one means adding a comma after it.
		 */
		EVENT_MANAGE_GETCOLUMN// 管理超级链接获取数据集列
    }

	/**
	 * Names of data types, many ending in RESULT or REFRESH; DATA_THEME_PAGE_REFRESH also appears
	 * in CallBackType, but the two are distinct constants of different enums and never compare
	 * equal.
	 */
	public enum PropsDataType {
        /**
         * Appending constants at the end keeps existing ordinal() values, while inserting or
         * reordering shifts the ordinal of every constant after the change.
         */
        DATA_HOME_INIT, DATA_INIT,DATA_SAVE, DATA_PREVIEW, DATA_PREVIEW_RESULT,DATA_THEME_PAGE_REFRESH_RESULT, EVENT_DIM_PARAM_F7_RESULT, DATA_PREVIEW_CLOSE,
        DATA_CLEAR,DATA_ITEM_REFRESH_RESULT,EVENT_INDIVIDUALIZED_SETTING_RWSULT,DATA_GETITEMID_RESULT,
        DATA_VAR_REFRESH,DATA_DS_REFRESH, DATA_DS_F7_RESULT,DATA_DS_FILTER_RESULT,
		DATA_DATASET_FORMULA_RESULT,DATA_DIM_F7_RESULT, DATA_MODULE_REFRESH,
        DATA_MODULE_ADDITEM_RESULT, DATA_SELECTIMAGE_RESULT,
        DATA_FULLSCREEN, DATA_THEME_INIT,
		PIVOT_PAGE_INIT,  //透视分析界面初始化的数据
		DATA_PIVOT_INIT,  //取得透视对象数据，初始化透视数据
		DATA_PIVOTSCHEME_SAVE,    //保存透视方案，focus到管理项目的面板
		DATA_PIVOTSCHEME_CHANGE,  //点击了添加打开的弹出框，其中有方案树
		PIVOT_TREECLICK_SCHEME, //点击了透视表方案树
		PIVOT_CHANGE_DATASET,   //更改了左边treeView的数据集
		PIVOT_UPDATE,   //刷新当前透视数据
		DATA_PIVOTVIEW_REFRESH,//刷新透视视图数据
		DATA_PIVOTVIEW_CLEAR,//清除数据
		PIVOTSCHEMECE_RESET,  //透视方案重置
		DATA_THEME_SAVE,
        DATA_ERROR,DATA_COPY_RESULT,
        DATA_UNDO,DATA_REDO,
		DATA_SAVE_MAP_MAPPING, DATA_POINT_FORMULA_RESULT,
		DATA_JOINT_SEARCH_CALLBACK,
		DATA_PIVOT_STYLE_CONDI_QUERY_ONE,
		DATA_PIVOT_STYLE_CONDI_QUERY_ALL,
		DATA_PIVOT_STYLE_CONDI_DELETE,
		DATA_PIVOT_STYLE_CONDI_MODIFY,
		DATA_CALCULATE_EXPRESSION,
		DATA_CALCULATE_EXPRESSION_CHECK,
		DATA_MANAGE_PREVIEW,
		DATA_MANAGE_GETCOLUMN
    }
}
