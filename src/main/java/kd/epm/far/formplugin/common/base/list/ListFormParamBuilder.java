/*
 * Builds a ListShowParameter through chained setters. Each method writes one setting onto the
 * single instance created with the builder and returns the builder, so calls can be strung
 * together before build hands the instance over.
 */
package kd.epm.far.formplugin.common.base.list;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class ListFormParamBuilder {

    private final ListShowParameter lfpb = new ListShowParameter();

    /**
     * Returns the same instance each time, so settings applied after build still change the
     * parameter already handed out.
     */
    public ListShowParameter build() {
        return lfpb;
    }

    /**
     * Show type and target key are set on the parameter's open style rather than on the parameter
     * itself.
     */
    public ListFormParamBuilder showType(ShowType showType) {
        lfpb.getOpenStyle().setShowType(showType);
        return this;
    }

    public ListFormParamBuilder targetKey(String tab) {
        lfpb.getOpenStyle().setTargetKey(tab);
        return this;
    }

    public ListFormParamBuilder billFormId(String formId) {
        lfpb.setBillFormId(formId);
        return this;
    }

    public ListFormParamBuilder pageId(String pageId) {
        lfpb.setPageId(pageId);
        return this;
    }

    public ListFormParamBuilder caption(String value) {
        lfpb.setCaption(value);
        return this;
    }

    public ListFormParamBuilder hasRight(boolean hasRight) {
        lfpb.setHasRight(hasRight);
        return this;
    }

    public ListFormParamBuilder customParam(String name, Object value) {
        lfpb.setCustomParam(name, value);
        return this;
    }

    public ListFormParamBuilder closeCallBack(CloseCallBack closeCallBack) {
        lfpb.setCloseCallBack(closeCallBack);
        return this;
    }

}
