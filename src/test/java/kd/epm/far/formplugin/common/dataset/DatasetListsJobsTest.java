/*
 * Drives three forms of the dataset module through FormRuntime against a Store that is reseeded
 * before every test, then checks grid rows, printed show requests and dialog return data. The
 * shared SEED rows and three integration models feed the enabled-dataset list, the integration
 * list and the join dialog, while model10 and numbers are the common helpers for opening a form
 * and reading its grid.
 */
package kd.epm.far.formplugin.common.dataset;

import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** The enabled-dataset list, integration data sources, join fields. */
class DatasetListsJobsTest {

    @BeforeEach
    void seed() {
        // Clearing first keeps rows left by an earlier test out of the queries each form runs.
        Store.clear();
        Store.seedJson(DatasetListJobsTest.SEED);
        // Two of these models belong to model 10 and one to model 11, so the model 10 list must
        // drop IS3; IS2 is seeded before IS1, so the expected order can only come from sorting.
        Store.seedJson("{\"bcm_isngmodel\": [{\"id\": 700, \"number\": \"IS2\", \"name\": \"Second\", \"model\": 10},"
                + " {\"id\": 701, \"number\": \"IS1\", \"name\": \"First\", \"model\": 10},"
                + " {\"id\": 702, \"number\": \"IS3\", \"name\": \"Other\", \"model\": 11}]}");
        FormRuntime.reset();
    }

    private static Map<String, Object> model10() {
        Map<String, Object> params = new HashMap<>();
        // The model id is passed as the string "10", not as a number.
        params.put("dmmodelid", "10");
        return params;
    }

    private static List<String> numbers(IFormView view) {
        BillList list = view.getControl("billlistap");
        // Reads the number column of every grid row in display order, so callers can check order
        // as well as membership.
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void enabledDatasetListShowsOnlyEnabledDatasets() {
        IFormView view = open("fidm_datasetlist", model10());
        assertTrue(numbers(view).containsAll(List.of("DS1", "DS4")));
        assertTrue(numbers(view).stream().noneMatch(n -> n.equals("DS2") || n.equals("DS3")));
    }

    @Test
    void integrationSourcesOfTheModelInNumberOrderAndTheirDetail() {
        IFormView view = open("fidm_isngmodel_list", model10());
        assertEquals(List.of("IS1", "IS2"), numbers(view));
        // Row 700 is IS2, and clicking its number cell should open that record's form modally.
        FormRuntime.hyperLinkClick(view, "billlistap", 700L, "number");
        assertTrue(printed("show bcm_isngmodel (Modal) {id=700}"));
    }

    @Test
    void joinDialogOffersTheSourceFieldsAndReturnsTheChosenOnes() {
        Map<String, Object> params = new HashMap<>();
        params.put("joinsource", "bos_org");
        params.put("selectfields", "number");
        IFormView dialog = open("fidm_dataset_join", params);
        assertEquals("number", dialog.getModel().getValue("joinselectfields"));
        // The expected return keeps number and name but not "nothing", so an entry outside the
        // offered fields is left out.
        FormRuntime.setValue(dialog, "joinselectfields", "number,name,nothing", -1);
        FormRuntime.click(dialog, "btnok");
        // The key order of the printed map is not fixed, so either order passes.
        assertTrue(printed("return data: {\"number\":\"number\",\"name\":\"name\"}")
                || printed("return data: {\"name\":\"name\",\"number\":\"number\"}"));
    }
}
