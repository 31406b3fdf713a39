/*
 * Opens the AI assistant side bar on the root page with a chosen gai_process preselected. The root
 * is the view's main view, or its parent when there is no main view. The process is loaded by
 * number from cache, and a missing one raises an exception. Otherwise the config is sent as JSON
 * with the root page id to the ai app's GaiService.
 */
package kd.epm.far.formplugin.faranalysis.ai;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.far.formplugin.faranalysis.ai.test.charts.GaiInitConfig;

public class TaskServiceHelper {

    public static final String GAI_PROCESS_KEY = "gai_process";
    /**
     * 打开新的智能助手同时设置选中的process
     *
     * @param view       真正承载的主页面或主页面的子页面
     * @param taskNumber taskNumber，标准类型的Task规范的number
     */
    public static void sideBarInit(IFormView view, String taskNumber) {
        IFormView iFormView = view.getMainView(); //模态窗的主页面
        if (iFormView == null) {
            iFormView = view.getParentView(); //模态窗直接挂主页面
        }
        String rootPageId = iFormView.getPageId();
        GaiInitConfig gaiInitConfig = new GaiInitConfig();
        // Both side flags are set to true on every call, before the process lookup.
        gaiInitConfig.setSwitchSide(true);
        gaiInitConfig.setLockSide(true);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", taskNumber)};
        DynamicObject gaiProcess = BusinessDataServiceHelper.loadSingleFromCache(GAI_PROCESS_KEY, filters);
        if (gaiProcess == null) {
            throw new KDBizException("task_number is not exist");
        }
        long processId = gaiProcess.getLong("id");
        gaiInitConfig.setSelectedProcessId(String.valueOf(processId));
        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit", new Object[]{rootPageId, JSON.toJSONString(gaiInitConfig)});
    }

}
