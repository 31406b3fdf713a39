/*
 * Serves a document-editing client as a set of request handlers over the disclosure model. Most
 * methods take a loosely typed parameter map, read typed values from fixed keys, and pass them to
 * business helpers for models, dimensions, variables, data sets, modules, chapters, templates and
 * reports. Many mutating methods run in the same order: check the function permission on the
 * relevant list form, and return a failure output when it is missing. They then call the helper,
 * write an operation log marked success or failure, and convert the helper's ResultInfo into an
 * EpmApiOutput. Dimension, member and right lookups first resolve the model through
 * ModelStrategyEx and return an empty collection for EB-type models. The class has no fields, so
 * calls share no state beyond what the helpers persist.
 */
package kd.epm.far.formplugin.epmclient;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.BCMDimensionHelper;
import kd.epm.far.business.bcm.BCMMemberHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.CslSchemeServiceHelper;
import kd.epm.far.business.bcm.dto.BCMPerm;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.bcm.dto.CslScheme;
import kd.epm.far.business.bcm.dto.DimMember;
import kd.epm.far.business.bcm.dto.DimProperty;
import kd.epm.far.business.bcm.dto.Dimension;
import kd.epm.far.business.bcm.dto.EnumValue;
import kd.epm.far.business.bcm.dto.MemberRange;
import kd.epm.far.business.bcm.dto.MemberRangeInput;
import kd.epm.far.business.bcm.dto.MemberRangeResult;
import kd.epm.far.business.bcm.dto.OrgBizChangeRecord;
import kd.epm.far.business.bcm.dto.OrgNameChangeRecord;
import kd.epm.far.business.bcm.dto.PeriodMemberEx;
import kd.epm.far.business.common.dataset.dto.DataSet;
import kd.epm.far.business.common.dataset.dto.DataSetMultiValue;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.module.dto.Module;
import kd.epm.far.business.common.module.dto.ModuleCatalog;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.dto.FunctionPermItem;
import kd.epm.far.business.common.perm.dto.PermissionClass;
import kd.epm.far.business.common.user.UserHelper;
import kd.epm.far.business.common.user.dto.UserInfo;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.common.variable.VariableService;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.common.variable.dto.VariableEnum;
import kd.epm.far.business.epmclient.EpmChapterServiceHelper;
import kd.epm.far.business.epmclient.EpmClientLogHelper;
import kd.epm.far.business.epmclient.EpmDataSetServiceHelper;
import kd.epm.far.business.epmclient.EpmModelServiceHelper;
import kd.epm.far.business.epmclient.EpmModuleServiceHelper;
import kd.epm.far.business.epmclient.EpmReportServiceHelper;
import kd.epm.far.business.epmclient.EpmTemplateServiceHelper;
import kd.epm.far.business.epmclient.VersionHelper;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.epmclient.dto.EpmClientVersion;
import kd.epm.far.business.epmclient.dto.Model;
import kd.epm.far.business.epmclient.dto.Report;
import kd.epm.far.business.epmclient.dto.ReportSimple;
import kd.epm.far.business.epmclient.util.ConvertUtil;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.fidm.chapter.ChapterCatalogHelper;
import kd.epm.far.business.fidm.chapter.ChapterRepositoryHelper;
import kd.epm.far.business.fidm.chapter.ChapterServiceHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.chapter.LockChapterHelper;
import kd.epm.far.business.fidm.chapter.dto.Chapter;
import kd.epm.far.business.fidm.chapter.dto.ChapterCatalog;
import kd.epm.far.business.fidm.chapter.dto.ChapterSaveInput;
import kd.epm.far.business.fidm.chapter.dto.ChapterSimple;
import kd.epm.far.business.fidm.module.calculate.VarHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportFlowStatusHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.template.TemplateCatalogHelper;
import kd.epm.far.business.fidm.template.dto.TempCatalog;
import kd.epm.far.business.fidm.template.dto.Template;
import kd.epm.far.common.common.enums.PermEnum;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class WordService {
    /**
     * Builds a new three-entry map on every call from fixed literals: server version, client
     * version and API date. Nothing is read from configuration, so changing the reported values
     * means editing these literals.
     */
    public Map<String,String> getEpmServerVersion(){
        Map<String,String> map = new HashMap<>(3);
        map.put("EpmServerVersion", "1.5.2");
        map.put("EpmClientVersion", "2.2.0");
        map.put("EpmApiVersionDate", "2023-11-24");
        return map;
    }

    /**
     * 检测License
     */
    public LicenseCheckResult checkLicense(String appId){
        // The license check is a chain. The current user's membership in the fixed group is
        // checked first; only a positive result leads to the first module check, and only a
        // positive module result leads to the second. The result returned is the last one
        // evaluated, so a failure at any step comes back unchanged and later checks do not run.
        // Boolean.TRUE.equals treats a null hasLicense the same as false, so a null stops the
        // chain.
        Long groupId = 401L;
        String epmAppId = "2/FPWJAAAGX=";
        String fidmAppId = "2IFNVZ0SS0W4";
        LicenseCheckResult result = LicenseServiceHelper
            .checkUserInGroup(RequestContext.get().getCurrUserId(), groupId);
        if(Boolean.TRUE.equals(result.getHasLicense())){
            result = LicenseServiceHelper.checkLicenseModules(epmAppId);
            if(Boolean.TRUE.equals(result.getHasLicense())){
                result = LicenseServiceHelper.checkLicenseModules(fidmAppId);
            }
        }
        return result;
    }

    /**
     * 获取所有模型
     */
    public List<Model> getModels(Map<String, Object> param){
        // Passes the "Type" entry through as a string. No permission check is made at this layer
        // before the model list is fetched.
        String type = StringUtils.getStringValue(param.get("Type"));
        return EpmModelServiceHelper.getModels(type);
    }

    /**
     * 获取全局ID
     */
    public long getGlobalLongId(Map<String, Object> param){
        // Each call asks GlobalIdUtil for a new long identifier.
        return GlobalIdUtil.genGlobalLongId();
    }

    /**
     * 获取用户信息
     */
    public UserInfo getUserInfo(long modelId){
        return UserHelper.getUserInfo();
    }

    // region 版本管理

    /**
     * 获取版本信息
     */
    public String getVersion(){
        return VersionHelper.getVersion();
    }

    /**
     * 获取版本信息
     */
    public EpmClientVersion getEpmClientPackageInfoByVersion(Map<String, Object> param){
        String version = StringUtils.getStringValue(param.get("version"));
        // The cast unboxes "isLatest" directly, so the key must be present and hold a Boolean. A
        // missing key throws NullPointerException, and a string such as "true" throws
        // ClassCastException before the package lookup runs.
        boolean isLatest = (Boolean) param.get("isLatest");
        return VersionHelper.getEpmClientPackageInfoByVersion(version, isLatest);
    }
    public byte[] downloadFile(Map<String, Object> param){
        // The remote file path string goes to VersionHelper, and the byte array it returns is
        // handed back to the caller unchanged.
        String fileUrl = StringUtils.getStringValue(param.get("remoteFilePath"));
        return VersionHelper.getFileBytes(fileUrl);
    }

    // endregion

    // region 权限

    public List<PermissionClass> getPermissionClasses(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        String number = StringUtils.getStringValue(param.get("Number"));
        // This unchecked cast does not inspect the elements. A list holding non-Long values passes
        // here and only fails with ClassCastException where an element is later read as Long.
        @SuppressWarnings("unchecked")
        List<Long> ids = (List<Long>) param.get("Ids");
        return PermissionHelper.getPermissionClasses(modelId, number, ids);
    }

    public List<FunctionPermItem> getFunctionNoPermissions(Map<String, Object> param){
        // Looks up the function items the current caller lacks for this model, keyed only by the
        // model id.
        long modelId = LongUtil.toLong(param.get("ModelId"));
        return PermissionHelper.getFunctionNoPermissions(modelId);
    }

    // endregion

    // region 维度

    public List<Dimension> getDimensionByModelId(Map<String, Object> param){
        long fidmModelId = LongUtil.toLong(param.get("modelId"));
        // ModelStrategyEx maps the disclosure model id to its underlying model info. The type
        // string and the underlying model id used below both come from that info.
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();

        // EB guard, repeated in every dimension, member and right method of this class: the model
        // type is compared case-insensitively with the EB type, and a match returns an empty,
        // mutable collection without querying any dimension data.
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new ArrayList<>(0);
        }
        // The BCM helper receives the underlying model id from dmModel, not the id passed in by
        // the client, so the two ids must not be swapped when this call is changed.
        return BCMDimensionHelper.getDimensions(dmModel.getModelId());
    }

    // endregion

    // region 披露体系

    public List<CslScheme> getCslSchemeByModelId(Map<String, Object> param) throws ParseException {
        long fidmModelId = LongUtil.toLong(param.get("modelId"));
        // The formatter is created locally on each call, so no SimpleDateFormat instance is shared
        // between threads. Input must match the year-month-day hour:minute:second pattern,
        // otherwise ParseException propagates to the caller.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Unlike the member methods below, there is no containsKey guard here. A request without
        // "modifyTime" makes toString throw NullPointerException, so the key is required for this
        // method.
        Date modifyTime = format.parse(param.get("modifyTime").toString());
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new ArrayList<>(0);
        }
        // The parsed time is passed along as a filter for the scheme lookup, together with the
        // underlying model id rather than the client's id.
        return CslSchemeServiceHelper.getCslSchemes(dmModel.getModelId(), modifyTime);
    }

    // endregion

    // region 成员

    public List<DimMember> getMemberByModelId(Map<String, Object> param) throws ParseException {
        long fidmModelId = LongUtil.toLong(param.get("modelId"));
        long dimensionId = LongUtil.toLong(param.get("dimensionId"));
        Date modifyTime = null;
        // "modifyTime" is optional here. When the key is absent, modifyTime stays null and the
        // helper is called with null; when present, a value off the pattern throws ParseException.
        if(param.containsKey("modifyTime")){
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            modifyTime = format.parse(param.get("modifyTime").toString());
        }
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new ArrayList<>(0);
        }
        // Members are fetched by the underlying model id plus the dimension id from the request,
        // with the optional time filter from above.
        return BCMMemberHelper.getDimMembers(dmModel.getModelId(), dimensionId, modifyTime);
    }

    public List<EnumValue> getEnumValueByModelId(Map<String, Object> param){
        // Takes the same model and dimension keys as the member lookup but applies no time filter.
        long fidmModelId = LongUtil.toLong(param.get("modelId"));
        long dimensionId = LongUtil.toLong(param.get("dimensionId"));
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new ArrayList<>(0);
        }
        return BCMMemberHelper.getEnumValues(dmModel.getModelId(), dimensionId);
    }

    public Map<Long, List<Long>> getDeleteMemberByModelId(Map<String, Object> param) throws ParseException {
        // Mirrors the member lookup, including the optional time, but returns a map from Long to
        // lists of Long from the delete-member helper. The EB guard returns an empty HashMap
        // instead of a list.
        long fidmModelId = LongUtil.toLong(param.get("modelId"));
        long dimensionId = LongUtil.toLong(param.get("dimensionId"));
        Date modifyTime = null;
        if(param.containsKey("modifyTime")){
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            modifyTime = format.parse(param.get("modifyTime").toString());
        }
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new HashMap<>(0);
        }
        return BCMMemberHelper.getDeleteMembers(dmModel.getModelId(), dimensionId, modifyTime);
    }

    public Map<String, List<String>> getScenePeriodMap(long fidmModelId){
        // Takes the disclosure model id as a primitive rather than a parameter map, then resolves
        // it and applies the EB guard like the map-based methods.
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new HashMap<>(0);
        }
        return BCMMemberHelper.getScenarioPeriods(dmModel.getModelId());
    }

    public List<PeriodMemberEx> downloadPeriodMemberEx(Map<String, Object> param) throws ParseException {
        // Only the model id and the optional "modifyTime" are read. There is no dimension key,
        // since the helper works on period members directly.
        long fidmModelId = LongUtil.toLong(param.get("modelId"));
        Date modifyTime = null;
        if(param.containsKey("modifyTime")){
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            modifyTime = format.parse(param.get("modifyTime").toString());
        }
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new ArrayList<>(0);
        }
        return BCMMemberHelper.getPeriodMemberEx(dmModel.getModelId(), modifyTime);
    }

    public List<OrgBizChangeRecord> downloadEntityBizChangeRecord(Map<String, Object> param){
        // Reads only "modelId"; organisation business-change records are fetched for the
        // underlying model with no time filter.
        long fidmModelId = LongUtil.toLong(param.get("modelId"));
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new ArrayList<>(0);
        }
        return BCMMemberHelper.getEntityBizChangeRecord(dmModel.getModelId());
    }

    public List<OrgNameChangeRecord> downloadEntityizNameChangeRecord(Map<String, Object> param){
        // Same flow as the business-change download, but for name-change records of the underlying
        // model.
        long fidmModelId = LongUtil.toLong(param.get("modelId"));
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new ArrayList<>(0);
        }
        return BCMMemberHelper.getEntityNameChangeRecord(dmModel.getModelId());
    }

    public List<DimProperty> getPropertyByModelId(Map<String, Object> param){
        // Dimension properties are fetched by the underlying model id and the requested dimension
        // id, with no time filter.
        long fidmModelId = LongUtil.toLong(param.get("modelId"));
        long dimensionId = LongUtil.toLong(param.get("dimensionId"));
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new ArrayList<>(0);
        }
        return BCMMemberHelper.getProperties(dmModel.getModelId(), dimensionId);
    }

    public List<Long> getMemberIdByRange(Map<String, Object> param){
        // Unlike the other member methods, this one reads capitalised keys ("ModelId",
        // "DimensionId", "SchemeId", "IsProperty", "Members"), so clients must send this casing.
        long fidmModelId = LongUtil.toLong(param.get("ModelId"));
        long dimensionId = LongUtil.toLong(param.get("DimensionId"));
        long schemeId = LongUtil.toLong(param.get("SchemeId"));
        // Casting to primitive boolean unboxes directly: a missing "IsProperty" throws
        // NullPointerException and a non-Boolean value throws ClassCastException.
        boolean isProperty = (boolean)param.get("IsProperty");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> members = (List<Map<String, Object>>) param.get("Members");
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new ArrayList<>(0);
        }

        // The dimension id is turned into a one-element string list because the strategy's
        // dimension lookup is keyed by string ids. Only the first result is used; an empty result
        // makes dims.get(0) throw IndexOutOfBoundsException.
        List<String> dimIds = new ArrayList<>(1);
        dimIds.add(StringUtils.getStringValue(dimensionId));
        List<DimensionInfo> dims = strategy.getDim().getDimDataByIds(dimIds);
        DimensionInfo dimensionInfo = dims.get(0);

        List<MemberRange> memberList = new ArrayList<>(members.size());
        // Each member map becomes a MemberRange. "Range" goes through its string form into
        // Integer.parseInt, so both 2 and "2" give 2, while a missing or non-numeric value throws
        // NumberFormatException.
        for(Map<String, Object> member : members){
            MemberRange memberRange = new MemberRange();
            memberRange.setId(LongUtil.toLong(member.get("MemberId")));
            memberRange.setRange(Integer.parseInt(StringUtils.getStringValue(member.get("Range"))));
            memberList.add(memberRange);
        }
        // The range input carries the underlying model id and the dimension's entity name from the
        // strategy, not the dimension id itself, together with the property flag and scheme id
        // from the request.
        MemberRangeInput memberRangeInput = new MemberRangeInput();
        memberRangeInput.setModelId(dmModel.getModelId());
        memberRangeInput.setEntityName(dimensionInfo.getEntityName());
        memberRangeInput.setMembers(memberList);
        memberRangeInput.setProperty(isProperty);
        memberRangeInput.setSchemeId(schemeId);
        List<MemberRangeResult> memberRangeResults = BCMMsServiceHelper.batchGetMembersByIds(memberRangeInput);
        // A null or empty result gives an immutable empty list, so callers must not add to what
        // comes back in that case.
        if(CollectionUtils.isEmpty(memberRangeResults)){
            return Collections.emptyList();
        }
        // Each result id is converted with LongUtil.toLong, so the caller gets plain Long ids in
        // the order the batch lookup returned them.
        return memberRangeResults.stream()
            .map(t -> LongUtil.toLong(t.getId()))
            .collect(Collectors.toList());
    }

    // endregion

    // region 全局变量

    public List<Variable> getVariables(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        String name = StringUtils.getStringValue(param.get("Name"));
        // Types stay null when the key is absent, so the helper gets null rather than an empty
        // list; when present, each string is mapped through DmVariableTypeEnum.getByIndex.
        List<DmVariableTypeEnum> types = null;
        if(param.containsKey("Types")){
            types = new ArrayList<>(6);
            @SuppressWarnings("unchecked")
            List<String> inputType = (List<String>) param.get("Types");
            for(String type : inputType){
                types.add(DmVariableTypeEnum.getByIndex(type));
            }
        }

        // Queries throw KDBizException on a missing permission, while the mutating variable
        // methods return a failure output instead. The type conversion above has already run by
        // this point.
        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_disc_variable_list",
            "47150e89000000ac")){
            throw new KDBizException(ResManager.loadKDString("您没有全局变量的查询权限。", "WordService_1", "epm-far-formplugin", new Object[0]));
        }

        return VariableService.getVariables(modelId, chapterId, name, types);
    }

    public EpmApiOutput deleteVariable(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        // VariableIds stays null when the key is absent, and that null is passed to both the
        // lookup and the delete below.
        List<Long> variableIds = null;
        if(param.containsKey("VariableIds")){
            @SuppressWarnings("unchecked")
            List<Long> inputIds = (List<Long>) param.get("VariableIds");
            variableIds = inputIds;
        }

        // The no-permission output is built before the check and is only returned when the check
        // fails.
        EpmApiOutput noPerm = new EpmApiOutput(false, ResManager
            .loadKDString("您没有全局变量的删除权限。", "WordService_2", "epm-far-formplugin", new Object[0]));

        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_disc_variable_list",
        "4715e1f1000000ac")){
            return noPerm;
        }
        // The variables are read before deletion so the operation log can still name them
        // afterwards; reversing these two calls would leave the log with nothing to describe.
        List<Variable> variables = VariableService.getVariables(modelId, variableIds);
        ResultInfo result = VariableService.deleteVariable(modelId, variableIds);
        // The log is written whether or not the delete succeeded, with the outcome taken from
        // result.isSuccess().
        EpmClientLogHelper.writeVars(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE, OperationName.DELETE, modelId, variables);
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput saveVariable(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        // The Variable is filled from the request before any permission check. VariableId 0 later
        // means a new variable, and a positive id means an existing one.
        Variable variable = new Variable();
        variable.setId(LongUtil.toLong(param.get("VariableId")));
        variable.setNumber(StringUtils.getStringValue(param.get("Number")));
        variable.setName(StringUtils.getStringValue(param.get("Name")));
        variable.setDescribe(StringUtils.getStringValue(param.get("Describe")));
        variable.setPermClassId(LongUtil.toLong(param.get("PermClassId")));
        variable.setType(StringUtils.getStringValue(param.get("Type")));
        variable.setDefaultValue(StringUtils.getStringValue(param.get("DefaultValue")));
        variable.setChapterId(LongUtil.toLong(param.get("ChapterId")));
        variable.setDimId(LongUtil.toLong(param.get("DimId")));
        if(param.containsKey("Enums")){
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> enums = (List<Map<String, Object>>) param.get("Enums");
            // Each enum entry is copied field by field. "IsDefault" is cast to Boolean, and "Dseq"
            // goes through its string form into Integer.parseInt, so a missing or non-numeric
            // sequence throws NumberFormatException.
            for(Map<String, Object> e : enums){
                VariableEnum varEnum = new VariableEnum();
                varEnum.setNumber(StringUtils.getStringValue(e.get("Number")));
                varEnum.setName(StringUtils.getStringValue(e.get("Name")));
                varEnum.setIsDefault((Boolean) e.get("IsDefault"));
                varEnum.setDseq(Integer.parseInt(StringUtils.getStringValue(e.get("Dseq"))));
                variable.addEnums(varEnum);
            }
        }

        EpmApiOutput noPerm = new EpmApiOutput(false, ResManager
            .loadKDString("您没有全局变量的新增权限。", "WordService_3", "epm-far-formplugin", new Object[0]));

        // An id of 0 needs the create permission on the variable list form; the separate check
        // below covers positive ids with the modify permission.
        if(variable.getId() == 0 && !PermissionHelper.checkFunctionPermission(modelId, "fidm_disc_variable_list",
            "47156aff000000ac")){
            return noPerm;
        }

        EpmApiOutput noEditPerm = new EpmApiOutput(false, ResManager
            .loadKDString("您没有全局变量的修改权限。", "WordService_4", "epm-far-formplugin", new Object[0]));

        if(variable.getId() > 0 && !PermissionHelper.checkFunctionPermission(modelId, "fidm_disc_variable_list",
            "4715a0df000000ac")){
            return noEditPerm;
        }
        ResultInfo result = VariableService.saveVariable(modelId, variable);
        // The operation name is derived again from the raw "VariableId" entry: 0 is logged as
        // CREATE, anything else as MODIFY. The log always receives the one variable built above.
        EpmClientLogHelper.writeVars(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                LongUtil.toLong(param.get("VariableId")) == 0 ? OperationName.CREATE : OperationName.MODIFY, modelId,
                Collections.singletonList(variable));
        return ConvertUtil.toApiOutput(result);
    }

    // endregion

    // region 数据集

    public List<DataSet> getDataSets(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        String name = StringUtils.getStringValue(param.get("Name"));
        // Types, statuses and data-source types are three independent optional filters, and each
        // stays null when its key is absent. Only the type strings are converted, through
        // DataSetTypeEnum.getEnumByType.
        List<DataSetTypeEnum> types = null;
        if(param.containsKey("Types")){
            types = new ArrayList<>(6);
            @SuppressWarnings("unchecked")
            List<String> inputType = (List<String>) param.get("Types");
            for(String type : inputType){
                types.add(DataSetTypeEnum.getEnumByType(type));
            }
        }
        List<String> statuses = null;
        if(param.containsKey("Statuses")){
            @SuppressWarnings("unchecked")
            List<String> inputStatus = (List<String>) param.get("Statuses");
            statuses = inputStatus;
        }
        List<String> dataSrcTypes = null;
        if(param.containsKey("DataSrcTypes")){
            @SuppressWarnings("unchecked")
            List<String> inputDataSrcType = (List<String>) param.get("DataSrcTypes");
            dataSrcTypes = inputDataSrcType;
        }

        // A missing query permission throws KDBizException after the filters are parsed, so the
        // caller gets an exception rather than an output object.
        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_dataset_list",
                "47150e89000000ac")){
            throw new KDBizException(ResManager.loadKDString("您没有数据集的查询权限。", "WordService_5", "epm-far-formplugin", new Object[0]));
        }

        return DatasetServiceHelper.getDataSets(modelId, chapterId, name, types, statuses, dataSrcTypes);
    }

    public DataSet getDataSet(Map<String, Object> param){
        // Reads one data set by model and data set id and returns it directly.
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long dataSetId = LongUtil.toLong(param.get("DataSetId"));

        return DatasetServiceHelper.getDataSet(modelId, dataSetId);
    }

    public EpmApiOutput setDataSetStatus(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        @SuppressWarnings("unchecked")
        List<Long> dataSetIds = (List<Long>) param.get("DataSetIds");
        // Boolean.parseBoolean is true only for "true" in any letter case. For example, Status "1"
        // or a missing value gives false and takes the disable path with its disable permission
        // check.
        boolean enable = Boolean.parseBoolean(StringUtils.getStringValue(param.get("Status")));

        if(enable && !PermissionHelper.checkFunctionPermission(modelId, "fidm_dataset_list",
            "4730fc5d000000ac")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有数据集的启用权限。", "WordService_6", "epm-far-formplugin", new Object[0]));
        }

        if(!enable && !PermissionHelper.checkFunctionPermission(modelId, "fidm_dataset_list",
            "47160c2b000000ac")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有数据集的禁用权限。", "WordService_7", "epm-far-formplugin", new Object[0]));
        }
        // The status change covers the whole id list in one helper call, and the log records the
        // same ids with ENABLE or DISABLE matching the requested direction.
        ResultInfo result = DatasetServiceHelper.setDataSetStatus(modelId, dataSetIds, enable);
        EpmClientLogHelper.writeDataSetsById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                enable ? OperationName.ENABLE : OperationName.DISABLE, modelId, dataSetIds);
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput deleteDataSet(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long dataSetId = LongUtil.toLong(param.get("DataSetId"));

        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_dataset_list",
            "4715e1f1000000ac")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有数据集的删除权限。", "WordService_8", "epm-far-formplugin", new Object[0]));
        }

        // The data set row is read before anything is deleted, filtered by both owning model and
        // id. Its name and number are needed afterwards for the log.
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("discmodel", "=", modelId));
        qFilters.add(new QFilter("id", "=", dataSetId));
        DynamicObject dataSet = QueryServiceHelper.queryOne("fidm_dataset",
            "id,name,number,status", qFilters.toArray(new QFilter[0]));


        // The helper's pre-delete check returns a message; any non-empty message blocks the delete
        // and becomes the failure text.
        String msg = DatasetServiceHelper.checkDelete(modelId, dataSet);
        if(StringUtils.isNotEmpty(msg)){
            return new EpmApiOutput(false, msg);
        }
        Set<Long> ids = new HashSet<>(1);
        ids.add(dataSetId);
        // The single id goes through the set-based delete helper, which returns a plain boolean
        // rather than a ResultInfo.
        boolean success = DatasetServiceHelper.deleteDataSet(ids);
        DataSet delSet = new DataSet();
        delSet.setName(dataSet.getString("name"));
        delSet.setNumber(dataSet.getString("number"));
        EpmClientLogHelper.writeDataSets(success ? OperationResult.SUCCESS : OperationResult.FAILURE,
                OperationName.DELETE, modelId, Collections.singletonList(delSet));
        // On success the output carries the deleted id; on failure it carries an empty message,
        // because the boolean delete gives no reason.
        return success ? new EpmApiOutput(dataSetId) : new EpmApiOutput(false, "");
    }

    public EpmApiOutput getDataSetPreviewVarDim(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        long dataSetId = LongUtil.toLong(param.get("DataSetId"));
        long dataSetFormulaId = LongUtil.toLong(param.get("DataSetFormulaId"));
        // Returns the helper's column and filter output for the data set formula directly, with no
        // permission check at this layer.
        return EpmDataSetServiceHelper.getColumnAndFilter(modelId, chapterId, dataSetId, dataSetFormulaId);
    }

    public EpmApiOutput getDataSetPreviewData(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        long dataSetId = LongUtil.toLong(param.get("DataSetId"));
        long dataSetFormulaId = LongUtil.toLong(param.get("DataSetFormulaId"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> dimMembers = (List<Map<String, Object>>) param.get("DimMembers");
        @SuppressWarnings("unchecked")
        Map<String, Object> varParams = (Map<String, Object>) param.get("VarParams");

        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_dataset_list",
                "1C8UBNOYX9F0")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有数据集的预览权限。", "WordService_9", "epm-far-formplugin", new Object[0]));
        }
        return EpmDataSetServiceHelper.getPreviewData(modelId, chapterId, dataSetId, dataSetFormulaId, dimMembers, varParams);
    }

    public List<DataSetMultiValue> getDataSetMultiValue(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long dataSetId = LongUtil.toLong(param.get("DataSetId"));
        // Fetches the multi-value entries of one data set within the model.
        return DatasetServiceHelper.getDataSetMultiValue(modelId, dataSetId);
    }

    // endregion

    // region 组件
    public List<ModuleCatalog> getModuleCatalogs(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        // Lists the module catalogs for the model.
        return ModuleServiceHelper.getCatalogs(modelId);
    }

    public List<Module> getModules(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        // This list comes from the repository-oriented lookup; the chapter-scoped variant below
        // also takes a chapter id.
        return ModuleServiceHelper.getModulesForRepository(modelId);
    }

    public List<Module> getModulesForChapter(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        return ModuleServiceHelper.getModulesForChapter(modelId, chapterId);
    }

    public Module getModule(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long moduleId = LongUtil.toLong(param.get("ModuleId"));
        @SuppressWarnings("unchecked")
        Map<String, Long> dimMembers = (Map<String, Long>) param.get("DimMembers");
        return ModuleServiceHelper.getModule(modelId, moduleId, dimMembers);
    }

    public EpmApiOutput setModuleStatus(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long moduleId = LongUtil.toLong(param.get("ModuleId"));
        // Status is parsed with Boolean.parseBoolean, so only "true" in any case enables, and each
        // direction is gated by its own permission on the module repository list form.
        boolean enable = Boolean.parseBoolean(StringUtils.getStringValue(param.get("Status")));

        if(enable && !PermissionHelper.checkFunctionPermission(modelId, "fidm_modulerepositorylist",
            "4730fc5d000000ac")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有组件库的启用权限。", "WordService_10", "epm-far-formplugin", new Object[0]));
        }

        if(!enable && !PermissionHelper.checkFunctionPermission(modelId, "fidm_modulerepositorylist",
            "47160c2b000000ac")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有组件库的禁用权限。", "WordService_11", "epm-far-formplugin", new Object[0]));
        }
        // A single module id is changed, and the log wraps it in a one-element list to match the
        // id-based log helper.
        ResultInfo result = ModuleServiceHelper.setModuleStatus(modelId, moduleId, enable);
        EpmClientLogHelper.writeModulesById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                enable ? OperationName.ENABLE : OperationName.DISABLE, modelId, Collections.singletonList(moduleId));
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput deleteModule(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long moduleId = LongUtil.toLong(param.get("ModuleId"));
        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_modulerepositorylist",
            "4715e1f1000000ac")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有组件库的删除权限。", "WordService_12", "epm-far-formplugin", new Object[0]));
        }
        // The module row is read first, filtered by model and id. A missing row returns a "no
        // longer exists" failure, and the stored name and number are used to describe the module
        // in the log after deletion.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("id", "=", moduleId));
        DynamicObject moduleData = QueryServiceHelper.queryOne("fidm_modulerepository","id,number,name", qFilters.toArray(new QFilter[0]));
        if (null == moduleData){
            return new EpmApiOutput(false, ResManager.loadKDString("组件已不存在。", "WordService_57", "epm-far-formplugin", new Object[0]));
        }
        ResultInfo result = ModuleServiceHelper.deleteModule(modelId, moduleId);
        Module module = new Module();
        module.setName(moduleData.getString("name"));
        module.setNumber(moduleData.getString("number"));
        module.setId(moduleId);
        EpmClientLogHelper.writeModules(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                OperationName.DELETE, modelId, Collections.singletonList(module));
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput saveAsModule(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        String number = StringUtils.getStringValue(param.get("Number"));
        String name = StringUtils.getStringValue(param.get("Name"));
        String description = StringUtils.getStringValue(param.get("Description"));
        String moduleJson = StringUtils.getStringValue(param.get("ModuleJson"));
        String chartTemplateData = StringUtils.getStringValue(param.get("ChartTemplateData"));
        long catalogId = LongUtil.toLong(param.get("CatalogId"));
        long permClassId = LongUtil.toLong(param.get("PermClassId"));

        // The helper's EpmApiOutput is returned unchanged after logging. The logged module has
        // only the requested name and number, since no id is read back from the save result.
        EpmApiOutput result = EpmModuleServiceHelper.saveAsModule(modelId, number, name, catalogId, permClassId,
                description, moduleJson, chartTemplateData);
        Module module = new Module();
        module.setName(name);
        module.setNumber(number);
        EpmClientLogHelper.writeModules(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                OperationName.SAVE_AS, modelId, Collections.singletonList(module));
        return result;
    }

    public EpmApiOutput getReportSectionData(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long moduleId = LongUtil.toLong(param.get("ModuleId"));
        @SuppressWarnings("unchecked")
        Map<String, Long> dimMembers = (Map<String, Long>) param.get("DimMembers");
        String properties = StringUtils.getStringValue(param.get("Properties"));
        // Section data is fetched with the dimension member map and the raw "Properties" string as
        // received.
        return EpmModuleServiceHelper.getReportSectionData(modelId, moduleId, dimMembers, properties);
    }

    // endregion

    // region 章节

    public List<ChapterCatalog> getChapterCatalogs(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        // OnlyWritePermission defaults to false and is read through toString and parseBoolean when
        // present, so the string "true" and the Boolean true both switch it on.
        boolean onlyWritePermission = false;
        if(param.containsKey("OnlyWritePermission")){
            onlyWritePermission = Boolean.parseBoolean(param.get("OnlyWritePermission").toString());
        }
        return ChapterCatalogHelper.getChapterCatalogs(modelId, onlyWritePermission);
    }

    public EpmApiOutput saveChapterCatalog(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long catalogId = LongUtil.toLong(param.get("CatalogId"));

        // The catalog object serves both as the save input and as the log entry. A CatalogId of 0
        // is logged as CATALOG_CREATE and any other value as CATALOG_EDIT.
        ChapterCatalog catalog = new ChapterCatalog();
        catalog.setId(catalogId);
        catalog.setNumber(StringUtils.getStringValue(param.get("Number")));
        catalog.setName(StringUtils.getStringValue(param.get("Name")));
        catalog.setPermClassId(LongUtil.toLong(param.get("PermClassId")));
        catalog.setParentId(LongUtil.toLong(param.get("ParentId")));
        catalog.setDescription(StringUtils.getStringValue(param.get("Description")));

        ResultInfo result = ChapterCatalogHelper.saveChapterCatalog(modelId, catalog);
        EpmClientLogHelper.writeChapterCatalogs(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                catalogId == 0 ? OperationName.CATALOG_CREATE : OperationName.CATALOG_EDIT, modelId, Collections.singletonList(catalog));
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput deleteChapterCatalog(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long catalogId = LongUtil.toLong(param.get("CatalogId"));
        // Filters by "in" with the single catalog id and by owning model. A missing row returns a
        // "no longer exists" failure before the delete helper is called.
        QFilter filter = new QFilter("id","in",catalogId).and("model","=",modelId);
        DynamicObject catalogData = QueryServiceHelper.queryOne("fidm_chaptergroup", "id,number,name", new QFilter[] { filter });
        if (null == catalogData){
            return new EpmApiOutput(false, ResManager.loadKDString("分类已不存在。", "WordService_56", "epm-far-formplugin", new Object[0]));
        }
        ResultInfo result = ChapterCatalogHelper.deleteChapterCatalog(modelId, catalogId);
        // The log entry is rebuilt from the row read before deletion, because the catalog record
        // may be gone once the delete has run.
        ChapterCatalog catalog = new ChapterCatalog();
        catalog.setName(catalogData.getString("name"));
        catalog.setNumber(catalogData.getString("number"));
        catalog.setId(catalogId);
        EpmClientLogHelper.writeChapterCatalogs(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                OperationName.CATALOG_DELETE, modelId, Collections.singletonList(catalog));
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput moveChapterCatalog(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long catalogId = LongUtil.toLong(param.get("CatalogId"));
        // MoveToType must parse as an integer. In the log, 1 is recorded as a move up and every
        // other value as a move down; the helper itself receives the raw number.
        int type = Integer.parseInt(StringUtils.getStringValue(param.get("MoveToType")));

        ResultInfo result = ChapterCatalogHelper.moveChapterCatalog(modelId, catalogId, type);
        EpmClientLogHelper.writeChapterCatalogsById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                type == 1 ? OperationName.CATALOG_MOVE_UP : OperationName.CATALOG_MOVE_DOWN,
                modelId, Collections.singletonList(catalogId));
        return ConvertUtil.toApiOutput(result);
    }

    public List<ChapterSimple> getRepositoryChapters(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        // Returns the chapter repository's simple entries for the model.
        return ChapterRepositoryHelper.getChapters(modelId);
    }

    public Chapter getRepositoryChapter(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        @SuppressWarnings("unchecked")
        Map<String, Long> dimMembers = (Map<String, Long>) param.get("DimMembers");

        // The dimension member map is passed on so the helper can resolve the chapter's content
        // for those members.
        return ChapterRepositoryHelper.getChapter(modelId, chapterId, dimMembers);
    }

    public EpmApiOutput saveRepositoryChapter(Map<String, Object> param){
        // modelId and chapterId are boxed Longs here. The later chapterId == 0 test unboxes, so it
        // compares numerically rather than by reference.
        Long modelId = LongUtil.toLong(param.get("ModelId"));
        Long chapterId = LongUtil.toLong(param.get("ChapterId"));
        ChapterSaveInput input = new ChapterSaveInput();
        input.setDmModelId(modelId);
        input.setChapterId(chapterId);
        input.setOldChapterId(LongUtil.toLong(param.get("OldChapterId")));
        input.setCatalogId(LongUtil.toLong(param.get("CatalogId")));
        input.setDescription(StringUtils.getStringValue(param.get("Description")));
        input.setNumber(StringUtils.getStringValue(param.get("Number")));
        input.setName(StringUtils.getStringValue(param.get("Name")));
        input.setPermClassId(LongUtil.toLong(param.get("PermClassId")));

        // Marks the save as coming from this client through OpenWordEnum.EPMCLIENT, as opposed to
        // other ways of opening the document.
        input.setSaveWordType(OpenWordEnum.EPMCLIENT);

        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_chapterepositorylist",
            "0=KX5+QVF5+R")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有章节库的保存权限。", "WordService_44", "epm-far-formplugin", new Object[0]));
        }

        ResultInfo resultInfo = ChapterRepositoryHelper.save(input);
        // A chapter id of 0 is logged as CREATE and any other id as EDIT; the log is written by id
        // whatever the save's outcome.
        EpmClientLogHelper.writeRepositoryChaptersById(resultInfo.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE, chapterId == 0 ? OperationName.CREATE : OperationName.EDIT, modelId, Collections.singletonList(chapterId));
        return ConvertUtil.toApiOutput(resultInfo);
    }

    public EpmApiOutput deleteRepositoryChapter(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_chapterepositorylist",
            "4715e1f1000000ac")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有章节库的删除权限。", "WordService_45", "epm-far-formplugin", new Object[0]));
        }
        // Uses a collection query rather than queryOne. An empty collection returns a "no longer
        // exists" failure, and otherwise the first row supplies number and name for the log.
        QFilter filter = new QFilter("id","in",chapterId).and("model","=",modelId);
        DynamicObjectCollection dyns = QueryServiceHelper.query("fidm_chapter", "number,name,id", new QFilter[] { filter });
        if (dyns.size() == 0){
            return new EpmApiOutput(false, ResManager.loadKDString("章节已不存在。", "WordService_55", "epm-far-formplugin", new Object[0]));
        }
        ResultInfo result = ChapterRepositoryHelper.deleteChapter(modelId, chapterId);
        Chapter chapter = new Chapter();
        chapter.setNumber(dyns.get(0).getString("number"));
        chapter.setName(dyns.get(0).getString("name"));
        chapter.setId(chapterId);
        EpmClientLogHelper.writeRepositoryChapters(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                OperationName.DELETE, modelId, Collections.singletonList(chapter));
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput setRepositoryChapterEnable(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        // This method treats only the string "1" as enable, unlike the parseBoolean flags
        // elsewhere. For example, "true" here takes the disable path and its disable permission
        // check.
        boolean enable = "1".equals(StringUtils.getStringValue(param.get("Status")));

        if(enable){
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_chapterepositorylist",
                "4730fc5d000000ac")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有章节库的启用权限。", "WordService_13", "epm-far-formplugin", new Object[0]));
            }
        }else{
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_chapterepositorylist",
                "47160c2b000000ac")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有章节库的禁用权限。", "WordService_14", "epm-far-formplugin", new Object[0]));
            }
        }

        ResultInfo result = ChapterRepositoryHelper.setEnableStatus(modelId, chapterId, enable);
        EpmClientLogHelper.writeRepositoryChaptersById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                enable ? OperationName.ENABLE : OperationName.DISABLE,
                modelId, Collections.singletonList(chapterId));
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput getChapterPreviewVarDim(Map<String, Object> param){
        try{
            long modelId = LongUtil.toLong(param.get("ModelId"));
            long chapterId = LongUtil.toLong(param.get("ChapterId"));
            // For each preview dimension, the map holds its first member's id as "memberId", or an
            // empty string when it has no members, plus "readOnly" fixed to "0". The whole map is
            // keyed by dimension id.
            List<DimensionInfo> filterDims = DisclosureChapterHelper.getPreviewVars(modelId, chapterId);
            Map<String, Map<String, String>> preViewDims = new HashMap<>(filterDims.size());
            for(DimensionInfo dim : filterDims){
                Map<String, String> members = new HashMap<>(2);
                members.put("memberId", dim.getMembers().isEmpty() ? "" : dim.getMembers().get(0).getId().toString());
                members.put("readOnly", "0");
                preViewDims.put(dim.getId().toString(), members);
            }
            return new EpmApiOutput(preViewDims);
        }catch (KDBizException e){
            return new EpmApiOutput(false, e.getMessage());
        }
    }
    // endregion

    // region 模板目录

    public List<TempCatalog> getTemplateCatalogs(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        // CatalogIds stays null when absent and is passed on as null. OnlyWritePermission is
        // parsed like the chapter catalog flag and defaults to false.
        List<Long> catalogIds = null;
        if(param.containsKey("CatalogIds")){
            @SuppressWarnings("unchecked")
            List<Long> inputIds = (List<Long>) param.get("CatalogIds");
            catalogIds = inputIds;
        }

        boolean onlyWritePermission = false;
        if(param.containsKey("OnlyWritePermission")){
            onlyWritePermission = Boolean.parseBoolean(param.get("OnlyWritePermission").toString());
        }

        return TemplateCatalogHelper.getCatalogs(modelId, catalogIds, onlyWritePermission);
    }

    public TempCatalog getTemplateCatalog(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long catalogId = LongUtil.toLong(param.get("CatalogId"));

        // Reuses the list lookup with a one-element id list and no write filter, returning null
        // when nothing matches and otherwise the first entry.
        List<Long> catalogIds = new ArrayList<>(1);
        catalogIds.add(catalogId);
        List<TempCatalog> catalogs = TemplateCatalogHelper.getCatalogs(modelId, catalogIds, false);
        return catalogs.isEmpty() ? null : catalogs.get(0);
    }

    public EpmApiOutput saveTemplateCatalog(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long catalogId = LongUtil.toLong(param.get("CatalogId"));
        String name = StringUtils.getStringValue(param.get("Name"));
        long permClassId = LongUtil.toLong(param.get("PermClassId"));
        String description = StringUtils.getStringValue(param.get("Description"));

        EpmApiOutput noEditPerm = new EpmApiOutput(false, ResManager
            .loadKDString("您没有报告模板列表的分类新增权限。", "WordService_48", "epm-far-formplugin", new Object[0]));

        EpmApiOutput noUpdatePerm = new EpmApiOutput(false, ResManager
            .loadKDString("您没有报告模板列表的分类修改权限。", "WordService_49", "epm-far-formplugin", new Object[0]));

        // CatalogId 0 takes the create branch, which is the only place "Number" and "ParentId" are
        // read. Updates go through updateCatalog, which receives neither, so this path cannot
        // change number or parent.
        if(catalogId == 0){
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_templatelist",
                "3M0ELI1UPWOB")){
                return noEditPerm;
            }

            String number = StringUtils.getStringValue(param.get("Number"));
            long parentId = LongUtil.toLong(param.get("ParentId"));
            ResultInfo result = TemplateCatalogHelper.addCatalog(modelId, number, name, parentId, permClassId, description);

            // The create log describes the catalog by the requested name and number, whereas the
            // update branch logs by id.
            TempCatalog catalog = new TempCatalog();
            catalog.setName(name);
            catalog.setNumber(number);
            List<TempCatalog> catalogs = new ArrayList<>(1);
            catalogs.add(catalog);
            EpmClientLogHelper.writeTemplateCatlogs(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                    OperationName.CREATE, modelId, catalogs);
            return ConvertUtil.toApiOutput(result);
        }else{
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_templatelist",
                "3M0ENNT7J+93")){
                return noUpdatePerm;
            }

            ResultInfo result = TemplateCatalogHelper.updateCatalog(modelId, catalogId, name, permClassId, description);
            List<Long> ids = new ArrayList<>(1);
            ids.add(catalogId);
            EpmClientLogHelper.writeTemplateCatlogsById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                    OperationName.EDIT, modelId, ids);
            return ConvertUtil.toApiOutput(result);
        }
    }

    public EpmApiOutput deleteTemplateCatalog(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long catalogId = LongUtil.toLong(param.get("CatalogId"));

        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_templatelist",
            "3M0EPBLB+D/Z")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有报告模板列表的分类删除权限。", "WordService_50", "epm-far-formplugin", new Object[0]));
        }

        // The catalogs are read before deletion so the log can name them. If the lookup finds
        // nothing, the delete still runs and the log receives an empty list.
        List<Long> ids = new ArrayList<>(1);
        ids.add(catalogId);
        List<TempCatalog> catalogs = TemplateCatalogHelper.getCatalogs(modelId, ids, false);
        ResultInfo result = TemplateCatalogHelper.deleteCatalog(modelId, catalogId);
        EpmClientLogHelper.writeTemplateCatlogs(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                OperationName.DELETE, modelId, catalogs);
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput moveTemplateCatalog(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long catalogId = LongUtil.toLong(param.get("CatalogId"));
        // MoveToType follows the same rule as chapter catalogs: the helper gets the raw number,
        // and the log maps 1 to move up and anything else to move down.
        int type = Integer.parseInt(StringUtils.getStringValue(param.get("MoveToType")));

        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_templatelist",
            "3M0EQH+F0XQ5")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有报告模板列表的分类移动权限。", "WordService_51", "epm-far-formplugin", new Object[0]));
        }

        ResultInfo result = TemplateCatalogHelper.moveCatalog(modelId, catalogId, type);
        List<Long> ids = new ArrayList<>(1);
        ids.add(catalogId);
        EpmClientLogHelper.writeTemplateCatlogsById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                type == 1 ? OperationName.CATALOG_MOVE_UP : OperationName.CATALOG_MOVE_DOWN, modelId, ids);
        return ConvertUtil.toApiOutput(result);
    }

    // endregion

    // region 报告模板

    public List<Template> getTemplates(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        // TemplateIds stays null when absent. The catalog id is read without a guard and narrows
        // the template list together with any ids given.
        List<Long> templateIds = null;
        if(param.containsKey("TemplateIds")){
            @SuppressWarnings("unchecked")
            List<Long> ids = (List<Long>) param.get("TemplateIds");
            templateIds = ids;
        }

        long catalogId = LongUtil.toLong(param.get("CatalogId"));
        return EpmTemplateServiceHelper.getTemplates(modelId, templateIds, catalogId);
    }

    public Template getTemplate(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));

        List<Long> templateIds = new ArrayList<>(1);
        templateIds.add(templateId);
        // The single-template lookup passes catalog id 0 alongside the one-element id list and
        // returns null when no template matches.
        List<Template> templates = EpmTemplateServiceHelper.getTemplates(modelId, templateIds, 0);
        return templates.isEmpty() ? null : templates.get(0);
    }

    public EpmApiOutput setTemplateStatus(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));
        // Boolean.parseBoolean decides the direction, so only "true" in any case enables, and each
        // direction has its own permission on the template form.
        boolean enable = Boolean.parseBoolean(StringUtils.getStringValue(param.get("Status")));

        if(enable && !PermissionHelper.checkFunctionPermission(modelId, "fidm_template",
            "4730fc5d000000ac")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有报告模板的启用权限。", "WordService_16", "epm-far-formplugin", new Object[0]));
        }

        if(!enable && !PermissionHelper.checkFunctionPermission(modelId, "fidm_template",
            "47160c2b000000ac")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有报告模板的禁用权限。", "WordService_17", "epm-far-formplugin", new Object[0]));
        }
        ResultInfo result = DisclosureTemplateHelper.setTemplateStatus(modelId, templateId, enable);
        List<Long> Ids = new ArrayList<>(1);
        Ids.add(templateId);
        EpmClientLogHelper.writeTemplatesById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                                        enable ? OperationName.ENABLE : OperationName.DISABLE, modelId, Ids);
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput deleteTemplate(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));
        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_template",
            "4715e1f1000000ac")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有报告模板的删除权限。", "WordService_18", "epm-far-formplugin", new Object[0]));
        }
        // The template row is read before deletion; a null row returns a "no longer exists"
        // failure, and its number and name describe the template in the log afterwards.
        DynamicObject dytemp = DisclosureTemplateHelper.getTemplate(templateId);
        if (null == dytemp){
            return new EpmApiOutput(false, ResManager.loadKDString("模板已不存在。", "WordService_54", "epm-far-formplugin", new Object[0]));
        }
        ResultInfo result = DisclosureTemplateHelper.deleteTemplate(modelId, templateId);
        Template delTemp = new Template();
        delTemp.setNumber(dytemp.getString("number"));
        delTemp.setName(dytemp.getString("name"));
        List<Template> delTemps = new ArrayList<>(1);
        delTemps.add(delTemp);
        EpmClientLogHelper.writeTemplates(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                OperationName.DELETE, modelId, delTemps);
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput saveTemplate(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));
        String number = StringUtils.getStringValue(param.get("Number"));
        String name = StringUtils.getStringValue(param.get("Name"));
        String description = StringUtils.getStringValue(param.get("Description"));
        long catalogId = LongUtil.toLong(param.get("CatalogId"));
        long permClassId = LongUtil.toLong(param.get("PermClassId"));
        // The flag is true only when the key is present and its string form parses as "true"; the
        // containsKey test comes first, so a missing key never reaches toString.
        boolean isAutoNumberName = param.containsKey("IsAutoNumberName") && Boolean
            .parseBoolean(param.get("IsAutoNumberName").toString());

        // Both dimension entry lists default to empty lists and are replaced by the caller's lists
        // when the keys exist, so the save helper never receives null for them.
        List<Map<String, Object>> defmembentry = new ArrayList<>(6);
        List<Map<String, Object>> parammembentry = new ArrayList<>(6);
        if(param.containsKey("TemplateDimensions")){
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> defentry = (List<Map<String, Object>>) param.get("TemplateDimensions");
            defmembentry = defentry;
        }

        if(param.containsKey("TemplateParamDimensions")){
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> paramentry = (List<Map<String, Object>>) param.get("TemplateParamDimensions");
            parammembentry = paramentry;
        }

        EpmApiOutput noEditPerm = new EpmApiOutput(false, ResManager
            .loadKDString("您没有报告模板的新增权限。", "WordService_19", "epm-far-formplugin", new Object[0]));

        EpmApiOutput noUpdatePerm = new EpmApiOutput(false, ResManager
            .loadKDString("您没有报告模板的基本信息-编辑权限，也没有报告设计的基本信息-编辑权限。", "WordService_20", "epm-far-formplugin", new Object[0]));

        // Ids of 0 or below count as new templates and need the create permission. Existing
        // templates pass if the caller has the basic-info edit permission on either the template
        // form or the design form.
        if(templateId <= 0){
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_template",
                "47156aff000000ac")){
                return noEditPerm;
            }
        }else{
            if(!(PermissionHelper.checkFunctionPermission(modelId, "fidm_template",
                    "1=DS4UJ=H4CX") || PermissionHelper.checkFunctionPermission(modelId, "fidm_webdesign",
                    "1=DS4UJ=H4CX"))){
                return noUpdatePerm;
            }
        }

        ResultInfo result = DisclosureTemplateHelper.saveTemplate(modelId, templateId, number,
            name, catalogId, permClassId, description, defmembentry, parammembentry, isAutoNumberName);
        Template saveTemp = new Template();
        saveTemp.setName(name);
        saveTemp.setNumber(number);
        List<Template> saveTemps = new ArrayList<>(1);
        saveTemps.add(saveTemp);
        // The log uses the same threshold as the permission branch: ids of 0 or below are recorded
        // as CREATE, others as EDIT.
        EpmClientLogHelper.writeTemplates(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                                                    templateId <= 0 ? OperationName.CREATE : OperationName.EDIT,
                                                    modelId, saveTemps);
        return ConvertUtil.toApiOutput(result);
    }

    /**
     * 复制报告模板
     */
    public EpmApiOutput copyTemplate(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long templateId = LongUtil.toLong(param.get("TemplateId"));
        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_template",
            "4730fc9f000020ae")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有报告模板列表的复制权限。", "WordService_52", "epm-far-formplugin", new Object[0]));
        }
        // The helper's output is returned as is. The log records the source template id, not the
        // id of the copy.
        EpmApiOutput result = EpmTemplateServiceHelper.copyTemplate(modelId, templateId);
        List<Long> Ids = new ArrayList<>(1);
        Ids.add(templateId);
        EpmClientLogHelper.writeTemplatesById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                OperationName.COPY, modelId, Ids);
        return result;
    }
    // endregion

    // region 我的报告

    public List<ReportSimple> getReports(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));
        String name = StringUtils.getStringValue(param.get("Name"));
        String flowStatus = StringUtils.getStringValue(param.get("FlowStatus"));

        // A missing query permission throws KDBizException. The whole parameter map is also
        // forwarded, so the helper can read keys beyond the four extracted here.
        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
            "47150e89000000ac")){
            throw new KDBizException(ResManager.loadKDString("您没有报告列表的查询权限。", "WordService_21", "epm-far-formplugin", new Object[0]));
        }

        return EpmReportServiceHelper.getReports(modelId, templateId, name, flowStatus, param);
    }

    public Report getReport(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long reportId = LongUtil.toLong(param.get("ReportId"));

        // Reads one report by model and report id and returns it directly.
        return EpmReportServiceHelper.getReport(modelId, reportId);
    }

    public EpmApiOutput createReport(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        // All three permission checks are evaluated; holding any one of them is enough to generate
        // a report, and only lacking all three returns the failure.
        boolean templateGenerate = PermissionHelper
            .checkFunctionPermission(modelId, "fidm_templatelist", "2N37YASZMO0K");
        boolean generate = PermissionHelper
            .checkFunctionPermission(modelId, "fidm_myreportlist", "2N37YASZMO0K");
        boolean batchGenerate = PermissionHelper
            .checkFunctionPermission(modelId, "fidm_myreportlist", "2N39FB04/VF3");
        if(!templateGenerate && !generate && !batchGenerate){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有生成报告的权限。", "WordService_22", "epm-far-formplugin", new Object[0]));
        }

        return EpmReportServiceHelper.createReport(modelId, param);
    }

    public EpmApiOutput saveReport(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long reportId = LongUtil.toLong(param.get("ReportId"));
        String name = StringUtils.getStringValue(param.get("Name"));
        long permClassId = LongUtil.toLong(param.get("PermClassId"));

        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
            "2R3S=C4SM5IS")){
            return new EpmApiOutput(false, ResManager
                .loadKDString("您没有报告列表的查看报告-基本信息权限。", "WordService_53", "epm-far-formplugin", new Object[0]));
        }

        // Only name and permission class are updated, gated by the report's view basic-info
        // permission, and the log records EDIT_BASEINFO for the single report id.
        ResultInfo result = DisclosureReportHelper.saveReport(modelId, reportId, name, permClassId);
        EpmClientLogHelper.writeReportsById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                OperationName.EDIT_BASEINFO, modelId, Collections.singletonList(reportId));
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput deleteReport(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long reportId = LongUtil.toLong(param.get("ReportId"));
        if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
            "4715e1f1000000ac")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有报告列表的删除权限。", "WordService_24", "epm-far-formplugin", new Object[0]));
        }
        // The report row is read before deletion so its name is still available for the log; a
        // null row returns a "no longer exists" failure.
        DynamicObject reportDyn = DisclosureReportHelper.getReport(reportId);
        if (null == reportDyn){
            return new EpmApiOutput(false, ResManager.loadKDString("报告已不存在。", "WordService_58", "epm-far-formplugin", new Object[0]));
        }
        ResultInfo result = DisclosureReportHelper.deleteReport(modelId, reportId);
        Report rpt = new Report();
        rpt.setName(reportDyn.getString("name"));
        EpmClientLogHelper.writeReports(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                OperationName.DELETE, modelId, Collections.singletonList(rpt));
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput setReportFlowStatus(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long reportId = LongUtil.toLong(param.get("ReportId"));
        String operateType = StringUtils.getStringValue(param.get("OperateType"));
        String remark = StringUtils.getStringValue(param.get("Remark"));

        // Each operate type from "A" to "F" is tied to its own permission item on the report list
        // form. A missing permission returns the matching failure message before the status change
        // is attempted.
        switch(operateType){
        case "A":
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
                "804f6478000000ac")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告列表的提交权限。", "WordService_25", "epm-far-formplugin", new Object[0]));
            }
            break;
        case "B":
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
                "4730fc9f000000ae")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告列表的打回权限。", "WordService_26", "epm-far-formplugin", new Object[0]));
            }
            break;
        case "C":
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
                "47162f66000000ac")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告列表的审核权限。", "WordService_27", "epm-far-formplugin", new Object[0]));
            }
            break;
        case "D":
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
                "47165e8e000000ac")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告列表的反审核权限。", "WordService_28", "epm-far-formplugin", new Object[0]));
            }
            break;
        case "E":
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
                "/=N=NAA4+3V2")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告列表的归档权限。", "WordService_29", "epm-far-formplugin", new Object[0]));
            }
            break;
        case "F":
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
                "/=N=Y++CAOOZ")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告列表的反归档权限。", "WordService_30", "epm-far-formplugin", new Object[0]));
            }
            break;
        // Any other operate type leaves the switch without a permission check and goes straight to
        // the helper.
        default:
            break;
        }

        ResultInfo result = DisclosureReportHelper.setReportFlowStatus(modelId, reportId, operateType, remark);
        // The log's operation name is derived from the same operate type by
        // ReportFlowStatusHelper, so the log and the status change stay consistent.
        OperationName operName = ReportFlowStatusHelper.getOperationName(operateType);
        EpmClientLogHelper.writeReportOper(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                modelId, reportId, operName);
        return ConvertUtil.toApiOutput(result);
    }
    // endregion

    // region 章节模块

    public List<ChapterSimple> getChapters(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        // Both id lists default to empty lists and are replaced by the caller's lists when
        // present. CheckPermission is unboxed from a Boolean and defaults to false.
        List<Long> reportIds = new ArrayList<>(6);
        if(param.containsKey("ReportIds")){
            @SuppressWarnings("unchecked")
            List<Long> ids = (List<Long>) param.get("ReportIds");
            reportIds = ids;
        }

        List<Long> templateIds = new ArrayList<>(6);
        if(param.containsKey("TemplateIds")){
            @SuppressWarnings("unchecked")
            List<Long> ids = (List<Long>) param.get("TemplateIds");
            templateIds = ids;
        }

        boolean checkPermission = false;
        if(param.containsKey("CheckPermission")){
            checkPermission = (Boolean) param.get("CheckPermission");
        }

        // Report ids take priority: if any are given, template ids and CheckPermission are
        // ignored. With neither list given the result is an empty list.
        if(!reportIds.isEmpty()){
            return ChapterServiceHelper.getChaptersByReport(modelId, reportIds);
        }else if(!templateIds.isEmpty()){
            return ChapterServiceHelper.getChaptersByTemplate(modelId, templateIds, checkPermission);
        }
        return new ArrayList<>(0);
    }

    public Chapter getChapter(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));

        long reportId = LongUtil.toLong(param.get("ReportId"));

        @SuppressWarnings("unchecked")
        Map<String, Long> dimMembers = (Map<String, Long>) param.get("DimMembers");

        // The report id is read without a guard and passed with the template chapter id and member
        // map, so the helper can resolve the chapter for a report or for a template.
        return ChapterServiceHelper.getChapter(modelId, chapterId, reportId, dimMembers);
    }

    public EpmApiOutput saveChapterDocument(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));

        long reportId = LongUtil.toLong(param.get("ReportId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));

        String modules = StringUtils.getStringValue(param.get("Modules"));
        String docBytes = StringUtils.getStringValue(param.get("DocBytes"));
        EpmApiOutput noPerm = new EpmApiOutput(false,
            ResManager.loadKDString("您没有报告列表的编辑-保存权限。", "WordService_32", "epm-far-formplugin", new Object[0]));

        // The edit-save permission is only required when saving document content to a report,
        // meaning a positive reportId and non-empty DocBytes. Template saves and module-only saves
        // skip this check.
        if(reportId > 0 && StringUtils.isNotEmpty(docBytes) && !PermissionHelper
            .checkFunctionPermission(modelId, "fidm_myreportlist", "2R609B5J9YU/")){
            return noPerm;
        }

        ResultInfo result = ChapterServiceHelper
            .saveChapterDocument(modelId, templateId, reportId, chapterId, modules, docBytes);
        // The log flag is templateId <= 0 and the owner id follows it. For example, templateId 0
        // with reportId 55 logs a report chapter under 55, while templateId 7 logs a template
        // chapter under 7.
        EpmClientLogHelper.writeChaptersById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                OperationName.SAVE, templateId <= 0, modelId, Collections.singletonList(chapterId),
                templateId <= 0 ? reportId : templateId);
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput saveChapterInfo(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));

        long reportId = LongUtil.toLong(param.get("ReportId"));
        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        long permClassId = LongUtil.toLong(param.get("PermClassId"));

        String number = StringUtils.getStringValue(param.get("Number"));
        String name = StringUtils.getStringValue(param.get("Name"));
        String description = StringUtils.getStringValue(param.get("Description"));
        // Parsed the same way as in saveTemplate: the key must exist and its string form must read
        // "true".
        boolean isAutoNumberName = param.containsKey("IsAutoNumberName") && Boolean
            .parseBoolean(param.get("IsAutoNumberName").toString());

        // A reportId of 0 means a template chapter and needs the design save permission; any other
        // report id needs the report list edit permission.
        if(reportId == 0){
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_webdesign",
                "0=KX5+QVF5+R")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告设计的保存权限。", "WordService_33", "epm-far-formplugin", new Object[0]));
            }
        }else{
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
                "0AQ3YJ2LET+U")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告列表的编辑权限。", "WordService_31", "epm-far-formplugin", new Object[0]));
            }
        }

        ResultInfo result = ChapterServiceHelper.saveChapterInfo(modelId, templateId, reportId,
            chapterId, number, name, permClassId, description, isAutoNumberName);
        List<Chapter> chapters = new ArrayList<>(1);
        Chapter chapter = new Chapter();
        chapter.setName(name);
        chapter.setNumber(number);
        chapter.setTemplateId(templateId);
        chapter.setReportId(reportId);
        chapters.add(chapter);
        // The log entry is built from the request values. A chapterId of 0 is logged as CREATE,
        // and reportId != 0 marks it as a report chapter.
        EpmClientLogHelper.writeChapters(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                                    chapterId == 0 ? OperationName.CREATE : OperationName.EDIT,
                                    reportId != 0, modelId, chapters);
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput setChapterCheck(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long reportId = LongUtil.toLong(param.get("ReportId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));

        // IsCheck is unboxed directly, so the key must be present as a Boolean. True needs the
        // finalize permission and false the draft permission.
        boolean isCheck = (Boolean) param.get("IsCheck");

        if(isCheck && !PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
            "2N6Q4FDWO2UB")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有报告列表的编辑-置为定稿权限。", "WordService_34", "epm-far-formplugin", new Object[0]));
        }

        if(!isCheck && !PermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist",
            "2N6Q7NTRD19R")){
            return new EpmApiOutput(false, ResManager.loadKDString("您没有报告列表的编辑-置为草稿权限。", "WordService_35", "epm-far-formplugin", new Object[0]));
        }
        ResultInfo result = ChapterServiceHelper.setChapterCheck(modelId, reportId, chapterId, isCheck);
        // This log always marks the chapter as a report chapter, passing true and the report id as
        // owner, and records COMMIT for a check and BACKED for an uncheck.
        EpmClientLogHelper.writeChaptersById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                isCheck ? OperationName.COMMIT : OperationName.BACKED,
                true, modelId, Collections.singletonList(chapterId), reportId);
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput moveChapter(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        // MoveToType must parse as an integer. The log records 1 as move up and anything else as
        // move down, under the template as owner.
        int type = Integer.parseInt(StringUtils.getStringValue(param.get("MoveToType")));

        ResultInfo result = ChapterServiceHelper.moveChapter(modelId, templateId, chapterId, type);
        EpmClientLogHelper.writeChaptersById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                type == 1 ? OperationName.CATALOG_MOVE_UP : OperationName.CATALOG_MOVE_DOWN, false,
                modelId, Collections.singletonList(chapterId), templateId);
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput deleteChapter(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        // Same existence check as the repository delete. The first matching row supplies name and
        // number, and the logged chapter also carries the template id.
        QFilter filter = new QFilter("id","in",chapterId).and("model","=",modelId);
        DynamicObjectCollection dyns = QueryServiceHelper.query("fidm_chapter", "number,name,id", new QFilter[] { filter });
        if (dyns.size() == 0){
            return new EpmApiOutput(false, ResManager.loadKDString("章节已不存在。", "WordService_55", "epm-far-formplugin", new Object[0]));
        }
        ResultInfo result = ChapterServiceHelper.deleteChapter(modelId, templateId, chapterId);
        Chapter chapter = new Chapter();
        chapter.setName(dyns.get(0).getString("name"));
        chapter.setNumber(dyns.get(0).getString("number"));
        chapter.setTemplateId(templateId);
        EpmClientLogHelper.writeChapters(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                                OperationName.DELETE, false, modelId, Collections.singletonList(chapter));
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput setChapterCommitStatus(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));

        String status = StringUtils.getStringValue(param.get("Status"));

        // Only the COMMIT type string needs the submit permission; every other status value,
        // including an empty one, is checked against the send-back permission.
        if(ChapterCommitStatusEnum.COMMIT.getType().equals(status)){
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_webdesign",
                "804f6478000000ac")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告设计的提交权限。", "WordService_36", "epm-far-formplugin", new Object[0]));
            }
        }else{
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_webdesign",
                "4730fc9f000000ae")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告设计的打回权限。", "WordService_37", "epm-far-formplugin", new Object[0]));
            }
        }

        ResultInfo result = ChapterServiceHelper.setCommitStatus(modelId, templateId, chapterId, status);
        EpmClientLogHelper.writeChaptersById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                                    ChapterCommitStatusEnum.COMMIT.getType().equals(status) ? OperationName.COMMIT : OperationName.BACKED, false,
                                        modelId, Collections.singletonList(chapterId), templateId);
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput setChapterEnableStatus(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        String status = StringUtils.getStringValue(param.get("Status"));

        // Only "1" counts as enable here, and every other status value needs the disable
        // permission. The raw status string is passed to the helper.
        if("1".equals(status)){
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_webdesign",
                "4730fc5d000000ac")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告设计的启用权限。", "WordService_38", "epm-far-formplugin", new Object[0]));
            }
        }else{
            if(!PermissionHelper.checkFunctionPermission(modelId, "fidm_webdesign",
                "47160c2b000000ac")){
                return new EpmApiOutput(false, ResManager.loadKDString("您没有报告设计的禁用权限。", "WordService_39", "epm-far-formplugin", new Object[0]));
            }
        }

        ResultInfo result = ChapterServiceHelper.setEnableStatus(modelId, templateId, chapterId, status);
        EpmClientLogHelper.writeChaptersById(result.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                "1".equals(status) ? OperationName.ENABLE : OperationName.DISABLE, false,
                modelId, Collections.singletonList(chapterId), templateId);
        return ConvertUtil.toApiOutput(result);
    }

    public EpmApiOutput saveNewChapter(Map<String, Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));

        long templateId = LongUtil.toLong(param.get("TemplateId"));
        long oldChapterId = LongUtil.toLong(param.get("OldChapterId"));
        long catalogId = LongUtil.toLong(param.get("CatalogId"));
        long permClassId = LongUtil.toLong(param.get("PermClassId"));

        String operateType = StringUtils.getStringValue(param.get("OperateType"));
        String number = StringUtils.getStringValue(param.get("Number"));
        String name = StringUtils.getStringValue(param.get("Name"));
        String description = StringUtils.getStringValue(param.get("Description"));
        // This chapter object is only used for logging the copy and repository branches. The
        // save-as branch logs by the old chapter id instead.
        Chapter chapter = new Chapter();
        chapter.setName(name);
        chapter.setNumber(number);
        chapter.setTemplateId(templateId);

        // OperateType picks the action: "1" copies an existing chapter into the template, "2" adds
        // one from the repository, "3" saves the old chapter into the repository; any other value
        // gets a failure output.
        switch(operateType){
        case "1": // 复制章节
            EpmApiOutput copyResult = EpmChapterServiceHelper.copyChapter(modelId, templateId, oldChapterId);
            EpmClientLogHelper.writeChapters(copyResult.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                                            OperationName.COPY, false, modelId, Collections.singletonList(chapter));
            return copyResult;
        case "2": // 从章节库新增
            EpmApiOutput saveToResResult = EpmChapterServiceHelper
                .saveChapterByRepository(modelId, templateId, oldChapterId, number, name, permClassId, description);
            EpmClientLogHelper.writeRepositoryChapters(saveToResResult.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                    OperationName.CREATE, modelId, Collections.singletonList(chapter));
            return saveToResResult;
        case "3": // 另存为章节库
            ChapterSaveInput input = new ChapterSaveInput();
            input.setDmModelId(modelId);
            // For save-as, both chapterId and oldChapterId are set to the source chapter, and the
            // catalog and permission class from the request decide where the repository copy goes.
            input.setChapterId(oldChapterId);
            input.setOldChapterId(oldChapterId);
            input.setNumber(number);
            input.setName(name);
            input.setCatalogId(catalogId);
            input.setPermClassId(permClassId);
            input.setDescription(description);
            ResultInfo resultInfo = ChapterRepositoryHelper.saveAsRepositoryByEPM(input);
            // The save-as log passes 0 as owner id and false for the report flag, logging under
            // the source chapter id.
            EpmClientLogHelper.writeChaptersById(resultInfo.isSuccess() ? OperationResult.SUCCESS : OperationResult.FAILURE,
                                                OperationName.SAVE_AS, false, modelId, Collections.singletonList(oldChapterId), 0);
            return ConvertUtil.toApiOutput(resultInfo);
        default:
            return new EpmApiOutput(false, "OperateType not exists.");
        }
    }

    public EpmApiOutput getChapterLock(Map<String, Object> param){
        long reportId = LongUtil.toLong(param.get("ReportId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        boolean isPageLock = (Boolean) param.get("IsLocked");

        List<String> tips = new ArrayList<>(2);
        // Report chapters are locked under the report edit form key and template chapters under
        // the design form key, chosen by whether ReportId is positive.
        String entityKey = reportId > 0 ? "fidm_webreport_edit" : "fidm_webdesign";
        int result = LockChapterHelper
            .lockChapter(entityKey, StringUtils.getStringValue(chapterId), isPageLock, tips);
        // Only a lock result of 1 counts as success. Otherwise the first tip the helper added
        // explains the failure, and an empty message is used when it added none.
        if(result == 1){
            return new EpmApiOutput(true, "");
        }
        if(tips.isEmpty()){
            return new EpmApiOutput(false, "");
        }
        return new EpmApiOutput(false, tips.get(0));
    }

    public EpmApiOutput releaseChapterLock(Map<String, Object> param){
        long reportId = LongUtil.toLong(param.get("ReportId"));

        long chapterId = LongUtil.toLong(param.get("ChapterId"));
        // IsLocked is unboxed directly, so it must be present as a Boolean. The output reports
        // success once the release call returns normally, with no status read back.
        boolean isPageLock = (Boolean) param.get("IsLocked");

        String entityKey = reportId > 0 ? "fidm_webreport_edit" : "fidm_webdesign";
        LockChapterHelper.releaseChapter(entityKey, StringUtils.getStringValue(chapterId), isPageLock);
        return new EpmApiOutput(true, "");
    }

    public EpmApiOutput batchReleaseChapterLocks(Map<String, Object> param){
        @SuppressWarnings("unchecked")
        Map<String, Boolean> templateChapterIds = (Map<String, Boolean>) param
            .get("TemplateChapterIds");
        @SuppressWarnings("unchecked")
        Map<String, Boolean> reportChapterIds = (Map<String, Boolean>) param
            .get("ReportChapterIds");
        // Each map goes from chapter id to the page-lock flag for that chapter. Template and
        // report chapters are released under their different form keys, and a null or empty map is
        // skipped.
        if(templateChapterIds != null && !templateChapterIds.isEmpty()){
            for(Map.Entry<String, Boolean> entry : templateChapterIds.entrySet()){
                LockChapterHelper.releaseChapter("fidm_webdesign", entry.getKey(), entry.getValue());
            }
        }
        if(reportChapterIds != null && !reportChapterIds.isEmpty()){
            for(Map.Entry<String, Boolean> entry : reportChapterIds.entrySet()){
                LockChapterHelper.releaseChapter("fidm_webreport_edit", StringUtils.getStringValue(entry.getKey()), entry.getValue());
            }
        }
        return new EpmApiOutput(true, "");
    }

    // endregion

    // region 权限使用

    /**
     * 按维度编码返回各权限下的bcm成员id
     */
    public Map<String, Map<Integer, Set<Long>>> getDimMemberRights(Map<String, Object> param){
        long fidmModelId = LongUtil.toLong(param.get("modelId"));
        ModelStrategyEx strategy = new ModelStrategyEx(fidmModelId);
        ModelInfo dmModel = strategy.getModel().getModelInfo();
        boolean isEBModel = DisModelTypeEnum.EB.getType().equalsIgnoreCase(dmModel.getModelType());
        if(isEBModel){
            return new HashMap<>(0);
        }
        // Result maps each dimension number to a permission map. Only dimensions of the underlying
        // model are queried, optionally narrowed to one dimension number.
        Map<String, Map<Integer, Set<Long>>> result = new HashMap<>(6);
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", dmModel.getModelId()));
        if(param.containsKey("dimensionNumber")){
            qFilters.add(new QFilter("number", "=", param.get("dimensionNumber")));
        }
        DynamicObjectCollection dims = QueryServiceHelper
            .query("bcm_dimension", "id,number", qFilters.toArray(new QFilter[0]));
        for(DynamicObject dim : dims){
            Map<Integer, Set<Long>> memberPerms = new HashMap<>(2);
            BcmPermService bcmPermService = new BcmPermService(dmModel.getModelId(),
                    dim.getLong("id"));
            BCMPerm perm = bcmPermService.getPerm();
            // When the default is no permission, only explicit grants matter, so read and write
            // sets are returned. Otherwise the read set and the explicit no-permission set are
            // returned, so each dimension's map holds two entries.
            if(Objects.equals(PermEnum.NOPERM.getValue(), perm.getDefaultPerm())){
                memberPerms.put(PermEnum.READONLY.getValue(), perm.getReadPermSets());
                memberPerms.put(PermEnum.READWRITE.getValue(), perm.getWritePermSets());
            }else{
                memberPerms.put(PermEnum.READONLY.getValue(), perm.getReadPermSets());
                memberPerms.put(PermEnum.NOPERM.getValue(), perm.getNoPermSets());
            }
            result.put(dim.getString("number"), memberPerms);
        }

        return result;
    }

    // endregion

    // region 计算器

    /**
     * 重算单元格公式
     */
    public EpmApiOutput calculateExcelFormula(Map<String, Object> param){
        // Success is only set to true after the calculation returns. A KDBizException leaves
        // success as constructed and copies its message, and other exceptions propagate.
        EpmApiOutput result = new EpmApiOutput();
        try{
            String formula = StringUtils.getStringValue(param.get("Formula"));
            Object value = param.get("Value");
            result.setData(VarHelper.calculate(formula, value, true));
            result.setSuccess(true);
        }catch(KDBizException ex){
            result.setMessage(ex.getMessage());
        }
        return result;
    }

    // endregion

    // region 权限

    public EpmApiOutput hasWritePermission(Map<String,Object> param){
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long id = LongUtil.toLong(param.get("Id"));
        // Type picks which helper judges write access: 1 template catalog, 2 template, 3 report, 4
        // template chapter, 5 report chapter, 6 chapter catalog, 7 repository chapter, 8 module
        // repository entry.
        int type = Integer.parseInt(param.get("Type").toString());
        long reportId = LongUtil.toLong(param.get("ReportId"));
        EpmApiOutput output = new EpmApiOutput();
        switch(type){
            case 1:
                output.setSuccess(TemplateCatalogHelper.hasWritePermission(modelId, id));
                break;
            case 2:
                output.setSuccess(DisclosureTemplateHelper.hasWritePermission(modelId, id));
                break;
            case 3:
                output.setSuccess(DisclosureReportHelper.hasWritePermission(modelId, id));
                break;
            case 4:
                output.setSuccess(ChapterServiceHelper.hasWritePermissionForTempalte(modelId, id));
                break;
            case 5:
                // Only the report-chapter case uses ReportId. The repository case passes a fixed 0
                // as its third argument.
                output.setSuccess(ChapterServiceHelper.hasWritePermissionForReport(modelId, id, reportId));
                break;
            case 6:
                output.setSuccess(ChapterCatalogHelper.hasWritePermission(modelId, id));
                break;
            case 7:
                output.setSuccess(ChapterRepositoryHelper.hasWritePermission(modelId, id, 0));
                break;
            case 8:
                output.setSuccess(PermissionHelper.hasWritePerm(modelId, "fidm_modulerepository", id));
                break;
            // Unlisted types set nothing, so the output's success stays as the default constructor
            // left it.
            default:
                break;
        }
        return output;
    }

    // endregion
}
