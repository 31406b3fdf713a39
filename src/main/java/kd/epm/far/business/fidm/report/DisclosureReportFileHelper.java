/*
 * Builds Word or PDF files for one chapter, one report or a zip of reports, and hands them to the
 * client. paragraphs() reduces each chapter's stored file to plain text, buildFile turns the
 * chapters into a flat list of heading and paragraph lines, and docx or pdf renders that list
 * after a title. The download methods save the bytes through DisclosureFileHelper and send the
 * returned url to the view's client proxy as a download action. Any fileType other than "pdf",
 * compared case-insensitively, produces a docx.
 */
package kd.epm.far.business.fidm.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.report.dto.ReportDownloadInput;
import kd.epm.far.business.fidm.report.dto.ReportDownloadResult;

/**
 * 报告、报告章节的 Word（docx）与 PDF 文件：章节内容转为段落，Word 用 POI 写，PDF 用 PDFBox 写
 */
public class DisclosureReportFileHelper {

    /**
     * PDF 所用的 TrueType 字体或字体集（.ttc，取其第一个字体），须有中文字形（系统属性 far.pdfFont，默认文泉驿微米黑）
     */
    private static final String PDF_FONT = System.getProperty("far.pdfFont", "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc");

    public static void downloadChapter(IFormView view, Long reportId, Long chapterId, String fileType) {
        // The chapter must belong to the given report; otherwise the user gets a tip and no file
        // is built.
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter", "id,name,url",
                new QFilter("id", "=", chapterId).and("report", "=", reportId).toArray());
        if (chapter == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择“章节”。", "DisclosureReportFileHelper_0", "epm-far-business"));
            return;
        }
        // A single-chapter file uses the chapter name both as the title and as its only heading.
        byte[] file = buildFile(chapter.getString("name"), List.of(chapter), fileType);
        download(view, DisclosureFileHelper.saveFile(chapter.getString("name") + "." + fileType, file));
    }

    public static void downloadReport(IFormView view, Long reportId, String fileType) {
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        download(view, DisclosureFileHelper.saveFile(report.getString("name") + "." + fileType, buildReportFile(reportId, fileType)));
    }

    private static void download(IFormView view, String url) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction("download", url);
    }

    /**
     * 多份报告打包：每份报告一个文件，出错的报告记入提示、不中断打包
     */
    public static ReportDownloadResult downloadReports(ReportDownloadInput input) {
        ReportDownloadResult result = new ReportDownloadResult();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> names = new ArrayList<>();
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            for (Long reportId : input.getReportIds()) {
                DynamicObject report = DisclosureReportHelper.getReport(reportId);
                if (report == null) {
                    continue;
                }
                String name = report.getString("name");
                // Each report has its own try: a RuntimeException while building one records
                // "name：message" in tips, and the loop moves on.
                try {
                    byte[] file = buildReportFile(reportId, input.getFileType());
                    String entryName = name + "." + input.getFileType();
                    // Repeated names get a counter; with fileType docx, three reports named A
                    // become A.docx, A(1).docx and A(2).docx.
                    for (int i = 1; names.contains(entryName); i++) {
                        entryName = name + "(" + i + ")." + input.getFileType();
                    }
                    names.add(entryName);
                    // The entry is opened only after the file has been built, so a report that
                    // fails to build leaves no partial entry.
                    zip.putNextEntry(new ZipEntry(entryName));
                    zip.write(file);
                    zip.closeEntry();
                } catch (RuntimeException e) {
                    result.getTips().add(name + "：" + e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Saved after try-with-resources has closed the zip, so the archive is complete; it is
        // saved even when every report was skipped or failed.
        result.setZipUrl(DisclosureFileHelper.saveFile(ResManager.loadKDString("披露报告", "DisclosureReportFileHelper_1",
                "epm-far-business") + ".zip", out.toByteArray()));
        return result;
    }

    /**
     * 报告的文件：报告名称为标题，各章节按顺序
     */
    public static byte[] buildReportFile(Long reportId, String fileType) {
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        List<DynamicObject> chapters = new ArrayList<>(QueryServiceHelper.query("fidm_chapter", "id,name,url",
                new QFilter("report", "=", reportId).toArray(), "sequence"));
        return buildFile(report.getString("name"), chapters, fileType);
    }

    private static byte[] buildFile(String title, List<DynamicObject> chapters, String fileType) {
        List<String[]> lines = new ArrayList<>();
        for (DynamicObject chapter : chapters) {
            // Each chapter contributes a heading line "h" followed by its paragraph lines "p"; the
            // renderer adds the title itself.
            lines.add(new String[]{"h", chapter.getString("name")});
            for (String text : paragraphs(chapter.getString("url"))) {
                lines.add(new String[]{"p", text});
            }
        }
        return "pdf".equalsIgnoreCase(fileType) ? pdf(title, lines) : docx(title, lines);
    }

    /**
     * 章节文件中的段落：Word 文件（WPS 客户端方式）取其各段；编辑器的内容有 pageConfig.html 时取其文字，否则取内容中的全部文字
     */
    static List<String> paragraphs(String url) {
        List<String> texts = new ArrayList<>();
        if (StringUtils.isEmpty(url)) {
            return texts;
        }
        byte[] bytes = DisclosureFileHelper.getFileBytes(url, false);
        // A file that starts with the zip signature "PK" is read as a Word document; anything else
        // is parsed as JSON text.
        if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K') {
            try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(bytes))) {
                // Blank paragraphs are dropped, and the kept text stays as POI returns it,
                // untrimmed.
                doc.getParagraphs().stream().map(XWPFParagraph::getText).filter(t -> !t.trim().isEmpty()).forEach(texts::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return texts;
        }
        // The parsed value may be an array or a scalar; only an object is searched for pageConfig
        // or content.
        Object saved = JSON.parse(new String(bytes, StandardCharsets.UTF_8));
        JSONObject json = saved instanceof JSONObject ? (JSONObject) saved : null;
        JSONObject pageConfig = json == null ? null : json.getJSONObject("pageConfig");
        if (pageConfig != null && StringUtils.isNotEmpty(pageConfig.getString("html"))) {
            // The converted HTML is split on line breaks and each non-blank line is trimmed:
            // "<p>A</p><p> B </p>" gives "A" and "B".
            for (String line : htmlToText(pageConfig.getString("html")).split("\n")) {
                if (!line.trim().isEmpty()) {
                    texts.add(line.trim());
                }
            }
        } else {
            collectTexts(json != null && json.containsKey("content") ? json.get("content") : saved, texts);
        }
        return texts;
    }

    private static void collectTexts(Object value, List<String> texts) {
        // Walks maps and arrays depth-first, keeping each non-blank string value trimmed; numbers,
        // booleans and map keys are ignored, and order follows each map's iteration order.
        if (value instanceof Map) {
            ((Map<?, ?>) value).values().forEach(v -> collectTexts(v, texts));
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).forEach(v -> collectTexts(v, texts));
        } else if (value instanceof String && !((String) value).trim().isEmpty()) {
            texts.add(((String) value).trim());
        }
    }

    static String htmlToText(String html) {
        // Closing block tags and <br> become line breaks, then every other tag is removed:
        // "<b>x</b><br/>y" gives "x\ny".
        String text = html.replaceAll("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr)>", "\n").replaceAll("<[^>]*>", "");
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<"; only these five
        // entities are decoded.
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&");
    }

    private static byte[] docx(String title, List<String[]> lines) {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The title is a bold 18-point first paragraph; headings are bold 14-point, and body
            // runs keep the default style.
            XWPFRun titleRun = doc.createParagraph().createRun();
            titleRun.setBold(true);
            titleRun.setFontSize(18);
            titleRun.setText(title);
            for (String[] line : lines) {
                XWPFRun run = doc.createParagraph().createRun();
                if ("h".equals(line[0])) {
                    run.setBold(true);
                    run.setFontSize(14);
                }
                run.setText(line[1]);
            }
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] pdf(String title, List<String[]> lines) {
        // A .ttc path is opened as a collection and its first font is used; any other path is
        // loaded as a single TrueType file, and the null resource is skipped on close.
        try (TrueTypeCollection fonts = PDF_FONT.endsWith(".ttc") ? new TrueTypeCollection(new File(PDF_FONT)) : null;
             PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            List<TrueTypeFont> collected = new ArrayList<>();
            if (fonts != null) {
                fonts.processAllFonts(collected::add);
            }
            PDFont font = fonts == null ? PDType0Font.load(doc, new File(PDF_FONT)) : PDType0Font.load(doc, collected.get(0), true);
            List<String[]> all = new ArrayList<>();
            all.add(new String[]{"t", title});
            all.addAll(lines);
            // A4 with a 50-point margin leaves about 595.3 - 100 = 495.3 points of line width.
            float margin = 50;
            float width = PDRectangle.A4.getWidth() - 2 * margin;
            PDPageContentStream stream = null;
            float y = 0;
            for (String[] line : all) {
                // Title 18, heading 14, body 11 points; each drawn line moves down 1.5 times its
                // size, for example 16.5 points for body text.
                float size = "t".equals(line[0]) ? 18 : "h".equals(line[0]) ? 14 : 11;
                // Control characters such as tabs and line breaks are collapsed into one space
                // before the text is measured and drawn.
                for (String part : wrap(font, size, width, line[1].replaceAll("\\p{Cntrl}+", " "))) {
                    // A new page starts before the first line and whenever y has dropped below the
                    // bottom margin; the previous page's stream is closed first.
                    if (stream == null || y < margin) {
                        if (stream != null) {
                            stream.close();
                        }
                        PDPage page = new PDPage(PDRectangle.A4);
                        doc.addPage(page);
                        stream = new PDPageContentStream(doc, page);
                        // The baseline starts one margin below the top, so the title lands at
                        // about 841.9 - 50 - 27 = 764.9.
                        y = PDRectangle.A4.getHeight() - margin;
                    }
                    y -= size * 1.5f;
                    stream.beginText();
                    stream.setFont(font, size);
                    stream.newLineAtOffset(margin, y);
                    stream.showText(part);
                    stream.endText();
                }
            }
            // The loop closes a stream only when starting a new page, so the last one is closed
            // here before saving.
            if (stream != null) {
                stream.close();
            }
            doc.save(out);
            return out.toByteArray();
        } catch (IOException | IllegalArgumentException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("生成PDF文件失败：%s", "DisclosureReportFileHelper_2",
                    "epm-far-business"), e.getMessage()));
        }
    }

    /**
     * Greedy wrapping, one character at a time: when a character pushes the width (font units /
     * 1000 × size) past the limit, the line is cut before it and that character starts the next
     * line. At 11 points, a 1000-unit glyph measures 11 points, so about 45 such glyphs fit in 495
     * points. A character wider than the limit still forms its own line, and empty text yields one
     * empty part, drawn as a blank line.
     */
    private static List<String> wrap(PDFont font, float size, float width, String text) throws IOException {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            part.append(text.charAt(i));
            if (font.getStringWidth(part.toString()) / 1000 * size > width && part.length() > 1) {
                part.setLength(part.length() - 1);
                parts.add(part.toString());
                part.setLength(0);
                part.append(text.charAt(i));
            }
        }
        parts.add(part.toString());
        return parts;
    }
}
