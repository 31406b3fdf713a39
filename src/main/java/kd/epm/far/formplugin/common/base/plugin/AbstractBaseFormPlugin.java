/*
 * Serves as the shared base for form plugins that work against a selected model. initialize runs
 * the common setup, and toolbar item clicks, control clicks and hyperlink clicks pass a permission
 * check. Permission entries come from BcmPermSingleModel, keyed first by entity id and then by
 * operation key, and each value joins two parts with "@". The key from getModelSign links the
 * pieces: registerListener attaches the F7 listener to that control, beforeF7Select filters by it,
 * and the currency picker reads its value. Data returned to and from child forms travels as a
 * serialized string.
 */
package kd.epm.far.formplugin.common.base.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.perm.BcmPermSingleModel;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.SingleF7TypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.oplog.IWatchableClickPlugin;
import kd.epm.far.common.common.oplog.IWatchableItemClickPlugin;
import kd.epm.far.common.common.util.ThreadCacheUtil;
import kd.epm.far.formplugin.common.base.BCMBaseFunction;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.proxy.PluginClickProxy;
import kd.epm.far.formplugin.common.proxy.PluginItemClickProxy;
import kd.epm.far.formplugin.common.util.BcmBasePluginUtil;
import kd.epm.far.formplugin.common.util.ModelUtil;

/**
 * Description: 所有和bcm分析相关的基类插件
 * 
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin
        implements HyperLinkClickListener, BeforeF7SelectListener, BCMBaseFunction, IWatchableClickPlugin,
        IWatchableItemClickPlugin {

    /**
     * One logger created when the class loads and shared by every instance and subclass.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);

    /**
     * 维度与动态单据类型关联
     */
    protected Map<String, SingleF7TypeEnum> map;

    @Override
    public void initialize() {
        // Order matters here: the platform setup runs first, then bcmInit, and then the current
        // app id taken from this view goes into the thread cache.
        super.initialize();
        bcmInit(); //执行bcm的逻辑
        ThreadCacheUtil.putCurrentAppId(getView());

        // Optional covers a null view; when a view exists, its page cache gets the flag
        // BOS.setRowDataByNumberDisable set to "true".
        Optional.ofNullable(getView()).map(IFormView::getPageCache)
                .ifPresent(pageCache -> pageCache.put("BOS.setRowDataByNumberDisable", "true"));
    }

    @Override
    public void registerListener(EventObject e) {
        // The control under the model key is cast to BasedataEdit, so a control of another type
        // under that key throws ClassCastException. When none is returned, no F7 listener is
        // attached here. The superclass handler is not called.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 权限校验入口,由于有单据头部和单据分录，此处通过重写改方法做处理
     */
    public String getPermEntityId(){
        return getView().getEntityId();
    }

    /**
     * When no entry exists for opkey under getPermEntityId(), the action goes ahead without a
     * check. Otherwise the entry is checked against the current model and app, and the BGMD app
     * number is replaced by the EB app number first.
     */
    public void checkPerm(String opkey) {
        String[] perm = getPerm(opkey, getPermEntityId());
        if (perm == null) {
            return;
        }
        String bizAppId = this.getBizAppId();
        if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
            bizAppId = ApplicationTypeEnum.EB.appnum;
        }
        doCheckPermission(perm[0], perm[1], getModelId(), bizAppId);
    }

    /**
     * Same check, but against an explicit entity id instead of getPermEntityId().
     */
    public void checkPerm(String opkey, String entityId) {
        String[] perm = getPerm(opkey, entityId);
        if (perm == null) {
            return;
        }
        String bizAppId = this.getBizAppId();
        if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
            bizAppId = ApplicationTypeEnum.EB.appnum;
        }
        doCheckPermission(perm[0], perm[1], getModelId(), bizAppId);
    }

    /**
     * Example: an entry "bill@item" splits into {"bill", "item"}, which become the first and
     * second arguments of doCheckPermission. An entry with no "@", or only a trailing one such as
     * "bill@", splits into one element because split drops trailing empty strings, so null is
     * returned and the check is skipped.
     */
    protected String[] getPerm(String opkey,String entityId) {
        //权限管控项
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityId);
        if (map == null || map.get(opkey) == null) {
            //无对应权限项时忽略权限校验
            return null;
        }
        String[] perm = map.get(opkey).split("@");
        if (perm.length <2){
            return null;
        }
        return perm;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opkey = evt.getItemKey();
        if (!isEPM()) {
            checkPerm(opkey);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Same rule for ordinary control clicks; the event source must be a Control or the cast
        // fails.
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        if (!isEPM()) {
            checkPerm(opkey);
        }
    }

    /**
     * Checks a fixed permission item against the view's entity, the current model and the id of
     * the app found for getBizAppId(). A result of 0 is treated as denied, and a KDBizException
     * aborts the click unless the user holds root permission on the model.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 校验是否有体系的权限
        int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(),
                AppMetadataCache.getAppInfo(getBizAppId()).getId(),
                getView().getEntityId(), "4715a0df000000ac");
        if (is == 0) {
            // 用户拥有体系的根权限时跳过。
            if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
                return;
            }
            throw new KDBizException(
                    ResManager.loadKDString("您没有此操作权限。", "AbstractBaseFormPlugin_0", "epm-far-formplugin"));
        }
    }

    /**
     * 获取前端视图代理
     *
     * @return IClientViewProxy
     */
    public IClientViewProxy getClientViewProxy() {
        return (IClientViewProxy) getView().getService(IClientViewProxy.class);
    }

    public Lang getLang() {
        return RequestContext.get().getLang();
    }

    public <T> T getFormCustomParam(String key, T defaultVal) {
        // Returns defaultVal only when the one-argument lookup yields null. The cast to T is
        // unchecked, so a stored value of another type fails at the caller's assignment.
        return getFormCustomParam(key) == null ? defaultVal : getFormCustomParam(key);
    }

    public <T> T getFormCustomParam(FormShowParameter parameter, String key) {
        // Reads from the given parameter rather than this view's; a type mismatch surfaces as
        // ClassCastException at the call site.
        return (T) parameter.getCustomParam(key);
    }

    /**
     * @param dimKeys
     * @Description BCM的体系使用功能
     */
    protected void propertyChangedModelUse(List<String> dimKeys) {
    }

    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    public String getModelSign() {
        // Key of the model field and of its F7 control. Overriding it changes which control
        // registerListener, beforeF7Select and isEntityContainsModel use.
        return "model";
    }

    public void returnDataToParent(Object returnData) {
        // The value is serialized with toByteSerialized before it reaches the parent;
        // getReturnData is the matching reader.
        getView().returnDataToParent(toByteSerialized(returnData));
    }

    public Object getReturnData(ClosedCallBackEvent closedCallBackEvent) {
        // Expects the string written by returnDataToParent; return data of any other type throws
        // ClassCastException.
        String seria = (String) closedCallBackEvent.getReturnData();
        return deSerializedBytes(seria);
    }

    protected boolean isGuideMenu() {
        // Subclasses return true to send model-key F7 events down the currency path, which skips
        // the model filter.
        return false;
    }

    /**
     * 遵照体系过滤条件
     *
     * @param beforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {


        // Any F7 other than the model one, or every F7 when isGuideMenu() is true, takes this
        // branch. Only a "currency" picker is handled; all others return unchanged. Example: with
        // model 100 selected, the currency list excludes numbers PC and Currency and requires
        // model = 100.
        if (!(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())) || isGuideMenu()) {
            if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("currency")) {

                // Forms whose entity has no property under the model key get no currency filter at
                // all.
                if (!isEntityContainsModel()) {
                    return;
                }
                Object model = this.getModel().getValue(getModelSign());
                // With no model chosen, the picker is cancelled and the user is told to pick one
                // first.
                if (model == null) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Other show parameter types open unfiltered.
                if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // The currency filter list starts empty, then adds the currency rules.
                    List<QFilter> qFilterList = new ArrayList<>();
                    if (qFilterList == null) {
                        qFilterList = new ArrayList<>();
                    }
                    qFilterList.add(new QFilter("number", "not in", new Object[] {"PC", "Currency"}));
                    qFilterList.add(new QFilter("model", "=", ((DynamicObject) model).get("id")));
                    // Replaces any list filter parameter already on the show parameter instead of
                    // adding to it.
                    ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList, null);
                    showParameter.setListFilterParameter(listFilterParameter);
                }
            }
            return;
        }

        // 体系F7：追加体系过滤条件
        if (StringUtils.isNotEmpty(getModelSign()) && this.getControl(getModelSign()) != null) {
            // Assumes the model F7 opens a list; any other show parameter type throws
            // ClassCastException.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            // Copied so that appending the model filters does not extend the list returned by
            // getQFilters.
            qFilterList = new ArrayList<>(qFilterList);
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList, null);
            showParameter.setListFilterParameter(listFilterParameter);
        }
    }

    private boolean isEntityContainsModel() {
        // Loads the data entity through getDataEntity(true) and looks for the model key among its
        // type's properties.
        return getModel().getDataEntity(true).getDataEntityType().getProperties().containsKey(getModelSign());
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The BCM pre-open logic runs after the platform's own handling.
        bcmPreOpen(e);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Passes the event only to bcmProChange; the superclass handler is not called.
        bcmProChange(e);
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Pages that implement DynamicPage build their entity type through getBcmEntityType; all
        // others keep the platform's type.
        if (this instanceof DynamicPage) {
            getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    @Override
    public void destory() {
        super.destory();
    }

    /**
     * 获取当前视图选择的体系编码
     *
     * @return
     */
    public String getCurModelNumber() {
        long modelId = this.getModelId();
        // A model id of 0 means no model is selected, so an empty string is returned without a
        // lookup.
        if (modelId == 0) {
            return "";
        }
        return BCMMemberReader.findModelNumberById(modelId);
    }

    public String getSourceKey() {
        return getBizEntityNumber();
    }

    @Override
    public void addClickListeners(String... keys) {
        // Each clickable control gets its own PluginClickProxy wrapping this plugin. Keys whose
        // control is missing or does not support clicks are skipped without notice.
        for (String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addClickListener(new PluginClickProxy(this));
            }
        }
    }

    @Override
    public void addItemClickListeners(String... keys) {
        // Same as addClickListeners, but each control gets a PluginItemClickProxy as its
        // item-click listener.
        for (String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addItemClickListener(new PluginItemClickProxy(this));
            }
        }
    }

}
