/*
 * Imports dataset definitions into the model named by the import option BcmModelId, writing a
 * header in fidm_dataset and one detail row in fidm_dataset_single per file row. setContext loads
 * the target model, and beforeSave calls initData, which caches the models the user may use, the
 * source models named in the file and the existing detail rows keyed by dataset number.
 * validateBillData turns each row into a DatasetDto and rejects it on the first failed rule.
 * batchInsertDBOpt creates new headers, details and variables, while batchUpdateDBOpt rewrites
 * existing details, replaces their variables and restamps the headers. recordMap stays null until
 * initData runs, so getDbOld and buildDataSet need beforeSave to have run first.
 */
package kd.epm.far.formplugin.common.dataset;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetCheckUtil;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetDimService;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.far.calculate.CalculateHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.helper.ImportHelper;
import kd.epm.far.formplugin.common.imp.AbsCommonImport;
import kd.epm.far.formplugin.common.imp.ImportOperateType;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 数据集导入
 */
public class DataSetImportPlugin extends AbsCommonImport {


    /**
     * Target model, loaded once in setContext; every new header is attached to its id, and a
     * CURRENT_MODEL source row must name its number.
     */
    private DynamicObject model;
    /**
     * Maps a source model number to its id and its data source type (MERGE_MODEL or RPT_MODEL);
     * filled by initData and read when rows are checked and written.
     */
    private Map<String, Pair<Long, String>> bcmModelMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * key : 数据集编码
     * value : 数据集记录
     */
    private Map<String, DynamicObject> recordMap;
    /**
     * Numbers of rows that passed validation; a later row with the same number is reported as a
     * duplicate. It is never cleared within this plugin instance.
     */
    private Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);
    /**
     * Ids of the models the current user may use; a row whose source model id is missing from this
     * set fails with a permission error.
     */
    private Set<Long> bcmAdminModels = Sets.newHashSetWithExpectedSize(16);
    /**
     * Cache of extension model tuples per data source id, filled by buildDataSet. In each tuple,
     * p1 is matched against the extension number and p3 is parsed as the extension id.
     */
    private Map<Long, List<Tuple<String, String, String>>> extendsModel = Maps.newHashMapWithExpectedSize(16);
    private DatasetDimService fidmDimService = new DatasetDimService();
    /**
     * Read once when the plugin is created; it is stamped as creator and modifier on every
     * inserted header.
     */
    private Long userId = RequestContext.get().getCurrUserId();


    /**
     * Sets entityName to the detail entity, which initData later uses to load existing rows with
     * all of their fields.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext requestContext, ImportContext context, List<String> errorLogHeadField) {
        super.setContext(requestContext, context, errorLogHeadField);
        model = DatasetDataReader.getModel(LongUtil.toLong(context.getOption().get("BcmModelId")));
        this.entityName = "fidm_dataset_single";
        return this;
    }

    /**
     * Fills the lookup caches for the whole batch before any row is validated or written.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        initData(billdatas);
    }

    /**
     * 初始化数据，加快导入速度
     */
    private void initData(List<ImportBillData> billData) {

        // Replaces the permission set on every batch instead of adding to it.
        bcmAdminModels = MemberPermHelper.getUserModelListByUser("");

        // When the target model is itself a bcm_model, it is registered under its own number, so
        // rows that name it need no query; its modeltype picks RPT_MODEL, and any other value
        // picks MERGE_MODEL.
        if (Objects.equals("bcm_model", model.getString("modelsourcetype"))) {
            String type = DataSrcTypeEnum.MERGE_MODEL.getType();
            if (Objects.equals(model.getString("modeltype"), DisModelTypeEnum.RPT.getType())) {
                type = DataSrcTypeEnum.RPT_MODEL.getType();
            }
            bcmModelMap.put(model.getString("number"), new Pair<>(model.getLong("id"), type));
        }
        Set<String> numbers = Sets.newHashSetWithExpectedSize(billData.size());
        for (ImportBillData billDatum : billData) {
            String dataSrcType = ImportHelper.getImportBillProp(billDatum, "datasrctype").toString();
            String dataSrcNumber = ImportHelper.getImportBillProp(billDatum, "datasrcnumber").toString();
            String number = ImportHelper.getImportBillProp(billDatum, "dataset.number").toString();
            numbers.add(number);
            // Only merge and report source numbers that are not yet cached are queried, so a
            // number shared by many rows costs one query. Rows of any other source type skip the
            // lookup.
            if ((!Objects.equals(DataSrcTypeEnum.MERGE_MODEL.getType(), dataSrcType)
                    && !Objects.equals(DataSrcTypeEnum.RPT_MODEL.getType(), dataSrcType))
                    || bcmModelMap.containsKey(dataSrcNumber)) {
                continue;
            }

            //按编码查询体系id和类型
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_model", "id,reporttype", new QFilter[]{new QFilter("shownumber", "=", dataSrcNumber)});
            if (Objects.nonNull(dy)) {
                String reporttype = dy.getString("reporttype");
                // A reporttype equal to the CM index means a merge model; every other value counts
                // as a report model.
                String type = ApplicationTypeEnum.CM.getOIndex().equals(reporttype) ? DataSrcTypeEnum.MERGE_MODEL.getType() : DataSrcTypeEnum.RPT_MODEL.getType();
                bcmModelMap.put(dataSrcNumber, new Pair<>(dy.getLong("id"), type));
            }

        }
        // Loads the existing detail rows for all numbers in the batch in one query, limited to the
        // target model.
        QFilter modelFilter = new QFilter("dataset.discmodel", "=", ctx.getOption().get("BcmModelId"));
        QFilter numberFilter = new QFilter("dataset.number", "in", numbers);
        DynamicObject[] load = BusinessDataServiceHelper.load(entityName, String.join(",", EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet()), new QFilter[]{modelFilter, numberFilter});
        // When several rows share a number, the first one loaded is kept.
        recordMap = Arrays.stream(load).collect(Collectors.toMap(dy -> dy.getString("dataset.number"), Function.identity(), (k1, k2) -> k1));
    }


    /**
     * Checks run in order: building the DTO, rejecting an existing number in NEW mode,
     * DatasetCheckUtil, a name match for existing numbers, and finally the duplicate check. A
     * KDBizException becomes the row's error message. Because the duplicate check comes last, a
     * failed row does not reserve its number.
     */
    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        DatasetDto datasetDto = new DatasetDto();

        try {
            // ignoreType is false here, so a row whose type differs from the stored record's type
            // is rejected.
            buildDataSet(bill, null, datasetDto, false);

            ImportOperateType importType = ImportHelper.getImportType(ctx);
            Optional<DynamicObject> dbOld = getDbOld(bill);
            if (dbOld.isPresent() && Objects.equals(importType, ImportOperateType.NEW)) {
                return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。", "DataAuthMainImport_13", "epm-far-formplugin"));
            }

            // The second argument tells the checker whether an extension model number was given.
            DatasetCheckUtil.valid(datasetDto, !StringUtils.isBlank(datasetDto.getExtendsModelNumber()));
            if (dbOld.isPresent() && !Objects.equals(importType, ImportOperateType.NEW)) {
                if (!Objects.equals(dbOld.get().getString("dataset.name"), datasetDto.getName())) {
                    return Optional.of(ResManager.loadKDString("编码与名称不匹配。", "DataSetImportPlugin_7", "epm-far-formplugin"));
                }
            }
        } catch (KDBizException e) {
            return Optional.of(e.getMessage());
        }

        // Set.add returns false for a number already accepted, so only the first valid occurrence
        // passes.
        if (!repeatKeys.add(datasetDto.getNumber())) {
            return Optional.of(ResManager.loadKDString("当前记录在文件中重复。", "DataAuthMainImport_17", "epm-far-formplugin"));
        }
        return Optional.empty();
    }

    /**
     * 构建数据集
     */
    private void buildDataSet(ImportBillData bill, Long id, DatasetDto datasetDto, boolean ignoreType) {

        if (id != null) {
            datasetDto.setId(id);
        }
        datasetDto.setDiscmodelId(model.getLong("id"));
        datasetDto.setNumber(ImportHelper.getImportBillProp(bill, "dataset.number").toString());

        DatasetServiceHelper.checkDatasetNumberFormat(datasetDto.getNumber());

        // 根据名称取数据集类型
        String srcType = DataSetTypeEnum.getTypeByName(ImportHelper.getImportBillProp(bill, "dataset.type").toString());
        datasetDto.setType(srcType);

        DynamicObject dynamicObject = recordMap.get(datasetDto.getNumber());
        if (Objects.nonNull(dynamicObject) && !ignoreType && !Objects.equals(dynamicObject.getString("dataset.type"), datasetDto.getType())) {
            throw new KDBizException(ResManager.loadKDString("数据集类型更新失败。", "DataSetImportPlugin_6", "epm-far-formplugin"));
        }

        datasetDto.setName(ImportHelper.getImportBillProp(bill, "dataset.name"));
        datasetDto.setDataSrcType(ImportHelper.getImportBillProp(bill, "datasrctype").toString());
        datasetDto.setDataSrcNumber(ImportHelper.getImportBillProp(bill, "datasrcnumber").toString());


        // For a CURRENT_MODEL source, the source number must equal the target model's number, and
        // the target model's id becomes the source id.
        if (Objects.equals(DataSrcTypeEnum.CURRENT_MODEL.getType(), datasetDto.getDataSrcType())) {
            if (!Objects.equals(model.getString("number"), datasetDto.getDataSrcNumber())) {
                throw new KDBizException(ResManager.loadKDString("来源编码和数据来源类型不匹配，请修改后重新导入。", "DataSetImportPlugin_3", "epm-far-formplugin"));
            }
            datasetDto.setDataSrcId(model.getLong("id"));
        }

        // The lookup is by number only, whatever the source type, so the permission check below
        // also applies to a current-model row when the target model is cached as a bcm_model.
        Pair<Long, String> pair = bcmModelMap.get(datasetDto.getDataSrcNumber());

        if (DataSrcTypeEnum.getBcmModelType().contains(datasetDto.getDataSrcType())) {
            if (Objects.isNull(pair)) {
                throw new KDBizException(String.format(ResManager.loadKDString("未查询到\"%s\"体系。", "DataSetImportPlugin_4", "epm-far-formplugin"),datasetDto.getDataSrcNumber()));
            }
            //组件类型按合并体系校验
            String type = Objects.equals(datasetDto.getDataSrcType(), DataSrcTypeEnum.COMPONENT.getType()) ? DataSrcTypeEnum.MERGE_MODEL.getType() : datasetDto.getDataSrcType();
            if (!pair.p2.equals(type)) {
                throw new KDBizException(ResManager.loadKDString("来源编码和数据来源类型不匹配，请修改后重新导入。", "DataSetImportPlugin_3", "epm-far-formplugin"));
            }
        }

        if (Objects.nonNull(pair)) {
            // Source ids come from bcmModelMap, so a model found by number but not usable by the
            // user stops the row here.
            if (!bcmAdminModels.contains(pair.p1)) {
                throw new KDBizException(String.format(ResManager.loadKDString("没有\"%s\"体系使用权导入失败。", "DataSetImportPlugin_5", "epm-far-formplugin"),datasetDto.getDataSrcNumber()));
            }
            datasetDto.setDataSrcId(pair.p1);
        }

        // 取扩展模型
        String extendsmodelnumber = ImportHelper.getImportBillProp(bill, "extendsmodelnumber").toString();
        // Extension tuples are fetched once per source id and cached. When no tuple matches the
        // number, extendsModelId stays unset and the measure check below is skipped.
        if (StringUtils.isNotBlank(extendsmodelnumber)) {
            datasetDto.setExtendsModelNumber(extendsmodelnumber);
            List<Tuple<String, String, String>> tuples;
            if (extendsModel.containsKey(datasetDto.getDataSrcId())) {
                tuples = extendsModel.get(datasetDto.getDataSrcId());
            } else {
                tuples = fidmDimService.getExtendsModel(datasetDto.getDataSrcType(), datasetDto.getDataSrcId());
                extendsModel.put(datasetDto.getDataSrcId(), tuples);
            }
            Optional<Tuple<String, String, String>> any = tuples.stream().filter(t -> Objects.equals(t.p1, extendsmodelnumber)).findAny();
            any.ifPresent(tuple -> datasetDto.setExtendsModelId(Long.valueOf(tuple.p3)));

        }

        datasetDto.setExpression(ImportHelper.getImportBillProp(bill, "expression").toString());
        datasetDto.setValue(ImportHelper.getImportBillProp(bill, "value").toString());

        if (Objects.nonNull(datasetDto.getExtendsModelId())) {
            Map<String, String> extSelects = fidmDimService.getExtendsFields(datasetDto.getDataSrcType(), datasetDto.getDataSrcId(), datasetDto.getExtendsModelId(), "");
            // Example: the value "a,b" needs both a and b to be field keys of the extension model.
            String[] split = datasetDto.getValue().split(",");
            if (!extSelects.keySet().containsAll(Arrays.stream(split).collect(Collectors.toSet()))) {
                throw new KDBizException(ResManager.loadKDString("度量值必须为当前拓展模型下的成员。", "DataSetImportPlugin_2", "epm-far-formplugin"));
            }
        }

        datasetDto.setDefValue(ImportHelper.getImportBillProp(bill, "defvalue").toString());
        datasetDto.setGroupBy(ImportHelper.getImportBillProp(bill, "groupby").toString());
        datasetDto.setOrderBy(ImportHelper.getImportBillProp(bill, "orderby").toString());
        datasetDto.setAsc(ImportHelper.getImportBillProp(bill, "asc").toString());
        String top = ImportHelper.getImportBillProp(bill, "top").toString();
        // A blank top means 0; any other value must pass isPositiveInteger before it is parsed.
        if (StringUtils.isBlank(top)) {
            datasetDto.setTop(0);
        } else if (!CalculateHelper.isPositiveInteger(top, true)) {
            throw new KDBizException(ResManager.loadKDString("“前几数据”必须是正整数。", "DataSetImportPlugin_1", "epm-far-formplugin"));
        } else {
            datasetDto.setTop(Integer.parseInt(top));
        }

        datasetDto.setDimNum(ImportHelper.getImportBillProp(bill, "dimnum").toString());
        String membernum = ImportHelper.getImportBillProp(bill, "membernum").toString();
        if (StringUtils.isNotBlank(membernum)) {
            datasetDto.setMemberNum(membernum);
        }

        datasetDto.setStyle(DatasetStyleEnum.QUERY.getType());
    }


    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        String number = ImportHelper.getImportBillProp(rowData, "dataset.number").toString();
        DynamicObject dynamicObject = recordMap.get(number);
        return Optional.ofNullable(dynamicObject);
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        return new DynamicObject[0];
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        List<DynamicObject> dys = Lists.newArrayListWithExpectedSize(billDataList.size());
        for (ImportBillData bill : billDataList) {

            Optional<DynamicObject> dbOld = getDbOld(bill);
            if (!dbOld.isPresent()) {
                continue;
            }
            DynamicObject dataSet = dbOld.get();
            // Passes the stored type, so the imported type cannot change which fields are written.
            buildDatasetDsDym(dys, bill, dataSet, dataSet.getLong("dataset.id"), dataSet.getString("dataset.type"));

            //删除原有的变量设置
            long datasetId = dataSet.getLong("dataset");
            DeleteServiceHelper.delete("fidm_dataset_variable", new QFilter[]{new QFilter("dataset", "=", datasetId)});

            DatasetDto datasetDto = new DatasetDto();
            // The last element of dys is the object just added by buildDatasetDsDym. ignoreType is
            // true because the type was already checked during validation.
            buildDataSet(bill, dys.get(dys.size() - 1).getLong("id"), datasetDto, true);
            datasetDto.setScope("1");
            DatasetServiceHelper.addDatasetVar(datasetDto, datasetId, null);
        }
        return dys.toArray(new DynamicObject[0]);
    }

    /**
     * Fills one detail object from the row, creating it when singleDyn is null, and appends it to
     * dys. Single-valued types write only defvalue after value; every other type writes the
     * dimension, member, grouping, order and top fields instead.
     */
    private void buildDatasetDsDym(List<DynamicObject> dys, ImportBillData bill, DynamicObject singleDyn, Long datasetId, String type) {

        if (Objects.isNull(singleDyn)) {
            singleDyn = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
        }
        singleDyn.set("dataset", datasetId);

        singleDyn.set("datasrctype", ImportHelper.getImportBillProp(bill, "datasrctype").toString());
        singleDyn.set("datasrcnumber", ImportHelper.getImportBillProp(bill, "datasrcnumber").toString());

        // The source id comes from the cached model pair, or else from the target model for
        // CURRENT_MODEL; other rows leave datasrcid as it was.
        Pair<Long, String> pair = bcmModelMap.get(singleDyn.getString("datasrcnumber"));
        if (Objects.nonNull(pair)) {
            singleDyn.set("datasrcid", pair.p1);
        } else if (Objects.equals(DataSrcTypeEnum.CURRENT_MODEL.getType(), singleDyn.getString("datasrctype"))) {
            singleDyn.set("datasrcid", model.getLong("id"));
        }

        String extendsmodelnumber = ImportHelper.getImportBillProp(bill, "extendsmodelnumber").toString();
        if (StringUtils.isNotBlank(extendsmodelnumber)) {
            // Reads only the cache that buildDataSet fills for this source id, so buildDataSet
            // must have run for that id earlier.
            List<Tuple<String, String, String>> tuples = extendsModel.get(singleDyn.getLong("datasrcid"));
            singleDyn.set("extendsmodelnumber", extendsmodelnumber);
            Optional<Tuple<String, String, String>> any = tuples.stream().filter(t -> Objects.equals(t.p1, extendsmodelnumber)).findAny();
            if (any.isPresent()) {
                singleDyn.set("extendsmodelid", Long.valueOf(any.get().p3));
            }
        } else {
            // A blank extension number clears both the extension number and the extension id.
            singleDyn.set("extendsmodelnumber", "");
            singleDyn.set("extendsmodelid", "0");
        }

        singleDyn.set("expression", ImportHelper.getImportBillProp(bill, "expression").toString());
        singleDyn.set("value", ImportHelper.getImportBillProp(bill, "value").toString());

        if (Objects.equals(DataSetTypeEnum.SINGLE_VALUED.getType(), type)) {
            singleDyn.set("defvalue", ImportHelper.getImportBillProp(bill, "defvalue").toString());
            dys.add(singleDyn);
            return;
        }
        singleDyn.set("dimnum", ImportHelper.getImportBillProp(bill, "dimnum").toString());
        String membernum = ImportHelper.getImportBillProp(bill, "membernum").toString();
        if (StringUtils.isNotBlank(membernum)) {
            singleDyn.set("membernum", membernum);
        }
        singleDyn.set("groupby", ImportHelper.getImportBillProp(bill, "groupby").toString());
        singleDyn.set("orderby", ImportHelper.getImportBillProp(bill, "orderby").toString());
        String top = ImportHelper.getImportBillProp(bill, "top").toString();
        // Parsed without a check; it relies on validateBillData having rejected a value that is
        // neither blank nor a positive integer.
        singleDyn.set("top", StringUtils.isBlank(top) ? 0 : Integer.parseInt(top));
        singleDyn.set("asc", ImportHelper.getImportBillProp(bill, "asc").toString());

        dys.add(singleDyn);
    }

    @Override
    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {

        long[] longs = DBServiceHelper.genLongIds("fidm_dataset", billDataList.size());
        List<DynamicObject> dataSets = Lists.newArrayListWithExpectedSize(billDataList.size());
        List<DynamicObject> dataSetEntries = Lists.newArrayListWithExpectedSize(billDataList.size());
        for (int i = 0; i < billDataList.size(); i++) {
            ImportBillData bill = billDataList.get(i);
            String defvalue = ImportHelper.getImportBillProp(bill, "defvalue").toString();
            DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
            dataSet.set("id", longs[i]);
            dataSet.set("discmodel", model.getLong("id"));
            String type = StringUtils.isBlank(defvalue) ? DataSetTypeEnum.MULTIPLE_ROW.getType() : DataSetTypeEnum.SINGLE_VALUED.getType();
            dataSet.set("type", type);
            dataSet.set("number", ImportHelper.getImportBillProp(bill, "dataset.number").toString());
            dataSet.set("name", ImportHelper.getImportBillProp(bill, "dataset.name").toString());
            dataSet.set("status", "1");


            dataSet.set("creator", userId);
            dataSet.set("createtime", TimeServiceHelper.now());
            dataSet.set("modifier", userId);
            dataSet.set("modifytime", TimeServiceHelper.now());

            dataSet.set("scope", 1);
            dataSet.set("chapterid", 0);
            dataSet.set("currentstyle", DatasetStyleEnum.QUERY.getType());
            dataSets.add(dataSet);

            // Passes null so a new detail object is created and linked to the allocated header id.
            buildDatasetDsDym(dataSetEntries, bill, null, dataSet.getLong("id"), type);

            DatasetDto datasetDto = new DatasetDto();
            datasetDto.setScope(dataSet.getString("scope"));
            // Variables are added for each row right away under the new header id, before the
            // headers and details are saved below.
            buildDataSet(bill, null, datasetDto, true);
            DatasetServiceHelper.addDatasetVar(datasetDto, longs[i], null);
        }
        // Headers are saved before the details that reference them.
        SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(dataSetEntries.toArray(new DynamicObject[0]));
    }

    @Override
    protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
        DynamicObject[] dys = buildUpdateDynamicObject(billDataList);
        SaveServiceHelper.save(dys);

        Set<Long> dataset = Arrays.stream(dys).map(dy -> dy.getLong("dataset")).collect(Collectors.toSet());
        DynamicObject[] datasets = BusinessDataServiceHelper.load("fidm_dataset", "id,modifier,modifytime,currentstyle", new QFilter[]{new QFilter("id", "in", dataset)});
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject dy : datasets) {
            dy.set("modifier", currUserId);
            dy.set("modifytime", date);
            dy.set("currentstyle", DatasetStyleEnum.QUERY.getType());
        }
        SaveServiceHelper.save(datasets);
    }

}
