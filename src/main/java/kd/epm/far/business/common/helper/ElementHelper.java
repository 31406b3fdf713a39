/*
 * Static helpers that size and place dynamic page elements before they go on a panel. Most set a
 * width and a label width in CSS units, and the preview and generate variants also set the
 * element's index so F7s line up in call order. addBaseEditElement builds a member F7 and adds it
 * to the panel. It also records, in a serialized map kept in the page cache, which dimension short
 * number each field key came from, so later requests can map the field back.
 */
package kd.epm.far.business.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * 动态页面元素的样式
 */
public class ElementHelper {

    /**
     * 预览面板上的 F7：固定宽度，按 index 依次排列
     */
    public static void buildF7StyleForPreview(Element element, int index) {
        element.setWidth("230px");
        element.setLabelWidth("80px");
        element.setIndex(index);
    }

    /**
     * 生成报告面板上的 F7：按 index 依次排列
     */
    public static void buildF7StyleForGenrate(Element element, int index) {
        element.setWidth("300px");
        element.setLabelWidth("100px");
        element.setIndex(index);
    }

    /**
     * 列表过滤区的单选 F7
     */
    public static void buildF7StyleList(Element element) {
        element.setWidth("200px");
        element.setLabelWidth("60px");
    }

    /**
     * 列表过滤区的多选文本，比单选宽
     */
    public static void buildF7StyleListForMutil(Element element) {
        element.setWidth("260px");
        element.setLabelWidth("60px");
    }

    /**
     * 面板上的 F7：标签在上，宽度随元素
     */
    public static void buildF7Style(Element element) {
        element.setLabelWidth("100%");
    }

    /**
     * 参数面板上某维度（简称）的成员 F7：当前值为单选，当前范围为多选；字段标识为维度编码。
     * 字段标识 -> 维度简称记入页面缓存 cacheKey。
     */
    public static Element addBaseEditElement(Area panel, String shortNumber, boolean isCur,
                                          Map<String, Map<String, String>> allDimMap, IPageCache cache, String cacheKey) {
        // An unknown short number returns null before anything is added to the panel or written to
        // the cache, so callers must check the result.
        Map<String, String> dim = allDimMap.get(shortNumber);
        if (dim == null) {
            return null;
        }
        String key = dim.get("number");
        // The dimension map must hold number, name and membermodel; number becomes the field key
        // shared by the element and the cache entry.
        Element element = isCur ? new BaseEditElement(dim.get("name"), key, dim.get("membermodel"))
                : new MultiBaseEditElement(dim.get("name"), key, dim.get("membermodel"));
        buildF7Style(element);
        panel.addElement(element);
        // This is a read-modify-write of the whole map: each call adds one entry, and a second
        // call with the same field key overwrites the earlier short number.
        String cached = cache.get(cacheKey);
        @SuppressWarnings("unchecked")
        Map<String, String> keys = cached == null ? new HashMap<>() : (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cached);
        keys.put(key, shortNumber);
        cache.put(cacheKey, ObjectSerialUtil.toByteSerialized(keys));
        return element;
    }

    /**
     * 面板上可输入的 F7：标签在上；withLabel 为 false 时标签不占宽
     */
    public static void buildF7StyleWithInput(Element element, boolean withLabel) {
        element.setWidth("230px");
        element.setLabelWidth(withLabel ? "80px" : "100%");
    }

    /**
     * 透视表参数面板上的 F7：标签在上（宽度由调用方按每行个数设置）
     */
    public static void buildPivotF7Style(Element element) {
        element.setLabelDirection("v");
        element.setLabelWidth("100%");
    }
}
