/*
 * Drives a dataset edit dialog. It reads the dataset from form custom parameters and fills a grid
 * with one row per dimension, each with two exclusive checkboxes, cur and curs. It then turns
 * those choices, plus any selected variables, into the dataset expression. getDto and getCurMap
 * parse and cache the shared state, so they must run before rows are built or locked.
 * afterCreateNewData fills fields, variables and grid, then seeds the expression and details;
 * propertyChanged keeps rows consistent and rebuilds the expression on each relevant change. ISC
 * metadata sources take a column-based path, and confirming validates the dto, edits or creates
 * the dataset and closes the dialog.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.bcm.dimension.RPTDimType;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.variable.VariableService;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

import org.apache.commons.lang.StringUtils;

public class DataSetInfoPlugin extends CommonDatasetEdit implements DynamicPage {

	/**
	 * Key of the multi-select combo holding selected variable ids; its value is a comma-separated
	 * id string that getSelectVar splits.
	 */
	private static final String VAR_SELECT = "varselect";

	/**
	 * Grid column keys of the two per-row checkboxes; for curMap dimensions a cur row becomes
	 * Dim.$Cur, a curs row Dim.$Curs, and a row with neither Dim.$All.
	 */
	private static final String CUR = "cur";

	private static final String CURS = "curs";

	/**
	 * Parsed lazily by getCurMap: short number to a pair whose p1 says whether the row gets the
	 * locks of setOneRowSelectEnable and whose p2 is the name shown in the grid.
	 */
	private Map<String, Pair<Boolean,String>> curMap;

	private static final String ENTRYENTITY = "entryentity";
	
	private static final String DIMNUMBER = "dimNumber";
	
	private static final String DETAILS = "details";
	
	private static final String DIM = "dim";
	
	/**
	 * Cached by getDto together with hiddenDim and rowColDim; setOneRowSelectEnable and
	 * changeCurOrCursState read this field directly, so getDto must have run earlier in the same
	 * request.
	 */
	private DatasetDto dto;
	/**
	 *隐藏维度
	 * */
	private Set<String> hiddenDim;
	
	/**
	 *行列维度
	 * */
	private Set<String> rowColDim;
	
	/**
	 * Dimensions that get $Cur in the initial expression and that may keep a checked cur box for
	 * non-template sources; every other curMap dimension starts as $All.
	 */
	private static final Set<String> DEFAULT_CUR_MAP = Sets.newHashSet(DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.PERIOD.getShortNumber());
	
	/**
	 * Only btnok is registered for clicks, so click handles the confirm button; the permission
	 * class lookup is limited to the data model and app, and the category lookup is filtered in
	 * beforeF7Select.
	 */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        BasedataEdit permclass = (BasedataEdit)this.getView().getControl("permclass");
        PermClassEntityHelper.setPermClassFilter(permclass, getDMModelId(), "fidmmodel", getView().getFormShowParameter().getAppId());//设置权限分类相关字段过滤

        BasedataEdit datasetBasedata = (BasedataEdit)this.getControl("category");
        datasetBasedata.addBeforeF7SelectListener(this);
    }

    /**
     * Order matters: getDto parses the dataset and the hidden and row/column sets before
     * buildParams creates rows and applies locks that read them, and buildDetails needs the
     * expression assembled first.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Keeps the data model id in the page cache so later requests on this page can reach it.
        this.getPageCache().put("dmmodelid", this.getView().getFormShowParameter().getCustomParam("dmmodel_id").toString());
        DatasetDto dto = this.getDto();
        this.buildBase(dto);
        this.buildVariable(dto);
        this.buildParams(dto, false);

        String sourceFrom = dto.getDataSrcType();
        // Only non-ISC sources get curMap tokens and a details preview at creation.
        if(!DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
        	//如果存在CUR，在表达式中添加CUR标识
        	if (Objects.nonNull(this.getCurMap())) {
        		// Appends one token per curMap entry: with temp expression X, a default dimension
        		// D and another dimension K this yields X,D.$Cur,K.$All, in curMap iteration
        		// order.
        		String tempExpression =  dto.getTempExpression();
        		StringBuilder sb = new StringBuilder();
        		sb.append(tempExpression);
        		for (Map.Entry<String, Pair<Boolean, String>> entry : curMap.entrySet()) {
        			if(DEFAULT_CUR_MAP.contains(entry.getKey())) {
        				sb.append(",").append(entry.getKey()).append(".").append("$Cur");
        			}else {
        				sb.append(",").append(entry.getKey()).append(".").append("$All");
        			}
        		}
        		dto.setTempExpression(sb.toString());
        	}
        	this.buildDetails(dto);
        }
        
        // Model-based sources offer no curs option, so the whole column is hidden.
        if(DataSrcTypeEnum.EB_MODEL.getType().equals(dto.getDataSrcType())) {
    		this.getView().setVisible(false, CURS);
    	}
    }

	/**
	 * The old value from the change set tells the row helpers whether a box was just unchecked;
	 * for non-ISC sources the temp expression is then regenerated from the grid and details
	 * refreshed.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String propName = e.getProperty().getName();
    	DatasetDto dto = getDto();
    	String sourceFrom = dto.getDataSrcType();
    	if(StringUtils.equals(CUR, propName)) {
    		if(DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
    			isISCCurOrCursSelect(true,  ((Boolean)e.getChangeSet()[0].getOldValue()));
    		}else {
    			singleSelect(true, ((Boolean)e.getChangeSet()[0].getOldValue()));
    			final String expression =  getExpression(dto, e);
    			dto.setTempExpression(expression);
    			this.buildDetails(dto);
    		}
    	}else if(StringUtils.equals(CURS, propName)) {
    		if(DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
    			isISCCurOrCursSelect(false,  ((Boolean)e.getChangeSet()[0].getOldValue()));
    		}else {
    			singleSelect(false, ((Boolean)e.getChangeSet()[0].getOldValue()));
    			final String expression =  getExpression(dto, e);
    			dto.setTempExpression(expression);
    			this.buildDetails(dto);
    		}
    	}else if(StringUtils.equals(VAR_SELECT, propName) && !DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
    		// Rebuilding with saveOldStatus true keeps the cur choices of dimensions still shown,
    		// while dimensions bound to the newly selected variables drop out of the grid and
    		// appear as $number$ tokens instead.
    		this.buildParams(dto, true);
    		final String expression =  getExpression(dto, null);
    		dto.setTempExpression(expression);
			this.buildDetails(dto);
    	}
	}
	
	/**
	 * Works on the first selected grid row, taken as the row whose box changed; with no selection
	 * nothing is adjusted, though the caller still rebuilds the expression.
	 */
	private void singleSelect(boolean isCur, Boolean oldValue) {
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		final int[] selectedRows = entryGrid.getSelectRows();
    	
		if (selectedRows.length == 0) {
    		return;
    	}
		int rowIndex = selectedRows[0];
		DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(Boolean.TRUE.booleanValue());
		DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
		
		// Locks are reapplied to every row before the state change, with the loop index used as
		// the grid row position.
		for (int i = 0; i < entryEntities.size(); i++) {
			DynamicObject entry = (DynamicObject) entryEntities.get(i);
			setOneRowSelectEnable(entry.getString(DIMNUMBER), entryGrid, i);
		}
		
		DynamicObject rowDy = entryEntities.get(rowIndex);
		changeCurOrCursState(rowDy, isCur, oldValue);
	}
	
	/**
	 * ISC counterpart of singleSelect that adjusts the selected row without reapplying row locks.
	 */
	private void isISCCurOrCursSelect(boolean isCur, boolean oldValue) {
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		final int[] selectedRows = entryGrid.getSelectRows();
    	
		if (selectedRows.length == 0) {
    		return;
    	}
		DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(
				Boolean.TRUE.booleanValue());
		DynamicObjectCollection entryEntities = dataEntity
				.getDynamicObjectCollection(ENTRYENTITY);
		
		int rowIndex = selectedRows[0];
		DynamicObject rowDy = entryEntities.get(rowIndex);
		changeCurOrCursState(rowDy, isCur, oldValue);
	}
	
	/**
	 * Keeps cur and curs exclusive within a row: when both end up checked, the box that did not
	 * just change is cleared, so checking curs on a cur row leaves only curs.
	 */
	private void changeCurOrCursState(DynamicObject rowDy, boolean isCur, Boolean oldValue) {
		if(rowDy.getBoolean(CUR) && rowDy.getBoolean(CURS)) {
			if(isCur) {
				rowDy.set(CURS, false);
			}else {
				rowDy.set(CUR, false);
			}
		}else {
			//由于E值维度只能选cur单选框，系统不能选择cur后又去掉该值，因此额外处理该场景 (目前只影响E维)
			if(DataSrcTypeEnum.CM_TEMPLATE.getType().equals(this.dto.getDataSrcType()) && Objects.nonNull(oldValue) && oldValue && getCurMap().containsKey("E")) {
				// Here the changed box was just unchecked (old value true) in a template dataset
				// whose curMap contains E, so the other box is checked and the row never ends with
				// neither set.
				if(isCur) {
					rowDy.set(CURS, true);
				}else {
					rowDy.set(CUR, true);
				}
			}
		}
		// Refreshes the grid so the client shows the corrected checkboxes.
		this.getView().updateView(ENTRYENTITY);
	}

	/**
	 * Joins buildExpression's dimension and variable part with one token per curMap entry: $Cur
	 * when the row is in the cur set, $Curs when in the curs set, otherwise $All. An empty base
	 * and curMap {K} with K checked as curs gives K.$Curs; a base X gives X,K.$Curs.
	 */
	private String getExpression(DatasetDto dto, PropertyChangedArgs e) {
		//存在cur或者curs则定位
		Map<String, Set<String>> allCurKeys = getAllCurKeys();
		String s = this.buildExpression(dto, allCurKeys);
		if (Objects.nonNull(this.getCurMap()) ) {
			StringBuilder sb = new StringBuilder();
			sb.append(s);
			// getAllCurKeys always supplies both sets, so these lookups are never null.
			Set<String> curKey = allCurKeys.get(CUR);
			Set<String> cursKey = allCurKeys.get(CURS);
			for (Map.Entry<String, Pair<Boolean, String>> entry : curMap.entrySet()) {
				if(!curKey.contains(entry.getKey()) && !cursKey.contains(entry.getKey())) {
					if (sb.length() != 0) {
						sb.append(",");
					}
					sb.append(entry.getKey()).append(".").append("$All");
				}else {
					if (sb.length() != 0) {
						sb.append(",");
					}
					if(curKey.contains(entry.getKey())) {
						sb.append(entry.getKey()).append(".").append("$Cur");
					}else {
						sb.append(entry.getKey()).append(".").append("$Curs");
					}
				}
			}
			s = sb.toString();
		}
		return s;
	}

	/**
	 * Restricts the category lookup to categories of the current data model that the user may read
	 * and write; the permission filter uses getModelId while the model condition uses
	 * getDMModelId. The same conditions are placed in separate lists for the list and its tree, so
	 * both show the same categories.
	 */
	public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("category".equals(key)) {
            Long modelId = LongUtil.toLong(this.getModelId());
            List<QFilter> filterList = new ArrayList<>(2);
            filterList.add(new QFilter("model", "=", getDMModelId()));
            QFilter permqFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "far_datasetcategory");
            filterList.add(permqFilter);
            evt.setCustomQFilters(filterList);
            List<QFilter> filterList2 = new ArrayList<>(2);
            filterList2.add(new QFilter("model", "=", getDMModelId()));
            filterList2.add(permqFilter);
            ListShowParameter fsp = (ListShowParameter)evt.getFormShowParameter();
            fsp.getTreeFilterParameter().setQFilters(filterList2);
        }
    }

    /**
     * Controls are also resolved through the dynamic page layout: the control key is matched to an
     * element sign, and keys without a matching element are left to the superclass.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (this.getPage(getView()) != null) {
            Element c = this.getPage(getView()).findElementBySign(e.getKey());
            if(Objects.isNull(c)) {
            	return ;
            }
            Long dmModelId = getDMModelId();
            AnalysisCommonOperateHelper.getControl(e, c, dmModelId, getView(), getModel(), this.getPageCache(), this, this, null);
        }
    }
    
    /**
     * Parses the data custom parameter once per plugin instance and, in the same pass, sorts the
     * dim list of eventParams by rptDimType into hiddenDim and rowColDim; other types go to
     * neither set, and a missing list leaves both empty.
     */
    private DatasetDto getDto() {
    	if(Objects.nonNull(this.dto)) {
    		return this.dto;
    	}
    	this.dto = JSON.parseObject(this.getFormCustomParam("data").toString(), new TypeReference<DatasetDto>() {
        });
    	JSONObject jsonObject = JSON.parseObject(dto.getEventParams());
    	List<Map<String, String>> members = JSON.parseObject(jsonObject.getString(DIM), new TypeReference<List<Map<String, String>>>() {
        });
    	this.hiddenDim = Sets.newHashSetWithExpectedSize(8);
    	this.rowColDim = Sets.newHashSetWithExpectedSize(8);
    	if(Objects.nonNull(members)) {
    		members.forEach(member -> {
    			if(RPTDimType.HIDDEN.getValue().equals(member.get("rptDimType"))) {
    				hiddenDim.add(member.get("shortNumber"));
    			}else if(RPTDimType.ROWCOL.getValue().equals(member.get("rptDimType"))) {
    				rowColDim.add(member.get("shortNumber"));
    			}
            });
    	}
    	
    	return this.dto;
    }
    
    /**
     * Rebuilds the grid from scratch: entry state is cleared, each row's cur flag is remembered by
     * dimNumber (first row wins on duplicates), rows are removed, then the ISC or dimension path
     * adds fresh rows. Only cur is remembered, so curs choices are not carried over; saveOldStatus
     * decides whether remembered values are used.
     */
    private void buildParams(DatasetDto dto, boolean saveOldStatus) {
    	EntryGrid entryentity = this.getControl(ENTRYENTITY);
    	entryentity.clearEntryState();
    	DynamicObject dataEntity = (DynamicObject)this.getModel().getDataEntity(Boolean.TRUE.booleanValue());
    	DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
    	Map<String, Boolean> shortNumToOldStatus = (Map)entryEntities.stream().collect(Collectors.toMap((entry) -> {
            return (String)entry.get("dimNumber");
        }, (entry) -> {
            return (Boolean)entry.get("cur");
        }, (k1, k2) -> {
            return k1;
        }));
    	entryEntities.clear();
    	
    	String sourceFrom = dto.getDataSrcType();
    	if(DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
    		this.setICSParam(entryEntities, saveOldStatus, shortNumToOldStatus);
    	}else {
    		this.setDIMParam(entryentity, entryEntities, saveOldStatus, shortNumToOldStatus, sourceFrom);
    	}
    	this.getView().updateView(ENTRYENTITY);
    }
    
    /**
     * Adds one row per custom property from eventParams. A property with its own filters always
     * starts unchecked; otherwise it is checked when the temp expression names it with $Cur, $cur,
     * $Curs or $curs, else it takes its remembered state only when saveOldStatus is set. For temp
     * expression a.$Cur,b.$Curs both a and b get cur checked, since curs tokens also map to the
     * cur box.
     */
    private void setICSParam(DynamicObjectCollection entryEntities, boolean saveOldStatus, Map<String, Boolean> shortNumToOldStatus) {
    	String eventParams = dto.getEventParams();
    	JSONObject jsonObject = JSON.parseObject(eventParams);
    	List<DatasetPropertyVo> datas = JSON.parseObject(jsonObject.getString("custom"), new TypeReference<List<DatasetPropertyVo>>() {
        });
    	int index = 0;
    	String expression = dto.getTempExpression();
    	List<String> iscNums = Lists.newArrayListWithExpectedSize(10);
    	// Splitting on commas yields the whole tokens compared below; an expression without commas
    	// becomes a one-element list.
    	if(kd.bos.util.StringUtils.isNotEmpty(expression)) {
    		if(expression.contains(",")) {
    			String[] iscSplits = expression.split(",");
    			iscNums = Arrays.asList(iscSplits);
    		}else {
    			iscNums.add(expression);
    		}
    	}
    	for (DatasetPropertyVo datasetPropertyVo : datas) {
    		 DynamicObject entryEntity = entryEntities.addNew();
    		 String name = datasetPropertyVo.getName();
    		 String number = datasetPropertyVo.getNumber();
    		 List<DatasetFilterVo> filters = datasetPropertyVo.getFilters();
    		 entryEntity.set(DIM, name);
    		 entryEntity.set(DIMNUMBER, number);
    		// 如果全部废勾选是cur适配
    		 if(filters.size() > 0 ) {
    			 // Filtered properties are never pre-checked, whatever the expression or
    			 // remembered state says.
    			 entryEntity.set(CUR, false);
    		 }else {
    			 if(iscNums.contains(number + ".$Cur")|| iscNums.contains(number + ".$cur") || iscNums.contains(number + ".$Curs")|| iscNums.contains(number + ".$curs")) {
    				 entryEntity.set(CUR, true);
    			 }else {
    				 boolean status = saveOldStatus && shortNumToOldStatus.containsKey(number) ? (Boolean) shortNumToOldStatus.get(number) : false;
    				 entryEntity.set(CUR, status);
    			 }
    		 }
    		 index ++ ;
    	 }
    }
    
    /**
     * Builds rows in two groups: one row per dimension short number from eventParams, excluding
     * SourceEntity and row/column dimensions and named after the first member of its group, then
     * one row per curMap entry. Dimensions bound to selected variables are skipped in both groups.
     * index advances only after a row is added, so it always equals the new row's position for
     * setOneRowSelectEnable.
     */
    private void setDIMParam(EntryGrid entryentity, DynamicObjectCollection entryEntities, boolean saveOldStatus, Map<String, Boolean> shortNumToOldStatus, String sourceFrom) {
    	String eventParams = dto.getEventParams();
    	Map<String, Pair<Boolean,String>> curMap = this.getCurMap();
    	 DynamicObject entryEntity;
      	 JSONObject jsonObject = JSON.parseObject(eventParams);
         //非自定义的参数都在这个维度里
         List<Map<String, String>> sm = JSON.parseObject(jsonObject.getString(DIM), new TypeReference<List<Map<String, String>>>() {
         });
         List<Map<String, String>> dimNumbers = sm.stream().filter(v -> !"SourceEntity".equals(v.get("dimNumber")) && !rowColDim.contains(v.get("shortNumber"))).collect(Collectors.toList());
        
         Map<String, List<Map<String, String>>> map = dimNumbers.stream().collect(Collectors.groupingBy(t -> {
             return t.get("shortNumber");
         }));
         
         Set<String> deficiency = getSelectVarDims(dto);
         
         int index = 0;
         // Row order follows the groupingBy map, not the order of the dim list in eventParams.
         for (List<Map<String, String>> member : map.values()) {
             String name = member.get(0).get("dimName");
             String sign = member.get(0).get("shortNumber");
             // 已选为变量的不展示
             if (deficiency.contains(sign)) continue;
             entryEntity = entryEntities.addNew();
             entryEntity.set(DIM, name);
             entryEntity.set(DIMNUMBER, sign);
             // Plain dimensions start unchecked unless a remembered state is being kept.
             boolean status = saveOldStatus && shortNumToOldStatus.containsKey(sign) ? (Boolean) shortNumToOldStatus.get(sign) : false;
             entryEntity.set(CUR, status);
             //电子表格维度限制，前端禁止选中
             this.setOneRowSelectEnable(sign, entryentity, index);
             index ++ ;
         }
         for (Map.Entry<String, Pair<Boolean, String>> entry : curMap.entrySet()) {
             // 已选为变量的不展示
        	 if(deficiency.contains(entry.getKey())) continue;
             entryEntity = entryEntities.addNew();
             entryEntity.set(DIM, entry.getValue().p2);
             entryEntity.set(DIMNUMBER, entry.getKey());
             // curMap rows default to checked, but for sources other than CM_TEMPLATE only
             // DEFAULT_CUR_MAP dimensions may stay checked, even when a remembered true is
             // restored.
             boolean status = saveOldStatus && shortNumToOldStatus.containsKey(entry.getKey()) ? (Boolean) shortNumToOldStatus.get(entry.getKey()) : true;
             if(!DataSrcTypeEnum.CM_TEMPLATE.getType().equals(sourceFrom) && status && !DEFAULT_CUR_MAP.contains(entry.getKey())) {
            	 status = false;
             }
             entryEntity.set(CUR, status);
             // Locks apply only to entries whose p1 flag is true.
             if(entry.getValue().p1) {
            	 this.setOneRowSelectEnable(entry.getKey(), entryentity, index);
             }
             index ++ ;
         }
    }
    
    /**
     * For template sources every dimension except E loses its curs box, and also its cur box when
     * it comes from curMap or is hidden, so E keeps both boxes and other plain visible dimensions
     * keep only cur. For merge-model datasets with a valid parent model, the AT and BP rows cannot
     * use curs. Other source types get no locks.
     */
    private void setOneRowSelectEnable(String dimShortNum, EntryGrid entryentity, int index) {
    	if(DataSrcTypeEnum.CM_TEMPLATE.getType().equals(this.dto.getDataSrcType())) {
    		if(!"E".equals(dimShortNum)) {
    			entryentity.getView().setEnable(false, index, CURS);
        		if(this.getCurMap().containsKey(dimShortNum)) {
        			entryentity.getView().setEnable(false, index, CUR);
        		}
    			if(hiddenDim.contains(dimShortNum)) {
        			entryentity.getView().setEnable(false, index, CUR);
        		}
    		}
    	//并表数据集，且有父数据集，则科目、内部交易列不可选CURS，必须CUR
    	}else if(DataSrcTypeEnum.MERGE_MODEL.getType().equals(this.dto.getDataSrcType()) && LongUtil.isvalidLong(this.dto.getExtendsModelId())) {
    		if("AT".equals(dimShortNum) || "BP".equals(dimShortNum)) {
    			entryentity.getView().setEnable(false, index, CURS);
    		}
    	}
    }
    
    private Set<String> getSelectVarDims(DatasetDto dto) {
    	return getSelectVar(dto, "dimShortNum");
    }
    
    private Set<String> getSelectVarNums(DatasetDto dto) {
    	return getSelectVar(dto, "number");
    }
    
    /**
     * varMap maps variable ids to JSON arrays of objects; for each id in the comma-separated
     * selection, the named field of every object is collected, giving dimension short numbers or
     * variable numbers. Empty pieces from leading or trailing commas are skipped, and no variables
     * or no selection yields an empty set.
     */
    private Set<String> getSelectVar(DatasetDto dto, String filedName) {
    	 Map<String, String> varMap = dto.getVarMap();
    	 Object selectIds = this.getModel().getValue(VAR_SELECT);
    	 //变量，、成员维度（以变量方式引用，或者行、列、隐藏），不能带CUR，不能再选择维度
    	 if(Objects.isNull(varMap) || varMap.isEmpty() || Objects.isNull(selectIds)) {
    		 return Sets.newHashSetWithExpectedSize(0);
    	 }
    	 Set<String> varDims = Sets.newHashSetWithExpectedSize(varMap.size());
    	 String[] ids = ((String)selectIds).split(",");
    	 for (String id : ids) {
    		 if (StringUtils.isEmpty(id)) continue;
			 String oneVarString = varMap.get(id);
			 JSON.parseArray(String.valueOf(oneVarString)).forEach(oneVar ->{
				 varDims.add(((JSONObject)oneVar).getString(filedName));
    		 });
		}
    	 return varDims;
    }

    /**
     * Passes the grouped dimensions, minus SourceEntity, variable-bound and row/column dimensions,
     * to DatasetUtil.buildExpression with the checkbox sets, then appends each selected variable
     * number wrapped in dollar signs. With base X and variable v1 the builder holds X,$v1$, and
     * the last comma is removed to give X,$v1$; with no base and no variables the result is empty.
     */
    private String buildExpression(DatasetDto dto, Map<String, Set<String>> allCurKeys) {
    	 JSONObject jsonObject = JSON.parseObject(dto.getEventParams());
         //非自定义的参数都在这个维度里
         List<Map<String, String>> sm = JSON.parseObject(jsonObject.getString(DIM), new TypeReference<List<Map<String, String>>>() {
         });
         List<Map<String, String>> dimNumbers = sm.stream().filter(v -> !"SourceEntity".equals(v.get("dimNumber"))).collect(Collectors.toList());
         Set<String> selectDimsInVar = this.getSelectVarDims(dto);
         Map<String, List<Map<String, String>>> map = dimNumbers.stream().filter(t ->{
        	 return !selectDimsInVar.contains(t.get("shortNumber")) && !RPTDimType.ROWCOL.getValue().equals(t.get("rptDimType"));
         }).collect(Collectors.groupingBy(t -> {
             return t.get("shortNumber");
         }));
         String expression = DatasetUtil.buildExpression(map, allCurKeys, true);
         StringBuilder sb = new StringBuilder(expression);
         if(StringUtils.isNotBlank(expression)) {
        	 sb.append(",");
         }
         this.getSelectVarNums(dto).forEach(num -> {
        	 sb.append("$");
        	 sb.append(num);
        	 sb.append("$");
        	 sb.append(",");
         });
        // Removes the trailing comma left by whichever part was appended last.
        if(sb.length() != 0) {
 			sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
	}
    
	@Override
	public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
	}

    /**
     * Records the form status as the operation log name, builds the dto from the form and
     * validates it, with metadata sources skipping validDto. A dataset with an id that is not
     * being copied is edited in place; otherwise a new one is created after checking its number
     * against the data model. The parent page then shows a success notification and the dialog
     * closes.
     */
    public void click(EventObject evt) {
        super.click(evt);
        String operateName = this.getView().getFormShowParameter().getStatus().name();
        this.getPageCache().put("operation_log_name", operateName);
        
        DatasetDto dto = this.buildDto();
        dto.setScope("1");
        DatasetUtil.checkCondition(dto);
        if(!DataSetDisplayUtil.isMetadtaSrcType(dto)) {
        	this.validDto(dto, StringUtils.isNotEmpty(dto.getExtendsModelNumber()), this.checkMemberNum(dto));
        }
    	if(!Objects.isNull(dto.getId()) && !(boolean) this.getFormCustomParam("isCopy")) {
    		this.editDataset(dto, true);
    	}else {
    		String datasetId = (String) getFormCustomParam("dataset_id");
    		// A copy takes management settings from the source dataset, then passes 0 as the
    		// dataset id to the number check.
    		if((boolean) this.getFormCustomParam("isCopy")) {
    			DatasetUtil.buildManageVo(dto, LongUtil.toLong(datasetId));
    			datasetId = "0";
    		}
    		// The literal string null for dataset_id is also mapped to 0 for the number check.
    		DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), this.getDMModelId() , Objects.equals("null", datasetId) ? 0l : LongUtil.toLong(datasetId)); 
    		this.initDataset(dto);
    	}
        // The parent view is fetched without plugins to show the notification, and sendFormAction
        // pushes that update to the client before this dialog closes.
        IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "DatasetSingleNewPlugin_2", "epm-far-formplugin"));
        this.getView().sendFormAction(view);
        this.getView().close();
    }
    
    /**
     * 校验成员不能为空
     */
    private boolean checkMemberNum(DatasetDto dto) {
    	// A blank dimension passes regardless of member; the result feeds validDto's member check.
    	if(StringUtils.isBlank(dto.getDimNum())) {
    		return true;
    	}
    	if(StringUtils.isBlank(dto.getMemberNum())) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Parses the curMap custom parameter on first use and reuses it afterwards within this plugin
     * instance.
     */
    private Map<String, Pair<Boolean,String>> getCurMap(){
    	 if (Objects.isNull(this.curMap)) {
    		 this.curMap = JSON.parseObject(this.getFormCustomParam("curMap").toString(), new TypeReference<Map<String, Pair<Boolean,String>>>() {
    	     });
    		 return this.curMap;
    	 }
    	 return this.curMap;
    }

    /**
     * Copies number, name and category from the model into the cached dto and sets the final
     * expression; for metadata sources getICSExpression also rewrites the dto data.
     */
    private DatasetDto buildDto() {
    	DatasetDto dto = this.getDto();
        dto.setNumber((String)this.getModel().getValue("number"));
        dto.setName(this.getModel().getValue("name"));
        if(DataSetDisplayUtil.isMetadtaSrcType(dto)) {
        	String expression = this.getICSExpression();
        	dto.setExpression(expression);
        }else {
        	String expression = this.getExpression(dto,null);
        	dto.setExpression(expression);
        }
        dto.setCategoryId((Long) this.getModel().getValue("category_id"));
        return dto;
    }
    
    /**
     * Walks the columns of the dto data: a column in the cur set yields number.$Cur and loses its
     * filters, one in the curs set yields number.$Curs. For columns a and b with a in cur and b in
     * curs the result is a.$Cur,b.$Curs in column order, and the data is written back without a's
     * filters.
     */
    private String getICSExpression() {
    	Map<String, Set<String>> allCurKeys = getAllCurKeys();
    	Set<String> curKey = allCurKeys.get(CUR);
    	Set<String> cursKey = allCurKeys.get(CURS);
    	List<String> curList = Lists.newArrayListWithExpectedSize(curKey.size());
    	String data = this.dto.getData();
    	JSONObject customInfo = JSONObject.parseObject(data);
    	JSONArray columns = customInfo.getJSONArray("columns");
    	columns.forEach(column->{
    		String number = ((JSONObject) column).getString("number");
    		if(curKey.contains(number)) {
    			curList.add(number+".$Cur");
    			((JSONObject) column).remove("filters");
    		}
    		if(cursKey.contains(number)) {
    			curList.add(number+".$Curs");
    		}
    	});
    	this.dto.setData(customInfo.toJSONString());
    	String expression = String.join(",", curList);
    	return expression;
    }

	/**
	 * Reads the grid's current rows into a map that always holds both keys; a row with both boxes
	 * counts only under cur, so no dimension lands in both sets.
	 */
	private Map<String, Set<String>> getAllCurKeys() {
		Map<String, Set<String>> allCurKeys = Maps.newHashMapWithExpectedSize(2);
    	Set<String> curKey = Sets.newHashSetWithExpectedSize(16);
    	Set<String> cursKey = Sets.newHashSetWithExpectedSize(16);
    	allCurKeys.put(CUR, curKey);
    	allCurKeys.put(CURS, cursKey);
    	EntryGrid entryEntity = (EntryGrid)this.getControl(ENTRYENTITY);
    	DynamicObject[] dataEntities = entryEntity.getEntryData().getDataEntitys();
    	for(DynamicObject dataEntity : dataEntities) {
    		if(dataEntity.getBoolean(CUR)) {
    			curKey.add(dataEntity.getString(DIMNUMBER));
    		} else if(dataEntity.getBoolean(CURS)) {
    			cursKey.add(dataEntity.getString(DIMNUMBER));
    		}
    	}
		return allCurKeys;
	}
    
    /**
     * Lets DatasetUtil derive the details text from the dto and shows it read-only.
     */
    private void buildDetails(DatasetDto dto) {
    	DatasetUtil.buildDetails(dto);
    	this.setValue(DETAILS, dto.getDetails());
    	this.getView().setEnable(false, DETAILS);
    }
    

    /**
     * For an existing or copied dataset the number is shown and name and category come from the
     * stored record: editing locks the number and keeps the name, copying reads the source from
     * dataset_id and suffixes its name, so Sales becomes Sales_copy. A record without a valid
     * category falls back to the categoryid parameter; new datasets use categoryid only when
     * given. A dataset with an id also shows its permission class.
     */
    private void buildBase(DatasetDto dto) {
        this.setValue("datasettype", dto.getType());
        Boolean isCopy = (Boolean) this.getFormCustomParam("isCopy");
        if (Objects.nonNull(dto.getId()) || isCopy) {
        	this.setValue("number", dto.getNumber());
        	DynamicObject dataSet;
        	if(!isCopy) {
        		dataSet = DatasetDataReader.getDataSet(dto.getId());
        		this.getView().setEnable(false, "number");
        		this.setValue("name", dataSet.get("name"));
        	}else {
        		dataSet = DatasetDataReader.getDataSet(LongUtil.toLong(this.getFormCustomParam("dataset_id")));
        		this.setValue("name", dataSet.get("name") +"_copy");
        	}
        	Long categoryId = dataSet.getLong("category.id");
        	if(LongUtil.isValidLong(categoryId)) {
        		this.getModel().setValue("category", categoryId);
        	}else {
        		categoryId = (Long) this.getView().getFormShowParameter().getCustomParam("categoryid");
        		this.getModel().setValue("category", categoryId);
        	}
		} else {
    		Object cid = this.getView().getFormShowParameter().getCustomParam("categoryid");
            if (cid != null) {
                Long categoryId = LongUtil.toLong(cid);
                this.getModel().setValue("category", categoryId);
            }
    	}
        
        // The dataset type is read-only in every mode.
        this.getView().setEnable(false, "datasettype");
        if(Objects.nonNull(dto.getId()) ) {
        	DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_dataset", dto.getId(), this.getDMModelId(), "fidmmodel", this.getBizAppId());
        	if(permClassEntity != null) {
        		Long permClassId = permClassEntity.getLong("permclass.id");
        		this.setValue("permclass", permClassId);
        	}
        }
    }
    
    /**
     * With no variables the selector is hidden. Otherwise the varMap keys, which must parse as
     * longs, are loaded as variables and offered as items labelled number and name with the id as
     * value, matching the ids getSelectVar looks up.
     */
    private void buildVariable(DatasetDto dto) {
    	Map<String, String> varMap = dto.getVarMap();
    	if(CollectionUtils.isEmpty(varMap) || Objects.isNull(varMap)) {
    		this.getView().setVisible(false, VAR_SELECT);
    		return ;
    	}
    	List<Long> varIds = varMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
    	List<Variable> variableList = VariableService.getVariables(getDMModelId(), varIds);
    	MulComboEdit mul = this.getControl(VAR_SELECT);
    	List<ComboItem> comboItem = new ArrayList<>();
    	variableList.forEach(variable ->{
    		comboItem.add(new ComboItem(new LocaleString(variable.getNumber() + " " + variable.getName()), String.valueOf(variable.getId())));
    	});
    	mul.setComboItems(comboItem);
    }
    
    public void setValue(final String key, final Object value) {
        this.getModel().setValue(key, value);
    }
}
