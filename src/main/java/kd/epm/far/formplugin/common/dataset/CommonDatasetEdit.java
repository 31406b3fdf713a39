/*
 * Backs the dataset edit forms: it validates a DatasetDto, creates a dataset through
 * DatasetServiceHelper, or updates an existing one and writes an operation log entry. validDto
 * runs validDtoBaseInfo first, then content, member, budget, variable and extends-model checks,
 * stopping at the first failure. editDataset reads the id from the form param "dataset_id" and, in
 * one transaction, rewrites the fidm_dataset header, its fidm_dataset_single row and the dataset's
 * variable entries. writeLog needs an operation name already put in the page cache under
 * OPERATION_LOG_NAME, otherwise nothing is logged.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetCheckUtil;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogUtil;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * @Description   数据集公共编辑插件
 */

public class CommonDatasetEdit extends AbstractBaseDMFormPlugin {

    /**
     * Page cache key that writeLog reads to name the logged operation; if nothing is stored under
     * it, writeLog writes no entry.
     */
    protected static final String OPERATION_LOG_NAME = "operation_log_name";

    // 维度模型
    protected static final String FIDMMODEL = "fidmmodel";

    protected static final String btn_ok = "btn_ok";

    // 确定
    protected static final String BTNOK = "btnok";

    // 金额
    protected static final String MONEY = "FMONEY";

    // 权限类型
    protected static final String PERMCLASS = "permclass";

    // 数据集分类
    protected static final String CATEGORY = "category";

    /**
     * Shared guard for required text fields: a blank value aborts with the given localized
     * message.
     */
    private void checkNotBlank(String str, String tips) {
        if (StringUtils.isBlank(str)) {
            throw new KDBizException(tips);
        }
    }

    /**
     * 校验基本信息
     */
    protected void validDtoBaseInfo(DatasetDto pram) {
        // Checks run in order and the first failure throws, so the user sees one message at a
        // time; type and number are checked for blank before the number's length is read.
        checkNotBlank(pram.getType(),
            ResManager.loadKDString("“数据集类型”不能为空。", "DatasetSingleNewPlugin_4", "epm-far-formplugin", new Object[0]));
        checkNotBlank(pram.getNumber(),
            ResManager.loadKDString("“数据集编码”不能为空。", "DatasetSingleNewPlugin_5", "epm-far-formplugin", new Object[0]));
        if(pram.getNumber().length() > 50){
            throw new KDBizException(ResManager.loadKDString("“数据集编码”长度不能超过50。", "DatasetSingleNewPlugin_60", "epm-far-formplugin", new Object[0]));
        }
        // The name is an object value, so it is rejected when null, blank as an object, or blank
        // once turned into a string.
        if ((pram.getName() == null) || StringUtils.isBlank((Object) pram.getName()) || StringUtils.isBlank(pram.getName().toString())) {
            throw new KDBizException(
                ResManager.loadKDString("“数据集名称”不能为空。", "DatasetSingleNewPlugin_6", "epm-far-formplugin", new Object[0]));
        }
        checkNotBlank(pram.getDataSrcType(),
            ResManager.loadKDString("“数据来源”不能为空。", "DatasetSingleNewPlugin_7", "epm-far-formplugin", new Object[0]));
        // An id of 0 counts as no source chosen, the same as null.
        if ((pram.getDataSrcId() == null) || pram.getDataSrcId() == 0) {
            throw new KDBizException(
                ResManager.loadKDString("“取数来源”不能为空。", "DatasetSingleNewPlugin_8", "epm-far-formplugin", new Object[0]));
        }
        // Length limits are in characters: 50 for the number, 100 each for group-by and order-by.
        if(pram.getGroupBy().length() > 100){
            throw new KDBizException(
                    ResManager.loadKDString("“分组字段”长度不能超过100。", "DatasetSingleNewPlugin_22", "epm-far-formplugin", new Object[0]));
        }

        if(pram.getOrderBy().length() > 100){
            throw new KDBizException(
                    ResManager.loadKDString("“排序字段”长度不能超过100。", "DatasetSingleNewPlugin_23", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 保存前校验
     */
    protected void validDto(DatasetDto pram, boolean showExtends, boolean checkMemberNum) {

        String expression = pram.getExpression();
        String type = pram.getType();

        // Base fields are checked before the expression, measure and model rules below.
        validDtoBaseInfo(pram);

        checkNotBlank(expression,
            ResManager.loadKDString("“维度组合”不能为空。", "DatasetSingleNewPlugin_9", "epm-far-formplugin", new Object[0]));
        // Type "1" needs a default value and, further down, a single measure; other types instead
        // store group-by, order-by, top and asc on edit.
        if ("1".equals(type)) {
            checkNotBlank(pram.getDefValue(),
                ResManager.loadKDString("“缺省值”不能为空。", "DatasetSingleNewPlugin_10", "epm-far-formplugin", new Object[0]));
        }

        // A null top skips this check and only negative values are rejected, so 0 passes.
        if ((pram.getTop() != null) && (pram.getTop() < 0)) {
            throw new KDBizException(
                ResManager.loadKDString("“前几数据”必须是正整数。", "DatasetSingleNewPlugin_17", "epm-far-formplugin", new Object[0]));
        }
        checkNotBlank(pram.getValue(),
            ResManager.loadKDString("“度量值”不能为空。", "DatasetSingleNewPlugin_27", "epm-far-formplugin", new Object[0]));

        // With extends shown, an extends model id of null or 0 is rejected; without extends the
        // measure must be exactly FMONEY.
        if (showExtends && (pram.getExtendsModelId() == null || pram.getExtendsModelId() == 0)) {
            throw new KDBizException(
                ResManager.loadKDString("请选择“拓展模型”。", "DatasetSingleNewPlugin_19", "epm-far-formplugin", new Object[0]));
        }
        if (!showExtends && !MONEY.equals(pram.getValue())) {
            throw new KDBizException(
                ResManager.loadKDString("“度量值”必须是FMONEY。", "DatasetSingleNewPlugin_28", "epm-far-formplugin", new Object[0]));
        }
        // For type "1" any comma in the measure means several values, e.g. "FMONEY,FQTY" is
        // rejected.
        if ("1".equals(type) && pram.getValue().contains(",")) {
            throw new KDBizException(
                ResManager.loadKDString("“度量值”只能有一个值。", "DatasetSingleNewPlugin_29", "epm-far-formplugin", new Object[0]));
        }
        if (expression.length() > 2000) {
            throw new KDBizException(
                    ResManager.loadKDString("“维度组合”长度不能超过2000。", "DatasetSingleNewPlugin_20", "epm-far-formplugin", new Object[0]));
        }
        if (pram.getValue().length() > 1000) {
            throw new KDBizException(
                    ResManager.loadKDString("“度量值”长度不能超过1000。", "DatasetSingleNewPlugin_21", "epm-far-formplugin", new Object[0]));
        }

        //维度成员选择列维成员
        if (!checkMemberNum) {
            // The caller passes checkMemberNum as false when no column member is chosen; this
            // comes only after all field checks have passed.
            throw new KDBizException(
                    ResManager.loadKDString("请选择列维成员。", "DatasetSingleEditPlugin_7", "epm-far-formplugin", new Object[0]));
        }
        //如果是预算数据集，则预算数据集字段不能空
        if (Objects.equals(DisModelTypeEnum.getModelType(pram.getDataSrcType(), pram.getDataSrcId()), DisModelTypeEnum.EB) && StringUtils.isBlank(pram.getEbDataset())) {
            // A source that resolves to the EB model type needs the budget dataset field filled.
            throw new KDBizException(
                    ResManager.loadKDString("请选择预算数据集。", "DatasetSingleEditPlugin_55", "epm-far-formplugin", new Object[0]));

        }
        //判断是否为当前应用或者下应用
        ModelInfo modelInfo = new ModelStrategyEx(pram.getDiscmodelId()).getModel().getModelInfo();
        // The source's model type is compared with the type of the model opened by discmodelId;
        // when they differ, the expression may not contain dimension variables.
        DisModelTypeEnum disModelType = DisModelTypeEnum.getModelType(pram.getDataSrcType(), pram.getDataSrcId());
        boolean isCurrentApp = Objects.equals(modelInfo.getModelType(), disModelType.getType()); //是否是当前应用
        //如果是下应用，不支持维度变量
        if (!isCurrentApp && DatasetSpecialVarHelper.isContain(expression)) {
            throw new KDBizException(
                    ResManager.loadKDString("非当前体系相同数据来源应用，不支持维度变量。", "DatasetSingleEditPlugin_56", "epm-far-formplugin", new Object[0]));
        }

        //通过提示抛出异常
        try{
            // An error with code "tips" is shown as a tip notification and validation carries on
            // to the extends check; any other error code is rethrown.
            DatasetCheckUtil.valid(pram,showExtends);

        }catch (KDBizException kdEx){
            if("tips".equals(kdEx.getErrorCode().getCode())) {
                this.getView().showTipNotification(kdEx.getMessage());
            }else{
                throw kdEx;
            }
        }
        if (showExtends) {
            // Every dimension used in the expression, resolved with the form's "chapterid", must
            // belong to the extends model; e.g. an expression using Entity and Account against an
            // extends model holding only Account is rejected.
            List<String> expDimList = DatasetExpressionHelper.getExpressionDimList(expression,
                    pram.getDiscmodelId(), (Long) this.getFormCustomParam("chapterid"));
            Set<String> extendsDims = DatasetCheckUtil.getExtendsDims(pram.getExtendsModelId());
            if(!extendsDims.containsAll(expDimList)){
                throw new KDBizException(ResManager.loadKDString("数据集公式中存在非当前拓展维模型的维度。", "DatasetSingleEditPlugin_57", "epm-far-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 初始化数据集
     */
    protected void initDataset(DatasetDto pram) {
        long id;
        try {
            // A KDBizException from the service is logged as a failure and rethrown; the success
            // entry is written only after the id is known.
            id = DatasetServiceHelper.addDataset(pram, this.getModel());
        }catch (KDBizException e) {
            //如果有异常，记录失败的操作日志，并再次抛出异常
            writeLog(OperationResult.FAILURE);
            throw e;
        }

        // The new id is stored back on the DTO so the caller can use it after this returns.
        pram.setId(id); // 服务器返回数据集id
        //新增记录成功的操作日志
        writeLog(OperationResult.SUCCESS);
    }

    /**
     * 编辑数据集
     */
    protected void editDataset(DatasetDto pram) {
        // A full edit: dimnum and membernum come from the DTO rather than the stored row.
        this.editDataset(pram,false);
    }
    /**
     * 编辑数据集
     *
     * @param pram         参数
     * @param isFromInfo true表示基本信息tab过来，只改名称类
     */
    protected void editDataset(DatasetDto pram,boolean isFromInfo) {
        String id = (String) this.getFormCustomParam("dataset_id");
        // TX.required wraps the header save, permission save, row save, variable delete and
        // re-add; any exception in the inner block marks the whole transaction for rollback.
        try(TXHandle tx = TX.required()) {
        try {

        DynamicObject datasetObj = BusinessDataServiceHelper.loadSingle(id, "fidm_dataset",
                "id,scope,name,number,modifier,modifytime,currentstyle,datasrctype,category");
        // 查询该数据集对应的单据行
        QFilter filter = new QFilter("dataset", "=", Long.valueOf(id));
        DynamicObject rowObj = BusinessDataServiceHelper.loadSingle("fidm_dataset_single",
                "dataset,datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,asc,top,dimnum,component.id,membernum,ebdataset,data",
                filter.toArray());

        // If either the header or its single row is missing, the method returns without saving or
        // logging.
        if ((datasetObj == null) || (rowObj == null)) {
            return;
        }

        // The number is always overwritten, but the name only when a non-empty one is supplied, so
        // an empty name keeps the stored one.
        datasetObj.set("number", pram.getNumber());
        if (pram.getName() != null && !kd.bos.util.StringUtils.isEmpty(pram.getName().toString())) {
            datasetObj.set("name", pram.getName());
        }
        String datasrctype = pram.getDataSrcType();
        // The modifier is the current request user, parsed from the string user id.
        datasetObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        datasetObj.set("modifytime", TimeServiceHelper.now());
        datasetObj.set("currentstyle", pram.getStyle());
        datasetObj.set("datasrctype", datasrctype);
        datasetObj.set("category",pram.getCategoryId());
        SaveServiceHelper.save(new DynamicObject[] {datasetObj});

        // Permission class data is saved for the header after the header itself is saved.
        PermClassEntityHelper.saveDiscPermClass(getModel(), "fidm_dataset",
            datasetObj.getLong("id"), this.getDMModelId(), OperationStatus.EDIT, FIDMMODEL, "");
        // 前端传过来的
        rowObj.set("datasrctype", datasrctype);
        rowObj.set("datasrcid", pram.getDataSrcId());
        rowObj.set("extendsmodelid", pram.getExtendsModelId());
        rowObj.set("component", pram.getComponentId());
        // From the basic-info tab the stored dimnum and membernum are written back unchanged, so
        // only the name-like fields change there.
        if(isFromInfo){
            rowObj.set("dimnum", rowObj.getString("dimnum"));
            rowObj.set("membernum", rowObj.getString("membernum"));
        }else{
            rowObj.set("dimnum", pram.getDimNum());
            rowObj.set("membernum", pram.getMemberNum());
        }
        rowObj.set("ebdataset", pram.getEbDataset());
        // When the incoming data is blank, the stored data column is left as it is.
        if (StringUtils.isNotBlank(pram.getData())) {
            String data = pram.getData();
            if (Objects.nonNull(data)) {
                // checkExist, taken from the parsed value, later decides whether the data is kept
                // or cleared.
                DatasetDataVo vo = (DatasetDataVo) JSON.parseObject(data,
                        new TypeReference<DatasetDataVo>() {}, new Feature[0]);
                Boolean checkExist = DatasetUtil.checkDataSetVoExist(vo);
                // For ISC metadata sources, a column whose number appears in the expression as
                // "<field>.$Cur", ".$cur", ".$Curs" or ".$curs" loses its filters; e.g. expression
                // "f1.$Cur,f2" clears the filters of f1 only.
                if (DataSrcTypeEnum.ISC_METADATA.getType().equals(datasrctype)) {
                    List<DatasetPropertyVo> columns = vo.getColumns();
                    if(columns.size() > 0){
                        String expression = pram.getExpression();
                        if(kd.bos.util.StringUtils.isNotEmpty(expression)){
                            List<String> iscNums = Lists.newArrayListWithExpectedSize(10);
                            if(expression.contains(",")){
                                // Tokens are not trimmed, so "f1.$Cur, f2" yields " f2" with a
                                // leading space, which matches no column number.
                                String[] iscSplits = expression.split(",");
                                iscNums = Arrays.asList(iscSplits);
                            }else{
                                iscNums.add(expression);
                            }

                            for(DatasetPropertyVo datasetPropertyVo : columns){
                                String fieldNum = datasetPropertyVo.getNumber();
                                if(iscNums.contains(fieldNum+".$Cur") ||iscNums.contains(fieldNum+".$cur")
                                  || iscNums.contains(fieldNum+".$Curs") || iscNums.contains(fieldNum+".$curs")){
                                    datasetPropertyVo.getFilters().clear();
                                }
                            }
                            // The value is re-serialized only on this path; otherwise the raw
                            // incoming string is what gets saved.
                            data = SerializationUtils.toJsonString(vo);
                        }
                    }
                }
                // When checkExist is false, the row's data is cleared rather than saved.
                if (checkExist) {
                    rowObj.set("data", data);
                } else {
                    rowObj.set("data", null);
                }
            } else {
                rowObj.set("data", null);
            }
        }
        // The extends model number is kept only with a valid extends id; otherwise an empty string
        // is stored.
        if (LongUtil.isvalidLong(pram.getExtendsModelId())) {
            rowObj.set("extendsmodelnumber", pram.getExtendsModelNumber());
        } else {
            rowObj.set("extendsmodelnumber", "");
        }
        rowObj.set("expression", pram.getExpression());
        rowObj.set("value", pram.getValue());
        // Type "1" stores only the default value; other types store group-by and order-by
        // normalized by formatMultiSelectStr, plus top and asc.
        if ("1".equals(pram.getType())) {
            rowObj.set("defvalue", pram.getDefValue());
        } else {
            rowObj.set("groupby",this.formatMultiSelectStr(pram.getGroupBy()));
            rowObj.set("orderby",this.formatMultiSelectStr(pram.getOrderBy()));
            rowObj.set("top", pram.getTop());
            rowObj.set("asc", pram.getAsc());
        }
        // The row is saved before the variable entries are deleted and rebuilt below.
        SaveServiceHelper.save(new DynamicObject[] {rowObj});

        // 删除变量分录
        DeleteServiceHelper.delete("fidm_dataset_variable", new QFilter[] {
            new QFilter("dataset", "=", Long.valueOf(id))});
        //新增数据集变量
        Long metadataId = pram.getMetadataId();
        // Variables are re-added, and success logged, only when there is no valid metadata id; the
        // header's stored scope is copied onto the DTO first, and when this branch is skipped no
        // success entry is written.
        if (!LongUtil.isvalidLong(metadataId)) {
            pram.setScope(datasetObj.getString("scope"));
            DatasetServiceHelper.addDatasetVar(pram, Long.parseLong(id), null);
            //更新记录成功的操作日志
            writeLog(OperationResult.SUCCESS);
        }
        }catch (Exception e){
            // On any failure, including a non-numeric dataset_id, the transaction is marked for
            // rollback, a failure is logged and a KDBizException carrying only the original
            // message is thrown.
            tx.markRollback();
            //更新记录失败的操作日志，并再次抛出异常
            writeLog(OperationResult.FAILURE);
            throw new KDBizException(e.getMessage());
        }
        }
    }



    /**
     * 将多选字符串去除空项，用,分割
     *  ","  ""  "aa,bb"
     */
    private String formatMultiSelectStr(String by) {
        // 判空不行，有可能是 ,,
        if(StringUtils.isEmpty(by)){
            // Null or empty input gives an empty string.
            return "";
        }
        List<String> list = new ArrayList<>(8);
        // Empty pieces are dropped, so ",a,,b," gives "a,b" and "," gives "".
        String[] a = by.split(",");
        for (String one : a){
            if(StringUtils.isNotEmpty(one)){
                list.add(one);
            }
        }
        // The kept pieces are joined in their original order.
        return String.join(",", list);

    }

    /**
     * 设置当前操作记录日志条件
     * @param operationResult 操作结果 是成功还是失败
     */
    protected void writeLog(OperationResult operationResult) {

        // The log is written only when the current model id is found in fidm_model; its number
        // becomes the first format parameter.
        final DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name",
                new QFilter[]{new QFilter("id", "=", getDMModelId())});
        if(Objects.nonNull(model)){
            //号码和名称
            String number = this.getModel().getValue("number").toString();
            // The form's number is used as it is, while a missing name becomes an empty string.
            String name = Objects.isNull(this.getModel().getValue("name"))?"":this.getModel().getValue("name").toString();
            //操作的名称
            if(Objects.nonNull(this.getPageCache().get(OPERATION_LOG_NAME))) {
                // The cached string is turned into an OperationName, so callers must store a name
                // that AnalysisOpLogUtil recognizes.
                OperationName operationName = AnalysisOpLogUtil.getOpNameByString(this.getPageCache().get(OPERATION_LOG_NAME));
                // The entry is filed under the DATASET category for the fidm_dataset form, with
                // the model number and the dataset number as format parameters.
                AnalysisOpLogParam param = new AnalysisOpLogParam()
                        .buildAppId(getView())
                        .buildOpName(operationName)
                        .buildOpCategory(OperationCategory.DATASET)
                        .buildOpResult(operationResult)
                        .buildFormNumber("fidm_dataset")
                        .buildFormatParams(new Object[]{model.getString("number"), number});
                AnalysisOpLogHelper.writeOperationLog(param);
            }
        }
    }

}
