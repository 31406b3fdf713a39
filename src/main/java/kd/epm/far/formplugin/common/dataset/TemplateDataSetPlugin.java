/*
 * Restores and edits the fetch rules of a dataset drawn from a consolidation template. When an
 * edit-mode form opens with the template source, afterCreateNewDataEdit rebuilds the dataset dto
 * and switches the form to the merge-model source. It then refills the model, template and area
 * fields, strips global variables that touch hidden or row/column dimensions, fills unselected
 * dimensions with $Cur, and checks the tree and custom control. Later template and area changes
 * flow through propertyChanged into buildAreaCombo and areaPropertyChanged. The steps share data
 * through the page cache: buildAreaCombo stores hideDim, pageDim, dimensionMap and extendsMap, and
 * getDimFromTemplate stores the dimension list that checkVarValid reads.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dimension.RPTDimType;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 模板数据集  取数规则
 */
public class TemplateDataSetPlugin extends DataSetDisplayPlugin {

    /**
     * Only an edit-mode form whose stored source is the template type is restored; the inherited
     * handler is not called, so any other status or source leaves the form as created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String sourceFrom = (String) getModel().getValue("sourcefrom");
        if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(sourceFrom) && OperationStatus.EDIT == operationStatus) {
            afterCreateNewDataEdit(e);
        }
    }

    /**
     * Empty override: click events do nothing on this form, since the inherited handler is not
     * called.
     */
    @Override
    public void click(EventObject evt) {

    }

    /**
     * Empty override, so toolbar item clicks are ignored here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    /**
     * Empty override, so checking tree nodes triggers no inherited handling.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {

    }

    private void afterCreateNewDataEdit(EventObject e) {
        // buildDataSetDto may return null; both that and a non-template dataset leave the form
        // untouched.
        dataSetDtoAfterNew = buildDataSetDto(dataSetDtoAfterNew);
        if (dataSetDtoAfterNew == null || !DataSetDisplayUtil.isTemplate(dataSetDtoAfterNew)) {
            return;
        }
        buildTypeComboEdit(DataSrcTypeEnum.MERGE_MODEL.getType());
        // The field is set to the template type, the change handler runs for merge-model, and the
        // field ends at merge-model, so the form shows merge-model while the template-based rules
        // below are loaded.
        getModel().setValue("sourcefrom", DataSrcTypeEnum.CM_TEMPLATE.getType());
        sourceFromChanged(DataSrcTypeEnum.MERGE_MODEL.getType());
        getModel().setValue("sourcefrom", DataSrcTypeEnum.MERGE_MODEL.getType());
        // 被选中的模型
        getModel().setValue("modelselect", dataSetDtoAfterNew.getDataSrcId());
        // 选择类型(分组表/合计表/模板)
        getModel().setValue("typeselect", DatasetModelTypeEnum.TEMPLATE.getIndex());
        modelSelectChanged(dataSetDtoAfterNew);
        buildTemplateCombo();
        buildAreaCombo(dataSetDtoAfterNew.getTemplateId());
        if (LongUtil.isvalidLong(dataSetDtoAfterNew.getExtendsModelId())) {
            getModel().setValue("extendmodelselect", dataSetDtoAfterNew.getExtendsModelId());
        }
        List<DimInfo> dimInfoList = getDimInfo();
        // 用模板类型的取数规则可能要重新构建维度成员
        List<DimInfo> selectDimInfoList = getDimFromTemplate(dimInfoList);
        // Must run after getDimFromTemplate has cached the dimensions, because checkVarValid reads
        // them from the page cache; with no dataset_id parameter the dto's temp expression is left
        // as it was.
        rebuildExpression(dataSetDtoAfterNew);
        List<TreeNode> treeNodeList = initTreeNode(dimInfoList, "init");
        // 为未选择的维度补充当前成员
        String currentExpression = buildTemplateTemp(dimInfoList, dataSetDtoAfterNew.getTempExpression());
        // Example: dimensions A, B and C with temp expression "A.x,B.y" give "A.x,B.y,C.$Cur";
        // this replaces the value rebuildExpression stored.
        dataSetDtoAfterNew.setTempExpression(currentExpression);
        // 维度成员信息
        Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.getExpressionDimInfo(dataSetDtoAfterNew);
        String extendValue = dataSetDtoAfterNew.getValue();
        TreeView tree = this.getView().getControl("treeviewap");
        DataSetDisplayUtil.checkedTreeNode(treeNodeList, dimAndMember, Collections.emptyList(), extendValue, tree);
        initCustomControl(selectDimInfoList, dataSetDtoAfterNew, dimAndMember);
        // Template and area are written after their combos have been filled above, so the stored
        // ids can match the available items.
        getModel().setValue("template", dataSetDtoAfterNew.getTemplateId());
        getModel().setValue("area", dataSetDtoAfterNew.getArea());
        // Grouping, ordering and top fields are hidden for template-based rules.
        this.getView().setVisible(false, new String[]{"groupby", "orderfield", "orderby", "topfield"});
    }

    /**
     * 如果数据集引用了全局变量,去掉不支持的全局变量
     */
    private void rebuildExpression(DatasetDto dataSetDto){
        // Without a dataset_id form parameter there is no saved dataset to read variables for, so
        // the dto keeps its expressions.
        Object datasetId = getFormCustomParam("dataset_id");
        if (Objects.isNull(datasetId)){
            return;
        }
        long id = LongUtil.toLong(datasetId);
        String expression = dataSetDto.getExpression();
        DynamicObject dataSet = DatasetDataReader.getDataSet(id);
        // Variables are loaded for this dataset and the chapter it belongs to.
        List<Map<String, Object>> datasetVariableList = DatasetServiceHelper.getDatasetVariableList(id, dataSet.getLong("chapterid"));
        // checkVarValid also removes unsupported entries from datasetVariableList, so
        // variableResolveOf below resolves only the remaining variables; varNums is taken from the
        // dto itself, not from the stripped expression.
        String modifiedExpression = checkVarValid(expression, datasetVariableList);
        Set<String> varNums = DatasetServiceHelper.extractVariables(dataSetDto);
        String tempExpression = DatasetServiceHelper.variableResolveOf(modifiedExpression, datasetVariableList);
        dataSetDto.setVarNums(varNums);
        dataSetDto.setTempExpression(tempExpression);
    }

    /**
     * Builds a short number to dimension type map from the cached template dimensions, drops every
     * variable whose default value touches a HIDDEN or ROWCOL dimension, and deletes its $number$
     * token from the expression. The list passed in is modified in place.
     */
    private String checkVarValid(String expression, List<Map<String, Object>> datasetVariableList) {
        List<DimInfo> dimInfoList = SerializationUtils.fromJsonStringToList(getPageCache().get("TEMPLATE_DIMS_CACHE"), DimInfo.class);
        Map<String, RPTDimType> templateDimTypes = com.google.common.collect.Maps.newHashMapWithExpectedSize(dimInfoList.size());
        for (DimInfo dimInfo : dimInfoList) {
            templateDimTypes.put(dimInfo.getShortNumber(), dimInfo.getRptDimType());
        }

        Iterator<Map<String, Object>> iterator = datasetVariableList.iterator();
        List<Map<String, Object>> removedDatasetVar = com.google.common.collect.Lists.newArrayListWithExpectedSize(10);
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            String number = String.valueOf(next.get("number"));
            String value = String.valueOf(next.get("defaultvalue"));
            // A default value is a comma list of shortNumber.member parts; for example
            // "ENT.E01,ACC.A1" checks ENT and ACC, and one hidden or row/column dimension is
            // enough to drop the variable.
            String[] parts = value.split(",");
            for (String part : parts) {
                String dimShortNum = part.split("\\.")[0];
                // A dimension not in the template gives null and never causes removal.
                RPTDimType dimType = templateDimTypes.get(dimShortNum);
                if (dimType == RPTDimType.HIDDEN || dimType == RPTDimType.ROWCOL) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("变量 “%1$s” 中的维度 “%2$s” 在按表取数中为隐藏维或拓展维，不支持全局变量填充。", "DataSetDisplayPlugin_41", "epm-far-formplugin"), number, dimShortNum));
                    removedDatasetVar.add(next);
                    iterator.remove();
                    // break stops at the first bad part, so each variable is recorded and removed
                    // at most once.
                    break;
                }
            }
        }
        if (removedDatasetVar.isEmpty()) {
            // When nothing was removed the expression is returned as is, without comma cleanup.
            return expression;
        }
        // 如果有被去除的全局变量
        List<String> collect = removedDatasetVar.stream().map(datasetVar -> String.valueOf(datasetVar.get("number"))).collect(Collectors.toList());
        // With removed numbers V1 and V2 the pattern is \$(V1|V2)\$, which matches the tokens $V1$
        // and $V2$.
        String regex = "\\$(" + String.join("|", collect) + ")\\$";
        Pattern VARIABLE_REGEX = Pattern.compile(regex);


        StringBuffer sb = new StringBuffer();
        Matcher matcher = VARIABLE_REGEX.matcher(expression);

        while (matcher.find()) {
            // 移除不支持的全局变量
            matcher.group();
            String replacement = "";
            // Each match becomes an empty string; text between matches is copied into sb
            // unchanged.
            matcher.appendReplacement(sb, replacement);
        }
        matcher.appendTail(sb);

        // Removing a token leaves stray commas, so "A.x,$V1$,B.y" becomes "A.x,,B.y". The trims
        // below drop commas at either end, and the final replaceAll collapses runs, giving
        // "A.x,B.y".
        if (sb.length() > 0) {
            // 删除多余的逗号
            while (sb.length() > 0 && sb.charAt(0) == ',') {
                sb.delete(0, 1);
            }
            while (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
                sb.delete(sb.length() - 1, sb.length());
            }
        }
        return sb.toString().replaceAll(",{2,}", ",");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The value is read back from the model rather than from the event args.
        String propertyName = e.getProperty().getName();
        Object value = getModel().getValue(propertyName);
        switch (propertyName) {
            case "template":
                // An invalid template id returns before the area is cleared, so the previous area
                // and its combo stay.
                if (!LongUtil.isvalidLong(value)) {
                    return;
                }
                // The old area is cleared first because its items belong to the previous template;
                // the cascader in the custom control is cleared for the same reason.
                getModel().setValue("area", null);
                long templateId = LongUtil.toLong(value);
                buildAreaCombo(templateId);
                // 清空级联选择数据
                CustomControl custom = this.getView().getControl("customcontrolap");
                DataSetDisplayUtil.sendToVue(AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
                break;
            case "area":
                String stringValue = TypeConversionUtil.getStringValue("area", getModel());
                // An empty area, such as the null written by the template branch, returns here
                // without showing the global variable selector.
                if (StringUtils.isBlank(stringValue)) {
                    return;
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{"globalvarselect"});
                areaPropertyChanged(stringValue);
                break;
        }
    }


    /**
     * Appends shortNumber.$Cur for each template dimension the expression does not mention; a
     * blank expression, or one that already covers every dimension, is returned unchanged. The
     * missing dimensions come from a HashSet, so their order in the result is not fixed.
     */
    private String buildTemplateTemp(List<DimInfo> dimInfoList, String expression) {
        // 获取模板没选择的维度
        if (StringUtils.isBlank(expression)) {
            return expression;
        }
        String[] split = expression.split(",");
        Set<String> collect = dimInfoList.stream().map(DimInfo::getShortNumber).collect(Collectors.toSet());
        Set<String> existDims = com.google.common.collect.Sets.newHashSetWithExpectedSize(split.length);
        for (String s : split) {
            // Only the part before the first dot counts as the dimension, so "ENT.E01" gives ENT.
            existDims.add(s.split("\\.")[0]);
        }
        collect.removeAll(existDims);
        if (CollectionUtils.isEmpty(collect)) {
            return expression;
        }
        StringBuilder sb = new StringBuilder().append(expression).append(",");
        for (String s : collect) {
            sb.append(s).append(".").append("$Cur").append(",");
        }
        // Drops the trailing comma added after the last $Cur part.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Fills the area combo with a "hasDim" item for the multidimensional model and one item per
     * extend model key, and caches hidden, page and extend data for later area changes. A null or
     * empty result returns early and leaves the combo's current items.
     */
    private void buildAreaCombo(Long templateId) {

        Map<String, Object> temp = BCMMsServiceHelper.getAreaByTemplateId(templateId);
        if (Objects.isNull(temp) || temp.isEmpty()) {
            return;
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("area");
        List<ComboItem> items = com.google.common.collect.Lists.newArrayListWithExpectedSize(12);
        // 隐藏维度信息
        getPageCache().put("hideDim", SerializationUtils.toJsonString(temp.get("hideDim")));
        // Only text equal to "true", ignoring case, counts, as Boolean.parseBoolean decides.
        if (Boolean.parseBoolean(temp.get("hasDim").toString())) {
            getPageCache().put("pageDim", SerializationUtils.toJsonString(temp.get("pageDim")));
            getPageCache().put("dimensionMap", SerializationUtils.toJsonString(temp.get("dimensionMap")));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("多维模型", "DataSetDisplayPlugin_23", "epm-far-formplugin")), "hasDim"));
        }
        if (Boolean.parseBoolean(temp.get("hasExtend").toString())) {
            String s1 = SerializationUtils.toJsonString(temp.get("extendsMap"));
            // areaPropertyChanged later reads this map to build the dataset's value column list.
            getPageCache().put("extendsMap", s1);
            Map<String, Set<String>> extendsMap = SerializationUtils.fromJsonString(s1, Map.class);
            List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(TypeConversionUtil.getStringValue("sourcefrom", getModel()), LongUtil.toLong(TypeConversionUtil.getStringValue("modelselect", getModel())));
            // Tuple p1 is matched against the extendsMap keys and p2 supplies the name shown in
            // the item title.
            Map<String, String> collect = data.stream().collect(Collectors.toMap(tuple -> tuple.p1, tuple -> tuple.p2));
            for (String s : extendsMap.keySet()) {
                String extendName = collect.get(s);
                String title = String.format(ResManager.loadKDString("拓展模型-%s", "DataSetDisplayPlugin_34", "epm-far-formplugin"), extendName);
                items.add(new ComboItem(new LocaleString(title), s));
            }
        }
        // The new items replace the whole list, so areas of a previous template cannot stay
        // selectable.
        comboEdit.setComboItems(items);
    }


    /**
     * 缓存模板的维度信息并原样返回
     */
    private List<DimInfo> getDimFromTemplate(List<DimInfo> dimInfoList) {
        // checkVarValid reads this key, so this must run before rebuildExpression.
        getPageCache().put("TEMPLATE_DIMS_CACHE", JSONObject.toJSONString(dimInfoList));
        return dimInfoList;
    }

    private void areaPropertyChanged(String stringValue) {
        CustomControl custom = this.getView().getControl("customcontrolap");
        // Cascader data is cleared before the rebuild, because the chosen area changes the
        // dimensions shown.
        DataSetDisplayUtil.sendToVue(AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_CLEAR.toString(), custom);
        // 据模板值变动,重新构造dataset,构建数的维度等
        DatasetDto dto = new DatasetDto();
        // The temp expression comes from the page cache, and a blank one becomes an empty string;
        // the other dto fields start empty.
        String tempExpression = getPageCache().get("tempExpression");
        dto.setTempExpression(StringUtils.isBlank(tempExpression) ? "" : tempExpression);
        dto.setDataSrcId(LongUtil.toLong(getModel().getValue("modelselect")));
        dto.setDataSrcType(DataSrcTypeEnum.CM_TEMPLATE.getType());
        // 非多维模型时按拓展模型取数
        if (!StringUtils.equals(stringValue, "hasDim")) {
            getPageCache().put("existextednmodelitem", "true");
            // 获取拓展模型
            Map<String, String> map = getExtendMap(dto.getDataSrcType(), dto.getDataSrcId());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // The area value is an extend model key; the first entry whose value equals it
                // supplies the extend model id, and with no match the id stays unset.
                if (StringUtils.equals(entry.getValue(), stringValue)) {
                    dto.setExtendsModelId(LongUtil.toLong(entry.getKey()));
                    dto.setExtendsModelNumber(stringValue);
                    break;
                }
            }
            extSelects = fidmDimService.getExtendsFields(TypeConversionUtil.getStringValue("sourcefrom", getModel()),
                    LongUtil.toLong(TypeConversionUtil.getStringValue("modelselect", getModel())), dto.getExtendsModelId(), "");
            // 取数范围
            Map<String, Set<String>> extendsMap = SerializationUtils.fromJsonString(getPageCache().get("extendsMap"), Map.class);
            // The value becomes the cached field set for this area joined with commas, so {"EM1":
            // ["F1","F2"]} with area EM1 gives "F1,F2"; the multidimensional area uses FMONEY
            // instead.
            dto.setValue(Joiner.on(",").join(extendsMap.get(stringValue)));
        } else {
            dto.setValue("FMONEY");
        }
        buildAreaComboValue(dto);
    }

    /**
     * Rebuilds the dimension tree and the custom control for the chosen area, loading members
     * through the CM model strategy and taking the cached hidden dimensions as checked members.
     */
    private void buildAreaComboValue(DatasetDto dataSetDto) {
        if (LongUtil.isvalidLong(dataSetDto.getExtendsModelId())) {
            getModel().setValue("extendmodelselect", dataSetDto.getExtendsModelId());
        }
        List<DimInfo> dimInfoList = getDimInfo();
        List<TreeNode> treeNodeList = initTreeNode(dimInfoList, "init");
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dataSetDto.getDataSrcId(), DisModelTypeEnum.CM.getType());
        DataSetDisplayUtil.initDimAndMember(modelStrategyEx, dimInfoList, DisModelTypeEnum.CM.getType());
        // Refreshes the cache that checkVarValid reads, for the newly chosen area.
        List<DimInfo> selectDimInfoList = getDimFromTemplate(dimInfoList);
        Map<String, List<Map<String, String>>> dimAndMember = getTemDimAndMember(dimInfoList);
        String extendValue = getExtendColumn(dataSetDto);
        TreeView tree = this.getView().getControl("treeviewap");
        DataSetDisplayUtil.checkedTreeNode(treeNodeList, dimAndMember, Collections.emptyList(), extendValue, tree);
        initCustomControl(selectDimInfoList, dataSetDto, dimAndMember);
    }

    /**
     * Every template dimension starts with an empty member list; each hidden dimension from the
     * cache then gets a single member with range self and sequence 1.
     */
    private Map<String, List<Map<String, String>>> getTemDimAndMember(List<DimInfo> dimInfoList) {
        Map<String, List<Map<String, String>>> dimAndMember = com.google.common.collect.Maps.newHashMapWithExpectedSize(8);
        dimInfoList.forEach(dim -> {
            String shorNumber = dim.getShortNumber();
            dimAndMember.put(shorNumber, Collections.emptyList());
        });
        String hiddenDimStr = getPageCache().get("hideDim");
        if (StringUtils.isBlank(hiddenDimStr)) {
            // 没有隐藏维度
            return dimAndMember;
        }
        // Maps full dimension number to short number; the merge function keeps the first short
        // number when two dimensions share a number, instead of letting toMap throw on the
        // duplicate key.
        Map<String, String> numberToShortNumber = dimInfoList.stream()
                .collect(Collectors.toMap(DimInfo::getNumber, DimInfo::getShortNumber, (oldValue, newValue) -> { // 设置合并策略
                    // 保留第一个值作为最终结果
                    return oldValue;
                }));
        List<Map<String, Object>> hidden = SerializationUtils.fromJsonString(hiddenDimStr, List.class);
        // A later hidden entry for the same dimension replaces an earlier one, since each entry
        // gets its own new list.
        for (Map<String, Object> hiddenDimMap : hidden) {
            List<Map<String, String>> memberList = com.google.common.collect.Lists.newArrayListWithExpectedSize(1);
            Map<String, String> member = com.google.common.collect.Maps.newHashMapWithExpectedSize(8);
            String shortNumber = numberToShortNumber.get((String) hiddenDimMap.get("dimNumber"));
            member.put("shortNumber", shortNumber);
            member.put("number", (String) hiddenDimMap.get("number"));
            member.put("dseq", "1");
            member.put("rangename", RangeEnum.VALUE_10.getName());
            member.put("dimnumber", (String) hiddenDimMap.get("dimNumber"));
            member.put("name", (String) hiddenDimMap.get("name"));
            member.put("range", "self");
            // 成员id
            String memberId = String.valueOf(hiddenDimMap.get("id"));
            member.put("id", memberId);
            // The label joins member number and name with a space, e.g. "E01 Entity1".
            member.put("label", (hiddenDimMap.get("number") + " " + hiddenDimMap.get("name")));
            member.put("dimension", (String) hiddenDimMap.get("dimension"));
            memberList.add(member);
            dimAndMember.put(shortNumber, memberList);
        }
        return dimAndMember;
    }

}
