/*
 * Shows a model's variables (scope "1") in a list for selection and formats their default values
 * for display. Dimension-type rows show the member name instead of the id, and number rows drop
 * trailing zeros. On OK the selected variables are loaded and checked in stages. Date, number and
 * enum variables are refused. Two selections that bind the same dimension are refused, whether the
 * binding comes from a dimension variable or from the "dim.member" default of a text variable.
 * Text defaults without a dimension part are also refused. On success the parent receives a map
 * with "dim" and "text" lists of the selected variable objects.
 */
package kd.epm.far.formplugin.common.dataset;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisVariableHelper;

public class DataSetSelectVariablePlugin extends AbstractBaseDMFormPlugin {

    private static final String BILLLISTAP = "billlistap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        BillList billList =this.getControl(BILLLISTAP);
        billList.addPackageDataListener(evt -> packData(evt));
    }

    private void packData(PackageDataEvent e) {
        // Only column cells are formatted. For a dimension-type row the stored default value is a
        // member id, which is replaced by the member's name when one is found.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            DynamicObject rowData = e.getRowData();
            String valueType = rowData.getString("valuetype");
            if ("defaultvalue".equals(key) && DmVariableTypeEnum.DIM.getIndex().equals(valueType)) {
                String dimmemberType = rowData.getString("dimmembertype");
                Long defaultValue = rowData.getLong("defaultvalue");

                String finalDefaultValue = this.getDIMDefaultValue(dimmemberType,defaultValue);
                if (StringUtils.isNotEmpty(finalDefaultValue)) {
                    e.setFormatValue(finalDefaultValue);
                }
            }
            // For example, 12.500 shows as "12.5" and 100.00 as "100", because toPlainString
            // avoids the "1E+2" form that stripTrailingZeros produces.
            if ("defaultvalue".equals(key) && DmVariableTypeEnum.NUM.getIndex().equals(valueType)) {
               if(rowData.getBigDecimal("defaultvalue") != null){
                   e.setFormatValue(rowData.getBigDecimal("defaultvalue").stripTrailingZeros().toPlainString());
               }

            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillList billList =this.getControl(BILLLISTAP);
        billList.addPackageDataListener(evt -> packData(evt));
        FilterParameter fp = new FilterParameter();
        fp.setFilter(setBillListFilter());
        billList.setFilterParameter(fp);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Restricts the list to variables of the model passed in "dmmodel" whose scope is "1".
     */
    private QFilter setBillListFilter(){
        Long dmmodelId = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodel");
        QFilter filter = new QFilter("model","=",dmmodelId);
        filter.and("scope","=","1");
        return filter;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btnok".equalsIgnoreCase(key)){
            BillList billList =this.getControl(BILLLISTAP);
            ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
            // These primary keys are used to reload the full variable objects, including
            // valuetype, disc_dim and defaultvalue.
            Object[] variableIds = listSelectedRowCollection.getPrimaryKeyValues();
            DynamicObjectCollection dynamicObjectCollection = AnalysisVariableHelper.getVariableDynamicObjectCollection(Arrays.asList(variableIds));

            List<DynamicObject> dimObjectList = Lists.newArrayListWithExpectedSize(6);
            List<String> defaultValueList = Lists.newArrayListWithExpectedSize(6);
            List<DynamicObject> textObjectList = Lists.newArrayListWithExpectedSize(6);
            Set<String> dimSet = Sets.newHashSetWithExpectedSize(8);
            boolean existOtherVar = false, existRepeatDim = false;
            String repeatDim = "";
            Long dmmodelId = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodel");
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmmodelId);
            List<DimensionInfo> dimensionInfos = modelStrategyEx.getDim().getDimList();
            // The label lets the inner loop over text parts leave the outer loop at the first
            // repeated dimension. Variables after that point are not inspected.
            variableLoop:
            for (DynamicObject variableObject : dynamicObjectCollection) {
                int valueType = variableObject.getInt("valuetype");
                if (VariableTypeEnum.DATE.getCode() == valueType
                        || VariableTypeEnum.NUMBER.getCode() == valueType
                        || VariableTypeEnum.ENUM.getCode() == valueType) {
                    existOtherVar = true;
                } else if (VariableTypeEnum.DIM.getCode() == valueType) {
                    // Dimension variables and text variables share dimSet, so a dimension variable
                    // on "ENT" and a text default "ENT.m1" count as a repeat.
                    DimensionInfo dim = DimensionUtils.getDimById(dimensionInfos, LongUtil.toLong(variableObject.get("disc_dim")));
                    if (!dimSet.add(dim.getShortNumber())) {
                        existRepeatDim = true;
                        repeatDim = dim.getShortNumber();
                        break;
                    }
                    dimObjectList.add(variableObject);
                } else if (VariableTypeEnum.TEXT.getCode() == valueType) {
                    String defaultValue = variableObject.getString("defaultvalue");
                    // The dimension number of a text default is the text before the first dot in
                    // each comma-separated part; for example "ENT.m1,ACC.a2" yields "ENT" and
                    // "ACC".
                    String[] parts = defaultValue.split(",");
                    for (String part : parts) {
                        String dimNum = part.split("\\.")[0];
                        if (!dimSet.add(dimNum)) {
                            existRepeatDim = true;
                            repeatDim = dimNum;
                            break variableLoop;
                        }
                    }
                    defaultValueList.add(defaultValue);
                    textObjectList.add(variableObject);
                }
            }
            // The check for other value types runs first, so its message wins over a repeat found
            // in the same pass.
            if (existOtherVar) {
                this.getView().showTipNotification(ResManager.loadKDString("变量中存在日期、数字、枚举类型，请选择维度、文本类型变量。", "DataSetSelectVariablePlugin_1", "epm-far-formplugin", new Object[0]));
                return;
            }
            if (existRepeatDim) {
                this.getView().showTipNotification(ResManager.loadKDString("所选变量中存在重复维度。", "DataSetSelectVariablePlugin_2", "epm-far-formplugin", new Object[0]));
                return;
            }
            // A second pass checks the text defaults with trimming. The first pass treats "A.x"
            // and " A.x" as the dimensions "A" and " A"; here, "A.x, A.y" trims to "A" twice and
            // makes shortConflict false. The loop stops at the first default that has no dot after
            // its first character.
            boolean hasDimMember = true;
            boolean shortConflict = true;
            Set<String> dimShortNumSet = Sets.newHashSetWithExpectedSize(16);
            for ( String defaultvalue : defaultValueList) {
                 hasDimMember = this.splitDimAndMemb(defaultvalue,".");
                 if(hasDimMember){
                     boolean hasComma = this.splitDimAndMemb(defaultvalue,",");
                     if(hasComma){
                         String[] splitStirngArray = defaultvalue.split(",");
                         for (String dimInfo: splitStirngArray) {
                             dimInfo = dimInfo.trim();
                             int first = dimInfo.indexOf(".");
                             // For a part with no dot, such as the "B" in "A.x,B", the variable
                             // cannot be bound to a dimension.
                             if(first == -1){
                                 this.getView().showTipNotification(ResManager.loadKDString("文本变量有误，无法绑定维度，请检查。", "DataSetSelectVariablePlugin_6", "epm-far-formplugin", new Object[0]));
                                 return;
                             }
                             String dimShortNum = dimInfo.substring(0,first);
                             shortConflict &= dimShortNumSet.add(dimShortNum);
                         }
                     }else{
                         defaultvalue = defaultvalue.trim();
                         int first = defaultvalue.indexOf(".");
                         if(first == -1){
                             this.getView().showTipNotification(ResManager.loadKDString("文本变量有误，无法绑定维度，请检查。", "DataSetSelectVariablePlugin_6", "epm-far-formplugin", new Object[0]));
                             return;
                         }
                         String dimShortNum = defaultvalue.substring(0,first);
                         shortConflict &= dimShortNumSet.add(dimShortNum);
                     }
                 }else{
                     break;
                 }
            }
            // The duplicate-dimension message is shown before the missing-member message, even
            // when the loop stopped early because a default had no member.
            if(!shortConflict){
                this.getView().showTipNotification(ResManager.loadKDString("变量中存在重复的维度。", "DataSetSelectVariablePlugin_4", "epm-far-formplugin", new Object[0]));
                return;
            }
            if(!hasDimMember){
                this.getView().showTipNotification(ResManager.loadKDString("文本变量不包含维度成员，无法绑定维度。", "DataSetSelectVariablePlugin_5", "epm-far-formplugin", new Object[0]));
                return;
            }

            Map<String, List<DynamicObject>> returnMap = Maps.newHashMapWithExpectedSize(2);
            returnMap.put("dim", dimObjectList);
            returnMap.put("text", textObjectList);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    /**
     * Returns true only if the separator appears after the first character of the trimmed string,
     * so "x" and ".x" both give false and "A.x" gives true.
     */
    public boolean splitDimAndMemb(String param,String septer){
        param = param.trim();
        int first = param.indexOf(septer);
        if (first > 0){
            return true;
        }
        return false;
    }

    /**
     * The member type is mapped to its entity number, and the type itself is used when no mapping
     * exists. The localized name is preferred, and the plain name is the fallback. An empty result
     * leaves the cell's original value in place.
     */
    private String getDIMDefaultValue(String dimmemberType, Long defaultValue) {
        String finalDefaultValue;
        String entityNum = DmDimMemberEntityEnum.getOldEntityNum(dimmemberType);
        if (StringUtils.isEmpty(entityNum)) {
            entityNum = dimmemberType;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityNum,
                String.join(",", "id", "name"), new QFilter("id", "=", defaultValue).toArray());
        if (dynamicObject != null) {
            String name = dynamicObject.getLocaleString("name").getLocaleValue();
            if (name == null || StringUtils.isEmpty(name.trim())) {
                name = dynamicObject.getString("name");
            }
            finalDefaultValue = name;
            return finalDefaultValue;
        }
        return StringUtils.getEmpty();
    }
}
