/*
 * Tests the AI services and the forms around them. FarGPTService answers chat and chart-reading
 * requests through the seeded prompt, and TaskServiceHelper opens the AI side bar on a process
 * found by number. The chart-generation page, the IGFormAction hooks and the AI chart form pass
 * data and output between pages through the page cache, reached through PAGE_ID. Results are read
 * from printed lines, returned maps and the pushed messages.
 */
package kd.epm.far.formplugin.faranalysis.ai;

import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;
import kd.epm.far.formplugin.faranalysis.ai.test.charts.IGFormAction;

/** AI chat, chart reading and the AI side bar, begun behind the licence check. */
class AiJobsTest {

    /**
     * Processes 7 and 8 are found by number; their ids are what the side bar and the chart start
     * send as process ids.
     */
    private static final String SEED = "{"
            + "\"gai_prompt\": [{\"id\": 1, \"number\": \"prompt-231205AD04585E\", \"name\": \"FAR\"}],"
            + "\"gai_process\": [{\"id\": 7, \"number\": \"process-240812DE750247\", \"name\": \"Chart\"},"
            + " {\"id\": 8, \"number\": \"process-24081325DDCB8C\", \"name\": \"Design\"}]"
            + "}";

    @BeforeEach
    void seed() {
        reseed(SEED);
    }

    /** A printed line starts with start and contains every part. */
    private static boolean printed(String start, String... parts) {
        return FormRuntime.lines().stream().anyMatch(l -> l.startsWith(start) && Arrays.stream(parts).allMatch(l::contains));
    }

    @Test
    void chatAnswersThroughThePromptTemplate() {
        JSONObject result = FarGPTService.invokeGpt("{\"type\": \"FAR_CHAT\", \"content\": \"Why did sales fall?\", \"primaryKey\": \"k1\"}");
        // The answer is the prompt number followed by the content, and the reply echoes k1 with
        // type Ai_Resp.
        assertEquals("prompt-231205AD04585E: Why did sales fall?", result.get("data"));
        assertEquals("k1", result.get("primaryKey"));
        assertEquals("Ai_Resp", result.get("type"));
        assertEquals(true, result.get("success"));
    }

    @Test
    void interpretItemSendsTheChartData() {
        JSONObject result = FarGPTService.invokeGpt("{\"type\": \"INTERPRET_ITEM\", \"itemList\": {\"data\": [1, 2]}}");
        // For chart reading, the item data is serialised into ChartData; with no primaryKey in the
        // request, the reply's key is empty.
        assertEquals("prompt-231205AD04585E: INTERPRET_ITEM ChartData=[1,2]", result.get("data"));
        assertEquals("", result.get("primaryKey"));
    }

    @Test
    void refusesUnknownTypeEmptyChatAndUnknownPrompt() {
        // An unknown type, missing content and a missing type each raise a business exception with
        // their own message.
        assertEquals("输入GPT类型不支持，请检查前后端版本是否一致。",
                assertThrows(KDBizException.class, () -> FarGPTService.invokeGpt("{\"type\": \"X\", \"content\": \"a\"}")).getMessage());
        assertEquals("输入内容为空，请检查。",
                assertThrows(KDBizException.class, () -> FarGPTService.invokeGpt("{\"type\": \"FAR_CHAT\"}")).getMessage());
        assertEquals("操作类型为空，请检查。",
                assertThrows(KDBizException.class, () -> FarGPTService.invokeGpt("{\"content\": \"a\"}")).getMessage());
        // With the store empty, no prompt can be found, so invokeGptText throws as well.
        Store.clear();
        assertThrows(KDBizException.class, () -> FarGPTService.invokeGptText("a", null));
    }

    @Test
    void sideBarOpensWithTheProcess() {
        IFormView view = open("far_generatechartview", new HashMap<>());
        TaskServiceHelper.sideBarInit(view, "process-24081325DDCB8C");
        // The side bar selects process 8, whose number was passed in, and locks the side; an
        // unknown number throws.
        assertTrue(printed("[far_generatechartview] ai side bar: ", "\"selectedProcessId\":\"8\"", "\"lockSide\":true"));
        assertThrows(KDBizException.class, () -> TaskServiceHelper.sideBarInit(view, "none"));
    }

    @Test
    void generateChartStartsTheProcessWithThePageData() {
        IFormView view = open("far_generatechartview", new HashMap<>());
        FormRuntime.setValue(view, "startall", true, -1);
        FormRuntime.setValue(view, "data", "{A: 1}", -1);
        // The click starts process 7 with the page id and the data field's text as parameters, and
        // also keeps that text in the page cache for the action to read.
        FormRuntime.click(view, "generate_chart");
        String line = FormRuntime.lines().stream().filter(l -> l.contains("ai side bar")).findFirst().get();
        assertTrue(line.contains("\"startProcessId\":\"7\""));
        assertTrue(line.contains("\"PAGE_ID\":\"" + view.getPageId() + "\""));
        assertTrue(line.contains("\"DATA_JSON\":\"{A: 1}\""));
        assertEquals("{A: 1}", view.getPageCache().get("DATA_JSON"));
    }

    @Test
    void gptActionGivesPageDataAndKeepsTheOutput() {
        IFormView view = open("far_generatechartview", new HashMap<>());
        FormRuntime.setValue(view, "data", "{B: 2}", -1);
        Map<String, String> params = new HashMap<>();
        params.put("PAGE_ID", view.getPageId());
        // Before finds the page through PAGE_ID and returns its data field.
        assertEquals("{B: 2}", new IGFormAction().invokeAction("Before", params).get("DATA_JSON"));
        params.put(IGFormAction.Prompt_Output, "pie of B");
        // After keeps the output in that page's cache and returns a url to the AI chart form; a
        // blank output throws.
        String url = new IGFormAction().invokeAction("After", params).get(IGFormAction.Action_Res);
        assertTrue(url.contains("far_aichart"));
        assertEquals("pie of B", view.getPageCache().get(IGFormAction.Prompt_Output));
        params.put(IGFormAction.Prompt_Output, " ");
        assertThrows(KDBizException.class, () -> new IGFormAction().invokeAction("After", params));
    }

    @Test
    void chartFormShowsTheOutputAndApplySendsTheChartToThePage() {
        IFormView page = open("far_generatechartview", new HashMap<>());
        // The output is put in the page cache directly, where After would store it.
        page.getPageCache().put(IGFormAction.Prompt_Output, "pie of B");
        Map<String, Object> params = new HashMap<>();
        params.put("PAGE_ID", page.getPageId());
        IFormView chart = open("far_aichart", params);
        assertTrue(printed("[far_aichart] custom customcontrolap: ", "\"dataType\":\"AiShow\"", "\"data\":\"pie of B\""));
        // Apply sends the output to the page's custom control as an insert of a pie chart, and
        // pushes a client action.
        FormRuntime.click(chart, "apply");
        assertTrue(printed("[far_generatechartview] custom customcontrolap: ", "\"dataType\":\"Ai_Insert\"",
                "\"ai\":\"pie of B\"", "\"type\":\"analysis_pie_chart_pie\""));
        List<?> pushed = PushServiceHelper.pushed();
        assertTrue(pushed.get(pushed.size() - 1).toString().contains("sendDynamicFormAction"));
        ((FormView) page).close();
        // Once the page is closed, apply cannot reach it and only shows a tip on the chart form.
        FormRuntime.click(chart, "apply");
        assertTrue(printed("[far_aichart] tip: Please Apply in DesignView"));
    }
}
