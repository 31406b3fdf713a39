/*
 * Form plugin that ties model-scoped behaviour into the standard base-data plugin lifecycle. The
 * initialize, property-change, pre-open and entity-type hooks hand off to the BCMBaseFunction
 * methods bcmInit, bcmProChange, bcmPreOpen and getBcmEntityType. The F7 hook narrows the model
 * picker's list with the filters from ModelUtil. The picker's field key comes from getModelSign,
 * which subclasses may override. registerListener must find a BasedataEdit under that key for the
 * F7 filtering to take effect.
 */
package kd.epm.far.formplugin.common.base.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.AppUtil;
import kd.epm.far.common.common.util.ThreadCacheUtil;
import kd.epm.far.formplugin.common.base.BCMBaseFunction;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.util.ModelUtil;

public class AbstractBaseBasicPlugIn extends AbstractBasePlugIn implements BeforeF7SelectListener, BCMBaseFunction {

    /*
     * 子类 实现 Plug-ins 接口 重写相关方法前
     * 1. 必须 显示 调用 父类相同方法。
     * 2. BaseFunction 中定义的 接口 方法
     * 2.1 必须 显示 调用。
     * 2.2 子类可重载当前同名方法。
     */

    @Override
    public void registerListener(EventObject e) {
        // The cast assumes that whatever control sits under the model key is a BasedataEdit. When
        // no control is found, no listener is attached and this plugin gets no F7 events from it.
        BasedataEdit model = (BasedataEdit) this.getControl(getModelSign());
        if (model != null) {
            model.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // bcmInit runs only after the parent's initialize. The current app id is then stored in
        // the thread cache so that code on the same thread can read it.
        bcmInit();
        //写缓存
        ThreadCacheUtil.putCurrentAppId(this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        bcmProChange(e);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Forms opened for an EPM app id skip bcmPreOpen and are granted right directly. Every
        // other app id goes through bcmPreOpen.
        if(!AppUtil.isEpmAppId(e.getFormShowParameter().getAppId())){
            bcmPreOpen(e);
        }else {
            FormShowParameter fs = (FormShowParameter)e.getSource();
            fs.setHasRight(true);
        }
    }

    /**
     * 默认返回 model，子类可重载该方法，给出 实际的标记
     */
    public String getModelSign() {
        return "model";
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //获取控件标识
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign()) && StringUtils.isNotEmpty(getModelSign()) && this.getControl(getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            // Copies the control's filters so that adding the model filters leaves the list held
            // by the control unchanged.
            qFilterList = new ArrayList<>(qFilterList);
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList, null);
            showParameter.setListFilterParameter(listFilterParameter);
        }
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 动态页面 使用自定义的实体类型
        if (this instanceof DynamicPage) {
            getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
}
