/*
 * Exercises the dataset list form fidm_dataset_list opened with dmmodelid 10: browsing by the
 * far_datasetcategory tree, category maintenance, and toolbar actions on fidm_dataset rows. SEED
 * describes two models over consolidation model 2, a small category tree, four datasets and one
 * module repository row, and the editor and import/export tests also start from it. openList is
 * their entry point as well. rowIds reads what the list control currently shows, so each action is
 * checked by the ids left on screen.
 */
package kd.epm.far.formplugin.common.dataset;

import static kd.bos.standin.Forms.behindLicence;
import static kd.bos.standin.Forms.open;
import static kd.bos.standin.Forms.printed;
import static kd.bos.standin.Forms.reseed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.standin.FormRuntime;
import kd.bos.standin.Store;

/** The dataset list, its categories and dataset actions, begun behind the licence check. */
class DatasetListJobsTest {

    /**
     * DS1 (200) is enabled and in category 101, and DS2 (201) is disabled but referenced by module
     * M1. DS3 (202) is disabled and sits in root 100, and DS4 (203) belongs to model 11 with
     * category 0. Category longnumbers join numbers from the root with '!', and sequence orders
     * siblings under one parent.
     */
    static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Administrator\"}],"
            + "\"bcm_model\": [{\"id\": 2, \"number\": \"CM01\", \"shownumber\": \"CM01\", \"name\": \"Consolidation\"}],"
            + "\"fidm_model\": [{\"id\": 10, \"number\": \"DM01\", \"name\": \"Model\", \"apptype\": \"1\", \"status\": \"1\", \"modeltype\": \"1\", \"model\": 2},"
            + " {\"id\": 11, \"number\": \"DM02\", \"name\": \"Other\", \"apptype\": \"1\", \"status\": \"1\", \"modeltype\": \"1\", \"model\": 2}],"
            + "\"bcm_modelperm\": [{\"id\": 20, \"fidmmodel\": 10, \"app\": \"fidm\", \"username\": \"Administrator\", \"modelpermentry\": [{\"eusers\": 1}]}],"
            + "\"far_usermemory\": [{\"id\": 30, \"modifier\": 1, \"modelid\": 10, \"appsign\": \"11\"}],"
            + "\"far_datasetcategory\": ["
            + " {\"id\": 100, \"number\": \"root\", \"longnumber\": \"root\", \"name\": \"Root\", \"model\": 10, \"sequence\": 0},"
            + " {\"id\": 101, \"number\": \"A\", \"longnumber\": \"root!A\", \"name\": \"Cat A\", \"parent\": 100, \"model\": 10, \"sequence\": 1},"
            + " {\"id\": 102, \"number\": \"B\", \"longnumber\": \"root!B\", \"name\": \"Cat B\", \"parent\": 100, \"model\": 10, \"sequence\": 2},"
            + " {\"id\": 103, \"number\": \"A1\", \"longnumber\": \"root!A!A1\", \"name\": \"Cat A1\", \"parent\": 101, \"model\": 10, \"sequence\": 1}],"
            + "\"fidm_dataset\": ["
            + " {\"id\": 200, \"number\": \"DS1\", \"name\": \"Enabled\", \"type\": \"1\", \"status\": \"1\", \"scope\": \"1\", \"discmodel\": 10, \"category\": 101, \"currentstyle\": \"2\"},"
            + " {\"id\": 201, \"number\": \"DS2\", \"name\": \"Used\", \"type\": \"2\", \"status\": \"0\", \"scope\": \"1\", \"discmodel\": 10, \"category\": 101, \"currentstyle\": \"1\"},"
            + " {\"id\": 202, \"number\": \"DS3\", \"name\": \"Free\", \"type\": \"2\", \"status\": \"0\", \"scope\": \"1\", \"discmodel\": 10, \"category\": 100, \"currentstyle\": \"1\"},"
            + " {\"id\": 203, \"number\": \"DS4\", \"name\": \"Other model\", \"type\": \"1\", \"status\": \"1\", \"scope\": \"1\", \"discmodel\": 11, \"category\": 0}],"
            + "\"fidm_dataset_single\": ["
            + " {\"id\": 300, \"dataset\": 200, \"datasrctype\": \"1\", \"datasrcid\": 2, \"expression\": \"Entity.E1,Account.A1\", \"value\": \"FMONEY\", \"defvalue\": \"0\"},"
            + " {\"id\": 301, \"dataset\": 201, \"datasrctype\": \"1\", \"datasrcid\": 2, \"expression\": \"Entity.E1\", \"value\": \"FMONEY\"},"
            + " {\"id\": 302, \"dataset\": 202, \"datasrctype\": \"1\", \"datasrcid\": 2, \"expression\": \"Entity.E1\", \"value\": \"FMONEY\"}],"
            + "\"fidm_modulecatalog\": [{\"id\": 500, \"number\": \"MC\", \"name\": \"Catalog\"}],"
            + "\"fidm_modulerepository\": [{\"id\": 400, \"number\": \"M1\", \"name\": \"Chart\", \"datasetid\": 201, \"catalog\": 500}]"
            + "}";

    @BeforeEach
    void seed() {
        reseed(SEED);
    }

    /**
     * Passing dmmodelid "10" opens the list on model DM01 with the SEED categories and datasets.
     */
    static IFormView openList() {
        Map<String, Object> params = new HashMap<>();
        params.put("dmmodelid", "10");
        return open("fidm_dataset_list", params);
    }

    /**
     * Sorted ids of the rows now in billlistap, so assertions do not depend on the list's own
     * order; an empty list gives an empty List.
     */
    private static List<Long> rowIds(IFormView list) {
        BillList billList = list.getControl("billlistap");
        return billList.getRows().stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void licenceRefusesTheOpen() {
        // Unlike openList, this calls FormRuntime.open with no dmmodelid and expects the open to
        // be cancelled with no view returned.
        assertNull(FormRuntime.open("fidm_dataset_list", new HashMap<>()));
        assertTrue(printed("[fidm_dataset_list] cancel: "));
    }

    @Test
    void browsesByCategoryAndMakesTheRootOfANewModel() {
        IFormView list = openList();
        assertEquals(List.of(202L), rowIds(list));
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        assertEquals(List.of(200L, 201L), rowIds(list));

        FormRuntime.setValue(list, "dmmodel", 11L, -1);
        assertTrue(Store.rows("far_datasetcategory").stream()
                .anyMatch(c -> "root".equals(c.getString("number")) && c.getLong("model.id") == 11L));
        assertEquals(List.of(203L), rowIds(list));
    }

    @Test
    void addsRenamesMovesAndDeletesCategories() {
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.click(list, "category_addnew");
        IFormView edit = FormRuntime.current();
        assertEquals("far_datasetcategory", edit.getFormShowParameter().getFormId());
        FormRuntime.setValue(edit, "number", "A2", -1);
        FormRuntime.setValue(edit, "name", "Cat A2", -1);
        FormRuntime.invokeOperation(edit, "save");
        DynamicObject added = Store.rows("far_datasetcategory").stream()
                .filter(c -> "A2".equals(c.getString("number"))).findFirst().get();
        assertEquals(101L, added.getLong("parent.id"));
        assertEquals(2, added.getInt("sequence"));
        assertEquals("root!A!A2", added.getString("longnumber"));

        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.click(list, "category_modify");
        IFormView modify = FormRuntime.current();
        FormRuntime.setValue(modify, "name", "Renamed", -1);
        FormRuntime.invokeOperation(modify, "save");
        assertEquals("Renamed", Store.find("far_datasetcategory", 101L).getString("name"));

        FormRuntime.click(list, "category_down");
        assertEquals(2, Store.find("far_datasetcategory", 101L).getInt("sequence"));
        assertEquals(1, Store.find("far_datasetcategory", 102L).getInt("sequence"));
        FormRuntime.click(list, "category_down");
        assertTrue(printed("该分类已是当前父节点的最底层，不能下移。"));

        FormRuntime.click(list, "category_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("far_datasetcategory", 101L));
        assertNull(Store.find("far_datasetcategory", 103L));
        assertNull(Store.find("far_datasetcategory", added.getLong("id")));
        assertNotNull(Store.find("far_datasetcategory", 102L));
    }

    @Test
    void deletingACategoryKeepsASiblingWhoseLongNumberStartsWithIt() {
        Store.seedJson("{\"far_datasetcategory\": [{\"id\": 104, \"number\": \"AB\", \"longnumber\": \"root!AB\", \"name\": \"Cat AB\","
                + " \"parent\": 100, \"model\": 10, \"sequence\": 3}]}");
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.click(list, "category_delete");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertNull(Store.find("far_datasetcategory", 101L));
        assertNull(Store.find("far_datasetcategory", 103L));
        assertNotNull(Store.find("far_datasetcategory", 104L));
    }

    @Test
    void refusesADuplicateOrMalformedCategoryNumberAndTouchingTheRoot() {
        IFormView list = openList();
        FormRuntime.click(list, "category_delete");
        assertTrue(printed("根节点不允许删除。"));
        FormRuntime.click(list, "category_addnew");
        IFormView edit = FormRuntime.current();
        FormRuntime.setValue(edit, "number", "B", -1);
        FormRuntime.invokeOperation(edit, "save");
        assertTrue(printed("编码已存在。"));
        FormRuntime.setValue(edit, "number", "_x", -1);
        FormRuntime.invokeOperation(edit, "save");
        assertTrue(printed("编码只可包含半角数字"));
        assertEquals(4, Store.rows("far_datasetcategory").size());
    }

    @Test
    void enablesDisablesAndDeletesDatasetsWithReferenceChecks() {
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "btn_disable");
        assertEquals("0", Store.find("fidm_dataset", 200L).getString("status"));
        assertTrue(printed("禁用成功。"));
        FormRuntime.selectRows(list, "billlistap", 201L);
        FormRuntime.itemClick(list, "toolbarap", "btn_enable");
        assertEquals("1", Store.find("fidm_dataset", 201L).getString("status"));

        FormRuntime.selectRows(list, "billlistap", 201L);
        FormRuntime.itemClick(list, "toolbarap", "btn_disable");
        FormRuntime.selectRows(list, "billlistap", 200L, 201L);
        FormRuntime.itemClick(list, "toolbarap", "btn_del");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertTrue(printed("数据集”Used”被组件库引用，无法删除。"));
        assertTrue(printed("成功删除1条数据。"));
        assertNull(Store.find("fidm_dataset", 200L));
        assertNull(Store.find("fidm_dataset_single", 300L));
        assertNotNull(Store.find("fidm_dataset", 201L));
    }

    @Test
    void refusesToDeleteAnEnabledDataset() {
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "btn_del");
        FormRuntime.confirm(list, MessageBoxResult.Yes);
        assertTrue(printed("已启用,不可删除。"));
        assertNotNull(Store.find("fidm_dataset", 200L));
    }

    @Test
    void copyOpensTheGuidedEditorForAGuidedDataset() {
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "btn_copy");
        assertTrue(printed("show fidm_dataset_single_edit (Modal)"));
        kd.bos.form.FormShowParameter editor = FormRuntime.refused();
        assertEquals("fidm_dataset_single_edit", editor.getFormId());
        assertEquals(Boolean.TRUE, editor.getCustomParam("isCopy"));
        assertEquals("200", editor.getCustomParam("dataset_id"));
    }

    @Test
    void movesSelectedDatasetsToTheCategoryFoundBySearch() {
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.selectRows(list, "billlistap", 200L, 201L);
        FormRuntime.itemClick(list, "toolbarap", "btn_move");
        IFormView move = behindLicence();
        assertEquals("far_move_datasetcategory", move.getFormShowParameter().getFormId());
        FormRuntime.search(move, "searchap", "cat ");
        FormRuntime.click(move, "searchnext");
        FormRuntime.click(move, "confirm");
        assertEquals(103L, Store.find("fidm_dataset", 200L).getLong("category.id"));
        assertEquals(103L, Store.find("fidm_dataset", 201L).getLong("category.id"));
        assertEquals(List.of(), rowIds(list));
    }

    @Test
    void previewOpensOnlyForASourceModelTheUserMayUse() {
        IFormView list = openList();
        FormRuntime.treeNodeClick(list, "treeview_group", "101");
        FormRuntime.selectRows(list, "billlistap", 200L);
        FormRuntime.itemClick(list, "toolbarap", "btn_preview");
        assertTrue(printed("show fidm_dataset_preview (Modal)"));
        System.setProperty("far.allPerm", "false");
        try {
            FormRuntime.itemClick(list, "toolbarap", "btn_preview");
            assertTrue(printed("exception: 没有该数据集来源模型的权限，无法操作该数据集。"));
            Store.seedJson("{\"bcm_modelperm_manager\": [{\"id\": 40, \"model\": 2, \"user\": 1}]}");
            FormRuntime.reset();
            FormRuntime.itemClick(list, "toolbarap", "btn_preview");
            assertTrue(printed("show fidm_dataset_preview (Modal)"));
        } finally {
            // Cleared even when an assertion fails, so far.allPerm is unset again for every later
            // test.
            System.clearProperty("far.allPerm");
        }
    }
}
