/*
 * Handles the AI action callbacks by name, each keyed to the page that started the flow through
 * the "PAGE_ID" parameter. "Before" returns DATA_JSON for the prompt, taken from that page's
 * "data" field, else its cached DATA_JSON, else fixed test data. "After" stores the prompt output
 * in that page's cache, where GPTGenerateIframePlugin later reads it, and returns under Action_Res
 * a URL opening the "far_aichart" form with the same PAGE_ID. Any other action gets an empty map.
 */
package kd.epm.far.formplugin.faranalysis.ai.test.charts;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.mvc.SessionManager;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class IGFormAction implements IGPTAction , Serializable {

    private final WatchLogger logger = BcmLogFactory.getWatchLogInstance(this.getClass());

    /**
     * Used twice: as the name of the incoming parameter holding the output and as the page cache
     * key that GPTGenerateIframePlugin reads.
     */
    public static final String Prompt_Output = "prompt_output";
    public static final String Action_Res    = "Action_Res";
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        logger.info("kd.epm.far.formplugin.faranalysis.ai.test.charts.IGFormAction ==== invokeAction-action : " + action);
        logger.info("kd.epm.far.formplugin.faranalysis.ai.test.charts.IGFormAction ==== invokeAction-params : " + params);
        if ("After".equals(action)) {
            // 发起页面的pageID
            String pageId = params.get("PAGE_ID");
            if (pageId == null) {
                throw new KDBizException("CustomAp is not exist");
            }
            Map<String, String> result = new HashMap<>(16);
            IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);

            String jsonResult = params.get(Prompt_Output);
            // 保存结果
            if (StringUtils.isBlank(jsonResult)) {
                throw new KDBizException("GPT Prompt is empty");
            }
            pageCache.put(Prompt_Output, jsonResult);
            pageCache.saveChanges();

            Map<String, String> map = new HashMap<>(1);
            map.put("PAGE_ID", pageId);

            // Height 350 is passed while buildUrl fixes the width; PAGE_ID goes into customParams
            // under the same name GPTGenerateIframePlugin reads from its show parameters.
            result.put(Action_Res, IGService.buildUrl(350, "far_aichart", map));
            logger.info("kd.epm.far.formplugin.faranalysis.ai.test.charts.IGFormAction ==== After : " + result);
            return result;
        }

        if ("Before".equals(action)) {
            // 发起页面的pageID
            String pageId = params.get("PAGE_ID");
            if (pageId == null) {
                throw new KDBizException("CustomAp is not exist");
            }
            Map<String, String> result = new HashMap<>(16);
            // PAGE_ID is echoed back alongside the data.
            result.put("PAGE_ID", pageId);
            IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
            logger.info("kd.epm.far.formplugin.faranalysis.ai.test.charts.IGFormAction ==== pageCache : " + pageCache);

            // 获取ParentView数据
            IFormView iFormView = SessionManager.getCurrent().getView(pageId);
            if (iFormView == null) {
                throw new KDBizException("Parent view is not exist");
            }
            // Precedence for the prompt data: e.g. with "data" empty and the cache holding X,
            // DATA_JSON is X; with both empty, it is the fixed test data.
            Object data = iFormView.getModel().getValue("data");
            logger.info("kd.epm.far.formplugin.faranalysis.ai.test.charts.IGFormAction ==== page-data : " + data);

            // 组装 GPT的提示词
            if(data == null || StringUtils.isEmpty(data.toString())){
                result.put("DATA_JSON", pageCache.get("DATA_JSON") == null ?getTestData() : pageCache.get("DATA_JSON") ) ;
            }else {
                result.put("DATA_JSON", data.toString());
            }
            logger.info("kd.epm.far.formplugin.faranalysis.ai.test.charts.IGFormAction ==== Before : " + result);
            return result;
        }

        return new HashMap<>(12);
    }

    public String getTestData(){
        return "{ \n" +
                "    A: { \n" +
                "        one: 520, \n" +
                "        two: 634, \n" +
                "        three: 434 \n" +
                "    }, \n" +
                "    B: { \n" +
                "        one: 634, \n" +
                "        two: 588, \n" +
                "        three: 834 \n" +
                "    }, \n" +
                "    C: { \n" +
                "        one: 934, \n" +
                "        two: 334, \n" +
                "        three: 188 \n" +
                "    } \n" +
                "}";
    }
}
