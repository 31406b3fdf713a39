/*
 * Tests the desktop client API at two levels: call builds the map that WordPlugin.doCustomService
 * reads (AppId, method, and optional param and isGzip) and unwraps the ApiResponseModel it answers
 * with, which here only reaches the app and licence checks; the remaining tests call WordService
 * methods directly with maps built by params(key, value, ...). Each test clears the Store and
 * loads SEED, which holds three disclosure models of different app types and statuses, datasets
 * spread over chapters, a template with one enabled and one disabled chapter, two modules, one
 * report, and a data lock on chapter 91 held by user 7. Answers come back as DTO lists or as
 * EpmApiOutput carrying a success flag, a message and data.
 */
package kd.epm.far.formplugin.epmclient;

import static kd.bos.standin.Forms.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;
import kd.epm.far.business.bcm.dto.DimMember;
import kd.epm.far.business.bcm.dto.Dimension;
import kd.epm.far.business.common.dataset.dto.DataSet;
import kd.epm.far.business.common.module.dto.Module;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.epmclient.dto.Model;
import kd.epm.far.business.epmclient.dto.ReportSimple;
import kd.epm.far.business.fidm.chapter.dto.Chapter;
import kd.epm.far.business.fidm.chapter.dto.ChapterSimple;
import kd.epm.far.business.fidm.template.dto.Template;
import kd.epm.far.formplugin.epmclient.dto.ApiResponseModel;

/**
 * The desktop client API. WordPlugin answers every call behind its app and licence checks; the licence is
 * refused here, so the methods behind it are called on WordService directly, as WordPlugin.invoke does.
 */
class WordPluginTest {

    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": ["
            + " {\"id\": 10, \"number\": \"DM01\", \"name\": \"Disclosure\", \"apptype\": \"1\", \"status\": \"1\", \"modeltype\": \"1\", \"model\": 2},"
            + " {\"id\": 11, \"number\": \"DM02\", \"name\": \"Analysis only\", \"apptype\": \"2\", \"status\": \"1\", \"modeltype\": \"1\", \"model\": 2},"
            + " {\"id\": 12, \"number\": \"DM03\", \"name\": \"Disabled\", \"apptype\": \"3\", \"status\": \"0\", \"modeltype\": \"1\", \"model\": 2}],"
            + "\"bcm_dimension\": ["
            + " {\"id\": 31, \"model\": 2, \"number\": \"Account\", \"name\": \"Account\", \"shortnumber\": \"A\", \"membermodel\": \"bcm_accountmembertree\", \"dseq\": 2},"
            + " {\"id\": 30, \"model\": 2, \"number\": \"Entity\", \"name\": \"Entity\", \"shortnumber\": \"E\", \"membermodel\": \"bcm_entitymembertree\", \"dseq\": 1}],"
            + "\"bcm_entitymembertree\": ["
            + " {\"id\": 40, \"model\": 2, \"dimension\": 30, \"number\": \"E01\", \"name\": \"Group\", \"dseq\": 1},"
            + " {\"id\": 41, \"model\": 2, \"dimension\": 30, \"number\": \"E02\", \"name\": \"Plant\", \"parent\": 40, \"dseq\": 2, \"isleaf\": true}],"
            + "\"fidm_disc_variable\": [{\"id\": 50, \"model\": 10, \"number\": \"V01\", \"name\": \"Company\", \"valuetype\": \"1\", \"scope\": \"1\", \"chapterid\": 0}],"
            + "\"fidm_dataset\": ["
            + " {\"id\": 60, \"discmodel\": 10, \"number\": \"DS1\", \"name\": \"Sales\", \"type\": \"1\", \"status\": \"1\", \"chapterid\": 0},"
            + " {\"id\": 61, \"discmodel\": 10, \"number\": \"DS2\", \"name\": \"Costs\", \"type\": \"2\", \"status\": \"0\", \"chapterid\": 0},"
            + " {\"id\": 62, \"discmodel\": 10, \"number\": \"DS3\", \"name\": \"Other chapter\", \"type\": \"1\", \"status\": \"1\", \"chapterid\": 99}],"
            + "\"fidm_tmplcatalog\": [{\"id\": 70, \"model\": 10, \"number\": \"root\", \"name\": \"Templates\", \"catalogtype\": \"1\", \"sequence\": 1}],"
            + "\"fidm_template\": [{\"id\": 80, \"model\": 10, \"number\": \"T1\", \"name\": \"Annual\", \"templatecatalog\": 70, \"status\": \"1\"}],"
            + "\"fidm_chapter\": ["
            + " {\"id\": 90, \"model\": 10, \"template\": 80, \"report\": 0, \"number\": \"C1\", \"name\": \"Overview\", \"sequence\": 1, \"enable\": \"1\", \"commitstatus\": \"0\","
            + "  \"entryentity\": [{\"id\": 95, \"key\": \"k0\", \"module\": 121}]},"
            + " {\"id\": 91, \"model\": 10, \"template\": 80, \"report\": 0, \"number\": \"C2\", \"name\": \"Notes\", \"sequence\": 2, \"enable\": \"0\", \"commitstatus\": \"0\"}],"
            + "\"fidm_modulerepository\": ["
            + " {\"id\": 120, \"model\": 10, \"number\": \"M1\", \"name\": \"Table\", \"type\": \"2\", \"status\": \"1\"},"
            + " {\"id\": 121, \"model\": 10, \"number\": \"M2\", \"name\": \"Chart\", \"type\": \"3\", \"status\": \"1\"}],"
            + "\"fidm_report\": [{\"id\": 100, \"model\": 10, \"template\": 80, \"number\": \"R1\", \"name\": \"Annual 2024\", \"status\": \"1\"}],"
            + "\"bos_datalock\": [{\"id\": 110, \"objectid\": \"91\", \"entitykey\": \"fidm_webdesign\", \"operationkey\": \"edit\", \"userid\": \"7\"}]"
            + "}";

    /**
     * JUnit builds a new test instance per test, so each test gets its own service.
     */
    private final WordService service = new WordService();

    @BeforeEach
    void seed() {
        // Clearing before seeding keeps ids fixed, so tests can name rows such as model 10 or
        // chapter 90 directly.
        Store.clear();
        Store.seedJson(SEED);
    }

    private static ApiResponseModel call(String appId, String method, Object param, Boolean isGzip) {
        Map<String, Object> params = new HashMap<>();
        params.put("AppId", appId);
        params.put("method", method);
        // A null param or isGzip leaves the key out of the map instead of mapping it to null.
        if (param != null) {
            params.put("param", param);
        }
        if (isGzip != null) {
            params.put("isGzip", isGzip);
        }
        return (ApiResponseModel) new WordPlugin().doCustomService(params).getData();
    }

    @Test
    void appCheckRefusesAnotherApplication() {
        // AppId "12" is refused by the app check with its own message before any licence check;
        // "11" passes that check in the tests below.
        ApiResponseModel response = call("12", "getModels", params(), null);
        assertFalse(response.isSuccess());
        assertEquals("非披露管理应用不支持调用接口。", response.getBackData());
    }

    @Test
    void checkLicenseAnswersTheRefusalPlainAndGzipped() throws IOException {
        // checkLicense answers with success even though the licence itself is refused; the refusal
        // is in the result's hasLicense and msg.
        ApiResponseModel response = call("11", "checkLicense", "11", null);
        assertTrue(response.isSuccess());
        LicenseCheckResult result = (LicenseCheckResult) response.getBackData();
        assertEquals(Boolean.FALSE, result.getHasLicense());
        assertTrue(result.getMsg().contains("licence"));

        ApiResponseModel zipped = call("11", "checkLicense", "11", Boolean.TRUE);
        // With isGzip true the answer is a Base64 string of gzipped JSON, which is decoded and
        // unzipped here and must carry the same hasLicense and msg.
        byte[] bytes = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode((String) zipped.getBackData()))).readAllBytes();
        Map<?, ?> json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Map.class);
        assertEquals(Boolean.FALSE, json.get("hasLicense"));
        assertEquals(result.getMsg(), json.get("msg"));
    }

    @Test
    void everyOtherMethodAnswersTheRefusal() {
        // The refusal text is taken from WordService itself, so the comparison does not depend on
        // its wording.
        String refusal = service.checkLicense("11").getMsg();
        // The unknown name noSuchMethod gets the same refusal, since the licence check comes
        // before the method lookup.
        for (String method : Arrays.asList("getModels", "getVariables", "saveTemplate", "createReport", "calculateExcelFormula", "noSuchMethod")) {
            ApiResponseModel response = call("11", method, params("ModelId", 10L), null);
            assertFalse(response.isSuccess(), method);
            assertEquals(refusal, response.getBackData(), method);
        }
    }

    @Test
    void unknownMethodNamesGetTheCodesOwnAnswer() {
        // the licence check skips "checkLicense" in any case, but WordService's methods are found by exact name: no answer
        ApiResponseModel response = call("11", "CHECKLICENSE", null, null);
        assertTrue(response.isSuccess());
        assertNull(response.getBackData());
        // with a parameter the model check reads it as a map first
        ApiResponseModel withParam = call("11", "CHECKLICENSE", "11", null);
        assertFalse(withParam.isSuccess());
        // The exception is returned as text prefixed with "errorMessage:" rather than thrown.
        assertTrue(((String) withParam.getBackData()).startsWith("errorMessage:java.lang.ClassCastException"));
    }

    @Test
    void modelsDimensionsAndMembers() throws Exception {
        // An empty Type leaves only DM01: DM02 has app type "2" and DM03 status "0"; the model id
        // returned is 2, the consolidation model, not 10.
        List<Model> models = service.getModels(params("Type", ""));
        assertEquals(Arrays.asList("DM01"), models.stream().map(Model::getNumber).collect(Collectors.toList()));
        assertEquals(2L, models.get(0).getModelId());

        List<Dimension> dims = service.getDimensionByModelId(params("modelId", 10L));
        // Dimensions come back by dseq, Entity (1) before Account (2), though the seed lists
        // Account first.
        assertEquals(Arrays.asList("Entity", "Account"), dims.stream().map(Dimension::getNumber).collect(Collectors.toList()));

        List<DimMember> members = service.getMemberByModelId(params("modelId", 10L, "dimensionId", 30L));
        assertEquals(Arrays.asList("E01", "E02"), members.stream().map(DimMember::getNumber).collect(Collectors.toList()));
        // Plant (E02) has parent 40, the Group member, and is marked as a leaf.
        assertEquals(40L, members.get(1).getParentId());
        assertTrue(members.get(1).isLeaf());
    }

    @Test
    void variablesSavedAndListed() {
        Map<String, Object> enumItem = params("Number", "Y", "Name", "Yes", "IsDefault", true, "Dseq", "1");
        // VariableId 0 creates a new variable, and its new id comes back as a Long in the output's
        // data.
        EpmApiOutput saved = service.saveVariable(params("ModelId", 10L, "VariableId", 0L, "Number", "V02", "Name", "Answer",
                "Type", "5", "Enums", new ArrayList<>(Arrays.asList(enumItem))));
        assertTrue(saved.isSuccess(), saved.getMessage());
        Long newId = (Long) saved.getData();

        // Number V01 is already taken by variable 50, so saving is refused.
        EpmApiOutput duplicate = service.saveVariable(params("ModelId", 10L, "Number", "V01", "Name", "Again", "Type", "1"));
        assertFalse(duplicate.isSuccess());
        assertEquals("编码“V01”已存在。", duplicate.getMessage());

        List<Variable> variables = service.getVariables(params("ModelId", 10L));
        assertEquals(Arrays.asList("V01", "V02"), variables.stream().map(Variable::getNumber).collect(Collectors.toList()));
        Variable answer = variables.get(1);
        assertEquals(newId, answer.getId());
        assertEquals("Y", answer.getEnums().get(0).getNumber());
        // Filtering by Types ["5"] leaves only the new variable, which was saved with type "5".
        assertEquals(1, service.getVariables(params("ModelId", 10L, "Types", Arrays.asList("5"))).size());
    }

    @Test
    void dataSetsFilteredByChapterTypeAndStatus() {
        // Without ChapterId only datasets on chapter 0 are listed, so DS3 on chapter 99 is left
        // out.
        List<DataSet> all = service.getDataSets(params("ModelId", 10L));
        assertEquals(Arrays.asList("DS1", "DS2"), all.stream().map(DataSet::getNumber).collect(Collectors.toList()));
        // With chapter 99, type "1" and status "1", DS1 (chapter 0) and DS3 remain, while DS2
        // (type "2", status "0") is dropped.
        List<DataSet> multiRow = service.getDataSets(params("ModelId", 10L, "ChapterId", 99L, "Types", Arrays.asList("1"), "Statuses", Arrays.asList("1")));
        assertEquals(Arrays.asList("DS1", "DS3"), multiRow.stream().map(DataSet::getNumber).collect(Collectors.toList()));
    }

    @Test
    void templatesSavedAndListed() {
        Map<String, Object> def = params("defdimension", 30L, "defdimtype", "Entity", "defmemberid", 40L);
        // The default dimension row names dimension 30 and member 40, which is read back from
        // defmembentry below.
        EpmApiOutput saved = service.saveTemplate(params("ModelId", 10L, "TemplateId", 0L, "Number", "T2", "Name", "Quarterly",
                "CatalogId", 70L, "TemplateDimensions", new ArrayList<>(Arrays.asList(def))));
        assertTrue(saved.isSuccess(), saved.getMessage());
        // Without CatalogId the template is refused with the category message.
        EpmApiOutput noCatalog = service.saveTemplate(params("ModelId", 10L, "Number", "T3", "Name", "No catalog"));
        assertEquals("请选择“分类”。", noCatalog.getMessage());

        List<Template> templates = service.getTemplates(params("ModelId", 10L, "CatalogId", 70L));
        assertEquals(Arrays.asList("T1", "T2"), templates.stream().map(Template::getNumber).collect(Collectors.toList()));
        // Template T1's chapter ids include 91, even though that chapter is disabled.
        assertEquals(Arrays.asList(90L, 91L), templates.get(0).getChapterIds());
        DynamicObject row = QueryServiceHelper.queryOne("fidm_template", "defmembentry.defmemberid as member",
                new QFilter("id", "=", saved.getData()).toArray());
        assertEquals(40L, row.getLong("member"));
    }

    @Test
    void chaptersListedAndDocumentSaved() {
        List<ChapterSimple> chapters = service.getChapters(params("ModelId", 10L, "TemplateIds", Arrays.asList(80L)));
        assertEquals(Arrays.asList("C1", "C2"), chapters.stream().map(ChapterSimple::getNumber).collect(Collectors.toList()));

        // DocBytes travels as Base64, and getChapter returns the same Base64 string.
        String doc = Base64.getEncoder().encodeToString("chapter text".getBytes(StandardCharsets.UTF_8));
        EpmApiOutput saved = service.saveChapterDocument(params("ModelId", 10L, "TemplateId", 80L, "ChapterId", 90L,
                "Modules", "[{\"Key\":\"k1\",\"ModuleId\":0}]", "DocBytes", doc));
        assertTrue(saved.isSuccess(), saved.getMessage());
        Chapter chapter = service.getChapter(params("ModelId", 10L, "ChapterId", 90L));
        assertEquals(doc, chapter.getDocBytes());
        assertTrue(chapter.getModules().contains("\"Key\":\"k1\""));

        // Chapter 999 does not exist, so saving reports it gone.
        EpmApiOutput missing = service.saveChapterDocument(params("ModelId", 10L, "TemplateId", 80L, "ChapterId", 999L));
        assertEquals("章节已不存在。", missing.getMessage());
    }

    @Test
    void reportsCreatedFromATemplateAndListed() {
        // Without a number the report's code is built automatically; the new report id comes back
        // as a Long.
        EpmApiOutput created = service.createReport(params("ModelId", 10L, "TemplateId", 80L, "Name", "Annual 2025"));
        assertTrue(created.isSuccess(), created.getMessage());
        long reportId = (Long) created.getData();

        List<ReportSimple> reports = service.getReports(params("ModelId", 10L, "TemplateId", 80L));
        assertEquals(Arrays.asList("Annual 2024", "Annual 2025"), reports.stream().map(ReportSimple::getName).collect(Collectors.toList()));
        // FlowStatus "0" leaves only the new report, since the seeded report has status "1".
        assertEquals(Arrays.asList("Annual 2025"), service.getReports(params("ModelId", 10L, "FlowStatus", "0"))
                .stream().map(ReportSimple::getName).collect(Collectors.toList()));
        // only the enabled chapter is copied into the report
        List<ChapterSimple> chapters = service.getChapters(params("ModelId", 10L, "ReportIds", Arrays.asList(reportId)));
        assertEquals(Arrays.asList("C1"), chapters.stream().map(ChapterSimple::getNumber).collect(Collectors.toList()));
    }

    @Test
    void reportWithoutCodeTakesTheNextFreeCodeAfterADelete() {
        // Three reports are created without Name or number, and the first is deleted before the
        // third.
        EpmApiOutput first = service.createReport(params("ModelId", 10L, "TemplateId", 80L));
        assertTrue(service.createReport(params("ModelId", 10L, "TemplateId", 80L)).isSuccess());
        Store.delete("fidm_report", Arrays.asList(first.getData()));
        EpmApiOutput created = service.createReport(params("ModelId", 10L, "TemplateId", 80L));
        assertTrue(created.isSuccess(), created.getMessage());
        // The expected code is the template number T1, an underscore and the suffix 4.
        assertEquals("T1_4", Store.find("fidm_report", created.getData()).getString("number"));
    }

    @Test
    void modulesListedDisabledAndDeletedUnlessUsed() {
        assertEquals(Arrays.asList("M1", "M2"), service.getModules(params("ModelId", 10L)).stream()
                .map(Module::getNumber).collect(Collectors.toList()));
        // Chapter 90's entry references module 121 (M2), so only M2 is listed for it.
        assertEquals(Arrays.asList("M2"), service.getModulesForChapter(params("ModelId", 10L, "ChapterId", 90L)).stream()
                .map(Module::getNumber).collect(Collectors.toList()));

        // Status is passed as the string "false" and stored as "0".
        assertTrue(service.setModuleStatus(params("ModelId", 10L, "ModuleId", 120L, "Status", "false")).isSuccess());
        assertEquals("0", service.getModule(params("ModelId", 10L, "ModuleId", 120L)).getStatus());

        // Module 121 is still referenced by chapter 90's entry, so deleting it is refused; 120 is
        // deleted, and a second delete reports it gone.
        EpmApiOutput used = service.deleteModule(params("ModelId", 10L, "ModuleId", 121L));
        assertEquals("组件已被章节引用，不能删除。", used.getMessage());
        assertTrue(service.deleteModule(params("ModelId", 10L, "ModuleId", 120L)).isSuccess());
        assertEquals("组件已不存在。", service.deleteModule(params("ModelId", 10L, "ModuleId", 120L)).getMessage());
    }

    @Test
    void functionPermissionRefusedWithoutRights() {
        // far.allPerm set to "false" switches on the function permission checks; the finally block
        // clears it so later tests run with it unset.
        System.setProperty("far.allPerm", "false");
        try {
            // Listing variables throws KDBizException, whereas createReport answers with a failure
            // message instead of throwing.
            KDBizException e = assertThrows(KDBizException.class, () -> service.getVariables(params("ModelId", 10L)));
            assertEquals("您没有全局变量的查询权限。", e.getMessage());
            assertEquals("您没有生成报告的权限。", service.createReport(params("ModelId", 10L, "TemplateId", 80L)).getMessage());
        } finally {
            System.clearProperty("far.allPerm");
        }
    }

    @Test
    void chapterLocksTakenAndReleased() {
        // On chapter 90, the first query with IsLocked false and the lock request with IsLocked
        // true both succeed, and the same query then fails.
        assertTrue(service.getChapterLock(params("ReportId", 0L, "ChapterId", 90L, "IsLocked", false)).isSuccess());
        assertTrue(service.getChapterLock(params("ReportId", 0L, "ChapterId", 90L, "IsLocked", true)).isSuccess());
        assertFalse(service.getChapterLock(params("ReportId", 0L, "ChapterId", 90L, "IsLocked", false)).isSuccess());

        // Chapter 91 is locked by user 7 in bos_datalock, so it can only be viewed.
        EpmApiOutput other = service.getChapterLock(params("ReportId", 0L, "ChapterId", 91L, "IsLocked", true));
        assertFalse(other.isSuccess());
        assertEquals("章节正在被其他用户编辑，当前只能查看。", other.getMessage());

        // Releasing removes the lock row for chapter 90, while user 7's row for chapter 91 stays.
        service.releaseChapterLock(params("ReportId", 0L, "ChapterId", 90L, "IsLocked", true));
        service.releaseChapterLock(params("ReportId", 0L, "ChapterId", 91L, "IsLocked", true));
        assertFalse(QueryServiceHelper.exists("bos_datalock", new QFilter("objectid", "=", "90").toArray()));
        assertTrue(QueryServiceHelper.exists("bos_datalock", new QFilter("objectid", "=", "91").toArray()));
    }

    @Test
    void excelFormulaCalculated() {
        // With VALUE 12345: 12345 / 1000 = 12.345, ROUND to one place gives 12.3, plus 1 gives
        // 13.3 as a BigDecimal.
        EpmApiOutput result = service.calculateExcelFormula(params("Formula", "=ROUND(VALUE/1000,1)+1", "Value", "12345"));
        assertTrue(result.isSuccess());
        assertEquals(new BigDecimal("13.3"), result.getData());

        // A formula ending in an operator is refused, and the message quotes the formula.
        EpmApiOutput bad = service.calculateExcelFormula(params("Formula", "=VALUE*", "Value", "1"));
        assertFalse(bad.isSuccess());
        assertEquals("公式“=VALUE*”不正确。", bad.getMessage());
    }
}
