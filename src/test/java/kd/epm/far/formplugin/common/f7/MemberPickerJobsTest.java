/*
 * Tests the single member picker fidm_singlememberf7 and the multiple picker fidm_mutilmemberf7
 * over the Account dimension of model 2, the default-value editor's picker for a budget model, and
 * range expansion in ModelStrategyEx. A picker is either opened straight from an input object
 * wrapped by DisclosureFormHelper.createFormParam, or shown from the far_test_memberopener form.
 * In the second case its OpenerPlugin receives the close callback and writes what the picker
 * returns into its own model. Pickers shown from another form are taken from behindLicence, and
 * each test reseeds first.
 */
package kd.epm.far.formplugin.common.f7;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Forms;
import kd.bos.standin.Store;
import kd.epm.far.business.common.f7.dto.FIDMF7MutipleInput;
import kd.epm.far.business.common.f7.dto.FIDMF7SingleInput;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimMemberRange;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.enums.RangeEnum;

/** The member pickers, begun behind the licence check. */
class MemberPickerJobsTest {

    /**
     * Under Account, BS has the leaves Cash and Bank, and Old, a leaf, is the only member with
     * status "A" rather than "C". Old is left out of the picker tree but is still returned by a
     * range expansion. The Entity dimension 101 has no members.
     */
    private static final String SEED = "{"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 2, \"number\": \"CM01\", \"name\": \"Disclosure\", \"modeltype\": \"1\", \"status\": \"1\", \"model\": 2}],"
            + "\"bcm_dimension\": ["
            + " {\"id\": 101, \"model\": 2, \"number\": \"Entity\", \"name\": \"组织\", \"shortnumber\": \"E\", \"membermodel\": \"bcm_entitymembertree\", \"dseq\": 1},"
            + " {\"id\": 102, \"model\": 2, \"number\": \"Account\", \"name\": \"科目\", \"shortnumber\": \"A\", \"membermodel\": \"bcm_accountmembertree\", \"dseq\": 2}],"
            + "\"bcm_accountmembertree\": ["
            + " {\"id\": 1001, \"model\": 2, \"dimension\": 102, \"number\": \"Account\", \"name\": \"科目\", \"longnumber\": \"Account\", \"level\": 1, \"dseq\": 1, \"isleaf\": false, \"status\": \"C\"},"
            + " {\"id\": 1002, \"model\": 2, \"dimension\": 102, \"number\": \"BS\", \"name\": \"资产负债\", \"parent\": 1001, \"longnumber\": \"Account!BS\", \"level\": 2, \"dseq\": 1, \"isleaf\": false, \"status\": \"C\"},"
            + " {\"id\": 1003, \"model\": 2, \"dimension\": 102, \"number\": \"Cash\", \"name\": \"现金\", \"parent\": 1002, \"longnumber\": \"Account!BS!Cash\", \"level\": 3, \"dseq\": 1, \"isleaf\": true, \"status\": \"C\"},"
            + " {\"id\": 1004, \"model\": 2, \"dimension\": 102, \"number\": \"Bank\", \"name\": \"银行存款\", \"parent\": 1002, \"longnumber\": \"Account!BS!Bank\", \"level\": 3, \"dseq\": 2, \"isleaf\": true, \"status\": \"C\"},"
            + " {\"id\": 1005, \"model\": 2, \"dimension\": 102, \"number\": \"Old\", \"name\": \"停用\", \"parent\": 1001, \"longnumber\": \"Account!Old\", \"level\": 2, \"dseq\": 2, \"isleaf\": true, \"status\": \"A\"}]"
            + "}";

    /** A form that opens the pickers and takes back what they return. */
    public static class OpenerPlugin extends AbstractFormPlugin {
        /**
         * Registers one multi-select picker for dimension list index 1 of model 2 under the sign
         * account_f7, which is also the model field that setMemberNum fills when the multiple
         * picker closes.
         */
        @Override
        public void afterCreateNewData(EventObject e) {
            MutilF7DimsionInfo info = new MutilF7DimsionInfo();
            info.setDimensionInfo(new ModelStrategyEx(2L).getDim().getDimList().get(1));
            info.setMutil(true);
            info.setF7Sgin("account_f7");
            MutipleMemberF7Helper.saveMutilF7DimsionInfos(this, List.of(info));
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // The multiple picker closes with SELECT_MEMBER_CLOSE and its data goes to
            // setMemberNum for model 2; any other action id, such as "single", is treated as a
            // single member row whose number goes into picked.
            if (MutipleMemberF7Helper.SELECT_MEMBER_CLOSE.equals(e.getActionId())) {
                MutipleMemberF7Helper.setMemberNum(this, getModel(), 2L, e.getReturnData());
            } else {
                getModel().setValue("picked", ((DynamicObject) e.getReturnData()).getString("number"));
            }
        }
    }

    @BeforeEach
    void seed() {
        reseed(SEED);
    }

    private static IFormView open(String formId, Object input) {
        // Opens the picker with no opener and no close callback, so closing it returns data to
        // nobody.
        FormShowParameter parameter = DisclosureFormHelper.createFormParam(input);
        parameter.setFormId(formId);
        return FormRuntime.start(FormRuntime.create(parameter));
    }

    private static IFormView openFrom(IFormView opener, String formId, Object input, String actionId) {
        FormShowParameter parameter = DisclosureFormHelper.createFormParam(input);
        parameter.setFormId(formId);
        // The callback targets the opener's first plugin, the OpenerPlugin, with the given action
        // id, which decides the branch taken in closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(((FormView) opener).plugIns().get(0), actionId));
        FormRuntime.act(opener, () -> opener.showForm(parameter));
        return behindLicence();
    }

    /**
     * The opener form gets no input, and its afterCreateNewData registers the account_f7 picker
     * information.
     */
    private static IFormView openOpener() {
        return FormRuntime.start(FormRuntime.create(FormRuntime.parameter("far_test_memberopener", null)));
    }

    private static IFormView openSingle() {
        return open("fidm_singlememberf7", singleInput());
    }

    private static FIDMF7SingleInput singleInput() {
        // Dimension id, number, dseq and entity name all match the Account row in SEED.
        FIDMF7SingleInput input = new FIDMF7SingleInput();
        input.setDmModelId(2L);
        input.setDimId(102L);
        input.setNumber("Account");
        input.setDseq(2);
        input.setEntityName("bcm_accountmembertree");
        return input;
    }

    private static IFormView openMultiple() {
        // The multiple input names the model through setModelId rather than the setDmModelId used
        // by the single input.
        FIDMF7MutipleInput input = new FIDMF7MutipleInput();
        input.setModelId(2L);
        input.setDimId(102L);
        input.setDseq(2);
        input.setEntityName("bcm_accountmembertree");
        return open("fidm_mutilmemberf7", input);
    }

    private static List<String> numbers(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void pickOneMember() {
        IFormView opener = openOpener();
        IFormView view = openFrom(opener, "fidm_singlememberf7", singleInput(), "single");
        // All four active members are loaded at once, and Old, with status "A", is absent.
        assertEquals(List.of("Account", "BS", "Cash", "Bank"), numbers(view.getModel().getEntryEntity("treeentryentity"), "number"));
        FormRuntime.search(view, "searchap", "bank");
        // Searching "bank" moves the current row to index 3, Bank.
        assertEquals(3, view.getModel().getEntryCurrentRowIndex("treeentryentity"));
        FormRuntime.click(view, "btnok");
        assertTrue(((FormView) view).isClosed());
        // OK closes the picker, and the callback with action "single" stores the chosen member's
        // number in picked.
        assertEquals("Bank", opener.getModel().getValue("picked"));
    }

    @Test
    void budgetMemberF7OpensThePickerAndFillsTheField() {
        Store.seedJson("{\"epm_model\": [{\"id\": 6, \"number\": \"EB01\", \"shownumber\": \"EB01\", \"name\": \"Budget\"}],"
                + "\"fidm_model\": [{\"id\": 6, \"number\": \"EB01\", \"name\": \"Budget\", \"modeltype\": \"2\", \"status\": \"1\", \"model\": 6}],"
                + "\"epm_dimension\": [{\"id\": 46, \"model\": 6, \"number\": \"Entity\", \"name\": \"组织\", \"shortnumber\": \"ET\", \"membermodel\": \"epm_entitymembertree\", \"dseq\": 1}],"
                + "\"epm_entitymembertree\": ["
                + " {\"id\": 661, \"model\": 6, \"dimension\": 46, \"number\": \"Entity\", \"name\": \"组织\", \"longnumber\": \"Entity\", \"level\": 1, \"dseq\": 1, \"status\": \"C\"},"
                + " {\"id\": 662, \"model\": 6, \"dimension\": 46, \"number\": \"E1\", \"name\": \"Org 1\", \"parent\": 661, \"longnumber\": \"Entity!E1\", \"level\": 2, \"dseq\": 1, \"status\": \"C\"}]}");
        // The editor's dimVos names the ET field for budget dimension 46 and its member entity
        // epm_entitymembertree.
        IFormView editor = Forms.open("far_default_dim_edit", "model", 6L, "dataset", "",
                "dimVos", "[{\"dimId\": 46, \"number\": \"ET\", \"name\": \"组织\", \"entityName\": \"epm_entitymembertree\"}]");
        // Clicking the ET field shows the single member picker for that dimension.
        FormRuntime.click(editor, "ET");
        IFormView picker = behindLicence();
        assertEquals("fidm_singlememberf7", picker.getFormShowParameter().getFormId());
        FormRuntime.search(picker, "searchap", "E1");
        FormRuntime.click(picker, "btnok");
        // The picked member reaches the editor's ET field as a row whose number is E1.
        assertEquals("E1", ((DynamicObject) editor.getModel().getValue("ET")).getString("number"));
    }

    @Test
    void searchWithoutHitShowsMessage() {
        IFormView view = openSingle();
        FormRuntime.search(view, "searchap", "zzz");
        assertTrue(FormRuntime.lines().contains("[fidm_singlememberf7] tip: 暂无相关数据。"));
    }

    @Test
    void pickSeveralMembers() {
        IFormView opener = openOpener();
        // Shows the multiple picker from the opener's plugin for model 2 and dimension number
        // Account, with the same true flag as in afterCreateNewData.
        FormRuntime.act(opener, () -> MutipleMemberF7Helper.showMultiF7((AbstractFormPlugin) ((FormView) opener).plugIns().get(0), 2L, "Account", true));
        IFormView view = behindLicence();
        // Selecting Cash and adding it puts Cash first; add-all then appends Account, BS and Bank
        // without adding Cash twice, and Old is never offered.
        FormRuntime.treeNodeClick(view, "membertreeap", "1003");
        FormRuntime.click(view, "addoneb");
        FormRuntime.click(view, "addallb");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(List.of("Cash", "Account", "BS", "Bank"), numbers(rows, "mnum"));
        EntryGrid grid = view.getControl("entryentity");
        // Rows 1 and 2 are Account and BS, and deloneb removes both selected rows.
        FormRuntime.act(view, () -> grid.selectRows(new int[] {1, 2}));
        FormRuntime.click(view, "deloneb");
        assertEquals(List.of("Cash", "Bank"), numbers(rows, "mnum"));
        FormRuntime.click(view, "btnok");
        // The opener's account_f7 field receives the member names, joined by a comma, in row
        // order.
        assertEquals("现金,银行存款", opener.getModel().getValue("account_f7"));
    }

    @Test
    void addOneNeedsASelectedMember() {
        IFormView view = openMultiple();
        // With no tree node selected, the add button prints a prompt and adds nothing.
        FormRuntime.click(view, "addoneb");
        assertTrue(FormRuntime.lines().contains("[fidm_mutilmemberf7] tip: 请先选择需要操作的成员。"));
    }

    @Test
    void rangesExpandToMembers() {
        ModelStrategyEx strategy = new ModelStrategyEx(2L);
        DimensionInfo account = strategy.getDim().getDimList().get(1);
        DimMemberInfo bs = new DimMemberInfo();
        bs.setId(1002L);
        bs.setName("资产负债");
        // RangeEnum.VALUE_50 on BS expands to BS itself followed by Cash and Bank below it.
        bs.setRange(RangeEnum.VALUE_50.getValue());
        DimMemberInfo root = new DimMemberInfo();
        root.setId(1001L);
        root.setName("科目");
        // RangeEnum.VALUE_60 on the root gives Old, Cash and Bank, exactly the rows marked isleaf,
        // so BS and the root are left out while Old, despite status "A", is kept.
        root.setRange(RangeEnum.VALUE_60.getValue());
        List<DimMemberRange> ranges = strategy.getDimMember().getMemberRanges(account, List.of(bs, root));
        assertEquals(List.of("BS", "Cash", "Bank"), ranges.get(0).getMemberInfos().stream().map(DimMemberInfo::getNumber).collect(Collectors.toList()));
        assertEquals(List.of("Old", "Cash", "Bank"), ranges.get(1).getMemberInfos().stream().map(DimMemberInfo::getNumber).collect(Collectors.toList()));
        // The range name is the member name followed by a bracketed suffix that describes the
        // range.
        assertEquals("资产负债(成员及所有下级)", strategy.getDimMember().getRangeName(bs));
    }
}
