/*
 * Holds the seed that every disclosure test reloads before each test, plus two helpers for Word
 * uploads. docx builds the document bytes, and upload saves them to the temp file cache and
 * returns the name and url map that a row of an attachment panel holds. Tests that build templates
 * from files call them in that order and add the map to the panel's attachment data.
 */
package kd.epm.far.formplugin.disclosure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

import kd.bos.cache.CacheFactory;

/** Shared seed and helpers of the disclosure design tests. */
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

    /**
     * The class has only static members and is not meant to be instantiated.
     */
    private DisclosureTestSupport() {
    }

    /** A small Word file: a "Heading1" paragraph and a body paragraph per section. */
    static byte[] docx(String... headingsAndTexts) throws IOException {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Arguments come in pairs of heading then body text. Zero arguments give an empty
            // document, and an odd count makes the last headingsAndTexts[i + 1] throw
            // ArrayIndexOutOfBoundsException. For example, ("Summary", "Steady.") gives two
            // paragraphs.
            for (int i = 0; i < headingsAndTexts.length; i += 2) {
                XWPFParagraph heading = document.createParagraph();
                // The Heading1 style marks the paragraph as a heading; the split tests expect one
                // chapter for each such paragraph.
                heading.setStyle("Heading1");
                heading.createRun().setText(headingsAndTexts[i]);
                document.createParagraph().createRun().setText(headingsAndTexts[i + 1]);
            }
            // The document is written inside the try, so the bytes are taken before both resources
            // close.
            document.write(out);
            return out.toByteArray();
        }
    }

    /** The user uploads a file: it goes to the file service, its url and name to the attachment panel. */
    static Map<String, Object> upload(String name, byte[] content) {
        Map<String, Object> file = new HashMap<>();
        file.put("name", name);
        // The content goes to the common temp file cache with a timeout of 3600. The form later
        // reads the file through the returned url, not through these bytes.
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(content), 3600));
        return file;
    }
}
