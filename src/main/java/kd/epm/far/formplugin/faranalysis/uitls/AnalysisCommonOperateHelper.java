/*
 * Builds and fills the dynamic parameter panels shown when an analysis is previewed, and
 * deep-copies analysis templates. The copy path runs in one transaction: copyTempalte saves the
 * cloned template, then copyChapter clones each chapter, copyVariable produces an old-to-new
 * variable map, copyDataSet uses that map to rebind dataset variables, and copyChapterModule
 * rebuilds module references and the ids stored in module JSON. The preview path also has an
 * order. createDynamicControl lays out one control per parameter and caches a
 * parameter-number-to-id map under the page-cache key DIMF7INFO. getControl and addF7Filter later
 * read that map to create F7 controls and filter them. setDefaultValue fills the controls and can
 * lock them using values recorded in the preview arguments.
 */
package kd.epm.far.formplugin.faranalysis.uitls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.ComboEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.util.StringLengthUtil;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.DynamicControlSourceEnum;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.business.far.model.Enums;
import kd.epm.far.business.far.model.MemberData;
import kd.epm.far.business.far.model.ParamData;
import kd.epm.far.business.far.model.QueryData;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisPreviewConfig;
import kd.epm.far.formplugin.faranalysis.AnalysisSingleF7ServiceHelper;
import kd.epm.far.formplugin.faranalysis.myanalysis.MyAnalysisPlugin;
import kd.epm.far.formplugin.faranalysis.themeanalysis.ThemeAnalysisBoardPlugin;

/**
 * 报表预览公用帮助类
 */
public class AnalysisCommonOperateHelper {

    /**
     * Field name used for member numbers in the year and period exclusion filters, and for reading
     * template and model numbers in the operation log.
     */
    public static final String NUMBER = "number";

    /**
     * Property path for the id of the referenced dataset. Each copied single, variable and
     * multivalue row reads it to find the new dataset that replaces its old one.
     */
    public static final String DATASETID = "dataset.id";

    /**
     * Property path for the module id on a chapter's entryentity rows. Unset references read as 0
     * and are filtered out.
     */
    public static final String MODULEID = "module.id";

    /**
     * 维度区域(包含维度和变量)标识
     */
    private static final String DIMPANEL = "dimpanel";

    /**
     * 全局变量区域标识
     */
    private static final String VARPANEL = "varpanel";

    /**
     * 局部变量区域标识
     */
    private static final String LOCALVARPANEL = "localvarpanel";

    /**
     * 动态控件类型
     */
    private static final Pair<String, String> DYNF7TYPE = Pair.onePair("DIMF7", "VARF7");

    /**
     * 维度标识缓存
     */
    private static final String DIMF7INFO = "dimf7info";


    /**
     * 参数缓存
     */
    private static final String PREVIEWDATA = "previewData";

    /**
     * 生成动态控件的样式
     *
     * @param index  行数的下标
     * @param source 来源
     * @return 控件样式
     */
    public static Style setCustomControlStyle(Integer index, String source) {
        // Only the margins vary. The right margin depends on whether the row index is odd and on
        // the source; the left margin depends only on the source. For example, index 3 from
        // MYANALYSIS gives right 80px and left 0px, while index 2 from DESIGNANALYSIS falls to the
        // final else and gets right 0px.
        Style style = new Style();
        Margin margin = new Margin();
        // Odd indexes get a right margin for most sources, so two controls on a row are spaced
        // apart. Even indexes get 0px except for the module, dataset, display and info sources.
        if (index % 2 != 0) {
            if (source.equals(DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName())) {
                margin.setRight("60px");
            } else if (source.equals(DynamicControlSourceEnum.MYANALYSIS.getSourceName()) || source.equals(DynamicControlSourceEnum.THEMEANALYSIS.getSourceName())) {
                margin.setRight("80px");
            } else if (source.equals(DynamicControlSourceEnum.MODULEANALYSIS.getSourceName())) {
                margin.setRight("40px");
            } else if (source.equals(DynamicControlSourceEnum.DATASET.getSourceName())) {
                margin.setRight("10px");
            } else if (source.equals(DynamicControlSourceEnum.DATASETDISPLAY.getSourceName())) {
                margin.setRight("50px");
            } else if (source.equals(DynamicControlSourceEnum.DATASETINFO.getSourceName())) {
                margin.setRight("40px");
            } else {
                margin.setRight("60px");
            }

        } else {
            // These four sources use the same right margin whatever the parity, so their spacing
            // is uniform.
            if (source.equals(DynamicControlSourceEnum.MODULEANALYSIS.getSourceName())) {
                margin.setRight("40px");
            } else if (source.equals(DynamicControlSourceEnum.DATASET.getSourceName())) {
                margin.setRight("10px");
            } else if (source.equals(DynamicControlSourceEnum.DATASETDISPLAY.getSourceName())) {
                margin.setRight("50px");
            } else if (source.equals(DynamicControlSourceEnum.DATASETINFO.getSourceName())) {
                margin.setRight("40px");
            } else {
                margin.setRight("0px");
            }
        }
        // Only the dataset display source is indented from the left.
        if (source.equals(DynamicControlSourceEnum.DATASETDISPLAY.getSourceName())) {
            margin.setLeft("5px");
        } else {
            margin.setLeft("0px");
        }
        style.setMargin(margin);
        return style;
    }

    // 复制数据模板
    public static void copyTempalte(DynamicObject sourceTemplateDy, String newNumber, String newName, String appId) {
        // Everything below runs in one transaction, so the template, chapters, variables, datasets
        // and modules are either all written or all rolled back.
        try (TXHandle tx = TX.required()) {
            try {
                // The current user is represented by a new bos_user object that carries only the
                // id. It is set as creator and modifier on every copied record.
                DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
                user.set("id", RequestContext.get().getCurrUserId());
                Date date = new Date();
                // A single CloneUtils instance is shared by every copy step in this call.
                CloneUtils cloneUtils = new CloneUtils(true, true);

                // 复制模板
                DynamicObject newTemplate = (DynamicObject) cloneUtils.clone(sourceTemplateDy);
                // The clone is renamed, stamped with the current user and time, and reset to
                // status "0" before it is saved. It must be saved before copyChapter, which links
                // each chapter to it.
                newTemplate.set("number", newNumber);
                newTemplate.set("name", newName);
                newTemplate.set("creator", user);
                newTemplate.set("createtime", date);
                newTemplate.set("modifier", user);
                newTemplate.set("modifytime", date);
                newTemplate.set("status", "0");
                SaveServiceHelper.save(new DynamicObject[] {newTemplate});

                // 复制章节, 章节的数据集/数据集参数, 章节包含的模块
                long oldTemplateId = sourceTemplateDy.getLong("id");
                // Chapters are looked up by the source template id. The new template object is
                // passed along so that each copied chapter references it.
                copyChapter(cloneUtils, oldTemplateId, newTemplate, user, date);
                // 写入操作日志
                writeOpLog(OperationResult.SUCCESS, sourceTemplateDy, appId);
            } catch (Exception e) {
                // Any failure in any step, including the nested copies, is logged as a failure and
                // the transaction is marked for rollback. It is then rethrown as a KDBizException
                // that carries only the original message.
                writeOpLog(OperationResult.FAILURE, sourceTemplateDy, appId);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    // 复制章节, 章节的数据集/数据集参数, 章节包含的模块
    private static void copyChapter(CloneUtils cloneUtils, long oldTemplateId, DynamicObject newTemplate, DynamicObject user, Date date) {
        // Ids are queried first and the full chapter objects loaded in one batch. This gives
        // complete objects, including the entryentity rows, for cloning. An empty query yields an
        // empty array, so the loop does nothing.
        DynamicObject[] oldChapters = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_chapter", "id", new QFilter("template", "=", oldTemplateId).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_chapter"));
        List<DynamicObject> newValues = new ArrayList<>(oldChapters.length);
        user.set("id", RequestContext.get().getCurrUserId());
        for (DynamicObject dy : oldChapters) {
            DynamicObject newChapter = (DynamicObject) cloneUtils.clone(dy);
            long oldChapterId = dy.getLong("id");
            // Each chapter gets a fresh global id. The variable and dataset copies below use this
            // id as their chapterid, so it must be fixed before they run.
            long newChapterId = GlobalIdUtil.genGlobalLongId();
            newChapter.set("id", newChapterId);
            newChapter.set("template", newTemplate);
            newChapter.set("creator", user);
            newChapter.set("createtime", date);
            newChapter.set("modifier", user);
            newChapter.set("modifytime", date);
            newChapter.set("commitstatus", "A");
            // Variables are copied before datasets because copyDataSet needs the old-to-new
            // variable map. copyChapterModule edits newChapter's entry rows in place, so it must
            // run before the chapters are saved.
            newValues.add(newChapter);
            // 复制变量, 同时记录章节旧变量ID->新变量
            Map<Long, DynamicObject> oldVarIdToNewVar = copyVariable(cloneUtils, oldChapterId, newChapterId, user, date);
            // 复制章节下的数据集, 数据集参数, 数据集的预览值
            copyDataSet(cloneUtils, oldChapterId, newChapterId, user, date, oldVarIdToNewVar);
            // 复制章节的模块
            copyChapterModule(cloneUtils, oldChapterId, newChapter, user, date);
        }
        // All chapters are saved in one batch after the loop, which picks up the module entry rows
        // rebuilt by copyChapterModule.
        SaveServiceHelper.save(newValues.toArray(new DynamicObject[0]));
    }

    // 复制变量并关联到新章节ID, 同时记录旧变量ID->新变量
    private static Map<Long, DynamicObject> copyVariable(CloneUtils cloneUtils, long oldChapterId, long newChapterId, DynamicObject user, Date date) {
        // Only variables whose chapterid matches the old chapter are copied. Variables not found
        // here keep their original references when datasets are rebound.
        DynamicObject[] oldVariables = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_disc_variable", "id", new QFilter("chapterid", "=", oldChapterId).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_disc_variable"));
        List<DynamicObject> newValues = new ArrayList<>(oldVariables.length);
        Map<Long, DynamicObject> oldVarIdToNewVar = Maps.newHashMapWithExpectedSize(oldVariables.length);
        for (DynamicObject dy : oldVariables) {
            DynamicObject newVariable = (DynamicObject) cloneUtils.clone(dy);
            Long oldId = dy.getLong("id");
            Long newId = GlobalIdUtil.genGlobalLongId();
            // The map holds the new variable object itself, not just its id, so copyDataSet can
            // set it directly as a reference.
            oldVarIdToNewVar.put(oldId, newVariable);
            newVariable.set("id", newId);
            newVariable.set("chapterid", newChapterId);
            newVariable.set("creator", user);
            newVariable.set("createdate", date);
            newVariable.set("modifier", user);
            newVariable.set("modifydate", date);
            newValues.add(newVariable);
        }
        // The new variables are saved before the map is returned, so the rows that copyDataSet
        // later points at already exist.
        SaveServiceHelper.save(newValues.toArray(new DynamicObject[0]));
        return oldVarIdToNewVar;
    }

    // 复制章节下的数据集, 数据集参数, 数据集的预览值
    private static void copyDataSet(CloneUtils cloneUtils, long oldChapterId, long newChapterId, DynamicObject user,
                                    Date date, Map<Long, DynamicObject> oldVarIdToNewVar) {
        // The map from old dataset id to new dataset object drives every later step. Each child
        // table is queried with "in" on the old ids and repointed to the matching new dataset.
        DynamicObject[] oldDataSets = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_dataset", "id", new QFilter("chapterid", "=", oldChapterId).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset"));
        Map<Long, DynamicObject> oldDataSetId2new = new HashMap<>(oldDataSets.length);
        for (DynamicObject dy : oldDataSets) {
            DynamicObject newDataSet = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSet.set("id", newId);
            newDataSet.set("chapterid", newChapterId);
            newDataSet.set("creator", user);
            newDataSet.set("createtime", date);
            newDataSet.set("modifier", user);
            newDataSet.set("modifytime", date);
            oldDataSetId2new.put(dy.getLong("id"), newDataSet);
        }
        // Datasets must be saved before their single, variable and multivalue rows, which
        // reference them.
        SaveServiceHelper.save(oldDataSetId2new.values().toArray(new DynamicObject[0]));

        // Single-value settings follow the same pattern: the old dataset.id is looked up in
        // oldDataSetId2new to set the new parent.
        DynamicObject[] oldDataSetSingles = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_dataset_single", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset_single"));
        List<DynamicObject> newDataSetSingles = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetSingles) {
            DynamicObject newDataSetSingle = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetSingle.set("id", newId);
            newDataSetSingle.set("dataset", oldDataSetId2new.get(dy.getLong(DATASETID)));
            newDataSetSingles.add(newDataSetSingle);
        }
        SaveServiceHelper.save(newDataSetSingles.toArray(new DynamicObject[0]));

        // Dataset-variable rows are re-parented. Their variable reference is swapped to the copied
        // variable only when the old variable id appears in the chapter's map; otherwise the
        // cloned reference is left as is.
        DynamicObject[] oldDataSetVars = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_dataset_variable", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset_variable"));
        List<DynamicObject> newDataSetVars = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetVars) {
            DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetVar.set("id", newId);
            newDataSetVar.set("dataset", oldDataSetId2new.get(dy.getLong(DATASETID)));
            // For example, if old variable 11 became new variable object V, a row pointing at 11
            // now points at V. A row pointing at 12, which is not in the map, is unchanged.
            if (oldVarIdToNewVar.containsKey(newDataSetVar.getLong("variable.id"))) {
                newDataSetVar.set("variable", oldVarIdToNewVar.get(newDataSetVar.getLong("variable.id")));
            }
            newDataSetVars.add(newDataSetVar);
        }
        SaveServiceHelper.save(newDataSetVars.toArray(new DynamicObject[0]));

        // Multivalue rows are only re-parented to the new dataset; no other field is remapped.
        DynamicObject[] oldDataSetMultivalues = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_dataset_multivalue", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset_multivalue"));
        List<DynamicObject> newDataSetMultivalues = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetMultivalues) {
            DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetVar.set("id", newId);
            newDataSetVar.set("dataset", oldDataSetId2new.get(dy.getLong(DATASETID)));
            newDataSetMultivalues.add(newDataSetVar);
        }
        SaveServiceHelper.save(newDataSetMultivalues.toArray(new DynamicObject[0]));
    }

    // 复制模块
    private static void copyChapterModule(CloneUtils cloneUtils, long oldChapterId, DynamicObject newChapter, DynamicObject user, Date date) {
        // The old chapter is reloaded so that its original entryentity rows can be read. The rows
        // on newChapter are about to be cleared and rebuilt.
        DynamicObject oldChapter = BusinessDataServiceHelper.loadSingle(oldChapterId, "fidm_chapter");
        DynamicObjectCollection oldChapterModules = oldChapter.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection newChapterModules = newChapter.getDynamicObjectCollection("entryentity");
        // Distinct non-zero module ids, so a module referenced by several rows is cloned only
        // once.
        List<Long> moduleIds = oldChapterModules.stream().map(e -> e.getLong(MODULEID)).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());
        // With no referenced modules, the new chapter keeps its cloned entry rows untouched.
        if (moduleIds.size() > 0) {
            newChapterModules.clear();
            // 复制模块仓库里的模块数据
            DynamicObject[] oldModuleList = BusinessDataServiceHelper.load(moduleIds.toArray(), EntityMetadataCache.getDataEntityType("fidm_modulerepository"));
            Map<String, String> idMap = new HashMap<>(oldModuleList.length);
            List<DynamicObject> saveNewModules = Lists.newArrayListWithCapacity(oldModuleList.length);
            List<Tuple<Long, String, String>> newModuleInfo = Lists.newArrayListWithExpectedSize(oldModuleList.length);
            for (DynamicObject oldModule : oldModuleList) {
                DynamicObject newModule = (DynamicObject)cloneUtils.clone(oldModule);
                Long newId = GlobalIdUtil.genGlobalLongId();
                newModule.set("id", newId);
                // For example, old module 500 cloned as new id 900 gives the entry "500" -> "900".
                idMap.put(oldModule.get("id").toString(), newId.toString());
                newModule.set("creator", user);
                newModule.set("createtime", date);
                newModule.set("modifier", user);
                newModule.set("modifytime", date);
                // 更改properties中的id, 即组件的id
                String propertiesStr = newModule.getString("properties");
                // When properties holds a JSON object with an "id", that id is replaced by the new
                // module id. The old item id and old "pid" are recorded with the new id so
                // changeParentRelation can rebuild parent links.
                if (StringUtils.isNotEmpty(propertiesStr) && !propertiesStr.equals("null")) {
                    JSONObject jsonObject = JSON.parseObject(propertiesStr);
                    String itemId = jsonObject.getString("id");
                    if (StringUtils.isNotEmpty(itemId)) {
                        String oldParentId = jsonObject.getString("pid");
                        // The tuple holds the new id, the old item id and the old parent item id,
                        // in that order (p1, p2, p3).
                        Tuple<Long, String, String> itemIdInfo = Tuple.create(newId, itemId, oldParentId);
                        newModuleInfo.add(itemIdInfo);
                        jsonObject.put("id", newId.toString());
                        newModule.set("properties", jsonObject.toJSONString());
                    }
                }
                saveNewModules.add(newModule);
                // 更新fidm_chapter的entryentity分录, 关联新模块
                String moduleKey = "";
                // Any entry row whose module id matches the old module supplies the key reused for
                // the new entry row. If none matches, the key stays empty.
                DynamicObject oldChapterModule = (DynamicObject) oldChapterModules.stream().filter(x -> Objects.equals(x.getString(MODULEID), oldModule.getString("id"))).findAny().orElse(null);
                if (oldChapterModule != null) {
                    moduleKey = oldChapterModule.getString("key");
                }
                // Each new entry row gets a fresh id and points at the new module by id.
                DynamicObject dyn = new DynamicObject(newChapterModules.getDynamicObjectType());
                dyn.set("module", newId);
                dyn.set("key", moduleKey);
                dyn.set("id", GlobalIdUtil.genGlobalLongId());
                newChapterModules.add(dyn);
            }
            //复制模块关联关系字段，如currTabId、compLinkage、lineList
            for(DynamicObject savedModule : saveNewModules) {
                // Second pass: every module has a new id by now, so the references between modules
                // can be resolved through idMap.
                JSONObject propJO = JSONObject.parseObject(savedModule.getString("properties"));
                //组件标签页栏id
                Object currTabId = changeFieldByPath(propJO, "c.currTabId", "", true);
                // currTabId, the tab-bar component id, is read with isExist true and, when
                // present, overwritten with the mapped new id.
                if (currTabId != null) {
                    changeFieldByPath(propJO, "c.currTabId", idMap.get(currTabId.toString()), false);
                }
                //组件联动设置
                Object idsObj = changeFieldByPath(propJO, "c.config.compLinkage.ids", "", true);
                // Every id in the component linkage list is mapped through idMap. Empty lists are
                // left alone.
                if (idsObj instanceof List) {
                    List<String> resList = (List)idsObj;
                    if (resList.size() != 0) {
                        List<String> idList = new ArrayList<>(resList.size());
                        for (Object id : resList) {
                            idList.add(idMap.get(id.toString()));
                        }
                        changeFieldByPath(propJO, "c.config.compLinkage.ids", idList, false);
                    }
                }
                //杜邦图关联设置
                Object lineList = changeFieldByPath(propJO, "c.lineList", "", true);
                // The Dupont chart line list is passed to copyDupontLine, which rewrites the from
                // and to ends.
                if (lineList != null) {
                    copyDupontLine(lineList, idMap);
                }
                // properties is set from the edited JSON object, so the remapped fields are stored
                // with the module.
                savedModule.set("properties", propJO);
            }
            // Parent links are rebuilt only if at least one module had an item id in its
            // properties.
            if(saveNewModules.size() > 0 && newModuleInfo.size() > 0) {
                changeParentRelation(newModuleInfo, saveNewModules);
            }
            // The modules are saved after both passes and after the parent-link rewrite.
            SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Rewrites the from and to of each line object in lineList, using the last run of digits in
     * each as the module id to remap.
     */
    public static void copyDupontLine(Object lineList, Map<String, String> idMap) {
        // With no ids to remap there is nothing to change, so it returns at once.
        if (lineList == null || idMap.isEmpty()) {
            return;
        }

        // The list is converted to a JSONArray, and only JSONObject items that have both from and
        // to are changed.
        JSONArray lineJSONList = (JSONArray)JSON.toJSON(lineList);
        for(Object item : lineJSONList) {
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject jsonObject = (JSONObject) item;
            String from = jsonObject.getString("from");
            String to = jsonObject.getString("to");
            if (from == null || to == null) {
                continue;
            }
            // 取连线两端标识中的最后一段数字作为模块id并替换为新id
            Pattern pattern = Pattern.compile("\\d+");
            // Each while loop keeps the last digit run. For example, "node_12_500" yields "500".
            Matcher matcherFrom = pattern.matcher(from);
            Matcher matcherTo = pattern.matcher(to);
            String fromNumber = "";
            String toNumber = "";
            while (matcherFrom.find()) {
                fromNumber = matcherFrom.group();
            }
            while (matcherTo.find()) {
                toNumber = matcherTo.group();
            }
            // replace swaps every occurrence of that digit string. With idMap "500" -> "900",
            // "node_12_500" becomes "node_12_900". Ids missing from idMap are kept as they are.
            jsonObject.put("from", from.replace(fromNumber, idMap.getOrDefault(fromNumber, fromNumber)));
            jsonObject.put("to", to.replace(toNumber, idMap.getOrDefault(toNumber, toNumber)));
        }
    }

    /**
     * Walks a dot-separated path through nested JSONObjects. With isExist true it returns the
     * value at the last segment; with isExist false it sets the last segment to context and
     * returns the value it replaced.
     */
    public static Object changeFieldByPath(JSONObject jsonObject, String fieldPath, Object context, boolean isExist) {
        if (jsonObject == null || StringUtils.isEmpty(fieldPath)) {
            return null;
        }
        // For example, "c.config.compLinkage.ids" walks c, then config, then compLinkage, and acts
        // on ids.
        String[] pathSegments = fieldPath.split("\\.");
        JSONObject currentObject = jsonObject;
        // Every segment but the last must exist and be a JSONObject. Otherwise the result is null
        // and nothing is written.
        for (int i = 0; i < pathSegments.length - 1; i++) {
            String segment = pathSegments[i];
            if (!currentObject.containsKey(segment) || !(currentObject.get(segment) instanceof JSONObject)) {
                return null;
            }
            currentObject = currentObject.getJSONObject(segment);
        }
        String lastSegment = pathSegments[pathSegments.length - 1];
        // Only an existing key is read or replaced. A missing key returns null and is never
        // created.
        if (currentObject.containsKey(lastSegment)) {
            if (isExist) {
                return currentObject.get(lastSegment);
            } else {
                // The map's put returns the previous value, so in write mode the caller receives
                // the old value.
                return currentObject.put(lastSegment, context);
            }
        }
        return null;
    }

    /**
     * Rebuilds parent links between the copied modules. For each pair it checks whether one
     * module's old pid equals another's old item id, and if so records new child id -> new parent
     * id.
     */
    private static void changeParentRelation(List<Tuple<Long, String, String>> newModuleInfo, List<DynamicObject> saveNewModules) {
        Map<Long, Long> newModuleParentInfo = Maps.newHashMapWithExpectedSize(10);
        // This nested loop compares every pair, so its cost grows with the square of the number of
        // modules. For example, module A (old id "a1", new 100) and module B (old pid "a1", new
        // 200) give the entry 200 -> 100.
        newModuleInfo.stream().forEach(oldModuleId -> newModuleInfo.stream().forEach(oldModuleParent -> {
            if(oldModuleId.p3 !=null && oldModuleParent.p2!=null){
                if(oldModuleId.p3.equals(oldModuleParent.p2)){
                    newModuleParentInfo.put(oldModuleId.p1, oldModuleParent.p1);
                }
            }
        }));
        // Each module's properties "id" already holds its new id, so it can be looked up directly
        // in newModuleParentInfo. A match replaces "pid" with the new parent id as a string.
        saveNewModules.forEach(saveNewModule-> {
            String propertiesStr = saveNewModule.getString("properties");
            if (StringUtils.isNotEmpty(propertiesStr) && !propertiesStr.equals("null")) {
                JSONObject jsonObject = JSON.parseObject(propertiesStr);
                Long itemId = jsonObject.getLong("id");
                if(Objects.nonNull(itemId) && newModuleParentInfo.containsKey(itemId)){
                    Long newModuleParentId = newModuleParentInfo.get(itemId);
                    jsonObject.put("pid",String.valueOf(newModuleParentId));
                    saveNewModule.set("properties", jsonObject.toJSONString());
                }
            }
        });
    }

    // 根据eventArgs获取出维度
    public static List<ParamData> getDimList(String eventArgs) {
        // Jackson is set to ignore unknown properties, so extra fields in queryConfig do not stop
        // the mapping to QueryData.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<ParamData> dimList = Collections.EMPTY_LIST;
        try {
            // eventArgs must be JSON with a "queryConfig" object. A parse or mapping failure is
            // rethrown as a KDBizException.
            JSONObject queryConfig = JSON.parseObject(eventArgs).getJSONObject("queryConfig");
            QueryData queryData = objectMapper.readValue(queryConfig.toJSONString(), QueryData.class);
            dimList = queryData.getDimList();
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
        return dimList;
    }

    /**
     * 根据维度生成动态的控件
     *
     * @param dimList   维度schemaId编码
     * @param view      表单视图
     * @param formPlugin 表单插件
     * @param pageCache 缓存
     */
    public static void createDynamicControl(List<ParamData> dimList, IFormView view, IFormPlugin formPlugin, IPageCache pageCache) {
        //创建动态生成页面的对象
        Page page = new Page();
        // Three areas are filled in one pass: dimensions, global variables and chapter variables.
        // An area with no elements is left out of the page, and its flex panel is hidden.
        Area F7DIMArea = new Area(DIMPANEL);
        Area localVarArea = new Area(LOCALVARPANEL);
        Area varArea = new Area(VARPANEL);
        // The source is passed as an empty string here, so the style helpers get the default
        // source.
        addDimensionPage(F7DIMArea, varArea, localVarArea, dimList, "", pageCache);
        if (F7DIMArea.getElementListList().size() > 0) {
            page.addArea(F7DIMArea);
        } else {
            view.setVisible(Boolean.FALSE, "dimflexpanel");
        }
        if (varArea.getElementListList().size() > 0) {
            page.addArea(varArea);
        } else {
            view.setVisible(Boolean.FALSE, "varflexpanel");
        }
        if (localVarArea.getElementListList().size() > 0) {
            page.addArea(localVarArea);
        } else {
            view.setVisible(Boolean.FALSE, "localvarflexpanel");
        }
        // The page is handed to the plugin only when at least one area has a control. Only
        // MyAnalysisPlugin, ThemeAnalysisBoardPlugin and AnalysisPreviewConfig plugins receive it.
        if (F7DIMArea.getElementListList().size() > 0 || varArea.getElementListList().size() > 0 || localVarArea.getElementListList().size() > 0) {
            if (MyAnalysisPlugin.class.isAssignableFrom(formPlugin.getClass())) {
                ((MyAnalysisPlugin) formPlugin).setPage(view, page);
            } else if (ThemeAnalysisBoardPlugin.class.isAssignableFrom(formPlugin.getClass())) {
                ((ThemeAnalysisBoardPlugin) formPlugin).setPage(view, page);
            } else if (AnalysisPreviewConfig.class.isAssignableFrom(formPlugin.getClass())) {
                ((AnalysisPreviewConfig) formPlugin).setPage(view, page);
            }
            // updatePage is called after setPage, so the plugin holds the page that is applied to
            // the view.
            page.updatePage(view);
        }
    }

    //添加维度、变量
    private static void addDimensionPage(Area F7DIMArea, Area varArea, Area localVarArea, List<ParamData> dimList, String source, IPageCache pageCache) {
        // Each area keeps its own counter, starting at 1, and passes it on as the row index. The
        // style helpers use its parity, so controls alternate within each area.
        Integer dimIndex = 1, varIndex = 1, localVarIndex = 1;
        // Maps each lowercased parameter number to an id. For dimensions the id is the parameter's
        // own id; for dimension variables it is the bound dimension id. getControl and addF7Filter
        // look up this map.
        Map<String, Long> dimListInfo = Maps.newHashMapWithExpectedSize(7);

        for (ParamData paramData : dimList) {
            String varType = paramData.getVartype();
            // 维度类型生成F7控件
            if (isDimQueryConfig(paramData)) {
                // The checks run in a fixed order. A parameter that passes isDimQueryConfig always
                // goes to the dimension area, even if it also looks like a variable.
                setF7BaseEditElement(F7DIMArea, DYNF7TYPE.p1, paramData, dimIndex++, source);
                String paramNumber = paramData.getNumber();
                // getId must be a numeric string, or Long.valueOf throws.
                Long paramId = Long.valueOf(paramData.getId());
                dimListInfo.put(paramNumber.toLowerCase(), paramId);
            } else if (isF7VarQueryConfig(paramData)) {
                //基础维度变量F7控件
                if (AnalysisVariableHelper.VariableType.GLOBAL.getType().equals(varType)) {
                    //存放全局变量F7控件，key=number的值
                    setF7BaseEditElement(varArea, DYNF7TYPE.p2, paramData, varIndex++, source);
                } else if (AnalysisVariableHelper.VariableType.CHAPTER.getType().equals(varType)) {
                    //存放局部变量F7控件，key=number的值
                    setF7BaseEditElement(localVarArea, DYNF7TYPE.p2, paramData, localVarIndex++, source);
                }
                // A dimension variable is cached with its dimension id, so getControl builds its
                // F7 over that dimension's members.
                Long dimId = Long.valueOf(paramData.getDimid());
                String paramNumber = paramData.getNumber();
                //dimListInfo<变量number,维度id>
                dimListInfo.put(paramNumber.toLowerCase(), dimId);
            } else if (isTextVarQueryConfig(paramData)) {
                //基础文本变量或数值变量生成动态文本输入框
                if (AnalysisVariableHelper.VariableType.GLOBAL.getType().equals(varType)) {
                    //全局变量
                    setTextEditElement(varArea, paramData, varIndex++, source);
                } else if (AnalysisVariableHelper.VariableType.CHAPTER.getType().equals(varType)) {
                    //局部变量
                    setTextEditElement(localVarArea, paramData, localVarIndex++, source);
                }
            } else if (isEnumVarQueryConfig(paramData)) {
                //基础枚举变量生成动态下拉框
                if (AnalysisVariableHelper.VariableType.GLOBAL.getType().equals(varType)) {
                    //全局变量
                    setEnumEditElement(varArea, paramData, varIndex++, source);
                } else if (AnalysisVariableHelper.VariableType.CHAPTER.getType().equals(varType)) {
                    //局部变量
                    setEnumEditElement(localVarArea, paramData, localVarIndex++, source);
                }
            }
        }
        // The map is cached only when something was added. When nothing was added, getControl and
        // addF7Filter find no cache entry and return early.
        if (F7DIMArea.getElementListList().size() > 0 || dimListInfo.size() > 0) {
            //保存参数number与维度或变量id的映射关系
            pageCache.put(DIMF7INFO, SerializationUtils.toJsonString(dimListInfo));
        }
    }

    /**
     * 基础维度类型的控件
     */
    public static boolean isDimQueryConfig(ParamData paramData) {
        // A parameter counts as a plain dimension when it has no dimid and either has no value
        // type or has the DIM value type.
        Integer valueType = paramData.getValuetype();
        String dimId = paramData.getDimid();
        // For example, a query parameter with neither valuetype nor dimid is treated as a
        // dimension.
        if (Objects.isNull(dimId) && Objects.isNull(valueType)) {
            return true;
        }
        // A DIM value type without a bound dimension is still a dimension parameter. With a dimid
        // it is an F7 variable instead.
        if (VariableTypeEnum.DIM.getCode() == valueType && Objects.isNull(dimId)) {
            return true;
        }
        return false;
    }

    /**
     * 维度变量绑定F7的维度，生成动态的F7
     */
    public static boolean isF7VarQueryConfig(ParamData paramData) {
        // A variable qualifies only when it has the DIM value type and a non-null dimid naming the
        // dimension its F7 lists.
        Integer valueType = paramData.getValuetype();
        String dimId = paramData.getDimid();
        if (VariableTypeEnum.DIM.getCode() == valueType && dimId != null) {
            return true;
        }
        return false;
    }

    /**
     * 枚举类型的变量控件
     */
    public static boolean isEnumVarQueryConfig(ParamData paramData) {
        // Matches only the ENUM value type. Whether a control is built also depends on the enums
        // list being present.
        Integer valueType = paramData.getValuetype();
        if (VariableTypeEnum.ENUM.getCode() == valueType) {
            return true;
        }
        return false;
    }

    /**
     * 文本/数值类型的变量控件
     */
    public static boolean isTextVarQueryConfig(ParamData paramData) {
        // Text and number variables both get a plain text input.
        Integer valueType = paramData.getValuetype();
        if (VariableTypeEnum.TEXT.getCode() == valueType || VariableTypeEnum.NUMBER.getCode() == valueType) {
            return true;
        }
        return false;
    }

    /**
     * Builds a combo box whose options are the enum numbers. The name is used uncropped, unlike
     * the F7 and text builders.
     */
    public static void setEnumEditElement(Area varArea, ParamData paramData, Integer index, String source) {
        String varName = paramData.getName();
        String varNum = paramData.getNumber();
        List<Enums> enums = paramData.getEnums();
        // With a null enums list no control is added, and the variable has no widget in its area.
        if (Objects.nonNull(enums)) {
            List<String> enumInfos = Lists.newArrayListWithCapacity(enums.size());
            for (Enums enumInfo : enums) {
                String enumNumber = enumInfo.getNumber();
                enumInfos.add(enumNumber);
            }
            // The index and source are passed on, so the combo box gets the same alternating style
            // as the other controls.
            ComboEditElement comboEditElement = AnalysisDesignHelper.createComboEditElement(varName, varNum, index, enumInfos, source);
            //添加动态的枚举变量控件
            varArea.addElement(comboEditElement);
        }
    }

    /**
     * 构建F7控件
     *
     * @param varArea    区域变量
     * @param F7Type     F7类型
     * @param paramData  变量的数据
     * @param index      当前行的数量
     * @param source     来源
     */
    public static void setF7BaseEditElement(Area varArea, String F7Type, ParamData paramData, Integer index, String source) {
        // The element key is the lowercased number. This matches the keys cached in DIMF7INFO, so
        // getControl's lowercase lookup finds them.
        String dimNumber = paramData.getNumber();
        // The display name is passed through StringLengthUtil.cropNameString with a limit of 20.
        String dimName = StringLengthUtil.cropNameString(paramData.getName(), 20);
        String entityName = "";
        // For a dimension the element is bound to the parameter's entity name, for a variable to
        // its dimension entity. Any other type leaves the entity name empty.
        if (DYNF7TYPE.p1.equals(F7Type)) {
            // 维度类型的F7
            entityName = paramData.getEntityName();
        } else if (DYNF7TYPE.p2.equals(F7Type)) {
            // 维度变量类型的F7
            entityName = paramData.getDimentity();
        }
        // The F7 element is created and styled here; the real control is built later in
        // getControl.
        BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber.toLowerCase(), entityName);
        //设置F7的样式
        AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index, source);
        varArea.addElement(baseEdit);
    }

    /**
     * 构建文本输入控件
     *
     * @param varArea    区域变量
     * @param paramData  变量的数据
     * @param index      当前行的数量
     * @param source     来源
     */
    public static void setTextEditElement(Area varArea, ParamData paramData, Integer index, String source) {
        // The name is cropped with the same limit of 20 as the F7 labels.
        String varName = StringLengthUtil.cropNameString(paramData.getName(), 20);
        String varNum = paramData.getNumber();
        // The text element's key is the unchanged number, not lowercased as for F7 elements.
        TextEditElement textEditElement = AnalysisDesignHelper.createTextEditElement(varName, varNum, index, source);
        varArea.addElement(textEditElement);
    }

    /**
     * 给新生成的动态控件设置默认值,以及设置不可编辑
     * @param dimList   参数列表
     * @param formView  表单视图
     * @param dataMdoel 数据模型
     * @param source    来源
     */
    public static void setDefaultValue(List<ParamData> dimList, IFormView formView, IDataModel dataMdoel, String source) {
        //存放非显示、非锁定变量的
        Map<String, String> varAssignValue = Maps.newHashMapWithExpectedSize(1);
        // Recorded values, which lock or prefill controls, are read only for the module analysis
        // and icon parameter sources. Other sources keep the empty map and use plain defaults.
        if (DynamicControlSourceEnum.MODULEANALYSIS.getSourceName().equals(source)
                || DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(source)) {
            // 模块分析/设置图标时，组件的取值
            String eventArgs = (String) formView.getFormShowParameter().getCustomParam(PREVIEWDATA);
            // The preview arguments come from the form's show parameter under previewData, and the
            // override map is built from them.
            varAssignValue = getDataSetModifyValue(eventArgs, formView);
        }
        // Only parameters whose number is a property of the data model are filled. Others are
        // skipped silently.
        for (ParamData paramData : dimList) {
            String paramNumber = paramData.getNumber();
            // 给数据模型设置值
            IDataEntityProperty paramProperty = dataMdoel.getProperty(paramNumber);
            if (Objects.nonNull(paramProperty)) {
                // For a dimension, getIsDim "1" means a single member and "2" means several. Any
                // other value leaves the field empty.
                if (isDimQueryConfig(paramData)) {
                    //维度类型
                    // 单值维度
                    if (Objects.equals("1", paramData.getIsDim())) {
                        //单选值
                        MemberData memberData = paramData.getMember();
                        // A member without an id sets nothing, so the control keeps its current
                        // value.
                        if (Objects.nonNull(memberData)) {
                            String memberId = memberData.getId();
                            if (Objects.nonNull(memberId)) {
                                // 如果存在非显示、非锁定变量, 替换变量默认值
                                if (varAssignValue.containsKey(paramNumber)) {
                                    // 设置不可修改
                                    formView.setEnable(Boolean.FALSE, paramNumber.toLowerCase());
                                    // A recorded value replaces the default member, and the
                                    // control is disabled so it cannot be changed.
                                    dataMdoel.setValue(paramNumber, varAssignValue.get(paramNumber));
                                } else {
                                    dataMdoel.setValue(paramNumber, memberId);
                                }
                            }
                        }
                    } else if (Objects.equals("2", paramData.getIsDim())) {
                        // 多值维度
                        //多选值
                        List<MemberData> memberDataList = paramData.getMembers();
                        if (Objects.nonNull(memberDataList)) {
                            // Each member id is converted to a Long. A member list that is empty
                            // after this sets no value.
                            List<Long> memberIdList = memberDataList.stream().map(memberData -> LongUtil.toLong(memberData.getId())).collect(Collectors.toList());
                            if (!memberIdList.isEmpty()) {
                                if (varAssignValue.containsKey(paramNumber)) {
                                    // 设置不可修改, 取操作记录的成员（逗号分隔的成员ID）
                                    formView.setEnable(Boolean.FALSE, paramNumber.toLowerCase());
                                    // The recorded value is a comma-separated id list. For
                                    // example, "101,102" becomes [101, 102] and is set as the
                                    // multi-select value.
                                    dataMdoel.setValue(paramNumber, LongUtil.toLongList(List.of(varAssignValue.get(paramNumber).split(","))).toArray());
                                } else {
                                    dataMdoel.setValue(paramNumber, memberIdList.toArray());
                                }
                            }
                        }
                    }
                } else if (isF7VarQueryConfig(paramData) || isTextVarQueryConfig(paramData)) {
                    //维度变量F7 控件和基础文本控件
                    String defaultValue = paramData.getDefaultvalue();
                    // With no default value nothing is set, even if a recorded value exists.
                    if (Objects.nonNull(defaultValue)) {
                        // 如果存在非显示、非锁定变量, 替换变量默认值
                        if (varAssignValue.containsKey(paramNumber)) {
                            // A recorded value disables the control by default. Values prefixed
                            // with the editable marker re-enable it after the prefix is stripped.
                            String modifyValueId = varAssignValue.get(paramNumber);
                            // 设置不可修改, 带可编辑标记的值则设置为可编辑
                            formView.setEnable(Boolean.FALSE, paramNumber.toLowerCase());
                            if (modifyValueId.startsWith("$$EnableEdit$$:")) {
                                // The marker "$$EnableEdit$$:" is 15 characters long. For example,
                                // "$$EnableEdit$$:42" leaves "42" and an enabled control.
                                modifyValueId = modifyValueId.substring(15);
                                formView.setEnable(Boolean.TRUE, paramNumber.toLowerCase());
                            }
                            // The model gets the recorded value with the marker removed, whether
                            // or not the control stays editable.
                            dataMdoel.setValue(paramNumber, modifyValueId);
                        } else {
                            dataMdoel.setValue(paramNumber, defaultValue);
                        }
                    }
                } else if (isEnumVarQueryConfig(paramData)) {
                    //枚举变量下拉框
                    if (Objects.nonNull(paramData.getEnums())) {
                        // Enum variables follow the same rules, but only when the enum list exists
                        // and a default value is present.
                        String defaultValue = paramData.getDefaultvalue();
                        if (Objects.nonNull(defaultValue)) {
                            // 设置不可修改
                            if (varAssignValue.containsKey(paramNumber)) {
                                String modifyValue = varAssignValue.get(paramNumber);
                                formView.setEnable(Boolean.FALSE, paramNumber.toLowerCase());
                                if (modifyValue.startsWith("$$EnableEdit$$:")) {
                                    // The prefix is stripped the same way as for text values, and
                                    // the combo box is left editable.
                                    modifyValue = modifyValue.substring(15);
                                    formView.setEnable(Boolean.TRUE, paramNumber.toLowerCase());
                                }
                                // The combo box gets the recorded enum value in place of the
                                // default.
                                dataMdoel.setValue(paramNumber, modifyValue);
                            } else {
                                dataMdoel.setValue(paramNumber, defaultValue);
                            }
                        }
                    }
                }
            }
        }
    }

    // eventArgs里存放了模块分析操作记录, 非显示变量/锁定变量不能修改, 且默认值为操作记录的值 || 设置不可操作的变量(特殊角色操作可编辑)
    private static Map<String, String> getDataSetModifyValue(String eventArgs, IFormView formView){
        // eventArgs must be JSON. Its dataset holds dimParams and varParams with the values
        // recorded by module analysis.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListInfo = jsonObject.getJSONArray("itemList");
        // Only the first element of itemList is used. When itemList is absent, the single "item"
        // object is used instead.
        JSONObject itemList = null;
        if (Objects.nonNull(itemListInfo)) {
            itemList = (JSONObject) itemListInfo.get(0);
        }
        // 没有itemList时取单个item
        if (itemList == null) {
            // If neither itemList nor item is present, itemList stays null and the next line
            // throws.
            itemList = jsonObject.getJSONObject("item");
        }
        // Values are keyed by the parameter number, the same key setDefaultValue uses when looking
        // up each ParamData.
        JSONObject dataSet = itemList.getJSONObject("dataset");
        JSONArray dimParams = dataSet.getJSONArray("dimParams");
        JSONArray varParams = dataSet.getJSONArray("varParams");
        // The variablelist custom parameter sizes the result map; its content is not otherwise
        // read.
        List<Map<String, Object>> variableList = (List<Map<String, Object>>) formView.getFormShowParameter().getCustomParam("variablelist");
        Map<String, String> varAssignValue = Maps.newHashMapWithExpectedSize(variableList.size());
        // A variable whose isRest is "NO" is stored as is and stays locked. Any other isRest value
        // adds the editable marker, which setDefaultValue strips before re-enabling the control.
        if (Objects.nonNull(varParams) && varParams.size() > 0) {
            varParams.forEach(varItem -> {
                JSONObject varParam = (JSONObject) varItem;
                String valueType = varParam.getString("valuetype");
                String varNum = varParam.getString("number");
                // Dimension variables carry a member id in modifyvalueid; other variable types
                // carry a plain value in modifyvalue.
                if (VariableTypeEnum.DIM.getStringCode().equals(valueType)) {
                    String modifyValueId = varParam.getString("modifyvalueid");
                    if (Objects.nonNull(modifyValueId)) {
                        Object isRest = varParam.get("isRest");
                        if ("NO".equals(isRest)) {
                            // 设置不可修改
                            varAssignValue.put(varNum, modifyValueId);
                        } else {
                            // For example, modifyvalueid "42" with isRest "YES" is stored as
                            // "$$EnableEdit$$:42".
                            varAssignValue.put(varNum, "$$EnableEdit$$:" + modifyValueId);
                        }
                    }
                } else {
                    String modifyValue = varParam.getString("modifyvalue");
                    if (Objects.nonNull(modifyValue)) {
                        Object isRest = varParam.get("isRest");
                        if ("NO".equals(isRest)) {
                            // 设置不可修改
                            varAssignValue.put(varNum, modifyValue);
                        } else {
                            varAssignValue.put(varNum, "$$EnableEdit$$:" + modifyValue);
                        }
                    }
                }
            });
        }
        // Dimension parameters are read after variables, so a dimension with the same number
        // overwrites the variable entry.
        if (Objects.nonNull(dimParams) && dimParams.size() > 0) {
            dimParams.forEach(dim -> {
                JSONObject dimParam = (JSONObject) dim;
                // This local NUMBER holds the parameter's number and hides the class constant of
                // the same name.
                String NUMBER = dimParam.getString("number");
                JSONObject member = dimParam.getJSONObject("member");
                JSONArray members = dimParam.getJSONArray("members");
                // A recorded id is used only when the dimension has a single member or a non-empty
                // member list, and only when the id is non-empty. These values never carry the
                // editable marker.
                if ((Objects.nonNull(member) && member.size() > 0) || (Objects.nonNull(members) && members.size() > 0)) {
                    String modifyValueId = dimParam.getString("modifyvalueid");
                    if (Objects.nonNull(modifyValueId) && !modifyValueId.isEmpty()) {
                        varAssignValue.put(NUMBER, modifyValueId);
                    }
                }
            });
        }
        return varAssignValue;
    }


    /**
     * 动态F7维度的设置
     *
     * @param e         控件的参数
     * @param c         预览的常量
     * @param dmModelId 数据模型ID
     * @param view      表单视图
     * @param F7Listener  f7的监听事件
     * @param clickListener 点击自定义监听事件
     */
    public static void getControl(OnGetControlArgs e, Element c, Long dmModelId, IFormView view, IDataModel dataMdoel, IPageCache pageCache,
                                  BeforeF7SelectListener F7Listener, ClickListener clickListener, Long datasetId) {
        //动态构建F7维度，只有在BaseEditElement.class 和 MultiBaseEditElement.class 有对应的实例，才需要构建
        // 维度类型的时候，分为单选F7-> BaseEditElement.class和多选F7->MultiBaseEditElement.class两种
        if ((c != null && (BaseEditElement.class.isAssignableFrom(c.getClass()) || MultiBaseEditElement.class.isAssignableFrom(c.getClass())))) {
            // The map cached by addDimensionPage is needed. Without it, no F7 control is built for
            // this key.
            String dimF7InfoCache = pageCache.get(DIMF7INFO);
            // If createDynamicControl has not cached the map yet, the framework gets no custom
            // control for this key.
            if (Objects.isNull(dimF7InfoCache)) {
                return;
            }
            // The cached JSON is read back into a Map keyed by the lowercased parameter number.
            Map<String, Long> f7DimInfo = SerializationUtils.fromJsonString(dimF7InfoCache, Map.class);
            // The control key is lowercased to match the cached keys, which were stored in
            // lowercase.
            String f7KeyNum = e.getKey().toLowerCase();
            // A key with no cached dimension id, such as a text variable, gets no F7 control.
            Long dimensionId = f7DimInfo.get(f7KeyNum);
            if (Objects.isNull(dimensionId)) {
                return;
            }
            // The model strategy loads the model's dimensions, and dimensionInfo is the one whose
            // id matches the cached id.
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
            DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(false), dimensionId);
            // A single-value element gets a single-member F7 that shows member names.
            if (c instanceof BaseEditElement) {
                //构建单值维度的控件
                BasedataEdit f7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(view, F7Listener, dimensionInfo, e.getKey(), null, false, "");
                // The F7 shows the member name instead of its number.
                f7.setDisplayProp("name");
                e.setControl(f7);
            } else if (c instanceof MultiBaseEditElement) {
                //构建多值维度的控件
                DynamicObjectCollection selected = Objects.isNull(dataMdoel.getValue(e.getKey())) ? new DynamicObjectCollection() :
                        (DynamicObjectCollection) dataMdoel.getValue(e.getKey());
                //要检索EB维度，需要跟对应实体中ebDataSet字段对应上
                boolean isEb = DisModelTypeEnum.EB.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType());
                // ebDatset is the value passed to the multi-select F7 as its EB dataset.
                String ebDatset = null;
                // The dataset is loaded by datasetId and its type decides where the EB dataset
                // value comes from.
                DynamicObject dataSet = DatasetDataReader.getDataSet(LongUtil.toLong(datasetId));
                // 多值数据集且为EB模型时，ebdataset传default
                if (!Objects.equals(DataSetTypeEnum.MULTIPLE_VALUED.getType(),dataSet.getString("type"))) {
                    // A dataset that is not multi-valued takes the ebdataset stored on its
                    // single-value settings.
                    DynamicObject singleDS = DatasetDataReader.getSingleDS(LongUtil.toLong(datasetId));
                    ebDatset = singleDS.getString("ebdataset");
                } else {
                    // A multi-valued dataset uses "default" for EB models and null otherwise.
                    ebDatset = (isEb) ? "default" : null;
                }
                // The multi-select F7 opens with the current model value preselected, or an empty
                // collection when the field is null.
                MulBasedataEdit mulF7 = modelStrategyEx.getDimensionF7().openComMutilF7(view, selected, dimensionInfo, ebDatset, F7Listener, e.getKey(), null);
                e.setControl(mulF7);
            }
        } else if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
            //动态生成文本输入框
            TextEdit edit = new TextEdit();
            // Text and combo controls are bound to the same key, model and view so their values go
            // to the parameter's model field.
            edit.setKey(e.getKey());
            edit.setModel(dataMdoel);
            edit.setView(view);
            // Only the text input gets the caller's click listener.
            edit.addClickListener(clickListener);
            e.setControl(edit);
        } else if (c != null && ComboEditElement.class.isAssignableFrom(c.getClass())) {
            // The combo box is bound to the key, model and view; no listener is attached to it.
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setKey(e.getKey());
            comboEdit.setModel(dataMdoel);
            comboEdit.setView(view);
            e.setControl(comboEdit);
        }
    }

    /**
     * 打开F7选择器时，按当前数据模型和维度过滤成员
     *
     * @param beforeF7SelectEvent F7选择前事件
     * @param dataMdoel           数据模型
     * @param pageCache           缓存
     * @param dimKey              控件的key值
     * @param dmModelId           数据模型的ID
     */
    public static void addF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, IDataModel dataMdoel, IPageCache pageCache, IFormView formView, String dimKey, Long dmModelId) {
        // The dimension id is taken from the currently selected member's "dimension" reference
        // when a member is selected, and from the DIMF7INFO cache otherwise.
        Long dimId = 0L;
        // Any value that is not a single DynamicObject, such as null, falls back to the cache.
        Object o = dataMdoel.getValue(dimKey);
        DynamicObject dynamicObject = null;
        if (o instanceof DynamicObject) {
            dynamicObject = (DynamicObject) dataMdoel.getValue(dimKey);
        }
        if (Objects.nonNull(dynamicObject)) {
            // The selected member's dimension primary key is cast to Long, which requires that key
            // to be a Long.
            dimId = (Long) dynamicObject.getDynamicObject("dimension").getPkValue();
        } else {
            // Without the cache, and with no member selected, no filter is set.
            String dimF7InfoCache = pageCache.get(DIMF7INFO);
            if (Objects.isNull(dimF7InfoCache)) { return; }
            Map<String, Long> f7DimInfo = SerializationUtils.fromJsonString(dimF7InfoCache, Map.class);
            // The cache is looked up with dimKey as passed. The keys in it were stored lowercased
            // by addDimensionPage.
            dimId = f7DimInfo.get(dimKey);
        }
        // The dm model is loaded through the cache, and its referenced model id scopes the
        // members.
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        Long modeId = dmmodel.getLong("model.id");
        // The base filter keeps members of this model and this dimension only.
        QFilter qFilter = new QFilter("model", "=", modeId);
        qFilter.and(new QFilter("dimension", "=", dimId));
        ((IF7Operator) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);

        // The model type selects the path: non-EB models also get the year/period exclusions and
        // permission filter, EB models get only the base filter.
        String modeltype = dmmodel.getString("modeltype");
        DisModelTypeEnum enumByType = DisModelTypeEnum.getEnumByType(modeltype);
        if (!Objects.equals(DisModelTypeEnum.EB, enumByType)) {
            // The base filter is passed on and extended in addBeforeF7SelectFilter.
            addBeforeF7SelectFilter(qFilter, dimKey, beforeF7SelectEvent, dimId, modeId);
        } else {
            // EB models get only the model and dimension filter as custom filters.
            List<QFilter> filterList = Lists.newArrayListWithCapacity(1);
            filterList.add(qFilter);
            beforeF7SelectEvent.setCustomQFilters(filterList);
        }
    }

    private static void addBeforeF7SelectFilter(QFilter qFilter, String dimKey, BeforeF7SelectEvent beforeF7SelectEvent, Long dimId, Long modeId) {
        // The list starts with the same model and dimension filter.
        List<QFilter> filterList = Lists.newArrayListWithCapacity(1);
        filterList.add(qFilter);
        // For the year or period dimension, the keys are compared without case. The relative
        // members LastYear and CurrentYear, or LastPeriod and CurrentPeriod, are excluded.
        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter(NUMBER, "!=", "LastYear")
                    .and(new QFilter(NUMBER, "!=", "CurrentYear")));
        } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter(NUMBER, "!=", "LastPeriod")
                    .and(new QFilter(NUMBER, "!=", "CurrentPeriod")));
        }

        // All dimensions of the model are loaded so the requested dimension can be checked before
        // the permission service is built.
        List<DimensionInfo> allDims = new ModelStrategyEx(modeId).getDim().getDimList();

        DimensionInfo dim = DimensionUtils.getDimById(allDims, dimId);
        // If the dimension is not in the model, it returns without calling setCustomQFilters, so
        // only the filter set by the caller applies.
        if (dim == null) {
            return;
        }
        // The permission service is built for this model and dimension and gives the member
        // view-permission filter on "id".
        BcmPermService bcmPermService = new BcmPermService(modeId, dimId);
        // 成员查看权限
        QFilter permQFilter = bcmPermService.getPermQFilter("id");
        filterList.add(permQFilter);
        // The combined list replaces the event's custom filters.
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    // 给链接增加ticket
    public static String urlAddTicket(String urlNoTicket) {
        // The token parameter is added only once. Empty input and URLs that already contain
        // kd_cs_ticket are returned unchanged.
        if (StringUtils.isNotEmpty(urlNoTicket) && !urlNoTicket.contains("kd_cs_ticket")) {
            // The CSRF token is looked up for the current request's global session.
            final String sessionId = RequestContext.get().getGlobalSessionId();
            final String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
            // '&' is always used as the separator. For example, "page?x=1" becomes
            // "page?x=1&kd_cs_ticket=<token>".
            urlNoTicket = urlNoTicket + '&' + "kd_cs_ticket="+csrfTokenValue;
        }
        // The URL is returned with the token parameter, or unchanged when none was added.
        return urlNoTicket;
    }

    /**
     * Records the copy as a COPY operation of analysis design on far_analysis_list, with the given
     * result.
     */
    private static void writeOpLog(OperationResult result, DynamicObject template, String appId) {
        // No log is written for a template without a model.
        DynamicObject model = template.getDynamicObject("model");
        // Returns early when the template's model reference is null.
        if (Objects.isNull(model)) { return; }

        // The model number and the template number fill the log's format parameters, in that
        // order.
        String templateNumber = template.getString(NUMBER);
        // The parameter object is built step by step with category, operation name, form,
        // application, format parameters and result.
        AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.ANALYSIS_DESIGN)
                .buildOpName(OperationName.COPY)
                .buildFormNumber("far_analysis_list")
                .buildAppId(appId)
                .buildFormatParams(new Object[] {model.getString(NUMBER), templateNumber})
                .buildOpResult(result);
        // This runs inside copyTempalte's transaction for both the success and the failure result.
        AnalysisOpLogHelper.writeOperationLog(logParam);
    }
}
