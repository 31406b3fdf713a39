package kd.epm.far.formplugin.disclosure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import kd.bos.standin.FormRuntime;

/** Shared seed and helpers of the disclosure design tests (jobs T1 to T7). */
final class DisclosureTestSupport {

    /** A model (10) on a consolidation model (2) with one dimension, a template catalog tree, a template with two chapters, a library root. */
    static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 10, \"number\": \"DM01\", \"name\": \"Disclosure\", \"apptype\": \"1\", \"status\": \"1\","
            + " \"modeltype\": \"1\", \"model\": 2}],"
            + "\"bcm_dimension\": [{\"id\": 30, \"model\": 2, \"number\": \"Entity\", \"name\": \"Org\", \"shortnumber\": \"E\","
            + " \"membermodel\": \"bcm_entitymembertree\", \"dseq\": 1}],"
            + "\"bcm_entitymembertree\": [{\"id\": 31, \"model\": 2, \"dimension\": 30, \"number\": \"E01\", \"name\": \"Org 1\"}],"
            + "\"fidm_tmplcatalog\": [{\"id\": 100, \"model\": 10, \"number\": \"root\", \"name\": \"Templates\", \"parent\": 0,"
            + " \"catalogtype\": \"1\", \"sequence\": 1},"
            + " {\"id\": 101, \"model\": 10, \"number\": \"A\", \"name\": \"Annual\", \"parent\": 100, \"catalogtype\": \"1\", \"sequence\": 1},"
            + " {\"id\": 102, \"model\": 10, \"number\": \"Q\", \"name\": \"Quarterly\", \"parent\": 100, \"catalogtype\": \"1\", \"sequence\": 2}],"
            + "\"fidm_template\": [{\"id\": 200, \"model\": 10, \"templatecatalog\": 101, \"number\": \"T1\", \"name\": \"Annual report\","
            + " \"status\": \"1\", \"savewordtype\": \"1\"}],"
            + "\"fidm_chaptergroup\": [{\"id\": 400, \"model\": 10, \"number\": \"root\", \"name\": \"Library\", \"parent\": 0, \"sequence\": 1}],"
            + "\"fidm_chapter\": [{\"id\": 300, \"model\": 10, \"template\": 200, \"number\": \"CH1\", \"name\": \"Overview\","
            + " \"sequence\": 1, \"enable\": \"1\", \"commitstatus\": \"0\", \"savewordtype\": \"1\"},"
            + " {\"id\": 301, \"model\": 10, \"template\": 200, \"number\": \"CH2\", \"name\": \"Results\","
            + " \"sequence\": 2, \"enable\": \"1\", \"commitstatus\": \"0\", \"savewordtype\": \"1\"}]"
            + "}";

    private DisclosureTestSupport() {
    }

    /** Opens a form behind the licence check, as the runtime does after preOpenForm. */
    static IFormView open(String formId, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return FormRuntime.start(FormRuntime.create(FormRuntime.parameter(formId, params)));
    }

    /** The form the licence check refused to open, opened behind it with the same show parameter. */
    static IFormView openRefused() {
        return FormRuntime.start(FormRuntime.create(FormRuntime.refused()));
    }

    static boolean printed(String text) {
        return FormRuntime.lines().stream().anyMatch(l -> l.contains(text));
    }

    /** A small Word file: a heading and a paragraph per section. */
    static byte[] docx(String... headingsAndTexts) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < headingsAndTexts.length; i += 2) {
            body.append("<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>").append(headingsAndTexts[i])
                    .append("</w:t></w:r></w:p><w:p><w:r><w:t>").append(headingsAndTexts[i + 1]).append("</w:t></w:r></w:p>");
        }
        String document = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><w:document xmlns:w="
                + "\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>" + body + "</w:body></w:document>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zip.write("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(document.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** The user uploads a file: it goes to the file service, its url and name to the attachment panel. */
    static Map<String, Object> upload(String name, byte[] content) {
        Map<String, Object> file = new HashMap<>();
        file.put("name", name);
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(content), 3600));
        return file;
    }
}
