// Stand-in of the host platform: a reference (F7) field edit: its filters and F7 select listeners; click opens the picker list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String displayProp;
    private String refEntity;
    private boolean multiSelect;
    private CloseCallBack closeCallBack;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setQFilter(QFilter qFilter) {
        qFilters = new ArrayList<>();
        qFilters.add(qFilter);
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    protected boolean isMultiSelect() {
        return multiSelect;
    }

    protected void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The picker list closes back to this callback instead of filling the field. */
    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The user opens the F7 picker: listeners may filter or cancel, then the picker list is shown. */
    public void click() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(refEntity);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.setParentPageId(view.getPageId());
        parameter.setListFilterParameter(new ListFilterParameter(new ArrayList<>(qFilters), null));
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getModel().getProperty(key), parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                return;
            }
        }
        if (!evt.getCustomQFilters().isEmpty()) {
            parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        }
        print("f7 " + key + ": " + refEntity + " " + parameter.getListFilterParameter().getQFilters());
        // In this stub a click without a close callback only prints the picker's filters and opens
        // nothing, unlike the host platform, where clicking an F7 field shows its picker list.
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
            view.showForm(parameter);
        }
    }

    /** The user picked values in the F7 list: the field takes them, then after-select listeners run. */
    public void select(Object value) {
        getModel().setValue(key, value);
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, value);
        new ArrayList<>(afterF7SelectListeners).forEach(l -> l.afterF7Select(evt));
    }
}
