/*
 * Opens the map-mapping and image-upload forms from the shared designer. Setup reseeds the store
 * and opens a fresh designer kept in a field. openMapping sends a map-mapping event for item 9001
 * over two areas, with Beijing already mapped to member 61, and returns the form that the event
 * shows. Each test then clicks, picks a member or uploads a file, and checks what comes back to
 * the designer.
 */
package kd.epm.far.formplugin.faranalysis;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** Map mapping [far_map_mapping] and image upload [far_analysisupploadimage] from the designer. */
class AnalysisMappingAndImageJobsTest {

    /**
     * Set again in seed before each test, so no designer state is shared between tests.
     */
    private IFormView designer;

    @BeforeEach
    void seed() {
        reseed(AnalysisBoardJobsTest.SEED, AnalysisComponentDataTest.DATA);
        designer = AnalysisDesignJobsTest.openDesigner();
    }

    private IFormView openMapping() {
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_SAVE_MAP_MAPPING", "{\"id\": \"9001\", \"dimNumber\": \"Entity\","
                + " \"datasetId\": \"400\", \"address\": [\"Beijing\", \"Shanghai\"],"
                + " \"mapping\": {\"Beijing\": {\"id\": \"61\", \"number\": \"E01\", \"name\": \"North\"}}}");
        return behindLicence();
    }

    @Test
    void mappingIsReturnedToTheDesigner() {
        IFormView mapping = openMapping();
        // Confirming sends the mapping back to the designer with the dimension number and each
        // area's member number.
        FormRuntime.click(mapping, "btn_ok");
        assertTrue(printed("保存成功。"));
        assertTrue(printed("DATA_SAVE_MAP_MAPPING"));
        assertTrue(printed("\"mappingDim\":\"Entity\""));
        assertTrue(printed("\"Beijing\":{\"number\":\"E01\""));
    }

    @Test
    void memberPickedForTheSelectedArea() {
        IFormView mapping = openMapping();
        // Clicking row 1 first tells the member button which row receives the pick; closing the
        // picker with member 62 writes 62 into that row.
        FormRuntime.entryRowClick(mapping, "entryentity", 1);
        FormRuntime.click(mapping, "btn_select_member");
        FormRuntime.closeWithData(FormRuntime.current(), Store.find("bcm_entitymembertree", 62L));
        assertEquals(62L, mapping.getModel().getValue("member_id", 1));
        // The donothing operation clears the row's member back to 0.
        FormRuntime.invokeOperation(mapping, "donothing");
        assertEquals(0L, mapping.getModel().getValue("member_id", 1));
    }

    @Test
    void oneMemberMayServeOnlyOneArea() {
        IFormView mapping = openMapping();
        // Giving row 1 member 61, which Beijing already has, makes two areas share one member, so
        // OK is refused.
        mapping.getModel().setValue("member_id", 61L, 1);
        FormRuntime.click(mapping, "btn_ok");
        assertTrue(printed("存在相同维度成员,请重新选择。"));
    }

    @Test
    void uploadedImageIsStoredAndItsAddressSent() {
        FormRuntime.customEvent(designer, "customcontrolap", "EVENT_SELECTIMAGE", "{\"itemId\": \"9001\"}");
        IFormView upload = behindLicence();
        // The first confirm has no attachment and only asks for a file.
        FormRuntime.click(upload, "btn_confirm");
        assertTrue(printed("请上传文件"));
        // The file goes into the temp file cache, and its url, name and type are added straight to
        // the attachment panel's data, in place of an upload through the client.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("logo.png", new ByteArrayInputStream("png".getBytes(StandardCharsets.UTF_8)), 60);
        Map<String, Object> file = new HashMap<>();
        file.put("url", url);
        file.put("name", "logo.png");
        file.put("type", "png");
        ((AttachmentPanel) upload.getControl("attchment")).getAttachmentData().add(file);
        FormRuntime.click(upload, "btn_confirm");
        // The reply names the file and carries a url with a kd_cs_ticket parameter.
        assertTrue(printed("logo.png"));
        assertTrue(printed("kd_cs_ticket="));
    }
}
