package kd.epm.far.business.common.helper;

import kd.epm.far.business.common.control.Element;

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
}
