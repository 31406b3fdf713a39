/*
 * Turns uploaded Word files into chapters of an existing template. getWordFile gathers docx files,
 * extracting docx entries from zip uploads into temp files. createChapter reads each file's
 * paragraphs with readParagraphs, optionally cuts them into chunks at headings up to a chosen
 * level, and passes each chunk to saveChapter. saveChapter writes the chunk as a JSON file and
 * adds a fidm_chapter row. getNewTemplateNumber finds an unused TMPL number for templates created
 * on import.
 */
package kd.epm.far.business.fidm.template.convert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFStyle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.dto.ZipFileItem;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadFile;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadParam;

/**
 * 由上传的 Word 文件（docx，或装有 docx 的 zip）生成模板章节：一个文件一个章节，拆分时按标题拆成多个章节
 */
public class DisclosureTemplateImportService {

    /**
     * 上传文件中的 Word 文件；zip 中的 docx 取出另存
     */
    public static List<ZipFileItem> getWordFile(List<TemplateUploadFile> files) {
        List<ZipFileItem> items = new ArrayList<>();
        for (TemplateUploadFile file : files) {
            // Files of any other type are skipped without a message.
            if ("docx".equals(file.getFileType())) {
                items.add(item(file.getFileName(), file.getUrl()));
            } else if ("zip".equals(file.getFileType())) {
                byte[] bytes = DisclosureFileHelper.getFileBytes(file.getUrl(), file.isTempFile());
                // Entry names are decoded as GBK, so zips whose file names are GBK-encoded, rather
                // than flagged as UTF-8, keep readable names.
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes), Charset.forName("GBK"))) {
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        if (!entry.isDirectory() && "docx".equals(DisclosureFileHelper.getFileType(entry.getName()))) {
                            // Folder paths are dropped after the last '/', so "a/b/x.docx" becomes
                            // "x.docx"; same-named files from different folders are both kept.
                            String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                            // readAllBytes on a ZipInputStream reads only the current entry's
                            // data, which is then saved as a temp file under the entry's short
                            // name.
                            items.add(item(name, DisclosureFileHelper.saveTempFile(name, zip.readAllBytes())));
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return items;
    }

    private static ZipFileItem item(String fileName, String url) {
        ZipFileItem item = new ZipFileItem();
        item.setFileName(fileName);
        item.setUrl(url);
        return item;
    }

    /**
     * 体系下未用的模板编码：TMPL + 序号
     */
    public static String getNewTemplateNumber(Long dmModelId, int index) {
        // Starts at the model's template count plus index. With 12 templates and index 1 it tries
        // "TMPL013", then counts up until a number is free. The format pads to at least three
        // digits, so 1000 gives "TMPL1000". Nothing is reserved, so two calls with the same index
        // before a save return the same number.
        int seq = QueryServiceHelper.query("fidm_template", "id", new QFilter("model", "=", dmModelId).toArray()).size() + index;
        String number = String.format("TMPL%03d", seq);
        while (QueryServiceHelper.exists("fidm_template", new QFilter("model", "=", dmModelId).and("number", "=", number).toArray())) {
            number = String.format("TMPL%03d", ++seq);
        }
        return number;
    }

    /**
     * 把 Word 文件转为模板的章节，接在已有章节之后
     */
    public static void createChapter(TemplateUploadParam param) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(param.getTemplateId(), "fidm_template");
        // The template must exist, since its result is used without a null check. An empty
        // savewordtype falls back to the web type.
        String wordType = StringUtils.isEmpty(template.getString("savewordtype")) ? OpenWordEnum.WEB.getType()
                : template.getString("savewordtype");
        // The count of existing chapters is pre-incremented per saved chunk, so a template with 4
        // chapters gets new sequences 5, 6 and onward.
        int sequence = QueryServiceHelper.query("fidm_chapter", "id",
                new QFilter("template", "=", param.getTemplateId()).toArray()).size();
        // An empty split item means level 1. A non-numeric value throws NumberFormatException
        // before any chapter is saved.
        int level = StringUtils.isEmpty(param.getSplititem()) ? 1 : Integer.parseInt(param.getSplititem());
        for (ZipFileItem item : param.getZipFileItems()) {
            List<JSONObject> paragraphs = readParagraphs(DisclosureFileHelper.getFileBytes(item.getUrl(), true));
            List<JSONObject> chunk = new ArrayList<>();
            String name = DisclosureFileHelper.getFileNameNotFileType(item.getFileName());
            for (JSONObject paragraph : paragraphs) {
                // A paragraph starts a new chunk only when splitting is on and its level is
                // between 1 and the limit. With limit 2, levels 1 and 2 split, while level 3 stays
                // in the body.
                boolean heading = param.isSplit() && paragraph.getIntValue("level") > 0 && paragraph.getIntValue("level") <= level;
                // Text before the first heading becomes its own chapter named after the file. The
                // heading paragraph then opens the next chunk and names it.
                if (heading && !chunk.isEmpty()) {
                    saveChapter(template, wordType, ++sequence, name, chunk);
                    chunk = new ArrayList<>();
                }
                if (heading) {
                    name = paragraph.getString("text");
                }
                chunk.add(paragraph);
            }
            // Flushes the last chunk. A file with no paragraphs creates no chapter.
            if (!chunk.isEmpty()) {
                saveChapter(template, wordType, ++sequence, name, chunk);
            }
        }
    }

    private static void saveChapter(DynamicObject template, String wordType, int sequence, String name, List<JSONObject> paragraphs) {
        DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        // The number comes from the sequence, so sequence 5 gives "C005". The name is cut to its
        // first 100 characters.
        String number = String.format("C%03d", sequence);
        chapter.set("model", template.getLong("model.id"));
        chapter.set("template", template.getLong("id"));
        chapter.set("number", number);
        chapter.set("name", name.length() > 100 ? name.substring(0, 100) : name);
        chapter.set("sequence", sequence);
        chapter.set("enable", "1");
        chapter.set("savewordtype", wordType);
        JSONObject content = new JSONObject();
        // Stored as {"content":{"paragraphs":[{text, level}, ...]}} in UTF-8 under the chapter
        // number plus ".json"; the returned address goes into url.
        content.put("paragraphs", new JSONArray(new ArrayList<>(paragraphs)));
        JSONObject saved = new JSONObject();
        saved.put("content", content);
        chapter.set("url", DisclosureFileHelper.saveFile(number + ".json", saved.toJSONString().getBytes(StandardCharsets.UTF_8)));
        SaveServiceHelper.save(new DynamicObject[]{chapter});
    }

    /**
     * docx 正文的段落：{text, level}（level 为标题级别，取自“标题 n”样式，正文为 0）
     */
    static List<JSONObject> readParagraphs(byte[] docx) {
        List<JSONObject> paragraphs = new ArrayList<>();
        // getParagraphs returns only body-level paragraphs, so text inside tables is not included.
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(docx))) {
            for (XWPFParagraph p : document.getParagraphs()) {
                // The style name is taken from the document's styles when both the style id and
                // the styles are present, and otherwise is the raw style id. Only names matching
                // "heading n" case-insensitively, with an optional space and one digit from 1 to
                // 9, give a level: "Heading 2" or "heading2" give 2, and everything else gives 0.
                XWPFStyle xwpfStyle = p.getStyleID() == null || document.getStyles() == null ? null : document.getStyles().getStyle(p.getStyleID());
                String styleName = xwpfStyle == null ? p.getStyleID() : xwpfStyle.getName();
                String style = styleName != null && styleName.matches("(?i)heading ?[1-9]") ? styleName.replaceAll("[^0-9]", "") : "";
                JSONObject paragraph = new JSONObject();
                paragraph.put("text", p.getText());
                paragraph.put("level", style.isEmpty() ? 0 : Integer.parseInt(style));
                paragraphs.add(paragraph);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return paragraphs;
    }
}
