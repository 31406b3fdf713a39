/*
 * Tests the dataset display form, opened through openDisplay("2"), against sources other than the
 * query style: integration object schemas, voucher models, consolidation templates and
 * consolidation integration data. Each test picks a source by setting selector fields with
 * FormRuntime.setValue, checks nodes in the treeviewap tree, and then asserts the mulvalue and
 * groupby combo items or lines the form printed. SOURCES is seeded on top of constants shared with
 * three other test classes, so editing those seeds changes what these tests see.
 */
package kd.epm.far.formplugin.common.dataset;

import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static kd.epm.far.formplugin.common.dataset.DatasetDisplayJobsTest.openDisplay;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** The other sources of the query-style page: integration objects, vouchers, consolidation integration data. */
class DatasetSourceJobsTest {

    /**
     * SALES's customer property has data_type REF and data_schema CUST, which lets the tree offer
     * the path customer.name into the second schema. Voucher model 810 points at model type 800
     * through its type field, and its fieldentry rows are keyed by fieldnumber.
     */
    static final String SOURCES = "{"
            + "\"isc_metadata_schema\": [{\"id\": 700, \"number\": \"SALES\", \"name\": \"Sales\", \"prop_entryentity\": ["
            + " {\"prop_name\": \"customer\", \"prop_label\": \"Customer\", \"data_type\": \"REF\", \"data_schema\": \"CUST\"},"
            + " {\"prop_name\": \"amount\", \"prop_label\": \"Amount\", \"data_type\": \"decimal\"}]},"
            + " {\"id\": 701, \"number\": \"CUST\", \"name\": \"Customer\", \"prop_entryentity\": ["
            + " {\"prop_name\": \"name\", \"prop_label\": \"Name\", \"data_type\": \"string\"}]}],"
            + "\"epm_vouchermodeltype\": [{\"id\": 800, \"number\": \"voucher\", \"name\": \"Voucher\"}],"
            + "\"epm_vouchermodel\": [{\"id\": 810, \"number\": \"V01\", \"name\": \"Sales voucher\", \"type\": 800, \"fieldentry\": ["
            + " {\"fieldnumber\": \"org\", \"fieldname\": \"Org\", \"fieldtype\": \"string\"},"
            + " {\"fieldnumber\": \"debit\", \"fieldname\": \"Debit\", \"fieldtype\": \"decimal\"}]}]"
            + "}";

    @BeforeEach
    void seed() {
        // Reseeding before every test gives each one the same base data, and tests that need more
        // rows call Store.seedJson after this.
        reseed(DatasetListJobsTest.SEED, DatasetManageJobsTest.DATA, DatasetDisplayJobsTest.SAME_ID, SOURCES);
    }

    private static List<String> items(IFormView view, String combo) {
        // Returns the item values rather than the captions, in combo order, so assertions compare
        // field keys such as "amount". The cast fails with ClassCastException if the named control
        // is not a ComboEdit.
        return ((ComboEdit) view.getControl(combo)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void integrationObjectPropertiesBecomeTheTreeAndTheColumns() {
        IFormView display = openDisplay("2");
        FormRuntime.setValue(display, "sourcefrom", "4", -1);
        FormRuntime.setValue(display, "metadatatype", "1", -1);
        FormRuntime.setValue(display, "iscmetadata", 700L, -1);
        // Checking customer.name reaches the Name property of CUST through the REF property
        // customer of SALES.
        FormRuntime.treeNodeCheck(display, "treeviewap", "customer.name", true);
        FormRuntime.treeNodeCheck(display, "treeviewap", "amount", true);
        // Only amount, the one decimal property checked, lands in mulvalue, while groupby lists
        // both checked nodes.
        assertEquals(List.of("amount"), items(display, "mulvalue"));
        assertEquals(List.of("customer.name", "amount"), items(display, "groupby"));
        // The column caption for customer.name joins the two labels with an underscore: Customer
        // and Name give Customer_Name.
        assertTrue(printed("\"text\":\"Customer_Name\""));
    }

    @Test
    void voucherFieldsBecomeTheTreeAndTheColumns() {
        IFormView display = openDisplay("2");
        // sourcefrom "5" with vouchertype "1" and voucher 810 loads model V01, whose fields org
        // and debit become tree nodes.
        FormRuntime.setValue(display, "sourcefrom", "5", -1);
        FormRuntime.setValue(display, "vouchertype", "1", -1);
        FormRuntime.setValue(display, "voucher", 810L, -1);
        FormRuntime.treeNodeCheck(display, "treeviewap", "org", true);
        FormRuntime.treeNodeCheck(display, "treeviewap", "debit", true);
        // As with the integration source, the decimal field debit alone feeds mulvalue and both
        // checked fields feed groupby.
        assertEquals(List.of("debit"), items(display, "mulvalue"));
        assertEquals(List.of("org", "debit"), items(display, "groupby"));
    }

    @Test
    void templateAreasComeFromTheConsolidationTemplate() {
        // areainfo is a JSON document stored as a string inside the seed JSON, so its quotes are
        // escaped twice, once for the Java literal and once for the outer JSON.
        Store.seedJson("{\"bcm_templateentity\": [{\"id\": 900, \"number\": \"T01\", \"name\": \"Balance\", \"status\": \"1\", \"model\": 2,"
                + " \"areainfo\": \"{\\\"hasDim\\\": true, \\\"hasExtend\\\": false, \\\"pageDim\\\": {\\\"Entity\\\": []}, \\\"hideDim\\\": [],"
                + " \\\"dimensionMap\\\": {\\\"row\\\": [{\\\"number\\\": \\\"Account\\\"}]}}\"}]}");
        IFormView display = openDisplay("2");
        FormRuntime.setValue(display, "typeselect", "3", -1);
        // typeselect "3" fills the template combo, and template 900 is its only item.
        assertEquals(List.of("900"), items(display, "template"));
        FormRuntime.setValue(display, "template", "900", -1);
        // Of the two flags in areainfo, only hasDim is true, and it is the only area offered;
        // hasExtend, being false, is absent.
        assertEquals(List.of("hasDim"), items(display, "area"));
        FormRuntime.setValue(display, "area", "hasDim", -1);
        // Choosing the area prints the pageDim entry Entity with rptDimType PAGE and shortNumber
        // ENT.
        assertTrue(printed("\"rptDimType\":\"PAGE\",\"shortNumber\":\"ENT\""));
    }

    @Test
    void consolidationIntegrationDataFieldsBecomeTheTree() {
        Store.seedJson("{\"bcm_isdatasource\": [{\"id\": 950, \"number\": \"ISD\", \"name\": \"Integration data\", \"model\": 2, \"entryentity\": ["
                + " {\"field\": \"org\", \"itemname\": \"Org\", \"datatype\": \"string\"},"
                + " {\"field\": \"amount\", \"itemname\": \"Amount\", \"datatype\": \"decimal\"}]}]}");
        IFormView display = openDisplay("2");
        // typeselect "4" with bcmiscdata 950 loads the integration data source, whose entryentity
        // rows are keyed by field.
        FormRuntime.setValue(display, "typeselect", "4", -1);
        FormRuntime.setValue(display, "bcmiscdata", 950L, -1);
        kd.bos.form.control.TreeView tree = display.getControl("treeviewap");
        // Both entry rows, org and amount, become children of the tree's root node.
        assertEquals(2, tree.findNode("root").getChildren().size());
        FormRuntime.treeNodeCheck(display, "treeviewap", "org", true);
        FormRuntime.treeNodeCheck(display, "treeviewap", "amount", true);
        assertEquals(List.of("org", "amount"), items(display, "groupby"));
    }
}
