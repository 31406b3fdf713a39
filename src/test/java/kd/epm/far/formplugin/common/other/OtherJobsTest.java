/*
 * Tests the data-copy form and the version-query form. The copy form is opened with custom
 * parameters that DisclosureFormHelper builds from a CopyFormParam asking to copy variable 30 of
 * model 2 with a preset number and name. Pressing OK either saves the copy, returns a JSON
 * CopyFormResult and closes the form, or refuses a number already in use and stays open. The
 * version tests point java.class.path at a temporary jar with a manifest and read back what the
 * query writes into the version field.
 */
package kd.epm.far.formplugin.common.other;

import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;

/** Copy data and the jar version, begun behind the licence check. */
class OtherJobsTest {

    /**
     * Variable 30 has one enum entry, so its copy must also carry one. Variable 32 holds number
     * V2, which the refusal test clashes with.
     */
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"fidm_model\": [{\"id\": 2, \"number\": \"CM01\", \"name\": \"Model\"}],"
            + "\"fidm_disc_variable\": [{\"id\": 30, \"number\": \"V1\", \"name\": \"Var\", \"model\": 2, \"valuetype\": \"1\","
            + " \"entryentity\": [{\"id\": 31, \"enum_number\": \"E1\", \"enum_name\": \"One\"}]},"
            + " {\"id\": 32, \"number\": \"V2\", \"name\": \"Other\", \"model\": 2}]"
            + "}";

    @BeforeEach
    void seed() {
        reseed(SEED);
    }

    /**
     * Builds the request to copy variable 30 in model 2, with V1copy and Varcopy prefilled as the
     * new number and name.
     */
    private static IFormView openCopy() {
        CopyFormParam param = new CopyFormParam();
        param.setDmModelId(2L);
        param.setType(DisclosureCopyEnum.Variable.getType());
        param.setSoucreId(30L);
        param.setInitNumber("V1copy");
        param.setInitName("Varcopy");
        return open("fidm_data_copy", DisclosureFormHelper.createFormParam(param).getCustomParams());
    }

    @Test
    void copyMakesTheVariableAndReturnsJson() {
        IFormView copy = openCopy();
        assertEquals("V1copy", copy.getModel().getValue("number"));
        FormRuntime.click(copy, "btnok");
        DynamicObject made = Store.rows("fidm_disc_variable").stream()
                .filter(v -> "V1copy".equals(v.getString("number"))).findFirst().get();
        assertEquals("Varcopy", made.getString("name"));
        assertEquals(1, made.getDynamicObjectCollection("entryentity").size());
        // The return data is a JSON string that parses into a CopyFormResult whose newId is the id
        // of the stored copy.
        String returned = (String) ((FormView) copy).getReturnData();
        assertEquals(made.getLong("id"), (long) JSON.parseObject(returned, CopyFormResult.class).getNewId());
        assertTrue(((FormView) copy).isClosed());
    }

    @Test
    void copyRefusesANumberInUse() {
        IFormView copy = openCopy();
        // Changing the number to V2, already held by variable 32, makes OK print a tip; the store
        // still holds two variables and the form stays open.
        FormRuntime.setValue(copy, "number", "V2", 0);
        FormRuntime.click(copy, "btnok");
        assertTrue(printed("tip: 编码“V2”已存在，请修改。"));
        assertEquals(2, Store.rows("fidm_disc_variable").size());
        assertFalse(((FormView) copy).isClosed());
    }

    @Test
    void queryShowsTheJarManifest(@TempDir File dir) throws Exception {
        // The query is expected to find this jar on the class path and report its manifest
        // attributes along with a "p:" line giving its path.
        File jar = new File(dir, "epm-far-formplugin-1.0.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("BuildNum", "7");
        // Closing the stream right after the constructor leaves a jar that holds only the
        // manifest, which is all the query reads.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        String classPath = System.getProperty("java.class.path");
        // The class path is replaced by just this jar and restored in finally, so later tests see
        // the real one.
        System.setProperty("java.class.path", jar.getPath());
        try {
            IFormView view = open("far_showversion", new HashMap<>());
            FormRuntime.itemClick(view, "toolbarap", "query");
            String version = (String) view.getModel().getValue("version");
            assertTrue(version.contains("\nBuildNum: 7"), version);
            assertTrue(version.contains("p:" + jar.getPath()), version);
        } finally {
            System.setProperty("java.class.path", classPath);
        }
    }

    @Test
    void queryOfAnUnknownJarSaysNoMessage() {
        IFormView view = open("far_showversion", new HashMap<>());
        // A jarname that matches nothing on the class path makes the version field read "no
        // message".
        FormRuntime.setValue(view, "jarname", "no-such-jar", 0);
        FormRuntime.itemClick(view, "toolbarap", "query");
        assertEquals("no message", view.getModel().getValue("version"));
    }
}
