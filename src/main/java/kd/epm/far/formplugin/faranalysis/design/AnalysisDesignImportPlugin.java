/*
 * Imports an exported analysis template from an uploaded file into the current model as a new
 * template. The upload callbacks keep the file URL in the page cache. Clicking OK checks the
 * entered number and name, reads the cached temp file and turns it into JSON. It then builds, in
 * order, the template and its default chapter, the chapter variables, the single, multi-row and
 * multi-value datasets, and the page modules, each with new ids and pointed at the new chapter.
 * Failures of single objects become import log rows instead of stopping the import, and all built
 * objects are saved together in one new transaction.
 */
package kd.epm.far.formplugin.faranalysis.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.dto.DatasetCheckExpParam;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetDimService;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.far.enums.TemplateImportObjectEnum;
import kd.epm.far.common.common.FiBcmErrorCode;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisSingleF7ServiceHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisVariableHelper;

import org.apache.commons.io.IOUtils;

/**
 * @类描述：底稿设计导入界面插件
 */
public class AnalysisDesignImportPlugin extends AbstractBaseDMFormPlugin implements UploadListener {

    private final static String BTNOK = "btnok";
    private final static String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Page cache keys written by afterUpload and cleared by afterRemove; only the URL key is read
     * back during import.
     */
    private final static String CACHEKEY_FILE_TYPE = "file_type";
    private final static String CACHEKEY_FILE_URL  = "file_url";

    /**
     * Model loaded from the 'dmmodelid' custom parameter; set in initialize and reloaded on each
     * OK click, and every imported object is bound to it.
     */
    private DynamicObject currentModel;

    /**
     * 待导入的底稿设计
     */
    private DynamicObject template;
    /**
     * Chapter numbered 'DefaultChapter' created for the new template; imported variables and
     * datasets get its id as chapterid, and modules are added to its entry collection.
     */
    private DynamicObject defaultChapter;
    /**
     * Supplies the extend models of a source model when single datasets are checked.
     */
    private DatasetDimService fidmDimService = new DatasetDimService();
    /**
     * 底稿变量
     */
    private List<DynamicObject> variableList;
    /**
     * 用于替换计算数据集公式中的变量。格式为{变量number:变量默认值}
     */
    private Map<String, Object> variableNumToDefault;
    /**
     * 导入日志
     */
    private List<DynamicObject> logDyList;
    /**
     * 导入的单值数据集
     */
    private List<DynamicObject> singleDatasetDyList;
    /**
     * 导入的多值数据集
     */
    private List<DynamicObject> multiValueDatasetDyList;
    /**
     * 导入的数据集
     */
    private List<DynamicObject> datasetDyList;
    /**
     * 导入的模块
     */
    private List<DynamicObject> itemDyList;

    /**
     * Dataset-to-variable relation rows returned by DatasetServiceHelper.addDatasetVar for each
     * imported single or multi-row dataset; saved after the datasets.
     */
    private List<DynamicObject> datasetToVariable;

    /**
     * 存储新的fidm_dataset 数据集编码与实体的对应关系
     */
    private Map<String, DynamicObject> datasetNumToNewDataset;

    /**
     * Maps dataset number to the new fidm_dataset_single row, not the fidm_dataset, and only for
     * non-multi-row single datasets; multi-value rows with formula type '1' look up their
     * referenced single dataset here first.
     */
    private Map<String, DynamicObject> datasetNumToNewSingleDS;

    @Override
    public void initialize() {
        super.initialize();
        // Resolves the model once when the form opens so that it is available before any click.
        Long modelId = (Long) this.getFormCustomParam("dmmodelid");
        currentModel = DatasetDataReader.getModel(modelId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button gets a click listener, and the attachment panel reports uploads and
        // removals back to this plugin.
        this.addClickListeners(BTNOK);
        AttachmentPanel attach = this.getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes the click source is a Button; only the OK key goes on to import.
        String key = ((Button) evt.getSource()).getKey();
        if (StringUtils.isNotEmpty(key) && key.equals(BTNOK)){
            Long modelId = (Long) this.getFormCustomParam("dmmodelid");
            currentModel = DatasetDataReader.getModel(modelId);
            String number = (String) getModel().getValue("number");
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            // The number rule runs before the blank check, so a blank number is first judged by
            // the rule and its message is shown if it fails.
            ResultInfo resultInfo = FarNumberRule.checkChapterNumber(number);
            if (!resultInfo.isSuccess()) {
                this.getView().showErrorNotification(resultInfo.getMessage());
                return;
            }
            if (StringUtils.isBlank(number)){
                this.getView().showErrorNotification(ResManager.loadKDString("编码不能为空。","AnalysisDesignImportPlugin_4",
                        "epm-far-formplugin",new Object[0]));
                return;
            }
            if (Objects.isNull(name) || name.isEmpty() || name.getLocaleValue().isEmpty()){
                this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。","AnalysisDesignImportPlugin_5",
                        "epm-far-formplugin",new Object[0]));
                return;
            }
            // Numbers are unique per model: an existing fidm_template in the current model with
            // the same number blocks the import.
            DynamicObject sameNumberTemplate = QueryServiceHelper.queryOne("fidm_template","id",
                    new QFBuilder("number","=",number)
                            .add("model","=",currentModel.getLong("id")).toArray());
            if (Objects.nonNull(sameNumberTemplate)){
                this.getView().showErrorNotification(ResManager.loadKDString("编码重复。","AnalysisDesignImportPlugin_6",
                        "epm-far-formplugin",new Object[0]));
                return;
            }
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                // The URL is written by afterUpload; with no upload, or after afterRemove cleared
                // it, the import stops here.
                String fileUrl = getPageCache().get(CACHEKEY_FILE_URL);
                if (fileUrl == null){
                    this.getView().showErrorNotification(ResManager.loadKDString("请先上传导入数据。","AnalysisDesignImportPlugin_1",
                            "epm-far-formplugin",new Object[0]));
                    return;
                }
                // The cache keys come from the URL query string: it is split on '&' and each pair
                // on '=', e.g. '?configKey=a&id=b' gives {configKey=a, id=b} for fileCache.get. A
                // pair without '=' makes p[1] throw, which the outer catch turns into an import
                // failure.
                String[] reqParams = new URL(fileUrl).getQuery().split("&");
                Map<String,String> map = new HashMap<>(reqParams.length);
                for (String param : reqParams) {
                    String[] p = param.split("=");
                    map.put(p[0],p[1]);
                }
                TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                InputStream inputStream = content.getInputStream();
                // The per-import lists are rebuilt on every click so that a second attempt starts
                // empty; they must exist before the import steps and before addDetailImportLog
                // appends to them.
                logDyList = Lists.newArrayListWithCapacity(10);
                singleDatasetDyList = Lists.newArrayListWithCapacity(10);
                multiValueDatasetDyList = Lists.newArrayListWithCapacity(10);
                datasetDyList = Lists.newArrayListWithCapacity(10);
                datasetToVariable = Lists.newArrayListWithCapacity(10);
                itemDyList = Lists.newArrayListWithCapacity(10);
                try {
                    // The file is read as UTF-8 text and then passed through ObjectSerialUtil to
                    // get the JSON string that is parsed.
                    String jsonString = getStringFromInputStream(inputStream);
                    jsonString = (String) ObjectSerialUtil.deSerializedBytes(jsonString);
                    JSONObject jsonObject = JSONObject.parseObject(jsonString);
                    // Order matters: initBoardInfo creates the template and chapter ids used by
                    // later steps, importChapterVariable fills variableList and
                    // variableNumToDefault for the dataset checks, and importBoardDataset fills
                    // the dataset maps read by importItemModule.
                    initBoardInfo();
                    importChapterVariable(jsonObject);
                    importBoardDataset(jsonObject);
                    importItemModule(jsonObject);

                } catch (Exception e1) {
                    // Any failure while reading or building ends the click with a damaged-file
                    // notice and nothing saved; the finally block still saves the log rows
                    // gathered so far.
                    this.getView().showErrorNotification(ResManager.loadKDString("读取异常，文件已损坏，请检查。","AnalysisDesignImportPlugin_2",
                            "epm-far-formplugin",new Object[0]));
                    return;
                } finally {
                    writeDetailImportLog();
                    IOUtils.closeQuietly(inputStream);
                }
            }catch (Exception e1){
                log.error("error", e1);
                // Errors outside the JSON steps, such as a bad URL or missing cache content, are
                // logged and rethrown as an import-failed business exception.
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.importFailed"), new Object[]{e1.getMessage()});
            }
            // Everything built above is saved in a new transaction; on any error it is marked for
            // rollback and the error is rethrown, so no partial template is kept.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    saveToDB();
                    // Log rows are saved a second time, here inside the same transaction as the
                    // imported data.
                    writeDetailImportLog();
                } catch (Exception e1) {
                    txHandle.markRollback();
                    log.error("error", e1);
                    throw new KDBizException(FiBcmErrorCode.create("fi.bcm.importFailed"), new Object[]{e1.getMessage()});
                }
            }
            // Reaching this point means the save succeeded, so the parent is told and the dialog
            // closes.
            this.returnDataToParent("okkk");
            this.getView().close();
            return;

        }


    }

    /**
     * Saves each group in turn: template, chapter with its module entries, variables, datasets,
     * then the single, multi-value and variable-relation rows that refer to those datasets, and
     * last the module rows. It relies on every field having been filled by the import steps in
     * click.
     */
    private void saveToDB(){
        SaveServiceHelper.save(new DynamicObject[]{template});
        SaveServiceHelper.save(new DynamicObject[]{defaultChapter});
        SaveServiceHelper.save(variableList.toArray(new DynamicObject[0]));

        SaveServiceHelper.save(datasetDyList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(singleDatasetDyList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(multiValueDatasetDyList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(datasetToVariable.toArray(new DynamicObject[0]));

        SaveServiceHelper.save(itemDyList.toArray(new DynamicObject[0]));
    }

    /**
     * Builds the template from the form's number and name, the 'templateCatalogId' custom
     * parameter, the current model and user, with status '0', plus a default chapter that refers
     * to it. Both get global long ids here, so the chapter's template reference is known before
     * anything is saved.
     */
    private void initBoardInfo(){
        template = BusinessDataServiceHelper.newDynamicObject("fidm_template");
        long templateId = GlobalIdUtil.genGlobalLongId();
        template.set("id",templateId);
        template.set("number",getModel().getValue("number"));
        template.set("name",getModel().getValue("name"));
        template.set("templatecatalog",this.getFormCustomParam("templateCatalogId"));
        template.set("model",currentModel);
        template.set("status","0");
        template.set("creator", RequestContext.get().getCurrUserId());

        defaultChapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        long chapterId = GlobalIdUtil.genGlobalLongId();
        defaultChapter.set("id",chapterId);
        defaultChapter.set("model",currentModel);
        defaultChapter.set("template",template.getLong("id"));
        defaultChapter.set("number","DefaultChapter");
        defaultChapter.set("name","DefaultChapter");
    }

    /**
     * 导入底稿变量信息
     * @param jsonObject
     */
    private void importChapterVariable(JSONObject jsonObject) {
        // Each element of 'chapterVariable' is turned into a fidm_disc_variable, deep-cloned,
        // checked, then given a new id, the current model and the default chapter. Ids are
        // generated for the whole array and taken by position, so a skipped element leaves its id
        // unused. A missing array throws, and click reports a damaged file.
        JSONArray variableArray = jsonObject.getJSONArray("chapterVariable");
        variableNumToDefault = Maps.newHashMapWithExpectedSize(variableArray.size());
        variableList = Lists.newArrayListWithCapacity(variableArray.size());
        long[] variableLongs = DBServiceHelper.genLongIds("fidm_disc_variable",variableArray.size());
        for (int i = 0; i < variableArray.size(); i++) {
            Object variableObj = variableArray.get(i);
            DynamicObject old= (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("fidm_disc_variable",
                    variableObj.toString());
            CloneUtils cloneUtils = new CloneUtils(true,true);
            DynamicObject variable = (DynamicObject) cloneUtils.clone(old);
            try {
                // A variable that fails the check is logged and skipped, so it gets no entry in
                // variableList or variableNumToDefault.
                checkVariableValid(variable);
            }catch (Exception e){
                addDetailImportLog(TemplateImportObjectEnum.CHAPTER_VARIABLE, variable.getString("number")
                        ,variable.getString("name"),e.getMessage(),false);
                continue;
            }
            variableList.add(variable);
            // Default values are kept by number so checkDatasetSingleValid can substitute them
            // into dataset expressions.
            variableNumToDefault.put(variable.getString("number"),variable.get("defaultvalue"));
            variable.set("id",variableLongs[i]);
            variable.set("model",currentModel);
            variable.set("chapterid",defaultChapter.getLong("id"));
            DynamicObjectCollection enums = variable.getDynamicObjectCollection("entryentity");
            // Each enum entry of the variable gets a new id from its own batch and is attached to
            // the variable with setParent.
            if (Objects.nonNull(enums) && enums.size()!=0){
                long[] enumsId = DBServiceHelper.genLongIds("fidm_disc_variable.entryentity",enums.size());
                for (int j = 0; j < enums.size(); j++) {
                    DynamicObject enumItem = (DynamicObject) cloneUtils.clone((IDataEntityBase) enums.get(j));
                    enumItem.set("id",enumsId[j]);
                    enumItem.setParent(variable);
                }
            }
        }
    }

    /**
     * Rejects enum-valued variables when the current model's referenced model is an epm_model
     * entity; importChapterVariable catches the exception and logs the variable as failed.
     */
    private void checkVariableValid(DynamicObject variable){
        String valueType = variable.getString("valuetype");
        if (DmVariableTypeEnum.ENUM.getIndex().equals(valueType)
                && Objects.equals("epm_model", currentModel.getDynamicObject("model").getDataEntityType().getName())) {
            throw new KDBizException(ResManager.loadKDString("目前预算体系不支持枚举类型变量。",
                    "AnalysisDesignImportPlugin_15", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 导入数据集设置
     * @param jsonObject
     */
    private void importBoardDataset(JSONObject jsonObject) {
        // Reads the three dataset groups and the source model info from 'boardDataset'; the source
        // model info is keyed by dataset number. Single datasets are imported before multi-row
        // ones, and both before multi-value ones, because multi-value rows resolve formula
        // references through datasetNumToNewSingleDS, which only the first call fills.
        JSONObject boardDataset = jsonObject.getJSONObject("boardDataset");
        JSONArray singleDataset = boardDataset.getJSONArray("singleDataset");
        JSONArray multiRowDataset = boardDataset.getJSONArray("multiRowDataset");
        JSONArray multiValueDataset = boardDataset.getJSONArray("multiValueDataset");
        JSONObject getDatasetBindSourceModel = boardDataset.getJSONObject("getDatasetBindSourceModel");
        datasetNumToNewDataset = Maps.newHashMapWithExpectedSize(singleDataset.size() + multiRowDataset.size());
        datasetNumToNewSingleDS = Maps.newHashMapWithExpectedSize(singleDataset.size());

        importSingleDataset(singleDataset,getDatasetBindSourceModel,false);
        importSingleDataset(multiRowDataset,getDatasetBindSourceModel,true);
        importMultiValueDataset(multiValueDataset);

    }

    /**
     * Each array element is itself an array of multi-value rows for one dataset; the first row's
     * embedded dataset supplies the number and name for a new fidm_dataset of type '3'. An empty
     * group is skipped and its generated id stays unused.
     */
    private void importMultiValueDataset(JSONArray multiRowDataset){
        long[] datasetLongs = DBServiceHelper.genLongIds("fidm_dataset",multiRowDataset.size());
        CloneUtils cloneUtils = new CloneUtils(true,true);
        for (int i = 0; i < multiRowDataset.size(); i++) {
            JSONArray oneMultiRowDataset = (JSONArray) multiRowDataset.get(i);
            if (oneMultiRowDataset.size() == 0) continue;
            DynamicObject oneMultiDataset = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("fidm_dataset_multivalue",
                    oneMultiRowDataset.get(0).toString());
            DynamicObject datasetOld = oneMultiDataset.getDynamicObject("dataset");
            DynamicObject datasetNew = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
            datasetNew.set("id",datasetLongs[i]);
            datasetNew.set("chapterid",defaultChapter.getLong("id"));
            datasetNew.set("discmodel",currentModel);
            datasetNew.set("status","1");
            datasetNew.set("number",datasetOld.getString("number"));
            datasetNew.set("name",datasetOld.getString("name"));
            datasetNew.set("type","3");
            datasetNew.set("creator", RequestContext.get().getCurrUserId());
            datasetNew.set("scope","2");
            // Rows are gathered in a local list and only added, and the dataset registered, after
            // the number check and every row succeed; any error logs the whole group and skips it.
            try{
                DatasetServiceHelper.checkDatasetNumberWithGB(datasetOld.getString("number"),
                        currentModel.getLong("id"), 0L);
                long[] multiRowLongs = DBServiceHelper.genLongIds("fidm_dataset_multivalue", oneMultiRowDataset.size());
                cloneUtils = new CloneUtils(true,true);
                List<DynamicObject> multiRowNewList = new ArrayList<>(oneMultiRowDataset.size());
                for (int j = 0; j < oneMultiRowDataset.size(); j++) {
                    DynamicObject multiRowOld = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("fidm_dataset_multivalue",
                            oneMultiRowDataset.get(j).toString());
                    DynamicObject multiRowNew = (DynamicObject) cloneUtils.clone(multiRowOld);
                    multiRowNew.set("id", multiRowLongs[j]);
                    multiRowNew.set("dataset", datasetNew);
                    // desq records each row's position starting at 1, e.g. the third row gets 3.
                    multiRowNew.set("desq", j + 1);
                    String formulatype = multiRowNew.getString("formulatype");
                    String formulatext = multiRowNew.getString("formulatext");
                    // For formula type '1' the formula text is a single dataset number. A dataset
                    // imported in this run is used first, through its new fidm_dataset id;
                    // otherwise an existing single dataset of the model is queried, and
                    // getSingleDataSet throws if none exists, which fails the group.
                    if ("1".equals(formulatype)) {
                        DynamicObject singleDS = datasetNumToNewSingleDS.get(formulatext);
                        if (Objects.nonNull(singleDS)) {
                            multiRowNew.set("single", singleDS.getLong("dataset.id"));
                        } else {
                            multiRowNew.set("single", getSingleDataSet(formulatext).getLong("id"));
                        }
                    }
                    multiRowNewList.add(multiRowNew);
                }
                multiValueDatasetDyList.addAll(multiRowNewList);
            }catch (Exception e){
                addDetailImportLog(TemplateImportObjectEnum.CHAPTER_DATASET, datasetOld.getString("number")
                        ,datasetOld.getString("name"),e.getMessage(),false);
                continue;
            }

            // Registered by number so that importItemModule can bind modules to this new dataset.
            datasetNumToNewDataset.put(datasetNew.getString("number"), datasetNew);
            datasetDyList.add(datasetNew);
        }
    }

    /**
     * Handles both single and multi-row datasets, which are both stored as a fidm_dataset_single
     * row with a parent fidm_dataset; isMultiRow only decides whether the row also goes into
     * datasetNumToNewSingleDS. Ids for both entities are generated up front and taken by array
     * index.
     */
    private void importSingleDataset(JSONArray singleDataset,JSONObject getDatasetBindSourceModel,boolean isMultiRow){

        long[] singleLongs = DBServiceHelper.genLongIds("fidm_dataset_single",singleDataset.size());
        long[] datasetLongs = DBServiceHelper.genLongIds("fidm_dataset",singleDataset.size());
        CloneUtils cloneUtils = new CloneUtils(true,true);
        for (int i = 0; i < singleDataset.size(); i++) {
            Object singleObj = singleDataset.get(i);
            DynamicObject singleOld= (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("fidm_dataset_single",
                    singleObj.toString());
            DynamicObject single = (DynamicObject) cloneUtils.clone(singleOld);

            DynamicObject datasetOld = single.getDynamicObject("dataset");
            DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
            // A number already used in the model, or a failed source or expression check, logs the
            // dataset by its exported number and name and skips it.
            try {
                DatasetServiceHelper.checkDatasetNumberWithGB(datasetOld.getString("number"),
                        currentModel.getLong("id"), 0L);
                checkDatasetSingleValid(single,getDatasetBindSourceModel);
            }catch (Exception e){
                addDetailImportLog(TemplateImportObjectEnum.CHAPTER_DATASET, datasetOld.getString("number")
                        ,datasetOld.getString("name"),e.getMessage(),false);
                continue;
            }
            single.set("id",singleLongs[i]);
            dataset.set("id",datasetLongs[i]);
            dataset.set("chapterid",defaultChapter.getLong("id"));
            dataset.set("discmodel",currentModel);
            dataset.set("status","1");
            dataset.set("number",datasetOld.getString("number"));
            dataset.set("name",datasetOld.getString("name"));
            // Unlike multi-value datasets, the type is copied from the exported dataset;
            // checkItemDataset later compares it with the module's dataset type.
            dataset.set("type",datasetOld.getString("type"));
            dataset.set("creator", RequestContext.get().getCurrUserId());
            dataset.set("scope","2");
            single.set("dataset",dataset);
            DatasetDto datasetDto = new DatasetDto();
            datasetDto.setScope("2");
            datasetDto.setExpression(single.getString("expression"));
            datasetDto.setDiscmodelId(currentModel.getLong("id"));
            datasetDto.setChapterId(defaultChapter.getLong("id"));
            datasetDto.setType(dataset.getString("type"));

            // Only variables that passed their check are offered, and a null result adds no
            // relation rows.
            DynamicObjectCollection variableCollection = new DynamicObjectCollection();
            variableCollection.addAll(variableList);
            //保存底稿变量与数据集的关系
            List< DynamicObject> datasetVar = DatasetServiceHelper.addDatasetVar(datasetDto,dataset.getLong("id"), variableCollection);
            if (Objects.nonNull(datasetVar)){
                datasetToVariable.addAll(datasetVar);
            }
            datasetNumToNewDataset.put(datasetOld.getString("number"), dataset);
            if (!isMultiRow){
                datasetNumToNewSingleDS.put(datasetOld.getString("number"),single);
            }
            datasetDyList.add(dataset);
            singleDatasetDyList.add(single);
        }
    }

    /**
     * Throws for every dataset when the current model's type is EB, so such a model imports no
     * single or multi-row datasets. Otherwise it resolves the data source model, points the single
     * row at it, maps any extend model, and runs the expression through variable substitution.
     * Each exception here fails only the dataset being imported.
     */
    private void checkDatasetSingleValid(DynamicObject single,JSONObject getDatasetBindSourceModel){
        ModelInfo dmModel = getDMModel();
        if (DisModelTypeEnum.EB.getType().equals(dmModel.getModelType())){
            throw new KDBizException(ResManager.loadKDString("当前体系为预算体系，暂不支持导入来源体系为当前体系的预算数据集。","AnalysisDesignImportPlugin_8",
                    "epm-far-formplugin",new Object[0]));
        }
        DynamicObject dataset = single.getDynamicObject("dataset");
        String dataSrcType = single.getString("datasrctype");
        long sourceModelId = currentModel.getLong("id");
        String modelSrcType = currentModel.getString("modeltype");
        // modelInfo may be null; that only matters when the source is not the current model, where
        // reading it throws and fails the dataset.
        JSONObject modelInfo = getDatasetBindSourceModel.getJSONObject(dataset.getString("number"));
        DynamicObject sourceModel = currentModel;
        // For another source, the model is found by the exported model number among fidm_model
        // rows with apptype '2' or '3', and its modeltype must equal the exported modelType.
        if (!DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)){
            String modelNumber = modelInfo.getString("modelNumber");
            String modelType = modelInfo.getString("modelType");
            sourceModel = BusinessDataServiceHelper.loadSingleFromCache("fidm_model",
                    "id,number,name,modeltype,model,status,apptype", new QFBuilder("number", "=", modelNumber)
                            .add("apptype","in",new String[]{"2","3"}).toArray());
            sourceModelId = sourceModel.getLong("id");
            modelSrcType = sourceModel.getString("modeltype");
            String modelSourceType = sourceModel.getString("modeltype");
            if (!Objects.equals(modelSourceType,modelType)){
                throw new KDBizException(ResManager.loadKDString("数据集导出时来源体系类型与导入时来源体系类型不符。",
                        "AnalysisDesignImportPlugin_11","epm-far-formplugin",new Object[0]));
            }
        }

        single.set("datasrcid",sourceModel.getLong("id"));
        single.set("datasrcnumber",sourceModel.getString("number"));
        // An extend model is only mapped when the export named one and the source model type is
        // merge or report: it is matched by number (p1) in getExtendsModel results and its id (p3)
        // is stored; no match fails the dataset.
        if (Objects.nonNull(modelInfo) && StringUtils.isNotEmpty(modelInfo.getString("extendsModelNumber"))
                && (DataSrcTypeEnum.MERGE_MODEL.getType().equals(modelSrcType) || DataSrcTypeEnum.RPT_MODEL.getType().equals(modelSrcType))){
            List<Tuple<String, String, String>> tuples = fidmDimService.getExtendsModel(dataSrcType, sourceModelId);
            Optional<Tuple<String, String, String>> any = tuples.stream().filter(t -> Objects.equals(t.p1, modelInfo.getString("extendsModelNumber"))).findAny();
            if (!any.isPresent()){
                throw new KDBizException(ResManager.loadKDString("数据集选择的拓展维不存在于导入时来源体系。","AnalysisDesignImportPlugin_12",
                        "epm-far-formplugin",new Object[0]));
            }
            single.set("extendsmodelid",Long.valueOf(any.get().p3));
            any.ifPresent(stringStringStringTuple -> {
                single.set("extendsmodelid", Long.valueOf(stringStringStringTuple.p3));
            });
        }
        DatasetCheckExpParam param = new DatasetCheckExpParam();
        param.setExpression(single.getString("expression")).setModelId(currentModel.getLong("id"))
                .setDataSrcType(single.getString("datasrctype")).setDataSrcId(sourceModel.getLong("id"))
                .setShowTips(true).setModelNumber(sourceModel.getString("number")).setChapterId( defaultChapter.getLong("id"));
        // Substitutes the imported variables' defaults into the expression for the current model;
        // the return value is discarded, and any exception fails this dataset.
        DatasetExpressionHelper.getReplacedVar(param.getExpression(), currentModel.getLong("id"), variableNumToDefault, true,
                true, null);
    }

    /**
     * Rebuilds the page modules from 'itemInfo'. One batch of itemList.size() + 2 ids is
     * generated: the first n go to items by index, the last two to pageConfig and queryConfig,
     * e.g. with 3 items ids[0..2] go to the items, ids[3] to pageConfig and ids[4] to queryConfig.
     */
    private void importItemModule(JSONObject jsonObject){
        JSONObject itemInfo = jsonObject.getJSONObject("itemInfo");
        JSONObject pageConfig = itemInfo.getJSONObject("pageConfig");
        JSONObject queryConfig = itemInfo.getJSONObject("queryConfig");
        JSONArray itemList = itemInfo.getJSONArray("itemList");
        long[] moduleIds = DBServiceHelper.genLongIds("fidm_modulerepository", itemList.size() + 2);
        pageConfig.put("id",String.valueOf(moduleIds[itemList.size()]));
        queryConfig.put("id",String.valueOf(moduleIds[itemList.size() + 1]));
        // Dimensions and global variables of the current model are indexed by number so the query
        // dimension list can be rebuilt from current definitions. Duplicate global variable
        // numbers keep the last map; duplicate dimension numbers make toMap throw.
        List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper
                .getDimList(currentModel.getLong("id"),currentModel.getLong("id"));
        List<Map<String, String>> gbVarList = AnalysisVariableHelper.getGlobalVariableList(currentModel.getLong("id"));
        Map<String, Map<String, String>> gbVarNumToMap = gbVarList.stream().collect(Collectors.toMap(map -> map.get("number"), Function.identity(), (key1, key2) -> key2));
        Map<String, Map<String, Object>> dimNumToDimList = dimList.stream()
                .collect(Collectors.toMap(dim -> dim.get("number").toString(), Function.identity()));

        // Each query entry is rebuilt. A dimension entry (isDim '1') is replaced by the current
        // dimension of the same number, or dropped if there is none; a global variable entry
        // (vartype '1') is replaced the same way. Any other entry is kept as it is.
        JSONArray dimListInQueryConfig = queryConfig.getJSONArray("dimList");
        JSONArray newDimListInQueryConfig = new JSONArray(dimListInQueryConfig.size());
        for (Object dimObj : dimListInQueryConfig) {
            JSONObject dimInfo = (JSONObject) dimObj;
            if (Objects.equals("1", dimInfo.get("isDim"))) {
                String dimNumber = dimInfo.getString("number");
                if (dimNumToDimList.containsKey(dimNumber)) {
                    newDimListInQueryConfig.add(dimNumToDimList.get(dimNumber));
                }
            } else if (Objects.equals("1", dimInfo.get("vartype"))) {
                Map<String, String> gbVar = gbVarNumToMap.get(dimInfo.getString("number"));
                if (Objects.nonNull(gbVar)) {
                    // The exported default is kept only for non-enum variables whose value type
                    // matches the current one; it is written into the map from gbVarList.
                    if (!DmVariableTypeEnum.ENUM.getIndex().equals(dimInfo.getString("valuetype"))
                            && Objects.equals(dimInfo.getString("valuetype"), gbVar.get("valuetype"))) {
                        gbVar.put("defaultvalue", dimInfo.getString("defaultvalue"));
                    }
                    // The map is copied to JSON and valuetype becomes an integer, so a non-numeric
                    // value type throws and fails the whole import.
                    JSONObject object = JSONObject.parseObject(JSON.toJSONString(gbVar));
                    object.put("valuetype", Integer.parseInt(object.getString("valuetype")));
                    newDimListInQueryConfig.add(object);
                }
            } else {
                newDimListInQueryConfig.add(dimInfo);
            }
        }
        queryConfig.put("dimList", newDimListInQueryConfig);

        // The chapter's module entries are cleared and filled again through saveToModule in this
        // order: queryConfig, pageConfig, then each item. itemDyList goes to each call and is
        // later saved by saveToDB.
        DynamicObjectCollection chapterModules = defaultChapter.getDynamicObjectCollection("entryentity");
        chapterModules.clear();
        AnalysisServiceHelper.saveToModule(new ArrayList<>(), chapterModules,itemDyList, queryConfig);
        AnalysisServiceHelper.saveToModule(new ArrayList<>(),chapterModules,itemDyList,pageConfig);
        // The first pass maps every old item id to its new id before the second pass rewrites
        // parent and linkage references, since a child may come before its parent in the list.
        Map<String,String> oldModuleIdToNewId = Maps.newHashMapWithExpectedSize(itemList.size());
        for (int i = 0; i < itemList.size(); i++) {
            JSONObject item = (JSONObject) itemList.get(i);
            String newId = String.valueOf(moduleIds[i]);
            oldModuleIdToNewId.put(item.getString("id"),newId);
            item.put("id", newId);
            item.remove("copyfrom");
            // Placeholder dataset that replaces the item's dataset when checkItemDataset fails, so
            // the module is still imported but unbound; the failure is logged under the item's
            // name.
            JSONObject emptyDataset = new JSONObject();
            emptyDataset.put("id",null);
            emptyDataset.put("name","");
            emptyDataset.put("detail",new JSONArray());
            emptyDataset.put("var",new JSONArray());
            emptyDataset.put("filter",new JSONArray());
            JSONObject request = new JSONObject();
            emptyDataset.put("request",request);
            request.put("legendNumber","");
            request.put("displayValueNumber","");
            request.put("legendDetailNumber","");
            request.put("sortSelectX","");
            request.put("sortSelectY","");
            try {
                checkItemDataset(item);
            }catch (Exception e){
                item.put("dataset",emptyDataset.clone());
                addDetailImportLog(TemplateImportObjectEnum.CHAPTER_MODULE, item.getString("name")
                        ,item.getString("name"),e.getMessage(),false);
            }
        }
        for (int i = 0; i < itemList.size(); i++) {
            JSONObject item = (JSONObject) itemList.get(i);
            String pid = item.getString("pid");
            // A pid of '0' marks a top-level item and is kept; any other pid becomes the parent's
            // new id, or null if the parent was not in itemList.
            if (!"0".equals(pid)){
                item.put("pid",oldModuleIdToNewId.get(pid));
            }
            // Linkage ids under c.config.compLinkage are mapped to new ids, and ids of items not
            // imported are dropped, e.g. ['a','x'] with only 'a' imported as '101' becomes
            // ['101'].
            Object ids = JSONPath.eval(item,"$.c.config.compLinkage.ids");
            if (Objects.nonNull(ids) && ids instanceof JSONArray && !((JSONArray)ids).isEmpty()){
                JSONArray idsArray = (JSONArray)ids;
                System.out.println("ids: "+ idsArray);
                JSONArray newIds = new JSONArray(idsArray.size());
                for (Object idObj : idsArray) {
                    String oldId = (String) idObj;
                    if (oldModuleIdToNewId.containsKey(oldId)){
                        newIds.add(oldModuleIdToNewId.get(oldId));
                    }
                }
                JSONPath.set(item,"$.c.config.compLinkage.ids",newIds);
            }
            AnalysisServiceHelper.saveToModule(new ArrayList<>(), chapterModules,itemDyList, item);
        }
    }

    /**
     * Resolves an item's dataset by number, first among datasets created by this import, then
     * among existing model datasets through getDataSet, which throws if none exists. The found
     * type must equal the exported type; on success the reference's id becomes the new or existing
     * dataset id as a string. A missing or empty dataset object is left unchanged.
     */
    private void checkItemDataset(JSONObject item){
        JSONObject dataset = item.getJSONObject("dataset");
        if (Objects.nonNull(dataset) && !dataset.isEmpty()){
            String datasetNum = dataset.getString("number");
            DynamicObject datasetDy= datasetNumToNewDataset.get(datasetNum);
            if (Objects.isNull(datasetDy)){
                datasetDy = getDataSet(datasetNum);
            }
            if (Objects.isNull(datasetDy)){
                throw new KDBizException(ResManager.loadKDString("未找到数据集。","AnalysisDesignImportPlugin_13",
                        "epm-far-formplugin",new Object[0]));
            }
            if (!Objects.equals(datasetDy.getString("type"),dataset.getString("type"))){
                throw new KDBizException(ResManager.loadKDString("导入组件的数据集类型与当前体系中对应编码的数据集类型不匹配。",
                        "AnalysisDesignImportPlugin_14","epm-far-formplugin",new Object[0]));
            }
            dataset.put("id",String.valueOf(datasetDy.getLong("id")));
        }
    }

    /**
     * Finds an existing single dataset of the current model with scope '1' and type '1' whose
     * number equals the formula text; throws a message naming that number instead of returning
     * null.
     */
    public DynamicObject getSingleDataSet(String formulaText) {
        QFilter qFilter = new QFilter("dataset.discmodel", "=", currentModel.getLong("id"));
        qFilter.and("dataset.scope", "=", "1");
        qFilter.and("dataset.type", "=", "1");
        qFilter.and("dataset.number", "=", formulaText);
        DynamicObject singleDS = QueryServiceHelper.queryOne("fidm_dataset_single",
                "id,datasrcid,datasrctype,dataset.status",
                qFilter.toArray());
        if (Objects.isNull(singleDS)){
            throw new KDBizException(
                    String.format(ResManager.loadKDString("没有\"%s\"数据集，清空组件已选数据集。", "AnalysisDesignImportPlugin_16",
                            "epm-far-formplugin", new Object[0]),
                            formulaText));
        }
        return singleDS;
    }

    /**
     * Finds an existing dataset of the current model with scope '1' by number, reading its id and
     * type for checkItemDataset; throws instead of returning null.
     */
    public DynamicObject getDataSet(String datasetNumber){
        QFilter qFilter = new QFilter("discmodel", "=", currentModel.getLong("id"));
        qFilter.and("scope", "=", "1");
        qFilter.and("number", "=", datasetNumber);
        DynamicObject dataSet = QueryServiceHelper.queryOne("fidm_dataset",
                "id,type",qFilter.toArray());
        if (Objects.isNull(dataSet)){
            throw new KDBizException(
                    String.format(ResManager.loadKDString("没有\"%s\"数据集，清空组件已选数据集。", "AnalysisDesignImportPlugin_16",
                            "epm-far-formplugin", new Object[0]),
                            datasetNumber));
        }
        return dataSet;
    }

    /**
     * Builds a far_analysis_importlog row tied to the current model and the template number and
     * name on the form, and queues it in logDyList; rows reach the database only through
     * writeDetailImportLog.
     */
    private void addDetailImportLog(TemplateImportObjectEnum importObjectEnum,String objectNum, String objectName,
                                    String result, boolean isSuccess){
        DynamicObject importLog  = BusinessDataServiceHelper.newDynamicObject("far_analysis_importlog");
        importLog.set("model",currentModel);
        importLog.set("templatenumber",getValue("number"));
        importLog.set("templatename",getValue("name"));
        importLog.set("importobeject",importObjectEnum.getType());
        importLog.set("objectnumber",objectNum);
        importLog.set("objectname",objectName);
        importLog.set("result",result);
        importLog.set("modifier", RequestContext.get().getCurrUserId());
        importLog.set("modifydate",new Date());
        logDyList.add(importLog);
    }

    /**
     * Saves every queued log row; click calls it after reading the file and again inside the save
     * transaction.
     */
    private void writeDetailImportLog() {
        SaveServiceHelper.save(logDyList.toArray(new DynamicObject[0]));
    }

    /**
     * Reads the whole stream as UTF-8; an I/O error is logged and rethrown as a business
     * exception.
     */
    private String getStringFromInputStream(InputStream inputStream) {
        StringWriter writer = new StringWriter();
        try {
            IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            log.error("io error", e);
            throw new KDBizException(ResManager.loadKDString("IO异常。", "AnalysisDesignImportPlugin_3",
                    "epm-far-formplugin", new Object[0]));
        }
        return writer.toString();
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each uploaded file overwrites the same two keys, so with several files only the last
        // one's URL and type remain and get imported.
        for (Object obj : evt.getUrls()) {
            getPageCache().put(CACHEKEY_FILE_URL, (String) ((Map) obj).get("url"));
            getPageCache().put(CACHEKEY_FILE_TYPE, (String) ((Map) obj).get("type"));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Clearing both keys makes a later OK click report that no file has been uploaded.
        getPageCache().remove(CACHEKEY_FILE_URL);
        getPageCache().remove(CACHEKEY_FILE_TYPE);
    }
}
