/*
 * Runs a multi-select picker for the members of one dimension of a model. On new data it reads the
 * input DTO, fills the dimension combo, loads the members of that model and dimension whose status
 * is not "A", and shows them as a tree under a synthetic root with id "0". The flattened member
 * list is stored as JSON in the page cache. The add buttons read it back to copy members into the
 * entry grid, skipping ids already present. The delete buttons remove rows, and OK hands the entry
 * rows to the parent form and closes.
 */
package kd.epm.far.formplugin.common.f7;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.f7.dto.FIDMF7MutipleInput;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.util.FormUtils;

/**
 * 成员多选主数据维度f7插件
 *
 */
public class MutipleMemberF7Plugin extends AbstractBaseDMFormPlugin {

    private static final String CTL_DIMENSIONCOMBO = "dimensioncombo";
    private static final String CTL_MEMBER_TREEAP = "membertreeap";
    private static final String BTNOK = "btnok";

    private static final String CTL_ADDONEB = "addoneb";
    private static final String CTL_ADDALLB = "addallb";
    private static final String CTL_DELONEB = "deloneb";
    private static final String CTL_DELALLB = "delallb";

    /**
     * Field keys of the entry grid rows; move2right writes all five, and its duplicate check reads
     * mid back from existing rows.
     */
    protected static final String entryentity = "entryentity";
    protected static final String mnum = "mnum";
    protected static final String mname = "mname";
    protected static final String mid = "mid";
    protected static final String filltypevalue = "filltypevalue";
    protected static final String pid = "pid";
    /**
     * Only id, number, name, parent.id, storagetype, level and dseq are read afterwards by
     * getMemberList; the other columns are loaded but not copied into the cached maps.
     */
    private String selectFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,copyfrom,longnumber,createtime,creator.name as creator ,description,model,dimension ";
    /**
     * Page cache key that buildDimEntryTree writes once per data creation and getMemberListCache
     * reads on every add click.
     */
    private String KEY_MEMBERLIST = "KEY_MEMBERLIST";
    /**
     * Reads the picker's input DTO (model id, dimension id, member entity name, dseq) from the
     * view through DisclosureFormHelper.
     */
    private FIDMF7MutipleInput getFormInputParam() {
        FIDMF7MutipleInput input = (FIDMF7MutipleInput) DisclosureFormHelper.getFormInputParam(getView(), FIDMF7MutipleInput.class, true);
        return input;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All five buttons share one listener; click dispatches on the control key.
        this.addClickListeners(BTNOK, CTL_ADDALLB, CTL_ADDONEB, CTL_DELALLB, CTL_DELONEB);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FIDMF7MutipleInput input = getFormInputParam();
        // The combo is filled before the tree is built, and both use the same input DTO.
        this.setDimensionCombo(input);
        this.buildDimEntryTree(input);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        TreeView tree = this.getControl(CTL_MEMBER_TREEAP);
        switch (key) {
            case CTL_ADDONEB:
                // Picking only the synthetic root adds no rows unless a member's id is "0",
                // because move2right keeps only cached members whose id is in this list.
                List<String> ids = tree.getTreeState().getSelectedNodeId();
                if (ids != null && ids.size() != 0) {
                    move2right(ids);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的成员。", "MutipleMemberF7Plugin_1", "epm-far-formplugin", new Object[0]));
                }
                return;
            case CTL_ADDALLB:
                // Passing null skips the id filter, so every cached member becomes a candidate.
                move2right(null);
                return;
            case CTL_DELONEB:
                EntryGrid eg = getControl(entryentity);
                int[] rows = eg.getEntryState().getSelectedRows();
                // An empty selection shows a tip and leaves the grid unchanged.
                if (rows.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MutipleMemberF7Plugin_2", "epm-far-formplugin", new Object[0]));
                    return;
                }
                this.getModel().deleteEntryRows(entryentity, rows);
                return;
            case CTL_DELALLB:
                // Clears every row, whether or not any row is selected.
                this.getModel().deleteEntryData(entryentity);
                return;
            case BTNOK:
                this.exitAndReturn();
                return;
            default:
                return;
        }
    }

    /**
     * Restricts the member query to the input's model and dimension and drops rows whose status
     * equals "A".
     */
    private QFilter getOwnerFilters(FIDMF7MutipleInput input) {
        QFilter dimFilter = new QFilter("model", "=", input.getModelId());
        dimFilter.and("dimension", "=", input.getDimId());
        dimFilter.and("status", "!=", "A");
        return dimFilter;
    }

    private void setDimensionCombo(FIDMF7MutipleInput input) {
        ComboEdit dimensioncombo = this.getView().getControl(CTL_DIMENSIONCOMBO);
        // Each array holds the dimension name, its dseq as text and its entity name; the fourth
        // slot stays null.
        List<String[]> dimensionlist = this.getDimensionComData(input.getModelId());
        FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
        // Presets the combo to the dseq passed in by the caller.
        this.getModel().setValue(CTL_DIMENSIONCOMBO, input.getDseq());
    }

    private List<String[]> getDimensionComData(Long modelId) {
        // An empty or null dimension list yields an empty list, which leaves the combo with no
        // entries.
        List<DimensionInfo> allDims = (new ModelStrategyEx(modelId)).getDim().getDimList();
        List<String[]> listDimension = new ArrayList();
        if (allDims != null && allDims.size() > 0) {
            for (DimensionInfo task : allDims) {
                String[] dimensionMap = new String[4];
                dimensionMap[0] = task.getName();
                dimensionMap[1] = String.valueOf(task.getDseq());
                dimensionMap[2] = task.getEntityName();
                listDimension.add(dimensionMap);
            }
        }
        return listDimension;
    }

    private void buildDimEntryTree(FIDMF7MutipleInput input){
        QFilter dimFilter = getOwnerFilters(input);
        DynamicObjectCollection members = this.getMember(input.getEntityName(), dimFilter.toArray(), selectFields);
        TreeView tree = this.getControl(CTL_MEMBER_TREEAP);
        // Removes earlier nodes so that a rebuild does not duplicate the tree.
        tree.deleteAllNodes();
        List<Map<String, String>> memberList = this.getMemberList(members);
        // Written before the tree is drawn; the add buttons depend on this cache rather than on
        // the tree nodes.
        setMemberListCache(memberList);
        TreeNode rootNode = new TreeNode();
        rootNode.setId("0");
        rootNode.setText(ResManager.loadKDString("全部成员", "MutipleMemberF7Plugin_0", "epm-far-formplugin", new Object[0]));
        // Members arrive sorted by level then dseq, so the first one is on the top loaded level;
        // its parent id (or "0" when it has none) is passed as the head id to
        // BCMTreeUtils.setEntryNode. With no members the head id is "0".
        String headId = memberList.isEmpty() ? "0" : memberList.get(0).get("parentid");
        BCMTreeUtils.setEntryNode(rootNode, memberList, headId);
        if (rootNode == null) {
            rootNode = new TreeNode();
            rootNode.setId("0");
            rootNode.setText(ResManager.loadKDString("全部成员", "MutipleMemberF7Plugin_0", "epm-far-formplugin", new Object[0]));
        }

        tree.addNode(rootNode);
        // Expands the whole tree from the root after it is attached.
        BCMTreeUtils.spreadAllNode(rootNode);
    }

    /**
     * Turns each loaded member into a map of strings. "name" joins number and name with two line
     * breaks, for example "A01" and "Cash" give "A01\n\nCash". "realname" keeps the plain name
     * that move2right writes to the grid.
     */
    protected List<Map<String, String>> getMemberList(DynamicObjectCollection members){
        List<Map<String, String>> memberList = new ArrayList<>(members.size());
        if (members != null && !members.isEmpty()) {
            for (DynamicObject doc : members) {
                Map<String, String> memberMap = new HashMap(10);
                memberMap.put("id", doc.getString("id"));
                memberMap.put("number", doc.getString("number"));
                memberMap.put("realname", doc.getString("name"));
                memberMap.put("name", doc.getString("number") + "\n\n" + doc.getString("name"));
                // Members without a parent get "0", the id of the synthetic root node.
                memberMap.put("parentid", StringUtils.isEmpty(doc.getString("parent.id")) ? "0" : doc.getString("parent.id"));
                memberMap.put("storagetype", doc.getString("storagetype"));
                memberMap.put("level", doc.getString("level"));
                memberMap.put("dseq", doc.getString("dseq"));
                memberList.add(memberMap);
            }
        }
        return memberList;
    }

    /**
     * Returns an empty list when nothing is cached; otherwise the JSON is read back as a plain
     * List of maps.
     */
    private List getMemberListCache() {
        List<Map<String, String>> memberList = new ArrayList(100);
        if (getPageCache().get(KEY_MEMBERLIST)==null) {
            return memberList;
        } else {
            memberList = SerializationUtils.fromJsonString(getPageCache().get(KEY_MEMBERLIST), List.class);
            return memberList;
        }
    }

    private void setMemberListCache(List<Map<String, String>> memberList) {
        getPageCache().put(KEY_MEMBERLIST, SerializationUtils.toJsonString(memberList));
    }

    private DynamicObjectCollection getMember(String menberentityid, QFilter[] filters, String selectMemberFields) {
        // Sorting by level and then dseq fixes both the tree's head id and the order in which "add
        // all" appends rows.
        DynamicObject[] dys = BusinessDataServiceHelper.load(menberentityid, selectMemberFields, filters, "level,dseq");
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(Arrays.asList(dys));
        return dynamicObjects;
    }

    /**
     * Appends cached members to the entry grid. A null or empty id list means all cached members;
     * otherwise only those with matching ids are used. Members whose id already sits in a row's
     * mid are skipped, so repeated clicks never duplicate rows.
     */
    protected void move2right(List<String> memberIds) {
        IDataModel model = this.getModel();
        List<Map<String, String>> memberlist = this.getMemberListCache();
        if (memberIds != null && memberIds.size() > 0) {
            // The filter keeps the cache order (level, dseq), not the order in which nodes were
            // selected.
            memberlist = memberlist.stream().filter((m) -> {
                return memberIds.contains(m.get("id"));
            }).collect(Collectors.toList());
        }

        if (memberlist.size() != 0) {
            List<Map<String, String>> newMembers = new ArrayList(100);
            DynamicObjectCollection hasSelectdoc = model.getEntryEntity(entryentity);

            for (Map<String, String> member : memberlist) {
                boolean isExist = false;

                for (DynamicObject dt : hasSelectdoc) {
                    // Both sides are compared as strings: the cached id against the row's mid
                    // value.
                    if (member.get("id").equals(dt.getString(mid))) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    newMembers.add(member);
                }
            }

            if (newMembers.size() != 0) {
                int index = 0;
                int size = 0;
                // Creates all new rows in one call; the returned row indexes line up one-to-one
                // with newMembers.
                int[] rows = model.batchCreateNewEntryRow(entryentity, newMembers.size());

                for (Map<String, String> mem : newMembers) {
                    String realName = mem.get("realname");
                    model.setValue(mid, mem.get("id"), rows[index]);
                    model.setValue(mnum, mem.get("number"), rows[index]);
                    model.setValue(mname, realName, rows[index]);
                    model.setValue(pid, mem.get("parentid"), rows[index]);
                    // index is advanced only here, after every field of the current row has been
                    // set.
                    model.setValue(filltypevalue, RangeEnum.VALUE_10.getValue(), rows[index++]);
                }

                for(int i = 1; i <= size; ++i) {
                    model.deleteEntryRow(entryentity, rows[rows.length - i]);
                }

            }
        }
    }

    protected void exitAndReturn() {
        // Returns the full entry collection, including an empty one; the parent gets it both as
        // return data and through returnDataToParent before the view closes.
        DynamicObjectCollection selectedRow = getModel().getEntryEntity(entryentity);
        if (selectedRow == null) {
            this.getView().close();
        } else {
            this.getView().setReturnData(selectedRow);
            this.getView().returnDataToParent(selectedRow);
            this.getView().close();
        }
    }

}
