/*
 * Records, per user, which entity the application home page is showing, so that other code can
 * read it from the app cache. Both hooks below write the same cache key, the current user id
 * followed by "selectTab". On initial load and on every tab switch, the key is overwritten with
 * the current entity name.
 */
package kd.epm.far.formplugin.faranalysis.apphome;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.epm.far.business.common.cache.AppCacheServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @Description : fard场景桌面插件
 **/
public class FarAppHomePlugin extends BizAppHomePlugin {

    @Override
    public void tabSelected(TabSelectEvent event) {
        super.tabSelected(event);
        // The key is scoped by user id, so two users never overwrite each other's selection.
        long currUserId = RequestContext.get().getCurrUserId();
        AppCacheServiceHelper.put(currUserId + "selectTab",getCurrentEntityName());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long currUserId = RequestContext.get().getCurrUserId();
        AppCacheServiceHelper.put(currUserId + "selectTab",getCurrentEntityName());
    }


    /**
     * The local lookup is used only as a blank test. For example, the main tab yields "", a
     * missing tab control yields null, and both fall back to "far_apphome". Any non-blank result
     * defers to the inherited getBillFormId instead.
     */
    private String getCurrentEntityName(){
        if(StringUtils.isNotBlank(getBillFormIdFromLocal())){
            return getBillFormId();
        }else {
            return "far_apphome";
        }
    }



    /**
     * 从本地获取标识
     */
    private String getBillFormIdFromLocal(){
        String billFormId = null;
        Tab apptabs = (Tab) this.getView().getControl("_submaintab_");
        if(apptabs != null){
            String currentTab = apptabs.getCurrentTab();
            // The main tab is mapped to an empty string rather than null, so the caller treats it
            // as blank.
            if("appmiantab".equals(currentTab)){
                billFormId = "";
            }else{
                IFormView view = this.getView().getViewNoPlugin(currentTab);
                if(view==null) {
                    return billFormId;
                }
                // List views expose the bill form id directly. Other views carry it as a
                // "billFormId" custom parameter. If neither yields a value, the view's own form id
                // is used.
                if (view instanceof ListView) {
                    billFormId = ((ListView) view).getBillFormId();
                }
                else {
                    Object o = view.getFormShowParameter().getCustomParams().get("billFormId");
                    billFormId = (String) o;
                }
                if (billFormId == null) {
                    billFormId = view.getFormShowParameter().getFormId();
                }

            }
        }
        return billFormId;
    }

}
