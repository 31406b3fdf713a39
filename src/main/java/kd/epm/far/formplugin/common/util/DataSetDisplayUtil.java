package kd.epm.far.formplugin.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dimension.RPTDimType;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.AppUtil;
import kd.epm.far.business.common.dataset.dto.CheckTreeNodeInfo;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetTemplateVo;
import kd.epm.far.business.common.dataset.dto.DatasetVoucherVo;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.dataset.dto.FilterVo;
import kd.epm.far.business.common.dataset.dto.SourceEntityVo;
import kd.epm.far.business.common.dataset.operatestrategy.IDataSetOperate;
import kd.epm.far.business.common.dataset.util.DatasetCheckUtil;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.adapter.DimMemberAdapter;
import kd.epm.far.business.common.model.adapter.DimensionAdapter;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.eb.EBDimensionHelper;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDim;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.business.far.enums.ModelSourceEnum;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.enums.dimension.OrgStoreStatusEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.dataset.SEUtils;

import org.apache.commons.collections.CollectionUtils;

public class DataSetDisplayUtil {

    public static final String DIMID = "dimId";
    public static final String EXT_SE = "SE";
    public static final String EXTEND = "extend";//提数维度：拓展数据
    public static final String SOURCEFROM = "sourcefrom";
    public static final String TYPESELECT = "typeselect";
    public static final String ALLNUMBERTYPE = "allNumType";
    public static final String DATASETTYPE = "datasetType";//数据集类型
    public static final String SHOWNUMBER = "shownumber";
    public static final String DSEQ = "dseq";
    public static final String RANGE = "range";
    public static final String RANGENAME = "rangename";
    public static final String LABEL = "label";
    public static final String DIMLIST = "dimList";
    public static final String KEY_DIM = "dim";
    public static final String FILTERS = "filters";
    /**
     * Separator inside generated tree node ids; buildPropertys and checkedTreeNode recover the
     * parts by splitting on it and reading fixed positions, so the joined names and numbers are
     * expected to contain no "@".
     */
    public static final String SPLITSYMBOL = "@";
    /**
     * Suffixes appended to a dimension short number and passed to createTreeNode for the name,
     * number and custom-attribute child nodes in createDimensionNode, e.g. short number "E"
     * becomes "E&&membername" for the name node.
     */
    public static final String MEMBERNAME = "&&membername";
    public static final String MEMBERNUMBER = "&&membernumber";
    public static final String CUSTOM = "&&custom";
    /**
     * Passed to createTreeNode for each dimension node, whereas its child nodes receive the
     * dimension id in that position.
     */
    public static final String ROOT = "root";
    /**
     * Icon class set on every node that createDimensionNode builds.
     */
    public static final String TEXTTYPE = "kdfont kdfont-qushu2";
    public static final String ISPARENT = "isParent";

    /**
     * Short numbers of the entity, year, period, scenario and currency dimensions; getFilterDim
     * starts every template map with these as page dimensions, so they stay listed whatever the
     * template itself names.
     */
    public static final Set<String> defaultShortNumber = Sets.newHashSet(DimTypesEnum.ENTITY.getShortNumber(),
        DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.PERIOD.getShortNumber(),
        DimTypesEnum.SCENARIO.getShortNumber(), DimTypesEnum.CURRENCY.getShortNumber());

    /**
     * The same five plus process and audit trail; getFilterDim adds any of them still missing as
     * page dimensions when the template is tied to an extension model with a valid id.
     */
    public static final Set<String> extendDefaultShortNumber = Sets.newHashSet(DimTypesEnum.ENTITY.getShortNumber(),
        DimTypesEnum.YEAR.getShortNumber(),
        DimTypesEnum.PERIOD.getShortNumber(), DimTypesEnum.SCENARIO.getShortNumber(),
        DimTypesEnum.CURRENCY.getShortNumber(),
        DimTypesEnum.PROCESS.getShortNumber(), DimTypesEnum.AUDITTRIAL.getShortNumber());

    /**
     * Comparison operators with localized captions, sent under "filters" by sendDataInitVue. The
     * captions are loaded once when the class is initialised, and this one static list instance
     * goes into every init payload.
     */
    public static final List<FilterVo> filters = Lists.newArrayList(
        new FilterVo("=", ResManager.loadKDString("等于", "DataSetDisplayPlugin_7", "epm-far-formplugin",
            new Object[0])),
        new FilterVo("in", ResManager.loadKDString("在......中", "DataSetDisplayPlugin_8", "epm-far-formplugin",
            new Object[0])),
        new FilterVo("like", ResManager.loadKDString("包含", "DataSetDisplayPlugin_9", "epm-far-formplugin",
            new Object[0])),
        new FilterVo(">", ResManager.loadKDString("大于", "DataSetDisplayPlugin_10", "epm-far-formplugin",
            new Object[0])),
        new FilterVo("<", ResManager.loadKDString("小于", "DataSetDisplayPlugin_11", "epm-far-formplugin",
            new Object[0])),
        new FilterVo(">=", ResManager.loadKDString("大于等于", "DataSetDisplayPlugin_12", "epm-far-formplugin",
            new Object[0])),
        new FilterVo("<=", ResManager.loadKDString("小于等于", "DataSetDisplayPlugin_13", "epm-far-formplugin",
            new Object[0])));

    /**
     * Pushes any payload to the custom control; a null control makes the call a no-op.
     */
    public static void sendToVue(Object data, CustomControl custom) {
        if (custom != null) {
            custom.setData(data);
        }
    }

    /**
     * Sends a bare notification holding only the data type and the current server time under "t",
     * the same stamp that sendDataInitVue adds to the full payload.
     */
    public static void sendToVue(String propsDataTpye, CustomControl custom) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", propsDataTpye);
        dataObj.put("t", TimeServiceHelper.now());
        sendToVue(dataObj, custom);
    }

    /**
     * @param dimList     参数维度List
     * @param propsDataType 传递给前端的类型
     * @param custom
     * @param sourceFrom 数据来源
     * @param datasetType 数据集类型
     */
    public static void sendDataInitVue(List<Map<String, Object>> dimList, String propsDataType, CustomControl custom,
        String sourceFrom,String datasetType,Set<String> allNumType) {
        JSONObject dataObj = new JSONObject();
        // Payload shape is {dim:{dimList:[...]}, filters, sourcefrom, allNumType, datasetType, t,
        // dataType}, with the dimension list nested one level under "dim".
        Map<String, List<Map<String, Object>>> result = Maps.newHashMapWithExpectedSize(1);
        result.put(DIMLIST, dimList);
        dataObj.put(KEY_DIM, result);
        dataObj.put(FILTERS, filters);
        dataObj.put(SOURCEFROM, sourceFrom);
        dataObj.put(ALLNUMBERTYPE,allNumType);
        dataObj.put(DATASETTYPE,datasetType);
        dataObj.put("t", TimeServiceHelper.now());
        dataObj.put("dataType", propsDataType);
        sendToVue(dataObj, custom);
    }

    /**
     * 创建维度树
     *
     * @param dimInfo 维度信息
     * @param memberProperties 自定义属性
     * @param root 树节点
     * @param isEb 是否为EB模型
     * @return
     */
    public static List<TreeNode> createDimensionNode(DimInfo dimInfo,
        DynamicObjectCollection memberProperties,
        TreeNode root,
        boolean isEb) {
        // Creates the dimension node and, for non-EB models, its children; the returned flat list
        // holds the dimension node first and then each child in creation order, which is the kind
        // of list checkedTreeNode scans to re-check nodes.
        Long currentDimId = dimInfo.getId();
        String dimId = String.valueOf(currentDimId);
        String dimName = dimInfo.getName();
        String dimShortNumber = dimInfo.getShortNumber();
        List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(10);
        TreeNode dimensionNode = BCMTreeUtils.createTreeNode(dimId, dimName, dimShortNumber, ROOT);
        dimensionNode.setIcon(TEXTTYPE);
        treeNodeList.add(dimensionNode);
        // EB dimensions get no name, number or attribute children, so only the bare dimension node
        // is attached to root and returned.
        if (isEb) {
            root.addChild(dimensionNode);
            return treeNodeList;
        }
        // 添加“名称”节点
        String localName = ResManager.loadKDString("名称", "DataSetDisplayPlugin_4", "epm-far-formplugin");
        String dimNumber = dimInfo.getNumber();
        // The name node id has five parts: for dimension id 100 and number "Entity" it is
        // "100@<localized label>@name@Entity@<fixed-column code>"; buildPropertys later reads
        // "name" at index 2, "Entity" as source at index 3 and the code at index 4.
        String nameId = generateCustomTreeNodeId(dimId, localName, "name", dimNumber,
            ColumnTypeEnum.FIXED_COLUMN.getCode());
        TreeNode dimensionChildNmaeNode = BCMTreeUtils.createTreeNode(nameId, localName,
            dimShortNumber + MEMBERNAME,
            dimId);
        dimensionChildNmaeNode.setIcon(TEXTTYPE);
        treeNodeList.add(dimensionChildNmaeNode);
        dimensionNode.addChild(dimensionChildNmaeNode);
        // 添加“编码”节点
        String localNumber = ResManager.loadKDString("编码", "DataSetDisplayPlugin_3", "epm-far-formplugin");
        String numberId = generateCustomTreeNodeId(dimId, localNumber, "number", dimNumber,
            ColumnTypeEnum.FIXED_COLUMN.getCode());
        TreeNode dimensionChildNumberNode = BCMTreeUtils.createTreeNode(numberId, localNumber,
            dimShortNumber + MEMBERNUMBER,
            dimId);
        dimensionChildNumberNode.setIcon(TEXTTYPE);
        treeNodeList.add(dimensionChildNumberNode);
        dimensionNode.addChild(dimensionChildNumberNode);

        // memberProperties may hold properties of several dimensions; only rows whose "dimension"
        // equals this dimension's id become custom-attribute children, in collection order.
        memberProperties.forEach(memberProperty -> {
            Long dimension = memberProperty.getLong("dimension");
            if (dimension.equals(currentDimId)) {
                Long id = memberProperty.getLong("id");
                String name = memberProperty.getString("name");
                String number = memberProperty.getString("number");
                // Attribute ids carry the property id as an extra part, giving six parts, e.g.
                // "100@7@Color@color@Entity@<attribute code>"; that extra part is why
                // buildPropertys reads number, source and type from indexes 3 to 5 for these
                // nodes.
                String customId = dimId + SPLITSYMBOL + id;
                String customNodeId = generateCustomTreeNodeId(customId, name, number, dimNumber,
                    ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode());
                TreeNode memberPropertyNode = BCMTreeUtils.createTreeNode(customNodeId,
                    ResManager.loadKDString("自定义属性 - %s", "DataSetDisplayPlugin_6",
                        "epm-far-formplugin", name),
                    dimShortNumber + CUSTOM,
                    dimension.toString());
                memberPropertyNode.setIcon(TEXTTYPE);
                treeNodeList.add(memberPropertyNode);
                dimensionNode.addChild(memberPropertyNode);
            }
        });
        // The dimension node joins root only after all its children are attached; the same node
        // objects are also in the returned list.
        root.addChild(dimensionNode);
        return treeNodeList;
    }

    /**
     * 将获取的值返回给前端
     *
     * @param treeNodeList 树节点
     * @param dimAndMember 选择的维度和成员
     */
    public static Map<String, List<TreeNode>> checkedTreeNode(List<TreeNode> treeNodeList,
        Map<String, List<Map<String, String>>> dimAndMember,
        List<String> selectCustomDataList,
        String extendValue, TreeView tree) {
        // Re-checks previously saved choices in the tree and reports which nodes matched. When
        // dimAndMember has no keys nothing is checked and an empty map is returned. Otherwise the
        // map holds "dimnodelist", the nodes whose data equals a key of dimAndMember, and
        // "filternodelist", the name, number and attribute nodes matching a saved column.
        // Extension nodes are checked but appear in neither list.
        Map<String, List<TreeNode>> returnSelectTreeNodeList = Maps.newHashMapWithExpectedSize(2);
        Set<String> dataDim = dimAndMember.keySet();
        List<String> extendList = Lists.newArrayListWithExpectedSize(10);
        // extendValue is the comma-joined list from getExtendData, e.g. "A,B"; an extension node
        // matches when its whole id equals one of those numbers.
        if (StringUtils.isNotEmpty(extendValue)) {
            String[] extendValues = extendValue.split(",");
            extendList = Arrays.asList(extendValues);
        }
        if (dataDim.size() > 0) {
            List<TreeNode> dimNodeList = Lists.newArrayListWithCapacity(6);
            List<TreeNode> filterNodeList = Lists.newArrayListWithCapacity(6);
            List<TreeNode> selectTreeNodeList = Lists.newArrayListWithExpectedSize(dataDim.size());
            for (TreeNode treeNode : treeNodeList) {
                String treeNodeId = treeNode.getId();
                String shortDim = (String) treeNode.getData();
                // Node data is compared with the short-number keys of dimAndMember, e.g. a node
                // whose data is "E" matches a map holding key "E".
                if (dataDim.contains(shortDim)) {
                    selectTreeNodeList.add(treeNode);
                    dimNodeList.add(treeNode);
                }
                // 获取树节点 第一个@之后的数据，用于校验维度成员工的各个属性
                if (treeNodeId.contains(SPLITSYMBOL)) {
                    int index = treeNodeId.indexOf(SPLITSYMBOL);
                    // Dropping the dimension id turns a name node id "100@Label@name@Entity@c"
                    // into "Label@name@Entity@c". getData builds the same form from a saved column
                    // with name "Label", number "name", source "Entity" and type c, so the two
                    // strings can be compared directly.
                    String subTreeNodeId = treeNodeId.substring(index + 1);
                    // 判断是不是自定义属性
                    if (treeNodeId.endsWith("@3")) {
                        subTreeNodeId = String.format(ResManager.loadKDString("自定义属性 - %s",
                            "DataSetDisplayPlugin_6", "epm-far-formplugin"),
                            subTreeNodeId.substring(subTreeNodeId.indexOf(SPLITSYMBOL) + 1));
                    }
                    if (selectCustomDataList.size() > 0 && selectCustomDataList.contains(subTreeNodeId)) {
                        selectTreeNodeList.add(treeNode);
                        filterNodeList.add(treeNode);
                    }
                }
                // 表示为拓展数据
                if (extendList.contains(treeNodeId)) {
                    selectTreeNodeList.add(treeNode);
                }
            }
            // checkNodes is called only when at least one node matched.
            if (selectTreeNodeList.size() > 0) {
                tree.checkNodes(selectTreeNodeList);
            }
            returnSelectTreeNodeList.put("dimnodelist", dimNodeList);
            returnSelectTreeNodeList.put("filternodelist", filterNodeList);
        }
        return returnSelectTreeNodeList;
    }

    /**
     * 构建筛选条件
     *
     * @param dataSetDto 数据集设置
     */
    public static List<String> getData(DatasetDto dataSetDto) {
        // Turns each saved column into the key "name@number@source@type" (no leading id) that
        // checkedTreeNode compares against node ids. For example, the column {name:"Label",
        // number:"name", source:"Entity", type:c} gives "Label@name@Entity@c". Blank data gives an
        // empty mutable list, while data without columns returns an immutable empty list.
        List<String> selectCustomDataList = Lists.newArrayListWithExpectedSize(10);
        String data = dataSetDto.getData();
        if (data != null && StringUtils.isNotBlank(data)) {
                JSONObject customInfo = JSONObject.parseObject(data);
                JSONArray columns = customInfo.getJSONArray("columns");
                if (CollectionUtils.isEmpty(columns)) {
                    return Collections.emptyList();
                }
                columns.forEach(column -> {
                    Integer type = ((JSONObject) column).getInteger("type");
                    String source = ((JSONObject) column).getString("source");
                    String number = ((JSONObject) column).getString("number");
                    String name = ((JSONObject) column).getString("name");
                    String selectCustomData = generateCustomTreeWithoutNodeId(name, number, source, type);
                    selectCustomDataList.add(selectCustomData);
                });
            }
            return selectCustomDataList;
    }

    public static String generateCustomTreeNodeId(String id, String name, String number, String source, Integer type) {
        // A blank id is left out together with its separator, so ("", "Label", "name", "Entity",
        // 2) gives "Label@name@Entity@2" while id "100" gives "100@Label@name@Entity@2". Null
        // parts are appended as the text "null" by StringBuilder.
        StringBuilder generateRule = new StringBuilder();
        if (StringUtils.isNotBlank(id)) {
            generateRule.append(id);
            generateRule.append(SPLITSYMBOL);
        }
        generateRule.append(name);
        generateRule.append(SPLITSYMBOL);
        generateRule.append(number);
        generateRule.append(SPLITSYMBOL);
        generateRule.append(source);
        generateRule.append(SPLITSYMBOL);
        generateRule.append(type);
        return generateRule.toString();
    }

    public static String generateCustomTreeWithoutNodeId(String name, String number, String source, Integer type) {
        String generateRule = generateCustomTreeNodeId("", name, number,
            source, type);
        return generateRule;
    }

    public static Boolean isMetadtaSrcType(DatasetDto dataSetDto) {
        return DatasetUtil.isMetadtaSrcType(dataSetDto);
    }

    public static Boolean isBCMMetadtaSrcType(DatasetDto dataSetDto) {
        // Returns FALSE for a null source type, because the enum's type string is the receiver of
        // equals.
        String dataSrcType = dataSetDto.getDataSrcType();
        if (DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dataSrcType)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static Boolean isTemplate(DatasetDto dataSetDto) {
        // Objects.equals lets a null source type simply not match, here and in isBCMSrcType below.
        return Objects.equals(dataSetDto.getDataSrcType(), DataSrcTypeEnum.CM_TEMPLATE.getType());
    }

    /**
     * 判断是否为BCM模型
     *
     * @return
     */
    public static Boolean isBCMSrcType(DatasetDto dataSetDto) {
        return Objects.equals(dataSetDto.getDataSrcType(), DataSrcTypeEnum.MERGE_MODEL.getType());
    }

    public static String getExtendData(DatasetDto dataSetDto) {
        // Collects, in column order, the numbers of columns whose source is "extend" and joins
        // them with commas, so extension columns A and B give "A,B". No data, or no such columns,
        // gives an empty string. The result is the extendValue that checkedTreeNode splits.
        List<String> selectCustomDataList = Lists.newArrayListWithExpectedSize(10);
        String data = dataSetDto.getData();
        if (data != null && StringUtils.isNotBlank(data)) {
            JSONObject customInfo = JSONObject.parseObject(data);
            JSONArray columns = customInfo.getJSONArray("columns");
            columns.forEach(column -> {
                String source = ((JSONObject) column).getString("source");
                if (EXTEND.equals(source)) {
                    String number = ((JSONObject) column).getString("number");
                    selectCustomDataList.add(number);
                }
            });
        }
        String extendValue = kd.bos.util.StringUtils.getEmpty();
        if (selectCustomDataList.size() > 0) {
            extendValue = String.join(",", selectCustomDataList);
        }
        return extendValue;
    }

    /**
     * 获取本身的维度数据-用于界面初始化
     *
     * @param dataSetDto 数据集设置Dto
     */
    public static Map<String, List<Map<String, String>>> getExpressionDimInfo(DatasetDto dataSetDto) {
        // Parses the dataset's temp expression into a map from dimension short number to member
        // descriptor maps, used to pre-fill the form. Parsing goes to the EB or CM routine by
        // model type; other model types add no dimension entries, and only the source-entity part
        // below can still add one.
        String expression = dataSetDto.getTempExpression();
        String modelType = DisModelTypeEnum.getModelType(dataSetDto.getDataSrcType(),
                dataSetDto.getDataSrcId()).getType();
        //维度简称和维度编码map
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dataSetDto.getDataSrcId(), modelType);
        DimensionAdapter dimensionAdapter = modelStrategyEx.getDim();
        List<DimensionInfo> dimensionInfoList = dimensionAdapter.getDimList();
        // Collectors.toMap throws IllegalStateException if two dimensions share a short number;
        // during parsing, a short number absent from the model yields a null dimension number.
        Map<String, String> shortNumberMap = dimensionInfoList.stream().collect(Collectors.toMap(DimensionInfo :: getShortNumber, DimensionInfo :: getNumber));
        Map<String, List<Map<String, String>>> listInfo = Maps.newHashMapWithExpectedSize(shortNumberMap.size());
        // EB member lookups need the model's show number rather than its id, so the model row is
        // loaded first; RPT and CM models share the CM parser.
        if (ModelSourceEnum.EB.getType().equals(modelType)) {
            // EB模型
            String EBDataset = dataSetDto.getEbDataset();
            DynamicObject model = EbServiceHelper.getModel(dataSetDto.getDataSrcId());
            getEBExpressionDimList(model.getString(SHOWNUMBER), EBDataset, listInfo,
                expression, shortNumberMap);
        } else if (ModelSourceEnum.RPT.getType().equals(modelType) || ModelSourceEnum.CM.getType().equals(modelType)) {
            getCMExpressionDimList(dataSetDto.getDataSrcId(), listInfo, expression, shortNumberMap);
        }
        String data = dataSetDto.getData();
        // The source-entity entry is built from the saved members when a SourceEntityVo exists.
        // Otherwise a column whose source is "SourceEntity" yields an entry built from null
        // members. put replaces anything already stored under "SE".
        if (!StringUtils.isEmpty(data) && StringUtils.isNotBlank(data)) {
           DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
            if (datasetDataVo != null) {
                if (datasetDataVo.getSourceEntityVo() != null) {
                    SourceEntityVo sourceEntityVo = datasetDataVo.getSourceEntityVo();
                    List<DimMemberInfo> members = sourceEntityVo.getMembers();
                    List<Map<String, String>> maps = SEUtils.buildInitData(members);
                    listInfo.put(EXT_SE,maps);
                }else {
                    List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
                    if (columns != null && !columns.isEmpty()) {
                        List<DatasetPropertyVo> collect = columns.stream().filter(v -> "SourceEntity".equals(v.getSource())).collect(Collectors.toList());
                        if (!collect.isEmpty()) {
                            List<Map<String, String>> maps = SEUtils.buildInitData(null);
                            listInfo.put(EXT_SE,maps);
                        }
                    }
                }
            }
        }
        return listInfo;
    }

    /**
     * 获取EB维度数据
     *
     * @param modelNumber 模型编码
     * @param EBDataset 数据集编码
     * @param listInfo 维度数据
     * @param expression 表达式
     */
    public static void getEBExpressionDimList(String modelNumber, String EBDataset,
                                              Map<String, List<Map<String, String>>> listInfo, String expression, Map<String, String> shortNumberMap) {
        // The expression is split on commas into one segment per dimension: "X.member" for a
        // single member or "X.{m1;m2}" for several, with members separated by ";" so a braced list
        // survives the comma split. Each segment builds a fresh member list, so a later segment
        // for the same short number replaces an earlier one.
        String[] split = expression.split(",");
        for (String s : split) {
            if (!StringUtils.isBlank(s)) {
                List<Map<String, String>> memberList = Lists.newArrayList();
                // Braced form: for "E.{A;B}", the text before "{" is "E." and dropping its last
                // character gives "E"; the text after "{" loses its last character, the "}", to
                // give "A;B".
                if (s.contains("{")) {
                    String[] split1 = s.split("\\{");
                    String members = split1[1];
                    members = members.substring(0, members.length() - 1);
                    String shortNumber = split1[0].substring(0, split1[0].length() - 1);
                    String[] split2 = members.split(";");
                    for (String member : split2) {
                        Map<String, String> map = Maps.newHashMap();
                        buildEBMemberMap(modelNumber, EBDataset, shortNumber, member, map, shortNumberMap.get(shortNumber), DatasetExpressionHelper.ExpressoinPurpose.DIMANALYSIS.toString());
                        memberList.add(map);
                        // The list is stored again after each member is added, so the final entry
                        // holds all members of the segment.
                        listInfo.put(shortNumber, memberList);
                    }
                } else {
                    // The single-member form must contain a "." and must split into dimension and
                    // member, otherwise an unparsable-member error is thrown.
                    String[] splitCheck = s.split("\\.");
                    if (splitCheck.length < 2) {
                        throw new KDBizException(
                            ResManager.loadKDString("包含无法解析的维度成员", "DataSetDimGuidePlugin_6", "epm-far-formplugin"));
                    }
                    String[] split1 = DatasetExpressionHelper.splitDimAndMemb(s);
                    if (split1.length < 2) {
                        throw new KDBizException(
                            ResManager.loadKDString("包含无法解析的维度成员", "DataSetDimGuidePlugin_6", "epm-far-formplugin"));
                    }
                    String shortNumber = split1[0];
                    Map<String, String> map = Maps.newHashMap();
                    // The member text is everything after the short number and its dot, so
                    // "P.M01.<range>" passes "M01.<range>" on with its range suffix intact.
                    buildEBMemberMap(modelNumber, EBDataset, shortNumber, s.substring(shortNumber.length() + 1), map, shortNumberMap.get(shortNumber), DatasetExpressionHelper.ExpressoinPurpose.DIMANALYSIS.toString());
                    memberList.add(map);
                    listInfo.put(shortNumber, memberList);
                }
            }
        }

    }

    /**
     * 获取CM维度数据
     *
     * @param modelId 模型ID
     * @param listInfo 维度数据
     * @param expression 表达式
     */
    public static void getCMExpressionDimList(Long modelId, Map<String, List<Map<String, String>>> listInfo,
                                              String expression, Map<String, String> shortNumberMap) {
        // Uses the same segment grammar as the EB parser, but members are resolved through the
        // consolidation model, whose number is looked up once before the loop.
        String modelNum = BCMMemberReader.findModelNumberById(modelId);
        String[] split = expression.split(",");
        for (String s : split) {
            if (!StringUtils.isBlank(s)) {
                List<Map<String, String>> memberList = Lists.newArrayList();
                DimInfo dimSE = SEUtils.getSEDimInfo();
                if (s.contains("{")) {
                    String[] split1 = s.split("\\{");
                    String members = split1[1];
                    members = members.substring(0, members.length() - 1);

                    String realShortNumber = split1[0].substring(0, split1[0].length() - 1);
                    String shortNumber = realShortNumber;
                    // The source-entity dimension is resolved through the entity dimension. Its
                    // members are looked up as entity-dimension members, and their shortNumber and
                    // dimNumber are then set back to the source-entity dimension. The list is
                    // stored under the short number written in the expression.
                    if (dimSE.getShortNumber().equals(realShortNumber)) {
                        shortNumber = DimTypesEnum.ENTITY.getShortNumber();
                    }
                    String[] split2 = members.split(";");
                    for (String member : split2) {
                        Map<String, String> map = Maps.newHashMap();
                        DatasetExpressionHelper.buildMemberMap(shortNumber, member, map, modelNum,
                                shortNumberMap.get(shortNumber), DatasetExpressionHelper.ExpressoinPurpose.DIMANALYSIS.toString());
                        if (dimSE.getShortNumber().equals(realShortNumber)) {
                            map.put("shortNumber", dimSE.getShortNumber());
                            map.put("dimNumber", dimSE.getNumber());
                        }
                        memberList.add(map);
                    }
                    //这里不能转换为标准模型的维度简称
                    listInfo.put(realShortNumber, memberList);
                } else {
                    String[] splitCheck = s.split("\\.");
                    if (splitCheck.length < 2) {
                        throw new KDBizException(
                            ResManager.loadKDString("包含无法解析的维度成员", "DataSetDimGuidePlugin_6", "epm-far-formplugin"));
                    }
                    String[] split1 = DatasetExpressionHelper.splitDimAndMemb(s);
                    if (split1.length < 2) {
                        throw new KDBizException(
                            ResManager.loadKDString("包含无法解析的维度成员", "DataSetDimGuidePlugin_6", "epm-far-formplugin"));
                    }
                    String realShortNumber = split1[0];
                    String shortNumber = realShortNumber;
                    if (dimSE.getShortNumber().equals(realShortNumber)) {
                        shortNumber = DimTypesEnum.ENTITY.getShortNumber();
                    }
                    Map<String, String> map = Maps.newHashMap();
                    DatasetExpressionHelper.buildMemberMap(shortNumber, split1[1], map, modelNum,
                            shortNumberMap.get(shortNumber), DatasetExpressionHelper.ExpressoinPurpose.DIMANALYSIS.toString());
                    if (dimSE.getShortNumber().equals(realShortNumber)) {
                        map.put("shortNumber", dimSE.getShortNumber());
                        map.put("dimNumber", dimSE.getNumber());
                    }
                    memberList.add(map);
                    //这里不能转换为标准模型的维度简称
                    listInfo.put(realShortNumber, memberList);
                }
            }
        }
    }

    public static void buildEBMemberMap(String modelNumber, String EBDataset, String shortNumber, String member,
                                        Map<String, String> map, String dimNum, String purpose) {
        // Each map gets shortNumber, an empty range and range name, and the dimension number
        // before any member-specific value; later steps only overwrite these.
        map.put("shortNumber", shortNumber);
        map.put(RANGE, "");
        map.put(RANGENAME, "");
        map.put("dimnumber", dimNum);
        // Members containing "$" are variables. Only "$cur", "$all" and "$curs" (in any case) are
        // accepted, each with a localized name; any other variable, or text ending in "$", throws.
        if (member.contains("$")) {
            if (member.endsWith("$")) {
                throw new KDBizException(
                    ResManager.loadKDString("包含其他变量成员无法解析", "DataSetDimGuidePlugin_5", "epm-far-formplugin"));
            }
            if (member.equalsIgnoreCase("$cur")) {
                map.put("name", ResManager.loadKDString("当前成员", "DataSetDimGuidePlugin_3",
                    "epm-far-formplugin"));
            } else if (member.equalsIgnoreCase("$all")) {
                map.put("name", ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4",
                    "epm-far-formplugin"));
            } else if (member.equalsIgnoreCase("$curs")) {
                map.put("name", ResManager.loadKDString("范围成员", "DataSetDimGuidePlugin_9",
                    "epm-far-formplugin"));
            } else {
                throw new KDBizException(
                    ResManager.loadKDString("包含其他变量成员无法解析", "DataSetDimGuidePlugin_5", "epm-far-formplugin"));
            }

            // "$curs" is split into number "$cur" and range "s", with range name also "s". The
            // four-character "$cur" and "$all" keep the whole text as number. buidExpression joins
            // a "$" number and its range without a dot, which rebuilds "$curs".
            if (member.length() > 4) {
                map.put("number", member.substring(0, 4));
                map.put(RANGE, member.substring(4));
                map.put(RANGENAME, member.substring(4));
            } else {
                map.put("number", member);
            }
        } else {
            // Plain members may carry a range after the last dot. If that last part is not a range
            // number, the whole text is the member number and no range is read. If it is, a text
            // with more than one dot is cut at the last dot. Examples: "A.B.<range>" gives number
            // "A.B" and range "<range>"; "A.B" with B not a range gives number "A.B".
            String[] split3 = member.split("\\.");
            Boolean notRange = Boolean.TRUE;
            if (split3.length > 1) {
                String firstInfo = member.substring(0, member.lastIndexOf("."));
                String lastInfo = member.substring(member.lastIndexOf(".") + 1);
                RangeEnum rangeEnum = RangeEnum.getRangeByNumber(lastInfo);
                if (rangeEnum == null) {
                    split3[0] = member;
                    notRange = Boolean.FALSE;
                } else if (split3.length > 2) {
                    split3[0] = firstInfo;
                    split3[1] = lastInfo;
                }
            }
            // 支持"."结尾的成员
            if (member.endsWith(".")) {
                // String.split drops trailing empty strings, so "A." splits to just ["A"];
                // resetting the first part to the full text keeps the trailing dot in the number.
                split3[0] = member;
            }
            map.put("number", split3[0]);
            // 将成员的id也查询出来
            try {
                // The member is looked up with its full text and the VALUE_10 range, and the first
                // result supplies the name. For dimension analysis, the EB number also becomes id
                // and number, and the label is number and name joined without a space.
                List<EbMember> memberList = EbServiceHelper.getMember(modelNumber, EBDataset, dimNum,
                        member, RangeEnum.VALUE_10);
                EbMember ebMember = memberList.get(0);
                String ebName = ebMember.getName();
                map.put("name", ebName);
                // 只有维度分析才需要写入id、编码和标签
                if (DatasetExpressionHelper.ExpressoinPurpose.DIMANALYSIS.toString().equals(purpose)) {
                    String ebNumber = ebMember.getNumber();
                    map.put("id", ebNumber);
                    map.put("number", ebNumber);
                    map.put("label", ebNumber + ebName);
                }
                // An explicit range writes its localized name, but its number goes to RANGE only
                // when it differs from VALUE_10. For VALUE_10 RANGE stays empty, so buidExpression
                // writes no range for it. With no range given, dimension analysis gets both the
                // VALUE_10 number and name, and other purposes get only the name.
                if (split3.length > 1 && notRange) {
                    // 第二个为范围
                    String range = split3[1];
                    RangeEnum rangeEnum = RangeEnum.getRangeByNumberOrName(range);
                    map.put(RANGENAME, rangeEnum.getName());
                    if (!Objects.equals(RangeEnum.VALUE_10, rangeEnum)) {
                        map.put(RANGE, rangeEnum.getNumber());
                    }
                } else if (DatasetExpressionHelper.ExpressoinPurpose.DIMANALYSIS.toString().equals(purpose)) {
                    map.put(RANGE, RangeEnum.VALUE_10.getNumber());
                    map.put(RANGENAME, RangeEnum.VALUE_10.getName());
                } else {
                    map.put(RANGENAME, RangeEnum.VALUE_10.getName());
                }
            } catch (Exception ex) {
                // Any failure in the lookup block, including an empty result list, falls back to
                // the raw member text as name with the VALUE_10 range name. No id is written, and
                // the number keeps the value parsed above.
                map.put("name", member);
                map.put(RANGENAME, RangeEnum.VALUE_10.getName());
            }
        }
    }

    /**
     * 构建表达式
     *
     * @param members 维度数据
     */
    public static String buidExpression(List<Map<String, String>> members, boolean isTemplate) {
        StringBuilder ex = new StringBuilder();
        // Members are grouped by shortNumber into a HashMap, so segment order follows hash order,
        // not input order; a member without shortNumber makes groupingBy throw. Example:
        // [{E,A},{E,B,range R},{P,M01}] gives "E.{A;B.R},P.M01", with the two segments possibly
        // swapped.
        Map<String, List<Map<String, String>>> map = members.stream()
            .collect(Collectors.groupingBy(t -> t.get("shortNumber")));
        for (Map.Entry<String, List<Map<String, String>>> entry : map.entrySet()) {
            // 模板的行列维不传给表达式
            String rptDimType = entry.getValue().get(0).get("rptDimType");
            // A template dimension is skipped when its first member is marked as a row/column
            // dimension; the marks on the other members are not checked.
            if (isTemplate && RPTDimType.ROWCOL.getValue().equals(rptDimType)) {
                continue;
            }
            String key = entry.getKey();
            ex.append(key);
            // A lone member without a range is written as "X.number". A lone member with a range,
            // e.g. number A and range R, goes to the braced form and gives "X.{A.R}". In templates
            // the "all" variable is rejected for a lone member, with a different message for
            // dimensions other than "E".
            List<Map<String, String>> value = entry.getValue();
            // 单成员 如果没有范围值，则拼接下 .
            if (value.size() == 1 && StringUtils.isEmpty(value.get(0).get(RANGE))) {
                if (isTemplate && DatasetSpecialVarHelper.isEqualsAllVar(value.get(0).get("number"))) {
                    String msg = ResManager.loadKDString("组织暂不支持选ALL。", "DataSetDisplayPlugin_26",
                        "epm-far-formplugin");
                    if (!Objects.equals(key, "E")) {
                        msg = ResManager.loadKDString("页面维暂不支持选ALL。", "DataSetDisplayPlugin_27", "epm-far-formplugin");
                    }
                    throw new KDBizException(msg);
                }
                ex.append(".").append(value.get(0).get("number"));
            } else {
                // Templates allow several members, or a ranged member, only on "E"; any other
                // dimension throws here.
                if (isTemplate && !Objects.equals(key, "E")) {
                    throw new KDBizException(
                        ResManager.loadKDString("页面维参数暂不支持多选。", "DataSetDisplayPlugin_28", "epm-far-formplugin"));
                }
                // 多成员
                ex.append(".").append("{");
                for (Map<String, String> dy : value) {
                    if (isTemplate && DatasetSpecialVarHelper.isEqualsAllVar(dy.get("number"))) {
                        throw new KDBizException(
                                ResManager.loadKDString("组织暂不支持选ALL。", "DataSetDisplayPlugin_26", "epm-far-formplugin"));
                    }
                    ex.append(dy.get("number"));
                    // A range is joined to its number with a dot unless the number holds "$",
                    // matching how buildEBMemberMap split "$curs".
                    if (StringUtils.isNotEmpty(dy.get(RANGE))) {
                        if (!dy.get("number").contains("$")) {
                            ex.append(".");
                        }
                        ex.append(dy.get(RANGE));
                    }
                    ex.append(";");
                }
                // Removes the last ";" before closing the brace; each group has at least one
                // member, so there is always one to remove.
                ex.deleteCharAt(ex.length() - 1);
                ex.append("}");
            }
            ex.append(",");
        }
        // Removes the trailing comma; an empty member list, or groups that were all skipped, leave
        // the builder empty and return "".
        if (ex.length() > 1) {
            ex.deleteCharAt(ex.length() - 1);
        }
        return ex.toString();
    }

    /**
     * 获取默认的range值
     *
     * @param dataSrcType 数据源类型
     */
    public static List getRangeData(String dataSrcType) {
        // Non-EB sources get one {label, value} entry per RangeEnum constant in declaration order,
        // stopping at the first constant whose number is empty. EB sources get only the VALUE_10
        // option. LinkedHashMap keeps label before value in the serialized JSON.
        ArrayList result = Lists.newArrayListWithExpectedSize(7);
        RangeEnum[] values = RangeEnum.values();
        if (!DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            for (RangeEnum value : values) {
                // 遇到编码为空的范围即停止
                if ("".equals(value.getNumber())) {
                    return result;
                }
                LinkedHashMap map = Maps.newLinkedHashMapWithExpectedSize(2);
                map.put(LABEL, value.getName());
                map.put("value", value.getNumber());
                result.add(map);
            }
        } else {
            LinkedHashMap map = Maps.newLinkedHashMapWithExpectedSize(2);
            map.put(LABEL, RangeEnum.VALUE_10.getName());
            map.put("value", RangeEnum.VALUE_10.getNumber());
            result.add(map);
            return result;
        }
        return result;
    }

    /**
     * 构建来源类型组合框
     *
     * @param comboEdit 组合框
     */
    public static void buildSourceComboEdit(ComboEdit comboEdit) {
        // Four sources are always offered. The voucher source is added only when looking up the
        // "epdm_dm" entity type succeeds, and any exception from that lookup just leaves it out.
        List<ComboItem> items = new ArrayList<>(16);
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.MERGE_MODEL.getName()),
            DataSrcTypeEnum.MERGE_MODEL.getType()));
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.RPT_MODEL.getName()),
            DataSrcTypeEnum.RPT_MODEL.getType()));
        items.add(
            new ComboItem(new LocaleString(DataSrcTypeEnum.EB_MODEL.getName()), DataSrcTypeEnum.EB_MODEL.getType()));
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.ISC_METADATA.getName()),
            DataSrcTypeEnum.ISC_METADATA.getType()));
        try {
            DatasetUtil.getEntityType("epdm_dm");
            items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.EPM_VOUCHER.getName()),
                DataSrcTypeEnum.EPM_VOUCHER.getType()));
        } catch (Exception ignored) {
        }
        comboEdit.setComboItems(items);
    }

    /**
     * 获取所选的模型下拉选项
     *
     * @param comboEdit 组合框
     * @param array 模型数组
     */
    public static void buildDataSrcIdComboEdit(ComboEdit comboEdit, List<DynamicObject> array) {
        // Each caption is "<shownumber> <name>" and each value is the row id as text; an empty
        // list clears the combo items.
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(array.size());
        if (CollectionUtils.isEmpty(array)) {
            comboEdit.setComboItems(items);
            return;
        }
        array.forEach(dynamicObject -> {
            items.add(new ComboItem(new LocaleString(
                dynamicObject.getString(SHOWNUMBER) + " " + dynamicObject.getString("name")),
                dynamicObject.getString("id")));
        });
        comboEdit.setComboItems(items);
    }

    public static ModelInfo getModelInfo(Long currentModelId) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(currentModelId);
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
        return modelInfo;
    }

    /**
     * 获取模型的数据来源类型
     *
     * @param currentModelId
     * @return
     */
    public static String getSrcType(Long currentModelId) {
        // Maps the model type to a source type: EB to EB_MODEL, RPT to RPT_MODEL, and anything
        // else to MERGE_MODEL.
        ModelInfo modelInfo = getModelInfo(currentModelId);
        String modelType = modelInfo.getModelType();
        String dataSrcType = DataSrcTypeEnum.MERGE_MODEL.getType();
        if (ModelSourceEnum.EB.getType().equals(modelType)) {
            dataSrcType = DataSrcTypeEnum.EB_MODEL.getType();
        } else if (ModelSourceEnum.RPT.getType().equals(modelType)) {
            dataSrcType = DataSrcTypeEnum.RPT_MODEL.getType();
        }
        return dataSrcType;
    }

    /**
     * 获取模型的数据来源类型
     *
     * @param dataModel     数据模型
     * @param dataSetOperate 数据集操作接口
     * @return 数据模型
     */
    public static IModel getSourceModelType(IDataModel dataModel, IDataSetOperate dataSetOperate) {
        // CM模型
        String dataSrcType = dataSetOperate.getStringValue(SOURCEFROM, dataModel);
        // The CM strategy is the default: it is returned for an unknown or missing source type and
        // for every source other than RPT_MODEL and EB_MODEL.
        DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(dataSrcType);
        IModel strategy = ModelStrategy.getStrategy(DisModelTypeEnum.CM);
        if (Objects.isNull(typeEnum)) {
            return strategy;
        }
        //RPT、EB模型
        switch (typeEnum) {
            case RPT_MODEL:
                strategy = ModelStrategy.getStrategy(DisModelTypeEnum.RPT);
                break;
            case EB_MODEL:
                strategy = ModelStrategy.getStrategy(DisModelTypeEnum.EB);
                break;
            default:
                break;
        }
        return strategy;
    }

    /**
     * 获取模型下的维度
     *
     * @param modelSelectId 模型ID
     * @param dataSrcType 数据来源
     * @param dataSetNumber 数据集编码
     * @param sourceFrom 下拉值
     * @param pageDimStr 页面维度
     * @param hiddenDimStr 隐藏维度
     * @param dimensionMap 行列维度
     * @return 维度数据
     */
    public static List<DimInfo> getDimInfo(Long modelSelectId, String dataSrcType, String dataSetNumber,
            String sourceFrom, String pageDimStr, String hiddenDimStr, String dimensionMap,
            String extendModelValue) {
        List<DimInfo> dimInfoList = Lists.newArrayListWithExpectedSize(12);
        // EB dimensions come from the EB service, keyed by the model's show number and the dataset
        // number; the model row must exist or a not-found error is thrown. No rptDimType is set on
        // EB dimensions.
        if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            // EB模型
            DynamicObject model = QueryServiceHelper.queryOne("epm_model",
                "id,number,name," + SHOWNUMBER,
                new QFilter[]{new QFilter("id", "=", modelSelectId)});
            if (Objects.isNull(model)) {
                throw new KDBizException(
                    ResManager.loadKDString("预算体系不存在。", "DataSetDisplayPlugin_1", "epm-far-formplugin"));
            }
            // 数据集编码为空时不查询维度
            if (StringUtils.isBlank(dataSetNumber)) {
                return Collections.emptyList();
            }
            List<EbDim> dim = EbServiceHelper.getDim(model.getString(SHOWNUMBER),
                dataSetNumber);
            for (EbDim dimInfo : dim) {
                DimInfo dimInfoObject = new DimInfo();
                Long dimId = dimInfo.getId();
                dimInfoObject.setId(dimId);
                dimInfoObject.setDimId(String.valueOf(dimId));
                String dimName = dimInfo.getName();
                dimInfoObject.setName(dimName);
                String number = dimInfo.getNumber();
                dimInfoObject.setNumber(number);
                String shortNumber = dimInfo.getShortNumber();
                dimInfoObject.setShortNumber(shortNumber);
                String memberModel = dimInfo.getMemberModel();
                dimInfoObject.setMemberModel(memberModel);
                dimInfoList.add(dimInfoObject);
            }
        } else {
            // Other sources take the model's dimension list in model order; getFilterDim decides
            // which dimensions survive and their page, hidden or row/column role.
            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId);
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelSelectId, modelType.getType());
            List<DimensionInfo> dimensionInfos = modelStrategyEx.getDim().getDimList();
            Map<String, RPTDimType> extendDim = getFilterDim(dimensionInfos, sourceFrom, pageDimStr, hiddenDimStr,
                    dimensionMap,extendModelValue);
            for (DimensionInfo v : dimensionInfos) {
                String shortNumber = v.getShortNumber();
                // A null or empty filter map keeps every dimension; a non-empty one keeps only the
                // short numbers it contains, each tagged with its mapped type.
                if (Objects.nonNull(extendDim) && !extendDim.isEmpty() && !extendDim.containsKey(shortNumber)) {
                    continue;
                }
                DimInfo dimInfoObject = new DimInfo();
                Long dimId = v.getId();
                dimInfoObject.setId(dimId);
                dimInfoObject.setDimId(String.valueOf(dimId));
                String dimName = v.getName();
                dimInfoObject.setName(dimName);
                String number = v.getNumber();
                dimInfoObject.setNumber(number);
                dimInfoObject.setShortNumber(shortNumber);
                String entityNumber = v.getEntityName();
                dimInfoObject.setMemberModel(entityNumber);
                if (Objects.nonNull(extendDim) && extendDim.containsKey(shortNumber)) {
                    dimInfoObject.setRptDimType(extendDim.get(shortNumber));
                }
                dimInfoList.add(dimInfoObject);
            }
        }
        return dimInfoList;
    }

    public static Map<String, RPTDimType> getFilterDim(List<DimensionInfo> dimensionInfos, String sourceFrom,
                                              String pageDimStr, String hiddenDimStr, String dimensionMapStr,String extendModelValue) {
        // 关联拓展模型的模板
        if (StringUtils.isNotBlank(extendModelValue) && DataSrcTypeEnum.CM_TEMPLATE.getType().equals(sourceFrom)) {
            // Handles a template tied to an extension model. The five default dimensions start as
            // page dimensions. The extension's dimensions are then classified with priority
            // default, page, hidden, row/column. Page or hidden dimensions outside the extension's
            // set are dropped.
            Map<String, RPTDimType> returnMap = defaultShortNumber.stream()
                    .collect(Collectors.toMap(dim -> dim, dim -> RPTDimType.PAGE,(a1,a2)->a1));
            // 页面维
            Set<String> pageDimSet = Sets.newHashSetWithExpectedSize(8);
            // Maps dimension number to short number, since the template JSON names dimensions by
            // number; duplicate numbers make toMap throw, and a number missing from the model maps
            // to null.
            Map<String, String> collect = dimensionInfos.stream()
                    .collect(Collectors.toMap(t -> t.getNumber(), t -> t.getShortNumber()));
            if (StringUtils.isNotBlank(pageDimStr)) {
               Map<String, List<Map<String, Object>>> pageDim = SerializationUtils.fromJsonString(pageDimStr,
                        Map.class);
                // pageDimStr is a JSON object whose keys are dimension numbers; only the keys are
                // used.
                pageDim.keySet().forEach(key -> pageDimSet.add(collect.get(key)));
            }
            // 隐藏维
            Set<String> hiddenDimSet = Sets.newHashSetWithExpectedSize(8);
            if (StringUtils.isNotBlank(hiddenDimStr)) {
               List<Map<String, Object>> hidden = SerializationUtils.fromJsonString(hiddenDimStr, List.class);
                Set<String> hiddenDimsSet = hidden.stream().map(member -> (String) member.get("dimNumber"))
                        .collect(Collectors.toSet());
                // hiddenDimStr is a JSON array of objects with a "dimNumber"; hidden dimensions
                // already present as defaults are skipped.
                hiddenDimsSet.stream().forEach(dim -> {
                    if (returnMap.containsKey(collect.get(dim))) {
                        return;
                    }
                    hiddenDimSet.add(collect.get(dim));
                });
            }
            // Long.valueOf throws NumberFormatException on a non-numeric extension value, here and
            // in the branch below.
            Long extendId = Long.valueOf(extendModelValue);
            //只展示拓展模型点方案引用的维度
            Set<String> extendDimSet = DatasetCheckUtil.getOtherExtendsDims(extendId);
            for (String dim : extendDimSet) {
                if (returnMap.containsKey(dim)) {
                    continue;
                }
                if (pageDimSet.contains(dim)) {
                    returnMap.put(dim, RPTDimType.PAGE);
                    continue;
                }
                if (hiddenDimSet.contains(dim)) {
                    returnMap.put(dim, RPTDimType.HIDDEN);
                    continue;
                }
                returnMap.put(dim, RPTDimType.ROWCOL);
            }
            //拓展模型的话，即使方案没有维度，也需要展示组织/年/期间/情景/货币/流程/审计维
           if(LongUtil.isvalidLong(extendId)){
               for (String shortNumber : extendDefaultShortNumber) {
                   if (returnMap.containsKey(shortNumber)) {
                       continue;
                   }
                   returnMap.put(shortNumber, RPTDimType.PAGE);
               }
           }
            return returnMap;
        }  else if (StringUtils.isNotBlank(extendModelValue)) {
            // Handles a non-template with an extension model: exactly the extension's dimensions
            // are kept, all typed None, and duplicates collapse to one entry.
            Long extendId = Long.valueOf(extendModelValue);
            return DatasetCheckUtil.getExtendsDims(extendId).stream()
                    .collect(Collectors.toMap(dim -> dim, dim -> RPTDimType.None,(a1,a2)->a1));
        } else if (!DataSrcTypeEnum.CM_TEMPLATE.getType().equals(sourceFrom)) {
            // With no extension and no template, the empty map makes getDimInfo keep every
            // dimension.
            return Collections.emptyMap();
        }
        // 包含维度
        Map<String, RPTDimType> returnMap = Sets.newHashSet(defaultShortNumber).stream()
            .collect(Collectors.toMap(dim -> dim, dim -> RPTDimType.PAGE,(a1,a2)->a1));
        // Handles a template without an extension: defaults first as page, then page dimensions
        // overwriting, then hidden and row/column ones only if still absent, so page beats hidden
        // and hidden beats row/column. Example: page key D1, hidden D1 and D2, and columns D2 and
        // D3 give D1 page, D2 hidden and D3 row/column, each keyed by its short number.
        Map<String, String> collect = dimensionInfos.stream()
            .collect(Collectors.toMap(t -> t.getNumber(), t -> t.getShortNumber()));
        if (StringUtils.isNotBlank(pageDimStr)) {
           Map<String, List<Map<String, Object>>> pageDim = SerializationUtils.fromJsonString(pageDimStr, Map.class);
            pageDim.keySet().forEach(key -> {
                RPTDimType type = returnMap.put(collect.get(key), RPTDimType.PAGE);
            });
        }
        if (StringUtils.isNotBlank(hiddenDimStr)) {
           List<Map<String, Object>> hidden = SerializationUtils.fromJsonString(hiddenDimStr, List.class);
            Set<String> hiddenDimsSet = hidden.stream().map(member -> (String) member.get("dimNumber"))
                .collect(Collectors.toSet());
            hiddenDimsSet.stream().forEach(dim -> {
                if (returnMap.containsKey(collect.get(dim))) {
                    return;
                }
                returnMap.put(collect.get(dim), RPTDimType.HIDDEN);
            });
        }
        // dimensionMapStr is a JSON object with optional "col" and "row" arrays whose entries name
        // the dimension under "number"; both lists are merged before classification.
        if (StringUtils.isNotBlank(dimensionMapStr)) {
           Map<String, List<Map<String, Object>>> dimensionMap = SerializationUtils.fromJsonString(dimensionMapStr,
                Map.class);
            List<Map<String, Object>> colList = dimensionMap.get("col");
            List<Map<String, Object>> rowList = dimensionMap.get("row");
            List<Map<String, Object>> dimensionList = Lists.newArrayListWithExpectedSize(8);
            if (Objects.nonNull(colList)) {
                dimensionList.addAll(colList);
            }
            if (Objects.nonNull(rowList)) {
                dimensionList.addAll(rowList);
            }
            Set<String> dimensionDim = dimensionList.stream().map(member -> (String) member.get("number"))
                .collect(Collectors.toSet());
            dimensionDim.stream().forEach(dim -> {
                if (returnMap.containsKey(collect.get(dim))) {
                    return;
                }
                returnMap.put(collect.get(dim), RPTDimType.ROWCOL);
            });
        }
        return returnMap;
    }

    /**
     * Eb处理成员
     *
     * @param dcs 数据库查询获取的成员
     * @param dimension 维度id
     */
    public static List<Map<String, Object>> getMemberList(List<EbMember> dcs, Long dimension) {
        // EB members are keyed by number: both "id" and "number" hold the member number, and
        // "dimension" holds the given dimension id as text. Null or empty input gives a new empty
        // list.
        if (dcs == null || dcs.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> menberList = Lists.newArrayListWithExpectedSize(7);
        for (EbMember task : dcs) {
            Map<String, Object> memberMap = Maps.newHashMapWithExpectedSize(7);
            memberMap.put("id", task.getNumber());
            memberMap.put("number", task.getNumber());
            memberMap.put("name", task.getName());
            memberMap.put("dimension", String.valueOf(dimension));
            menberList.add(memberMap);
        }
        return menberList;
    }

    /**
     * 非EB处理成员
     *
     * @param dcs 成员
     * @param dimension 所属维度
     */
    public static List<Map<String, Object>> getMemberList(DynamicObject[] dcs, Long dimension) {
        // Non-EB members keep the database id as text plus dseq. "dimension" is the id passed in,
        // which for source-entity lookups is the entity dimension's id.
        if(dcs == null || dcs.length == 0){
            return new ArrayList<>();
        }
        List<Map<String, Object>> menberList = Lists.newArrayListWithExpectedSize(7);
        for(DynamicObject task:dcs){
            Map<String,Object> memberMap = Maps.newHashMapWithExpectedSize(7);
            memberMap.put("id",task.get("id").toString());
            memberMap.put("number",task.getString("number"));
            memberMap.put("name",task.getString("name"));
            memberMap.put(DSEQ,task.getString(DSEQ));
            memberMap.put("dimension", String.valueOf(dimension));
            menberList.add(memberMap);
        }
        return menberList;
    }

    public static DynamicObject[] getPresetMemberDoc(Long modelId, Long dimension, String entityName, String search, IFormView view, int page, int size) {
        // Loads one page of the dimension's members that are not disabled, ordered by long number
        // and then dseq. The optional search matches name or number as a substring through like,
        // so "%" or "_" in the search text act as wildcards.
        String orderBys = "longnumber asc,dseq asc";
        String selectFields = "id,name,number,parent,storagetype,longnumber,isleaf,level,dseq";
        QFilter filter_model = new QFilter("dimension", "=", dimension);
        filter_model.and("status", "!=", OrgStoreStatusEnum.DISABLE.getValue());
        if (!StringUtils.isBlank(search)) {
            QFilter filter2 = new QFilter("name", "like", "%" + search + "%").or("number", "like",
                    "%" + search + "%");
            filter_model.and(filter2);
        }
        // Removes the relative year and period members for those member entities; the filter is
        // extended in place.
        filterFyAndPeriod(filter_model, entityName);
        // 审计维排除ADJE、CWP、手工分录和自动分录成员
        if ("bcm_audittrialmembertree".equals(entityName) && AppUtil.isEpmAppId(ModelUtil.queryApp(view).getAppnum())) {
            filter_model.and("number", "not in", Arrays.asList("ADJE", "CWP", "ManualJournal", "AutoJournal"));
        }
        // For the entity tree inside an EPM app, offset-entry entities are excluded and the offset
        // flag is added to the selected fields.
        if ("bcm_entitymembertree".equals(entityName) && AppUtil.isEpmAppId(view.getFormShowParameter().getAppId())) {
            selectFields+=",entitypart.isoffsetentry";
            filter_model.and("entitypart.isoffsetentry","=",false);
        }

        // Members are limited by the permission filter built for this model and dimension; a null
        // entity name skips this step.
        if (entityName != null) {
            BcmPermService bcmPermService = new BcmPermService(modelId, dimension);
            QFilter filter2 = bcmPermService.getPermQFilter("id");
            filter_model.and(filter2);
        }
        QFilter[] filters = new QFilter[]{filter_model};
        // page and size go straight to the loader, so the caller's page index and page size decide
        // which slice comes back.
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBys, page, size);
    }


    /**
     * 获取成员
     *
     * @param view 当前报表插件
     * @param dataSrcType 数据来源类型
     * @param modelId 模型id
     * @param dimId 维度
     * @param ebDataSet 数据集编码
     * @param number 维度编码
     * @param entityName 维度实体编码
     * @param search 搜索值
     * @param page 当前页码
     * @param pageSize 查询数量
     * @return 成员数据
     */
    public static List<Map<String, Object>> getMemberData(IFormView view, String dataSrcType, Long modelId,
            Long dimId, String ebDataSet, String number, String entityName, String search, int page, int pageSize) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> memberList = null;
        // Returns an empty list when the model or dimension id is null. A negative page becomes 0,
        // and a non-positive page size becomes 100.
        if (modelId == null || dimId == null) {
            return result;
        }
        if (page < 0) {
            page = 0;
        }
        if (pageSize <= 0) {
            pageSize = 100;
        }
        Map<String, List<Map<String, String>>> dimDefaultMap = new HashMap<>();
        List<Map<String, String>> checkMember = dimDefaultMap.get(dimId.toString());
        Set<String> memberNumber = Sets.newHashSetWithExpectedSize(16);
        if (CollectionUtils.isNotEmpty(checkMember)) {
            memberNumber = checkMember.stream().map(c -> c.get("number"))
                    .collect(Collectors.toSet());
        }
        // EB members come from the EB service with the VALUE_50 range, with the dimension number
        // passed as both dimension and member. Search is applied afterwards in memory as a
        // substring test on name or number, and page and pageSize are not used on this path.
        if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            //eb模型
            DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB)
                    .getModel(modelId);
            List<EbMember> member = EbServiceHelper.getMember(model.getString(SHOWNUMBER),
                    ebDataSet, number, number, RangeEnum.VALUE_50);
            memberList = getMemberList(member, dimId);
            if (!StringUtils.isBlank(search)) {
                memberList = memberList.stream()
                        .filter(x -> x.get("name").toString().contains(search)
                                || x.get("number").toString().contains(search))
                        .collect(Collectors.toList());
            }
            if (CollectionUtils.isNotEmpty(memberNumber)) {
                List<Map<String, Object>> collect = memberList.stream().collect(Collectors.toList());
                result.addAll(collect);
            } else {
                result.addAll(memberList);
            }
        } else {
            // The "SE" pseudo-dimension is served from the CM model's entity dimension, whose id
            // and member entity replace the incoming ones before loading.
            if (EXT_SE.equals(entityName)) {
                DimInfo dimInfo = conVertSE(modelId);
                dimId = Long.parseLong(dimInfo.getDimId());
                entityName = dimInfo.getMemberModel();
            }
            DynamicObject[] dcs = getPresetMemberDoc(modelId, dimId, entityName, search, view, page, pageSize);
            memberList = getMemberList(dcs, dimId);
            result.addAll(memberList);
        }
        return result;
    }

    public static DimInfo conVertSE(Long modelId) {
        // Finds the dimension with short number "E" in the CM view of the model and copies its id
        // and member entity; an empty dimension list returns a DimInfo with nothing set.
        DimInfo dimInfo = new DimInfo();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType());
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
        if (!dimList.isEmpty()) {
            //获取组织维
            Optional<DimensionInfo> first = dimList.stream().filter(v -> "E".equals(v.getShortNumber())).findFirst();
            dimInfo.setDimId(String.valueOf(first.get().getId()));
            dimInfo.setMemberModel(first.get().getEntityName());
        }
        return dimInfo;
    }

    /**
     * 过滤财年期间
     *
     * @param filter 过滤条件
     * @param membermodel 维度实体
     */
    public static void filterFyAndPeriod(QFilter filter, String membermodel) {
        // 财年过滤
        if ("bcm_fymembertree".equals(membermodel)) {
            filter.and(new QFilter("number", "not in", new String[]{"LastYear", "CurrentYear"}));
        }
        // 期间过滤
        if ("bcm_periodmembertree".equals(membermodel)) {
            filter.and(new QFilter("number", "not in",
                    new String[]{"CurrentPeriod", "LastPeriod", "LastPeriodX"}));
        }
    }

    /**
     * 初始化获取各个维度和成员
     * key为维度简称，value为默认列表
     *
     * @param modelStrategyEx 模型策略
     * @param dimInfoList     维度编码List
     * @param modelType       模型来源
     * @return
     */
    public static Map<String, List<Map<String, String>>> initDimAndMember(ModelStrategyEx modelStrategyEx,
            List<DimInfo> dimInfoList, String modelType) {
        // Builds the default member map used to pre-fill the form. CM and RPT models get fixed
        // defaults for audit trail (ATTotal) and process (Rpt), both with range "self" and with
        // ids looked up in the model. The audit trail member is looked up for every model type.
        DimMemberAdapter dimMember = modelStrategyEx.getDimMember();
        DimMemberInfo ATMemberInfo = dimMember.findMemberByNumber("AuditTrail", "ATTotal");
        Map<String, List<Map<String, String>>> dimAndMember = Maps.newHashMap();
        if (ModelSourceEnum.CM.getType().equals(modelType) || ModelSourceEnum.RPT.getType().equals(modelType)) {
            //审计维
            List<Map<String, String>> ATMemberList = Lists.newArrayListWithExpectedSize(11);
            Map<String, String> ATMember = Maps.newHashMapWithExpectedSize(1);
            ATMember.put("shortNumber", DimTypesEnum.AUDITTRIAL.getShortNumber());
            ATMember.put("number", "ATTotal");
            ATMember.put(DSEQ, "1");
            ATMember.put(RANGENAME, RangeEnum.VALUE_10.getName());
            ATMember.put("dimnumber", "AuditTrail");
            ATMember.put("name",
                    ResManager.loadKDString("数据汇总", "DataSetDisplayPlugin_16", "epm-far-formplugin"));
            ATMember.put(RANGE, "self");
            String ATMemberId = String.valueOf(ATMemberInfo.getId());
            ATMember.put("id", ATMemberId);
            ATMember.put(LABEL, "ATTotal ATTotal");
            ATMember.put("dimension", "bcm_audittrialmembertree");
            ATMemberList.add(ATMember);
            //追加流程维
            List<Map<String, String>> BPMemberList = Lists.newArrayListWithExpectedSize(11);
            DimMemberInfo BPMemberInfo = dimMember.findMemberByNumber("Process", "Rpt");
            Map<String, String> BPMember = Maps.newHashMapWithExpectedSize(1);
            BPMember.put("shortNumber", DimTypesEnum.PROCESS.getShortNumber());
            BPMember.put("number", "Rpt");
            BPMember.put(DSEQ, "1");
            BPMember.put(RANGENAME, RangeEnum.VALUE_10.getName());
            BPMember.put("dimnumber", DimTypesEnum.PROCESS.getNumber());
            BPMember.put("name",
                ResManager.loadKDString("报表调整后", "DataSetDisplayPlugin_17", "epm-far-formplugin"));
            BPMember.put(RANGE, "self");
            String BPMemberId = String.valueOf(BPMemberInfo.getId());
            BPMember.put("id", BPMemberId);
            BPMember.put(LABEL, "Rpt Rpt");
            BPMember.put("dimension", "bcm_processmembertree");
            BPMemberList.add(BPMember);
            dimAndMember.put(DimTypesEnum.AUDITTRIAL.getShortNumber(), ATMemberList);
            dimAndMember.put(DimTypesEnum.PROCESS.getShortNumber(), BPMemberList);
        }
        // Every other dimension maps to this same empty list instance, so an add through one key
        // shows under all of them. EB models map all their dimensions, and model types other than
        // CM, RPT and EB get an empty map.
        List<Map<String, String>> memberList = Lists.newArrayListWithExpectedSize(11);
        dimInfoList.forEach(dim -> {
            String shorNumber = dim.getShortNumber();
            if (ModelSourceEnum.CM.getType().equals(modelType) || ModelSourceEnum.RPT.getType().equals(modelType)) {
                // 审计维和流程维都特殊处理了
                if (!DimTypesEnum.AUDITTRIAL.getShortNumber().equals(shorNumber) && !DimTypesEnum.PROCESS.getShortNumber()
                    .equals(shorNumber)) {
                    dimAndMember.put(shorNumber, memberList);
                }
            } else if (ModelSourceEnum.EB.getType().equals(modelType)) {
                dimAndMember.put(shorNumber, memberList);
            }
        });
        return dimAndMember;
    }

    /**
     * 构建自定义属性
     * @param showList
     * @param propertyVos
     */
    public static void buildPropertys( List<CheckTreeNodeInfo> showList,List<DatasetPropertyVo> propertyVos) {
        // Turns checked leaf nodes into column definitions. An id without "@" is a measure whose
        // id serves as both id and number, with the node text as name.
        for (CheckTreeNodeInfo checkTreeNodeInfo :showList) {
            if (!checkTreeNodeInfo.getId().contains(SPLITSYMBOL)) {
                DatasetPropertyVo vo = new DatasetPropertyVo();
                vo.setId(checkTreeNodeInfo.id);
                vo.setType(ColumnTypeEnum.MEASURE.getCode());
                vo.setName(checkTreeNodeInfo.text);
                vo.setNumber(checkTreeNodeInfo.id);
                propertyVos.add(vo);
                continue;
            }

            String checkNodeId = checkTreeNodeInfo.getId();
            if (checkNodeId.contains(SPLITSYMBOL)) {
                // Name and number node ids split into five parts, attribute ids into six, and the
                // test on index 2 tells the layouts apart. "100@Label@name@Entity@c" gives number
                // "name", source "Entity" and type c; "100@7@Color@color@Entity@c" gives number
                // "color", source "Entity" and type c. A non-numeric type part makes
                // Integer.parseInt throw.
                String[] split = checkNodeId.split(SPLITSYMBOL);
                DatasetPropertyVo vo = new DatasetPropertyVo();
                vo.setId(checkTreeNodeInfo.id);
                String memberNameOrNum = split[2];
                if ("name".equals(memberNameOrNum) || "number".equals(memberNameOrNum)) {
                    vo.setType(Integer.parseInt(split[4]));
                    vo.setSource(split[3]);
                    vo.setNumber(split[2]);
                } else {
                    vo.setNumber(split[3]);
                    vo.setSource(split[4]);
                    vo.setType(Integer.parseInt(split[5]));
                }
                if (Objects.equals(vo.getType(), Integer.valueOf(ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode()))) {
                    vo.setName(checkTreeNodeInfo.text.split("-")[1]);
                }else {
                    vo.setName(checkTreeNodeInfo.text);
                }
                vo.setName(checkTreeNodeInfo.text);
                propertyVos.add(vo);
            }
        }
    }

    public static Map<String, List<Map<String, Object>>> conversionTreeData(List<CheckTreeNodeInfo> select) {
        // Groups checked nodes by dimension for the front end, producing {dimList:[{dimId,
        // input}]}, with groups kept in order of first appearance.
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(7);
        // 父节点或没有父节点的节点，取自身ID作为分组键
        List<CheckTreeNodeInfo> collect = select.stream().map(c -> {
            // Parent nodes and nodes whose parentid is empty have their parentid overwritten with
            // their own id, which changes the caller's objects. A dimension node and its children
            // thus share one group key, and a root-level measure node forms a group of its own.
            boolean isParent = c.isParent();
            if (isParent || "".equals(c.getParentid())) {
                c.setParentid(c.getId());
            }
            return c;
        }).collect(Collectors.toList());

        // Each group gets its own list of columns as its "input".

        Map<Object, List<CheckTreeNodeInfo>> groupbyMap = collect.stream()
                .collect(Collectors.groupingBy(c -> c.getParentid(), LinkedHashMap::new, Collectors.toList()));
        for (Map.Entry<Object, List<CheckTreeNodeInfo>> entry : groupbyMap.entrySet()) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
            String dimId = entry.getKey().toString();
            map.put(DIMID, dimId);
            List<CheckTreeNodeInfo> value = entry.getValue();
            // Parent nodes only supply the group key; a group holding only a parent node gets a
            // map with dimId but no "input".
            List<CheckTreeNodeInfo> showList = value.stream().filter(c -> !c.isParent()).collect(Collectors.toList());

            if (showList.size() > 0) {
                List<DatasetPropertyVo> propertyVos = Lists.newArrayListWithExpectedSize(16);
                buildPropertys(showList, propertyVos);
                map.put("input", propertyVos);
            }
            list.add(map);
        }
        result.put(DIMLIST, list);
        return result;
    }

    /**
     * 选择提数维度时,点击编辑获取维度数据
     *
     * @param dimId       维度id
     * @param dataSrcType 数据来源
     * @param modelId     模型ID
     * @param dataSet     数据集ID编码
     * @return 维度数据
     */
    public static DimInfo getDimInfo(Long dimId, String dataSrcType, Long modelId, Object dataSet) {
        // Looks up one dimension for editing and returns an empty DimInfo, not null, when none is
        // found. For EB, the row id becomes id while dimId is the id passed in.
        DimInfo ebDim = new DimInfo();
        if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            //编辑选择的维度数据
            DynamicObject dynamicObject = EBDimensionHelper.getEbDimInfoByModelIdAndDimId(modelId, dimId,
                    dataSet.toString());
            if (dynamicObject != null) {
                ebDim.setId(dynamicObject.getLong("id"));
                ebDim.setDimId(String.valueOf(dimId));
                ebDim.setName(dynamicObject.getString("name"));
                ebDim.setNumber(dynamicObject.getString("number"));
                ebDim.setShortNumber(dynamicObject.getString("shortnumber"));
                ebDim.setMemberModel(dynamicObject.getString("membermodel"));
            }
        } else {
            //编辑选择的维度数据
            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, modelId);
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, modelType.getType());
            List<DimensionInfo> dimensionInfos = modelStrategyEx.getDim().getDimList();
            DimensionInfo dimensionInfo = DimensionUtils.getDimById(dimensionInfos, dimId);
            if (dimensionInfo != null) {
                ebDim.setId(dimensionInfo.getId());
                ebDim.setDimId(String.valueOf(dimensionInfo.getId()));
                ebDim.setName(dimensionInfo.getName());
                ebDim.setNumber(dimensionInfo.getNumber());
                ebDim.setShortNumber(dimensionInfo.getShortNumber());
                ebDim.setMemberModel(dimensionInfo.getEntityName());
            }
        }
        return ebDim;
    }

    /**
     * BCM初始化参数
     *
     * @param extSelects        扩展维选择值 key编码 v名称
     * @param selectDimInfoList 参数维度维度
     * @param modelSelectId     模型ID
     * @param ebDataSet         EB数据集编码
     * @param dataSrcType       数据来源
     * @param dimAndMember      默认参数List数据
     * @return 参数维度
     */
    public static List<Map<String, Object>> setDataInit(IFormView view, Map<String, String> extSelects,
                                                        List<DimInfo> selectDimInfoList, Long modelSelectId, String ebDataSet, String dataSrcType,
                                                        Map<String, List<Map<String, String>>> dimAndMember, DatasetDto dataSetDto) {
        //参数维度维度 默认数据处理
        Map<String, List<DatasetPropertyVo>> columns = Maps.newHashMapWithExpectedSize(16);
        // Saved columns are grouped by source, which is the dimension number for dimension columns
        // and "extend" for extension columns, so each dimension gets back its own columns.
        if (StringUtils.isNotBlank(dataSetDto.getData())) {
            DatasetDataVo datasetDataVo = JSON.parseObject(dataSetDto.getData(),
                    new TypeReference<DatasetDataVo>() {});
            if (CollectionUtils.isNotEmpty(datasetDataVo.getColumns())) {
                columns.putAll(
                        datasetDataVo.getColumns().stream().collect(Collectors.groupingBy(DatasetPropertyVo::getSource)));
            }
        }

        List<Map<String, Object>> dimList = Lists.newArrayListWithExpectedSize(11);
        // For each dimension, the response holds the DimInfo, its saved columns as "input", the
        // first 100 members with no search, the range options and the default members.
        selectDimInfoList.forEach(dim -> {
            Map<String, Object> responseData = Maps.newHashMapWithExpectedSize(6);
            Long dimId = dim.getId();
            responseData.put("dimInfo", dim);
            //自定义属性
            responseData.put("input", columns.get(dim.getNumber()));
            String dimNumber = dim.getNumber();
            String memberModel = dim.getMemberModel();
            List<Map<String, Object>> memberData = getMemberData(view, dataSrcType, modelSelectId, dimId, ebDataSet, dimNumber,
                    memberModel, "", 0, 100);
            responseData.put("member", memberData);
            responseData.put(RANGE, getRangeData(dataSrcType));
            String shortNumber = dim.getShortNumber();
            // 默认成员
            List<Map<String, String>> memeberList = dimAndMember.get(shortNumber);
            // dimAndMember must hold every selected dimension's short number, as initDimAndMember
            // provides; current-member variables are dropped from the defaults.
            responseData.put("default",
                    memeberList.stream().filter(t -> !DatasetSpecialVarHelper.isEqualsCurVar(t.get("number")))
                            .collect(Collectors.toList()));
            dimList.add(responseData);
        });
        // 处理拓展数据 有关联拓展模型的数据维度
        if (LongUtil.isvalidLong(dataSetDto.getExtendsModelId())) {
            // When the dataset references a valid extension model, an "extend" pseudo-dimension is
            // appended; if no extension value is stored, the method returns before adding it.
            Map<String, Object> responseData = Maps.newHashMapWithExpectedSize(6);
            DimInfo dimInfo = new DimInfo();
            dimInfo.setNumber(EXTEND);
            dimInfo.setName(
                    ResManager.loadKDString("拓展维", "DataSetDisplayPlugin_2", "epm-far-formplugin"));
            responseData.put("dimInfo", dimInfo);
            // 拓展数据里显示拓展模型的拓展属性数据
            String extendValue = dataSetDto.getValue();
            if (StringUtils.isBlank(extendValue)) {
                return dimList;
            }
            // The saved extension columns list is appended to in place, so saved columns keep
            // their place and new ones follow.
            List<DatasetPropertyVo> propertyVos = columns.get(EXTEND);
            HashSet<String> extendsMember = Sets.newHashSetWithExpectedSize(16);
            if (CollectionUtils.isNotEmpty(propertyVos)) {
                extendsMember.addAll(
                        propertyVos.stream().map(DatasetPropertyVo::getNumber).collect(Collectors.toList()));
            } else {
                propertyVos = Lists.newArrayListWithExpectedSize(16);
            }
            // Each comma-separated extension number not already saved becomes a measure column
            // named from extSelects; the name stays null when extSelects is null or lacks the
            // number.
            for (String s : extendValue.split(",")) {
                if (!extendsMember.contains(s)) {
                    DatasetPropertyVo propertyVo = new DatasetPropertyVo();
                    propertyVo.setId(s);
                    propertyVo.setNumber(s);
                    propertyVo.setType(ColumnTypeEnum.MEASURE.getCode());
                    propertyVo.setSource(EXTEND);
                    if (Objects.nonNull(extSelects)) {
                        propertyVo.setName(extSelects.get(s));
                    }
                    propertyVos.add(propertyVo);
                }
            }
            responseData.put("input", propertyVos);
            dimList.add(responseData);
        }
        return dimList;
    }

    public static void setDataVo(DatasetDto datasetDto, String eventArgs) {
        // Reads the "custom" JSON array of columns from the event arguments and rebuilds the
        // dataset data around them, replacing whatever data the DTO held before.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        List<DatasetPropertyVo> datas = JSON.parseObject(jsonObject.getString("custom"),
                new TypeReference<List<DatasetPropertyVo>>() {});
        // Any column whose source is "SourceEntity" turns the source-organisation flag on; this
        // method never turns it off.
        List<DatasetPropertyVo> collect = datas.stream().filter(v -> "SourceEntity".equals(v.getSource())).collect(Collectors.toList());
        if (!collect.isEmpty()) {
            datasetDto.setHasSourceOrg(true);
        }
        // Metadata, voucher and template details are copied from the DTO's own fields, so those
        // must be set on the DTO before this call.
        DatasetDataVo datasetDataVo = new DatasetDataVo();
        datasetDataVo.setColumns(datas);
        Long metadataId = datasetDto.getMetadataId();
        String metadataType = datasetDto.getMetadataType();
        DatasetMetadataVo datasetMetadataVo = new DatasetMetadataVo();
        datasetMetadataVo.setMetadataId(metadataId);
        datasetMetadataVo.setMetadataType(metadataType);
        datasetDataVo.setMetadata(datasetMetadataVo);

        DatasetVoucherVo datasetVoucherVo = new DatasetVoucherVo();
        datasetVoucherVo.setId(datasetDto.getVoucherId());
        datasetVoucherVo.setVoucherNumber(datasetDto.getVoucherNumber());
        datasetVoucherVo.setVoucherType(datasetDto.getVoucherType());
        datasetDataVo.setDatasetVoucherVo(datasetVoucherVo);
        DatasetTemplateVo templateVo = new DatasetTemplateVo();
        templateVo.setTemplateId(datasetDto.getTemplateId());
        templateVo.setArea(datasetDto.getArea());
        datasetDataVo.setTemplate(templateVo);
        datasetDto.setData(JSON.toJSONString(datasetDataVo));
    }

    public static boolean isCMTemplate(IDataModel model) {
        // Reads the same field keys as SOURCEFROM and TYPESELECT. Returns true only for a
        // consolidation-model source whose type selection equals the template index.
        String dataSrcType = (String) model.getValue("sourcefrom");
        return Objects.equals(dataSrcType, DataSrcTypeEnum.MERGE_MODEL.getType())
                && DatasetModelTypeEnum.TEMPLATE.getIndex().equals(model.getValue("typeselect"));
    }
}
