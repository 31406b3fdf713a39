/*
 * Serializable holder for one chapter's HTML from the web editor, split into body, header and
 * footer strings; the accessors do no checks, so any part may be null.
 */
package kd.epm.far.business.fidm.html.dto;

import java.io.Serializable;

/**
 * 网页编辑器中一个章节的 HTML：正文、页眉、页脚
 */
public class HtmlNode implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;
    private String html;
    private String headHtml;
    private String footHtml;

    public HtmlNode() {
    }

    public HtmlNode(String html, String headHtml, String footHtml) {
        this.html = html;
        this.headHtml = headHtml;
        this.footHtml = footHtml;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getHeadHtml() {
        return headHtml;
    }

    public void setHeadHtml(String headHtml) {
        this.headHtml = headHtml;
    }

    public String getFootHtml() {
        return footHtml;
    }

    public void setFootHtml(String footHtml) {
        this.footHtml = footHtml;
    }
}
