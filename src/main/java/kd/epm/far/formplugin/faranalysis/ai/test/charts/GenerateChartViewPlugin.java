/*
 * Starts the AI sidebar from a button, passing the chosen process and, optionally, page data to
 * the sidebar service. sideBarInit finds the process in gai_process by the page's "number" field
 * or a default number, and puts its id into a GaiInitConfig. The startall, startparams and
 * startvar fields then decide whether the process is started and whether PAGE_ID and DATA_JSON are
 * passed. The data also goes into this page's cache under DATA_JSON, where IGFormAction's Before
 * branch looks when the page's "data" field is empty.
 */
package kd.epm.far.formplugin.faranalysis.ai.test.charts;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class GenerateChartViewPlugin extends AbstractBaseFormPlugin {
    private final WatchLogger logger = BcmLogFactory.getWatchLogInstance(this.getClass());
    public static final String GENERATE_CHART = "generate_chart";
    public static final String PROCESS_NUMBER = "process-240812DE750247";

    public static final String GAI_PROCESS_KEY = "gai_process";
    public static final String DATA_JSON = "DATA_JSON";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(GENERATE_CHART);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button=(Button)evt.getSource();
        if(button.getKey().equals(GENERATE_CHART)){
            sideBarInit();
        }
    }

    public void sideBarInit(){

        // The root page ID comes from the main view, else the parent view; the form must be opened
        // under one of them, or getPageId is called on null.
        IFormView iFormView = getView().getMainView();
        if(iFormView == null){
            iFormView = getView().getParentView();
        }
        String rootPageId = iFormView.getPageId();


        GaiInitConfig gaiInitConfig = new GaiInitConfig();
        gaiInitConfig.setSwitchSide(true);
        gaiInitConfig.setLockSide(true);

        // 页面未填写流程编码时使用默认流程
        String taskNumber = StringUtils.isEmpty(getNumberPage()) ? PROCESS_NUMBER : getNumberPage();
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", taskNumber)};
        // A number with no gai_process record stops here with KDBizException, before any service
        // call.
        DynamicObject gaiProcess = BusinessDataServiceHelper.loadSingleFromCache(GAI_PROCESS_KEY, filters);
        if (gaiProcess == null) {
            throw new KDBizException("process_number is not exist");
        }
        long processId = gaiProcess.getLong("id");
        gaiInitConfig.setSelectedProcessId(String.valueOf(processId));

        // startall turns on both blocks below; e.g. with startparams true and startvar false,
        // startProcessId is set but the config keeps its default empty startParams, since
        // setStartParams runs only in the second block.
        if(getStartAll() || getStartParams()){
            gaiInitConfig.setStartProcessId(String.valueOf(processId));
        }
        Map<String, String> startParams = new HashMap<>(2);
        if(getStartAll() || getStartVar()){
            // PAGE_ID is this view's page ID, not rootPageId; IGFormAction uses it to find this
            // page's cache and view.
            startParams.put("PAGE_ID", getView().getPageId());
            String data = StringUtils.isEmpty(getDataFromPage()) ? getTestData(): getDataFromPage() ;
            startParams.put("DATA_JSON", data);
            gaiInitConfig.setStartParams(startParams);
            getView().getPageCache().put(DATA_JSON,data);
        }

        logger.info("kd.epm.far.formplugin.faranalysis.ai.test.charts.GenerateChartViewPlugin === startParams" + startParams);

        // 调用GAI服务初始化侧边栏
        DispatchServiceHelper.invokeBizService("ai","gai","GaiService","sideBarInit",new Object[]{rootPageId, JSON.toJSONString(gaiInitConfig)});
    }

    public boolean getStartParams(){
        // The field must hold a value, since toString is called on it; parseBoolean gives true
        // only for "true" in any letter case.
        return Boolean.parseBoolean(getModel().getValue("startparams").toString());
    }
    public boolean getStartVar(){
        return Boolean.parseBoolean(getModel().getValue("startvar").toString());
    }
    public boolean getStartAll(){
        return Boolean.parseBoolean(getModel().getValue("startall").toString());
    }

    public String getDataFromPage(){
      // Null becomes "" so that the isEmpty checks in sideBarInit pick the fallback values.
      return  getModel().getValue("data") == null ? "" : getModel().getValue("data").toString();

    }
    public String getNumberPage(){
        return  getModel().getValue("number") == null ? "" : getModel().getValue("number").toString();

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
