/*
 * Covers saving a designer component to the component library, the number and description rules
 * for that save, the listing of report sections from slice components, and the Word test form that
 * dumps a document's XML. Each test reseeds the shared seed and adds the rows it needs with
 * Store.seedJson. The component tests start from the designer's EVENT_MODULE_SAVE and finish on
 * the save form that behindLicence gives.
 */
package kd.epm.far.formplugin.disclosure;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static kd.epm.far.formplugin.disclosure.DisclosureTestSupport.docx;
import static kd.epm.far.formplugin.disclosure.DisclosureTestSupport.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Components saved from the designer, report sections, and the Word test form, behind the licence check. */
class ModuleAndWordJobsTest {

    @BeforeEach
    void seed() {
        reseed(DisclosureTestSupport.SEED);
        FormRuntime.setEcho(true);
    }

    @Test
    void componentIsSavedToTheLibraryFromTheDesigner() {
        // A root component catalog for model 10 is seeded, and the saved component is expected to
        // land in it (620).
        Store.seedJson("{\"fidm_modulecatalog\": [{\"id\": 620, \"model\": 10, \"number\": \"root\", \"name\": \"Components\","
                + " \"parent\": 0, \"catalogtype\": \"1\"}]}");
        IFormView design = open("fidm_webdesign", "KEY_MODEL_ID", 10L, "templateId", 200L);
        // The module JSON prefills the save form, and the module itself is expected to be stored
        // as the component's properties text.
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_MODULE_SAVE",
                "{\"primaryKey\":\"m\",\"module\":{\"id\":\"1\",\"number\":\"M1\",\"name\":\"Revenue table\",\"type\":\"2\"}}");
        IFormView save = behindLicence();
        assertEquals("fidm_modulesave", save.getFormShowParameter().getFormId());
        assertEquals("M1", save.getModel().getValue("number"));
        FormRuntime.click(save, "btn_save");
        DynamicObject module = Store.rows("fidm_modulerepository").stream().filter(m -> "M1".equals(m.getString("number"))).findFirst().get();
        assertEquals("Revenue table", module.getString("name"));
        assertEquals(620L, module.getDynamicObject("catalog").getLong("id"));
        assertTrue(module.getString("properties").contains("\"number\":\"M1\""));
        assertTrue(printed("保存成功。"));
        // After saving, the designer is told to refresh its component list.
        assertTrue(printed("DATA_MODULE_REFRESH"));
    }

    @Test
    void componentIsSavedWithTheTypedDescription() {
        IFormView design = open("fidm_webdesign", "KEY_MODEL_ID", 10L, "templateId", 200L);
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_MODULE_SAVE",
                "{\"module\":{\"id\":\"1\",\"number\":\"M1\",\"name\":\"Revenue table\",\"description\":\"Old\"}}");
        IFormView save = behindLicence();
        // The typed description replaces the "Old" one from the payload, so the save takes the
        // form's value and not the event's.
        FormRuntime.setValue(save, "description", "Yearly revenue", -1);
        FormRuntime.click(save, "btn_save");
        assertEquals("Yearly revenue", Store.rows("fidm_modulerepository").stream()
                .filter(m -> "M1".equals(m.getString("number"))).findFirst().get().getString("description"));
    }

    @Test
    void componentNumberMustBeNew() {
        // With M1 already stored, the save is refused with the duplicate-number message that names
        // M1.
        Store.seedJson("{\"fidm_modulerepository\": [{\"id\": 500, \"model\": 10, \"number\": \"M1\", \"name\": \"Old\"}]}");
        IFormView design = open("fidm_webdesign", "KEY_MODEL_ID", 10L, "templateId", 200L);
        FormRuntime.customEvent(design, "customcontrolap", "EVENT_MODULE_SAVE", "{\"module\":{\"number\":\"M1\",\"name\":\"Again\"}}");
        FormRuntime.click(behindLicence(), "btn_save");
        assertTrue(printed("编码“M1”已存在。"));
    }

    @Test
    void reportSectionsListTheSliceComponents() {
        // slice components are kept on the source (consolidation) model, 2
        Store.seedJson("{\"bcm_templateentity\": [{\"id\": 600, \"number\": \"RPT1\", \"name\": \"Balance sheet\", \"model\": 2}],"
                + "\"bcm_component_info\": [{\"id\": 610, \"model\": 2, \"template\": 600, \"selectedarea\": \"A1:C9\"}],"
                + "\"fidm_modulecatalog\": [{\"id\": 620, \"model\": 10, \"number\": \"root\", \"name\": \"Components\", \"parent\": 0}],"
                + "\"fidm_modulerepository\": [{\"id\": 630, \"model\": 2, \"number\": \"S1\", \"name\": \"Assets\", \"type\": \"10\","
                + " \"catalog\": 620, \"properties\": \"{\\\"specialMap\\\":{\\\"componentId\\\":\\\"610\\\"}}\"}]}");
        // One entry row is expected: component S1 (type 10) points through
        // properties.specialMap.componentId to component info 610, which gives report RPT1 and
        // area A1:C9.
        IFormView sections = open("fidm_sectionlist", "dmmodelid", "10");
        assertEquals(1, sections.getModel().getEntryRowCount("entryentity"));
        assertEquals("RPT1", sections.getModel().getValue("templatenumber", 0));
        assertEquals("A1:C9", sections.getModel().getValue("selectedarea", 0));
    }

    @Test
    void wordTestFormReadsTheDocumentXml() throws Exception {
        IFormView form = open("fidm_wordtest");
        ((AttachmentPanel) form.getControl("attachmentfield")).getAttachmentData().add(upload("t.docx", docx("Title", "Body")));
        FormRuntime.click(form, "btngetxml");
        // Document XML keeps run text in w:t elements, so the body paragraph appears as
        // <w:t>Body</w:t>.
        assertTrue(form.getModel().getValue("txtdocument").toString().contains("<w:t>Body</w:t>"));
        assertTrue(printed("get xml success"));
    }
}
