/*
 * Base type for fields and labels placed on a runtime page. sign is both the control key and the
 * data-model field name, and it keys the element's value in the page cache. Subclasses give a
 * field type and a control, usually through bind, and may override toCache and fromCache to turn a
 * value into cache text and back; setValue and getValue wrap those two conversions.
 */
package kd.epm.far.business.common.control;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.Style;

/**
 * 动态页面上的一个元素：标识（字段与控件的 key）、名称与样式；取值暂存在页面缓存中。
 */
public abstract class Element implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps element values apart from other page-cache entries; sign orgs is stored under
     * page_element_orgs.
     */
    private static final String CACHE_PREFIX = "page_element_";

    private final String name;
    private final String sign;
    private String width;
    private String labelWidth;
    private int index;
    private String height;
    private Style style;
    private boolean mustInput;

    protected Element(String name, String sign) {
        this.name = name;
        this.sign = sign;
    }

    public String getName() {
        return name;
    }

    public String getSign() {
        return sign;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * The LocaleString overloads keep only the current locale's text, so a later change of locale
     * does not change the stored value.
     */
    public void setWidth(LocaleString width) {
        this.width = width.getLocaleValue();
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth.getLocaleValue();
    }

    public void setHeight(LocaleString height) {
        this.height = height.getLocaleValue();
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setLabelWidth(String labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    private int fontSize;
    private String fieldTextAlign;
    private String labelDirection;
    private int editStyle;
    private String btnFontClass;

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setBtnFontClass(String btnFontClass) {
        this.btnFontClass = btnFontClass;
    }

    /**
     * 元素对应的字段类型（元数据格式，如 text、ref:实体）
     */
    public abstract String getFieldType();

    /**
     * 元素在视图上的控件
     */
    public abstract Control getControl(IFormView view);

    /**
     * 控件放到视图上：key 为元素的标识，绑定视图的数据模型
     */
    protected <C extends Control> C bind(C control, IFormView view) {
        // Returns the control with its own type so subclasses can keep configuring it after
        // binding.
        control.setKey(sign);
        control.setView(view);
        control.setModel(view.getModel());
        return control;
    }

    public void setValue(IPageCache pageCache, Object value) {
        String cache = toCache(value);
        // A value whose cache form is null is removed rather than stored, so getValue afterwards
        // returns null instead of an old value.
        if (cache == null) {
            pageCache.remove(CACHE_PREFIX + sign);
        } else {
            pageCache.put(CACHE_PREFIX + sign, cache);
        }
    }

    public Object getValue(IPageCache pageCache) {
        String cache = pageCache.get(CACHE_PREFIX + sign);
        // A missing entry gives null without calling fromCache, so overrides of fromCache never
        // receive null.
        return cache == null ? null : fromCache(cache);
    }

    protected String toCache(Object value) {
        // Default conversion is toString one way and the raw string back, so setValue with 12
        // later reads back the String "12", not a number.
        return value == null ? null : value.toString();
    }

    protected Object fromCache(String cache) {
        return cache;
    }

    /**
     * 元素须有标识才能放到页面上
     */
    public void check(IFormView view) {
        // A null or empty sign throws IllegalStateException naming the page id.
        if (sign == null || sign.isEmpty()) {
            throw new IllegalStateException("element without sign on page " + view.getPageId());
        }
    }
}
