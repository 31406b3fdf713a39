/*
 * Shows an AI prompt result in an embedded custom control and, on Apply, hands that result to the
 * page that started the flow. Both paths read the "PAGE_ID" show parameter, then that page's
 * cache, where IGFormAction stored the result under Prompt_Output. pageInit wraps the text with a
 * type tag, the current time and the i18n table for this view's control. On Apply, buildData sets
 * a pie-chart insert payload on the launching view's control, and IGService then pushes that
 * view's pending actions to the browser.
 */
package kd.epm.far.formplugin.faranalysis.ai.test.charts;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

public class GPTGenerateIframePlugin extends AbstractFormPlugin  {

    private static final Log logger = LogFactory.getLog(GPTGenerateIframePlugin.class);
    public static final String APPLY                = "apply";
    public static final String OUTPUT               = "output";
    /**
     * SendToVue looks this key up on whichever view it is given, so this view and the launching
     * view both need a custom control with this key.
     */
    protected static final String CTL_CUSTOMCONTROLAP= "customcontrolap";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{APPLY});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With no cache for the launching page the result is "", so the control still gets a
        // payload, with empty data; a missing PAGE_ID instead stops creation with KDBizException.
        String promptResult = getGPTPromptResult();
        pageInit(promptResult);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        if (APPLY.equals(button.getKey())) {
            returnResToForm();
        }
    }

    /**
     * 传递参数给iframe，并通知触发相关事件
     * @param data
     */
    private void pageInit(String data) {
        JSONObject dataObj=new JSONObject();
        dataObj.put("dataType","AiShow");
        dataObj.put("t", TimeServiceHelper.now());
        dataObj.put("i18n", AnalysisServiceHelper.getI18n());
        dataObj.put("data", data);
        SendToVue(dataObj,getView());
    }

    protected void SendToVue(Object data, IFormView view) {
        CustomControl custom = view.getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }


    /**
     * 根据PageID获取父页面
     * 父页面刷新
     *
     */
    private void returnResToForm() {

        String noticeFormPageId = getNoticeFormPageId();
        IFormView formView= SessionManager.getCurrent().getView(noticeFormPageId);
        if(formView != null){
            // 获取GPT的Output结果
            String gptPromptResult = getGPTPromptResult();

            // buildData runs first so the setData it records on formView is among the actions that
            // sendFormActionByWS then reads and pushes.
            buildData(gptPromptResult, formView);
            IGService.sendFormActionByWS(formView);
        }else {
            getView().showTipNotification("Please Apply in DesignView");
        }

    }

    public void buildData(String data, IFormView view){

        // Takes the "Ai_Insert" props template and replaces its data with the prompt text, a fixed
        // chart type and a fresh item ID, e.g. {"ai": text, "type": "analysis_pie_chart_pie",
        // "itemId": "<new long ID>"}, so each Apply inserts a distinct item.
        JSONObject aiInsert = (JSONObject) AnalysisDesignHelper.getPropsDataResult("Ai_Insert");
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("ai",data);
        String itemId = String.valueOf(ID.genLongId());
        jsonObject.fluentPut("type","analysis_pie_chart_pie");
        jsonObject.fluentPut("itemId",itemId);
        aiInsert.put("data",jsonObject);

        SendToVue(aiInsert,view);


    }

    private String getGPTPromptResult(){
        String noticeFormPageId = getNoticeFormPageId();
        IPageCache pageCache= SessionManager.getCurrent().getPageCache(noticeFormPageId);
        if(pageCache == null){
            logger.error("IPageCache is not exist");
            return "";
        }
        String result = pageCache.get(IGFormAction.Prompt_Output);

        return result;
    }


    private String getNoticeFormPageId(){
        // The launching page ID comes in as the "PAGE_ID" custom show parameter; without it, every
        // path in this plugin stops here with KDBizException.
        String noticeFormPageId = (String) getView().getFormShowParameter().getCustomParam("PAGE_ID");
        if (noticeFormPageId == null) {
            throw new KDBizException("ParentView is not exist");
        }
        return noticeFormPageId;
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
