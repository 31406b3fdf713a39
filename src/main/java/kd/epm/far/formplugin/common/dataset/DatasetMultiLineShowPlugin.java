/*
 * Shows the rows of a dataset preview in a read-only grid whose columns are built at runtime; the
 * rows arrive as a serialized "result" form parameter. afterCreateNewData deserializes the rows
 * and calls createTable, which first has buildNameMap fill a shared map. That map links each raw
 * data key to a Pair of display label (p1) and grid field key (p2), and createTable then adds one
 * text column per key. The labels come from form parameters, from saved dataset records looked up
 * by dataset id, or from an unsaved DatasetDto, depending on the dataset type. The same map then
 * routes every cell value to its column, so keys must agree between the column build and the value
 * fill.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;
import com.kingdee.bos.ctrl.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dto.BCMMember;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.control.entry.DynamicEntry;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetEntityVo;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetRenameVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetDimService;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 数据集动态单据 数据集多行
 */
public class DatasetMultiLineShowPlugin extends AbstractBaseDMListPlugin implements DynamicPage {
    /**
     * 动态实体实体名
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Key of the measure-value column; createTable lays it out after all other columns, and
     * single-valued datasets with an extension model can rename it to an extension field.
     */
    private static final String FMONEY = "FMONEY";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public String getModelSign() {
        return "";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An absent or empty payload hides the grid instead of showing an empty table.
        String result = (String) this.getFormCustomParam("result");
        if(result == null || result.isEmpty()) {
            //空表显示
            EntryGrid entryGrid =  this.getView().getControl(KEY_ENTRYENTITY);
            if(Objects.nonNull(entryGrid)){
                this.getView().setVisible(Boolean.FALSE, KEY_ENTRYENTITY);
            }
            return;
        }
        // Each list element is one row, a map from raw column key to cell value.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) deSerializedBytes(result);
        if (Objects.isNull(dataList) || dataList.isEmpty()) {
            return;
        }
        List<String> cols = new ArrayList<>(32);
        // Column order follows the key order of the first row only; keys that appear only in later
        // rows get no column of their own.
        cols.addAll(dataList.get(0).keySet());
        // Filled by buildNameMap inside createTable, which may also rewrite cols and dataList for
        // single-valued extension datasets, so the row count below is read after that call.
        Map<String, Pair<String, String>> nameMap = Maps.newHashMapWithExpectedSize(cols.size());
        // 动态构造列
        createTable(cols, nameMap, dataList);
        // The entry already holds one row, so only size minus one rows are added; for 3 data rows,
        // 2 are created.
        if (dataList.size() > 1) {
            // 第一行默认创建一行
            getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, dataList.size() - 1);

        }
        // The index advances only for non-empty rows, so an empty map leaves no blank grid row and
        // the next row takes its place.
        int index = 0;
        for (Map<String, Object> dataMap : dataList) {
            if (Objects.isNull(dataMap) || dataMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, Object> data : dataMap.entrySet()) {
                // p2 is the grid field key; a key with no mapping is used as its own field key,
                // the same fallback createTable uses when naming columns.
                getModel().setValue(nameMap.getOrDefault(data.getKey(), new Pair<>(data.getKey(), data.getKey())).p2, data.getValue(), index);
            }
            index++;
        }
    }

    /**
     * 构造动态列，返回绑定的列标识
     */
    private List<String> createTable(List<String> cols, Map<String, Pair<String, String>> nameMap, List<Map<String, Object>> dataList) {
        // Must run before the columns are built: besides filling labels it may replace cols and
        // dataList with a single renamed column.
        buildNameMap(nameMap, cols, dataList);
        List<String> colNames = new ArrayList<>(10);
        Page page = new Page();
        DynamicEntry entry = new DynamicEntry(KEY_ENTRYENTITY);
        // 初始化列宽
        LocaleString width = new LocaleString("10%");
        // FMONEY is held back during the loop, so when present it becomes the last column.
        boolean isContainFmoney = false;
        for (String param : cols) {
            if (FMONEY.equalsIgnoreCase(param)) {
                isContainFmoney = true;
                continue;
            }
            // Field key from the map; for example a join key "src.fld" gets field key "src%fld".
            // The header reads "label/fieldkey" when the key is mapped, or just the raw key
            // otherwise.
            String sign = nameMap.getOrDefault(param, new Pair<>(param, param)).p2;
            String name;
            if(Objects.nonNull(nameMap.get(param))) {
                name = nameMap.get(param).p1 + "/" + nameMap.get(param).p2;
            } else {
                name = param;
            }
            TextEditElement textEditElement = createTextEditElement(name, sign, width, 1);
            textEditElement.setLock("new,edit");
            entry.addElement(textEditElement);
            colNames.add(sign);
        }
        // The FMONEY column uses field key FMONEY, so values stored under that key land here; its
        // header adds the measure label when one was mapped.
        if (isContainFmoney) {
            String name;
            if(Objects.nonNull(nameMap.get(FMONEY))) {
                name = nameMap.get(FMONEY).p1 + "/" + FMONEY;
            } else {
                name = FMONEY;
            }
            TextEditElement textEditElement = createTextEditElement(name, FMONEY, width, 1);
            textEditElement.setLock("new,edit");
            entry.addElement(textEditElement);
            colNames.add(FMONEY);
        }

        // The page is attached to the view and refreshed before returning, so the new columns
        // exist when afterCreateNewData writes values into them.
        page.addEntry(entry);
        this.setPage(getView(), page);
        page.updatePage(getView());
        return colNames;
    }

    /**
     * 单值实体和 扩展维度模型
     */
    private Boolean singleExtHasId(Long datasetId, List<Map<String, Object>> dataList , Map<String, Pair<String, String>> nameMap, List<String> cols) {
        // Reads the saved dataset record; the FMONEY rename is tried only when the record has a
        // valid extension model id and a non-empty value field, otherwise FALSE lets buildNameMap
        // fall back to the measure label.
        DynamicObject dyn = DatasetDataReader.getSingleDS(datasetId);
        Long extendModelId = dyn.getLong("extendsmodelid");
        if (LongUtil.isValidLong(extendModelId)) {
            String value = dyn.getString("value");
            if (StringUtils.isNotEmpty(value)) {
                String dataSrcType = dyn.getString("datasrctype");
                Long datasetSrcId = dyn.getLong("datasrcid");
                return operateSignleExtFmoney(dataList,dataSrcType,datasetSrcId,extendModelId,nameMap,value,cols);
            }
        }
        return Boolean.FALSE;
    }
    /**
     * 单值实体和 扩展维度模型2
     */
    private Boolean signleExtNoId( List<Map<String, Object>> dataList , Map<String, Pair<String, String>> nameMap, List<String> cols) {
        // Same check as singleExtHasId, but reading the unsaved dataset from the "datasetDto" form
        // parameter; a missing dto returns FALSE.
        DatasetDto dto = (DatasetDto) deSerializedBytes((String) getFormCustomParam("datasetDto"));
        if (Objects.nonNull(dto)) {
            Long extendModelId = dto.getExtendsModelId();
            if (LongUtil.isValidLong(extendModelId)) {
                String value = dto.getValue();
                if (StringUtils.isNotEmpty(value)) {
                    String dataSrcType = dto.getDataSrcType();
                    return operateSignleExtFmoney(dataList, dataSrcType, dto.getDataSrcId(), extendModelId, nameMap, value,cols);
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 单值实体和 扩展维度模型3
     */
    private Boolean operateSignleExtFmoney(List<Map<String, Object>> dataList,String dataSrcType,Long dataSrcId, Long extendModelId  ,Map<String, Pair<String, String>> nameMap, String value,List<String> cols) {
        // Map from extension field key to label for the dataset's source and extension model.
        Map<String, String> extendsFields =
                new DatasetDimService().getExtendsFields(dataSrcType, dataSrcId, extendModelId, "");
        // Applies only when value names a known extension field and there is at least one row.
        if (extendsFields.get(value) != null && dataList.size()>0) {
            Map<String, Object> data = dataList.get(0);
            //若含有FMONEY字段则替换
            if(Objects.nonNull(data.get(FMONEY))){
                nameMap.put(value,new Pair(extendsFields.get(value), value));
                // cols, the row map and dataList are changed in place because createTable and
                // afterCreateNewData keep using these same objects.
                cols.clear();
                cols.add(value);
                Object singleValue = data.get(FMONEY);
                data.clear();
                data.put(value, singleValue);
                dataList.clear();
                dataList.add(data);
                return Boolean.TRUE;
            }

        }
        return Boolean.FALSE;
    }

    private void buildNameMap(Map<String, Pair<String, String>> nameMap, List<String> cols, List<Map<String, Object>> dataList) {
        // datasetId is present for saved datasets; without a valid one, labels come from the
        // serialized DatasetDto.
        Long datasetId = (Long) this.getFormCustomParam("datasetId");
        String type = (String) this.getFormCustomParam("type");
        // 默认加来源组织的名字
        cols.stream().forEach(v -> {
            if("SourceEntity".equals(v)){
                nameMap.put("SourceEntity", new Pair<>(ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-formplugin"),"SourceEntity"));
            } else if("SourceEntity-name".equals(v)){
                nameMap.put("SourceEntity-name",new Pair<>(ResManager.loadKDString("来源组织-名称", "SourceEntity_name", "epm-far-formplugin"),"SourceEntity-name"));
            } else if("SourceEntity-number".equals(v)){
                nameMap.put("SourceEntity-number",new Pair<>(ResManager.loadKDString("来源组织-编码", "SourceEntity_number", "epm-far-formplugin"),"SourceEntity-number"));
            }
        });
        // Single-valued datasets: metadata models take the label from form parameters and return
        // at once. Otherwise the extension-field rename is tried, and only if it does not apply is
        // FMONEY labelled as the measure value.
        if (Objects.equals(DataSetTypeEnum.SINGLE_VALUED.getType(),type)) {
            if (ObjectUtil.equals(DisModelTypeEnum.METADATA.getType(),
                    this.getFormCustomParam("modelType"))) {
                String datasetValueZh = (String )this.getFormCustomParam("datasetValueZh");
                String value = (String )this.getFormCustomParam("datasetValue");
                nameMap.put(value, new Pair<>(datasetValueZh, value));
                return;
            }
            if (LongUtil.isvalidLong(datasetId)){
                if(singleExtHasId(datasetId,dataList,nameMap,cols)){
                    return;
                }
            } else {
                if(signleExtNoId(dataList,nameMap,cols)){
                    return;
                }
            }

            nameMap.put(FMONEY, new Pair<>(ResManager.loadKDString("度量值","DatasetMultiLineShowPlugin_0",
                    "epm-far-formplugin"), FMONEY));
            return;
        } else if (Objects.equals(DataSetTypeEnum.MULTIPLE_VALUED.getType(),type)){
            if (Objects.isNull(datasetId)) {
                return;
            }
            QFilter qfilter = new QFilter("dataset.id", "=" ,datasetId);
            DynamicObject[] dyns = DatasetDataReader.getMultiDataSetValues(new QFilter[]{qfilter}).toArray(new DynamicObject[0]);
            for (DynamicObject dyn : dyns) {
                nameMap.put(dyn.getString("number"), new Pair<>(dyn.getString("name"),dyn.getString("number")));
            }
            return;
        }

        // Other dataset types: FMONEY gets the measure label first, so later puts from the
        // dataset's own columns can overwrite it when a column uses the same key.
        nameMap.put(FMONEY, new Pair<>(ResManager.loadKDString("度量值","DatasetMultiLineShowPlugin_0",
                "epm-far-formplugin"), FMONEY));
        if (LongUtil.isvalidLong(datasetId)) {
            buildNameMapByDatsetId(datasetId, nameMap);
        } else {
            buildNameMapByModelId(nameMap);
        }
    }

    /**
     * Adds labels for the saved dataset's join, calculation and rename rows, in that order. A
     * later put wins, so renaming a joined field replaces the join label under the same key.
     */
    private void buildManage(DynamicObject singleDS, Map<String, Pair<String, String>> nameMap) {
        // 联接
        DynamicObjectCollection joinEntity = singleDS.getDynamicObjectCollection("joinentity");
        if (CollectionUtils.isNotEmpty(joinEntity)){
            for (DynamicObject dy : joinEntity) {
                String source = dy.getString("joinsource");
                MainEntityType dataEntityType = DatasetUtil.getEntityType(source);
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                // selectfields is a comma-separated list, and names not found among the joined
                // entity's fields are skipped. The map key keeps the dot ("src.fld") while the
                // field key uses "%" ("src%fld").
                String[] selectfields = dy.getString("selectfields").split(",");
                for (String selectfield : selectfields) {
                    if (allFields.containsKey(selectfield)){
                        nameMap.put(source + "." + selectfield,
                                new Pair<>(allFields.get(selectfield).getDisplayName().getLocaleValue(),source + "%" + selectfield));
                    }
                }
            }
        }
        // 计算
        DynamicObjectCollection calculateEntity = singleDS.getDynamicObjectCollection("calculateentity");
        // Calculated columns use their number as both map key and field key, labelled with the
        // locale value of calname.
        if (CollectionUtils.isNotEmpty(calculateEntity)){
            for (DynamicObject dy : calculateEntity) {
                String number = dy.getString("calnumber");
                String name = dy.getLocaleString("calname").getLocaleValue();
                nameMap.put(number, new Pair<>(name, number));
            }
        }
        // 重命名
        DynamicObjectCollection renameEntity = singleDS.getDynamicObjectCollection("renameentity");
        if (CollectionUtils.isNotEmpty(renameEntity)){
            for (DynamicObject dy : renameEntity) {
                String number = dy.getString("renamenumber");
                // Dots become "%" in the field key, matching the join naming, while the map key
                // keeps the dotted number.
                String replace = number.replace(".", "%");
                nameMap.put(number, new Pair<>( dy.getLocaleString("renamename").getLocaleValue(), replace));
            }
        }
    }

    /**
     * 构建管理模块映射
     */
    private void buildManage(DatasetDto dto, Map<String, Pair<String, String>> nameMap){
        // Reads the same three groups (joins, calculations, renames) from the unsaved dataset's
        // manage part; a dto without a manage part adds nothing.
        DatasetEntityVo saveVo = dto.getManageVo();
        if (Objects.isNull(saveVo)){
            return;
        }
        // 联接
        List<DatasetJoinVo> joinVos = saveVo.getJoinVos();
        if (CollectionUtils.isNotEmpty(joinVos)){
            for (DatasetJoinVo vo : joinVos) {
                String source = vo.getEntityName();
                MainEntityType dataEntityType = DatasetUtil.getEntityType(source);
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                String[] selectfields = vo.getSelectFieldStr().split(",");
                for (String selectfield : selectfields) {
                    if (allFields.containsKey(selectfield)){
                        nameMap.put(source + "." + selectfield,
                                new Pair<>(allFields.get(selectfield).getDisplayName().getLocaleValue(),source + "%" + selectfield));
                    }
                }
            }
        }
        // 计算
        List<DatasetCalculateVo> calculateVos = saveVo.getCalculateVos();
        if (CollectionUtils.isNotEmpty(calculateVos)){
            for (DatasetCalculateVo vo : calculateVos) {
                String number = vo.getNumber();
                String name = vo.getName().toString();
                nameMap.put(number, new Pair<>(name, number));
            }
        }
        // 重命名
        List<DatasetRenameVo> renameVos = saveVo.getRenameVos();
        if (CollectionUtils.isNotEmpty(renameVos)){
            for (DatasetRenameVo vo : renameVos) {
                String number = vo.getNumber();
                String replace = number.replace(".", "%");
                nameMap.put(number, new Pair<>(vo.getNameStr(), replace));
            }
        }
    }

    /**
     * 根据数据集id构建nameMap
     */
    private void buildNameMapByDatsetId(Long datasetId, Map<String, Pair<String, String>> nameMap) {
        // Labels for a saved dataset read by id.
        DynamicObject dyn = DatasetDataReader.getSingleDS(datasetId);
        String dataSrcType = dyn.getString("datasrctype");
        // EPMIS元数据
        if(Objects.equals(DataSrcTypeEnum.ISC_METADATA.getType(), dataSrcType)) {
            DatasetDataVo vo = JSON.parseObject(dyn.getString("data"), new TypeReference<DatasetDataVo>(){});
            for (DatasetPropertyVo column : vo.getColumns()) {
                String replace = column.getNumber().replace(".", "%");
                nameMap.put(column.getNumber(), new Pair<>(column.getName(), replace));
            }
            buildManage(dyn, nameMap);
            return;
        }
        // Dimension numbers map to names; Collectors.toMap throws IllegalStateException if two
        // dimensions share a number.
        Map<String, String> collect = new DatasetServiceHelper().getDimList(datasetId, true).stream()
                .collect(Collectors.toMap(o -> o.get("number").toString() ,o -> o.get("name").toString()));
        for (Map.Entry<String, String> entry : collect.entrySet())
            nameMap.put(entry.getKey(), new Pair<>(entry.getValue(),entry.getKey()));
        long sourceModelId = dyn.getLong("datasrcid");
        String memberNum = dyn.getString("membernum");
        String dimNum = dyn.getString("dimNum");
        // memberNum is a JSON array of member numbers; each member found is labelled by its name,
        // with "%" in place of dots in the field key.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(memberNum)){
            // EB models look members up by the model's shownumber, the EB dataset and the
            // dimension; other sources use the BCM model number.
            if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)){
                List<String> memberNumList = (List<String>) SerializationUtils.fromJsonString(memberNum, List.class);
                String shownumber = EbServiceHelper.getModel(sourceModelId).getString("shownumber");
                String ebDataset = dyn.getString("ebdataset");
                for (String s : memberNumList) {
                    List<EbMember> member = EbServiceHelper.getMember(shownumber, ebDataset, dimNum, s, RangeEnum.VALUE_10);
                    // Members with no lookup result are skipped, and the remaining members are
                    // still labelled.
                    if (CollectionUtils.isEmpty(member)){
                        continue;
                    }
                    String replace = s.replace(".", "%");
                    nameMap.put(s, new Pair<>(member.get(0).getName(), replace));
                }
            } else {
                String modelNumber = BCMDataReader.findModelNumberById(sourceModelId);
                List<String> memberNumList = (List<String>) SerializationUtils.fromJsonString(memberNum, List.class);
                for (String s : memberNumList) {
                    BCMMember member = BCMMsServiceHelper.findMemberByNumber(modelNumber, dyn.getString("dimnum"), s);
                    // Unknown members are skipped here, the same as in the EB branch above.
                    if (Objects.isNull(member)){continue;}
                    String replace = s.replace(".", "%");
                    nameMap.put(s, new Pair<>(member.getName(), replace));
                }
            }
        }
        // Manage rows are applied last, so their labels replace dimension or member labels that
        // share a key.
        buildManage(dyn, nameMap);
    }

    private void buildNameMapByModelId(Map<String, Pair<String, String>> nameMap) {
        // Labels for an unsaved dataset; a missing dto leaves only the labels already added.
        DatasetDto dto = (DatasetDto) deSerializedBytes((String) getFormCustomParam("datasetDto"));
        if (Objects.isNull(dto)) {
            return;
        }
        String dataSrcType = dto.getDataSrcType();
        // EPMIS元数据
        if(Objects.equals(DataSrcTypeEnum.ISC_METADATA.getType(), dataSrcType)
                || Objects.equals(DataSrcTypeEnum.BCM_ISC_METADATA.getType(),dataSrcType)) {
            DatasetDataVo vo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>(){});
            for (DatasetPropertyVo column : vo.getColumns()) {
                String replace = column.getNumber().replace(".", "%");
                nameMap.put(column.getNumber(), new Pair<>(column.getName(), replace));
            }
            buildManage(dto, nameMap);
            return;
        }
        // 维度列表
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, dto.getDataSrcId());
        List<DimensionInfo> dimList = new ModelStrategyEx(dto.getDataSrcId(),
                modelType.getType()).getDim().getDimList();
        for (DimensionInfo info : dimList) {
            String number = info.getNumber();
            String name = info.getName();
            nameMap.put(number, new Pair<>(name, number));
        }
        // 扩展维度模型
        String extendNumber = dto.getExtendsModelNumber();
        //当数据集是填报模板的时候
        if(Objects.equals(dto.getDataSrcType(), DataSrcTypeEnum.CM_TEMPLATE.getType())){
            DatasetDataVo datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>(){});
            if(!org.apache.commons.lang.StringUtils.equals(datasetDataVo.getTemplate().getArea(),"hasDim")){
                extendNumber = datasetDataVo.getTemplate().getArea();
            }
        }
        // The extension model number is resolved to an id through a map from the first to the
        // third element of each extension model tuple, and every field of that model is labelled.
        if (org.apache.commons.lang.StringUtils.isNotBlank(extendNumber)) {
            DatasetDimService service = new DatasetDimService();
            List<Tuple<String, String, String>> data = service.getExtendsModel(dto.getDataSrcType(), dto.getDataSrcId());
            Map<String, String> map = data.stream().collect(Collectors.toMap(t -> t.p1, t -> t.p3));
            Long extendModelId = LongUtil.toLong(map.get(extendNumber));
            Map<String, String> extendsFields =
                    new DatasetDimService().getExtendsFields(dataSrcType, dto.getDataSrcId(), extendModelId, "");
            for (Map.Entry<String, String> entry : extendsFields.entrySet()) {
                nameMap.put(entry.getKey(),new Pair<>(entry.getValue(), entry.getKey()));
            }
        }
        // Each member is labelled under two keys, its plain number and the filter form
        // dim='number'; for dimension "Entity" and member "E01" these are "E01" and
        // "Entity='E01'", both with field key "E01".
        if (org.apache.commons.lang.StringUtils.isNotEmpty(dto.getMemberNum())) {
            String modelNumber = BCMDataReader.findModelNumberById(dto.getDataSrcId());
            List<String> memberNumList = (List<String>) SerializationUtils.fromJsonString(dto.getMemberNum(), List.class);
            for (String s : memberNumList) {
                BCMMember member = BCMMsServiceHelper.findMemberByNumber(modelNumber, dto.getDimNum(), s);
                if (Objects.isNull(member)){continue;}
                String replace = s.replace(".", "%");
                nameMap.put(s, new Pair<>(member.getName(), replace));
                nameMap.put(dto.getDimNum() + "='" + s + "'", new Pair<>(member.getName(), replace));
            }
        }

        // 结构模型
        String data = dto.getData();
        // With no structure data or no columns, only the manage labels are added.
        if(org.apache.commons.lang.StringUtils.isBlank(data)){
            buildManage(dto, nameMap);
            return;
        }
        DatasetDataVo vo = JSON.parseObject(data, new TypeReference<DatasetDataVo>(){});
        List<DatasetPropertyVo> columns = vo.getColumns();
        if (CollectionUtils.isEmpty(columns)) {
            buildManage(dto, nameMap);
            return;
        }
        // Measure columns are skipped, as are columns whose source dimension got no label above,
        // because the new label is built from that dimension label.
        for (DatasetPropertyVo propertyVo : columns) {
            // 度量维度不需要
            if (Objects.equals(ColumnTypeEnum.MEASURE.getCode(),propertyVo.getType())){continue;}
            if (!nameMap.containsKey(propertyVo.getSource())){continue;}
            String dimName = nameMap.get(propertyVo.getSource()).p1;
            // 固定列
            if (Objects.equals(ColumnTypeEnum.FIXED_COLUMN.getCode(), propertyVo.getType())) {
                String number = propertyVo.getSource() + "-" + propertyVo.getNumber();
                String name = dimName + "-" + propertyVo.getName();
                nameMap.put(number, new Pair<>(name, number));
            } else {
                // 扩展属性
                String number = propertyVo.getSource() + "-Property-" + propertyVo.getNumber();
                String name = String.format(ResManager.loadKDString("%1$s-%2$s", "DatasetServiceHelper_1", "epm-far-business"), dimName, propertyVo.getName());
                nameMap.put(number, new Pair<>(name, number));
            }
        }
        // Manage labels are written last, so they override structure and dimension labels that
        // share a key.
        buildManage(dto, nameMap);
    }

    /**
     * Builds a text column from label, field key, width and edit style, locked as "new,edit,view";
     * createTable calls setLock again with "new,edit" after this returns.
     */
    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        textEditElement.setLock("new,edit,view");
        return textEditElement;
    }
}
