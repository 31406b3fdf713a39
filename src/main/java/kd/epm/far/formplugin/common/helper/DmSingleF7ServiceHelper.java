/*
 * Builds and filters the single-member dimension F7 pickers on a dynamic form. createDimensionPage
 * turns each key of templateDimMap into one F7 element on a single area. The other methods narrow
 * the picker's list when it opens. createBaseDataEdit and createBeforeF7Select look up the
 * picker's dimension id in the JSON map cached under "dimf7map", so that cache entry must exist
 * before they run. beforeF7Select instead finds the dimension in templateDimMap and also adds
 * member-set, year/period and permission filters.
 */
package kd.epm.far.formplugin.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;

public class DmSingleF7ServiceHelper{
	
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String RANGE = "range";
	/**
	 * 绘制列表页签要展示的维度
	 *
	 * @param iPage
	 * @param contorlId 页签id
	 * @param templateDimMap 维度展示列表
	 */
	public static void createDimensionPage(AbstractBaseFormPlugin plugin,DynamicPage iPage, String contorlId, Map<String, Set<Long>> templateDimMap) {
		// The index starts at 1 and rises once per entry, so each element gets its own position
		// from buildF7StyleForPreview. The map's iteration order decides the layout.
		Area area = new Area(contorlId);
		Page page = new Page();
		int index = 1;
		for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
			String dimKey = entry.getKey();
			// Keys have the form id/number/name/entity and need at least four parts, or the array
			// access throws. For example, "12/period/Period/ent" gives number period, name Period
			// and entity ent.
			String[] splitDimKey = dimKey.split("/");
			String dimNumber = splitDimKey[1];
			String dimName = splitDimKey[2];
			String entityName = splitDimKey[3];
			BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber, entityName);
			ElementHelper.buildF7StyleForPreview(baseEdit, index);
			index ++;
			area.addElement(baseEdit);
		}
		page.addArea(area);
		iPage.setPage(plugin.getView(), page);
		page.updatePage(plugin.getView());
	}
		
	public static BasedataEdit createBaseDataEdit(AbstractBaseFormPlugin plugin,Long dmModelId, String f7Key) {
        // The cached map links picker keys to dimension ids. A key that is not in the map gives a
        // null dimId.
        Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils.fromJsonString(plugin.getPageCache().get("dimf7map"), Map.class);
        Long dimId = f7DimMap.get(f7Key);
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        // The dimension is found by id in the model's dimension list and passed with the picker
        // key to createSingleMemberF7.
        DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(false), dimId);
        return modelStrategyEx.getDimensionF7().createSingleMemberF7(plugin.getView(), plugin,dimensionInfo, f7Key, null, false, "");
    }

	public static void createBeforeF7Select(AbstractBaseFormPlugin plugin,BeforeF7SelectEvent beforeF7SelectEvent,Long modelId) {
		Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils.fromJsonString(plugin.getPageCache().get("dimf7map"), Map.class);
		String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
		Long dimId = f7DimMap.get(dimKey);
		// Members are limited to this model and the picker's dimension. The same filter is set as
		// the control's custom filter and as the event's only query filter.
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("dimension", "=",dimId);
		((IF7Operator)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
		List<QFilter> filterList = new ArrayList<>(1);
		filterList.add(qFilter);
		beforeF7SelectEvent.setCustomQFilters(filterList);
	}
	

	
	// 选择维度可见范围 
	public static void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent,Long modelid,Map<String, Set<Long>> templateDimMap,Map<String, Long> f7DimMap,Object scenario,String dimKey) {
		
		// The period picker can only open after a scenario is chosen, and only when the form has a
		// scenario picker.
		if("period".equals(dimKey) && f7DimMap.containsKey("scenario") && scenario == null ) {
			throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "epm-far-formplugin"));
		}
		// dimId stays 0 when no template key has a number equal to dimKey. In that case only the
		// model filter is built, and the later lookup uses id 0.
		Long dimId = 0L;
        
		QFilter qFilter = new QFilter("model", "=", modelid);
		for (Map.Entry<String, Set<Long>> templateDim : templateDimMap.entrySet()) {
			String templatMapKey = templateDim.getKey();
			String dimNumber;
			String[] splitDimKey = templatMapKey.split("/");
			 dimNumber = splitDimKey[1];
			 if (!dimKey.equals(dimNumber)) {
				 continue;
			 }
			 // The first key segment is the dimension id.
			 dimId = LongUtil.toLong(splitDimKey[0]);
			
			Set<Long> memberList = new HashSet<>();
			memberList.addAll(templateDim.getValue());
			
			// An empty member set adds no restriction, so every member of the dimension can be
			// picked. A set of {5,7} adds id in (5,7).
			if(memberList.size() != 0) {
				qFilter.and(new QFilter("id","in",memberList));
			}
			
			qFilter.and(new QFilter("dimension", "=",dimId));
			// Only the first template key whose number matches is used.
			break;
		}
      
		
		
        ((IF7Operator)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        // 特殊处理year和period qfilter
        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
        	filterList.add(new QFilter(NUMBER,"!=","LastYear").and(new QFilter(NUMBER,"!=","CurrentYear")));
        }else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
        	filterList.add(new QFilter(NUMBER,"!=","LastPeriod").and(new QFilter(NUMBER,"!=","CurrentPeriod")));
		}
        List<DimensionInfo> allDims = new ModelStrategyEx(modelid).getDim().getDimList();
        DimensionInfo dimensionInfo = DimensionUtils.getDimById(allDims,dimId);
        // The permission filter on id is added only when the dimension is found among the model's
        // dimensions.
        if (dimensionInfo != null) {
        	BcmPermService bcmPermService= new BcmPermService(modelid,dimId);
            QFilter filter = bcmPermService.getPermQFilter("id");
            filterList.add(filter);
		}
        beforeF7SelectEvent.setCustomQFilters(filterList);
	}
	

    
}
