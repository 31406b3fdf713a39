/*
 * Reorders and renumbers tree members held in the "treeentryentity" entry. Members are grouped
 * under their parent id into sets sorted by dseq, so duplicate sibling dseq values can be
 * renumbered and saved. A flat list of maps is laid into entry rows in depth-first order, with
 * siblings ranked by their kseq text. The row indices of a row's ancestors are found by following
 * the pid and id columns, and a fixed list of change-type values backs a membership check.
 */
package kd.epm.far.formplugin.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.common.common.enums.OrgBizChangeTypeEnum;

public class TreeEntryEntityUtil {
    public static final String            treeentryentity = "treeentryentity";
    public static final String NAME = "name";
    /**
     * Values of OrgBizChangeTypeEnum that isContainsNumber tests against; Arrays.asList makes this
     * list fixed-size.
     */
    public static   List<String>     noIntroduceInvType     	= Arrays.asList(OrgBizChangeTypeEnum.unchangedControlIncre.getValue(),
                                                                    OrgBizChangeTypeEnum.unchangedControlBuy.getValue(),
                                                                    OrgBizChangeTypeEnum.unchangedControlManage.getValue(),
                                                                    OrgBizChangeTypeEnum.unchangedControlDecre.getValue(),
                                                                    OrgBizChangeTypeEnum.unchangedControlChange.getValue(),
                                                                    OrgBizChangeTypeEnum.sameControlParentDisposal.getValue(),
                                                                    OrgBizChangeTypeEnum.sameControlParentNewlyAdded.getValue());

    /**
     * Sibling groups come from fillParentMapChild. Within each group only the first member with a
     * given dseq keeps it, and each later duplicate gets the next number above the group's largest
     * dseq. All changed members are then saved in one call.
     */
    public static void updateMemeberForSeq(DynamicObjectCollection memberColls) {
        Map<Long, TreeSet<DynamicObject>> searchChild =  fillParentMapChild(memberColls);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for(TreeSet<DynamicObject> treeSet : searchChild.values()){
            List<Long> seqs = new ArrayList<>();
            // Each set was created holding one member, so last() does not throw here and yields
            // the largest dseq of the group.
            long dseqMax = treeSet.last().getLong("dseq");
            for(DynamicObject dy : treeSet){
                long dseq = dy.getLong("dseq");
                if(seqs.contains(dseq)){
                    // Example: siblings with dseq 1, 2, 2, 3 start with dseqMax 3; the second 2
                    // becomes 4, and a further duplicate would become 5.
                    dy.set("dseq", ++dseqMax);
                    dynamicObjects.add(dy);
                    continue;
                }
                seqs.add(dseq);
            }
        }

        // 持久化重新编号的 dseq
        if(dynamicObjects.size() > 0){
            // Nothing is saved when no duplicate was found.
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
    }


    /**
     * Orders members by ascending dseq. Equal dseq values yield 2 instead of 0, so a TreeSet built
     * on it keeps every member that shares a dseq rather than dropping all but one.
     */
    public static Comparator getMembDseqComparator() {
        Comparator comparator = new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                int dseq = o1.getInt("dseq") - o2.getInt("dseq");
                if (dseq > 0) {
                    return 1;
                } else if (dseq < 0) {
                    return -1;
                } else {
                    return 2;
                }
            }
        };
        return comparator;
    }



    /**
     * Groups members by parent id into sets sorted by dseq; a null or empty collection yields an
     * empty map.
     */
    public static Map<Long, TreeSet<DynamicObject>> fillParentMapChild(DynamicObjectCollection memberColls) {
        Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();
        if (memberColls != null && memberColls.size() > 0) {
            String parentKey = "parent";
            // The type of the last member's "parent" value decides the key for all members: a Long
            // is read directly, and anything else is read through "parent.id".
            if (!(memberColls.get(memberColls.size() - 1).get("parent") instanceof Long)) {
                parentKey = "parent.id";
            }
            Comparator<DynamicObject> comparator = getMembDseqComparator();
            for (int i = 0; i < memberColls.size(); i++) {
                DynamicObject memberObject = memberColls.get(i);
                long  parent = memberObject.getLong(parentKey);
                memberObject.getInt("dseq");

                TreeSet<DynamicObject> treeSet = searchChild.get(parent);
                if (null != treeSet) {
                    treeSet.add(memberObject);

                } else {
                    TreeSet<DynamicObject> children = new TreeSet<>(comparator);
                    children.add(memberObject);
                    searchChild.put(parent, children);
                }
            }
        }
        return searchChild;
    }

    /**
     * 新节点按照用户定义的顺序插入
     * */
    public static void fillTreeEntryEntityUserSeq(final IDataModel model, List<Map<String,Object>> memberColls,
                                        List<String> propertyList) {
        // Rows are created for every member first. The member whose parent is 0 goes to row 0, and
        // the rest are grouped by parent with kseq as the sibling key; expandNextLevel then fills
        // rows 1 onward depth-first. If more than one member has parent 0, the last one wins.
        Map<String, Object> root = null;
        // 期望是有序的 LinkedHashMap
        Map<Long, TreeMap<Integer, Map<String,Object>>> searchChild = new LinkedHashMap<>(16);
        if (memberColls != null && memberColls.size() > 0) {
            // One row per member, including the root, so the depth-first fill finds a row for each
            // index it reaches.
            model.batchCreateNewEntryRow(treeentryentity, memberColls.size());
            for (Map<String, Object> dd : memberColls) {
                Object data = dd.get("parent");
                // parent may arrive as Integer or Long, and both are widened to long so they land
                // on the same map key; any other type makes the cast throw.
                long parent =  (data instanceof Integer)? (int)data : (long)data;
                // 用户定义的 层次 顺序
                int dseq =  Integer.parseInt((String)dd.get("kseq"));
                if (parent == 0) {
                    root = dd;
                    continue;
                }
                if (searchChild.containsKey(parent)) {
                    Map<Integer, Map<String, Object>> treeMap = searchChild.get(parent);
                    // A clashing kseq is moved up to the next free key so that both siblings get a slot.
                    while(treeMap.containsKey(dseq)){
                        // Example under one parent: kseq 2, 1, 1 in that order get keys 2, 1, then
                        // 3, so the rows come out as the second, first and third member.
                        dseq++;
                    }
                    treeMap.put(dseq, dd);
                } else {
                    TreeMap<Integer, Map<String, Object>> children = new TreeMap<>();
                    children.put(dseq, dd);
                    searchChild.put(parent, children);
                }
            }
        }

        // root 固定在 index0
        DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
        // 属性List<String> propertyList
        for (int k = 0; k < propertyList.size(); k++) {
            String property = propertyList.get(k);
            if (root != null) {
                rowObj.set(property, root.get(property));
            }
        }
        // 根节点的 parent 定义成0
        // 树形的层次关系是靠 pid 和 id 确认的
        rowObj.set("pid", 0);
        // With no root, row 0 keeps only pid 0 and no further rows are filled.
        if (root != null) {
            expandNextLevel(model, propertyList,0, root, searchChild);
        }
    }


    /**
     * Writes each child of parent into the next row, sets its pid to the parent's id, and recurses
     * before moving to the next sibling, so rows follow preorder. It returns the last row written
     * so the caller continues after the whole subtree. Example: root at row 0 with children A and
     * B, where A has child C, gives A row 1, C row 2, B row 3.
     */
    private static int expandNextLevel(final IDataModel model, List<String> propertyList,
                                       int row, Map<String, Object> parent, Map<Long, TreeMap<Integer, Map<String, Object>>> searchChild) {

        // Children are found by the parent's "id" value, which must equal a Long key built from
        // the children's "parent" values.
        if (searchChild.containsKey(parent.get("id"))) {
            TreeMap<Integer, Map<String, Object>> childrenMap = searchChild.get(parent.get("id"));
            Collection<Map<String, Object>> children = childrenMap.values();
            for (Map<String, Object> child : children) {
                row++;
                DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
                // 属性List<String> propertyList
                for (int k = 0; k < propertyList.size(); k++) {
                    String property = propertyList.get(k);
                    rowObj.set(property, child.get(property));
                }
                rowObj.set("pid", parent.get("id"));
                row = expandNextLevel(model, propertyList, row, child, searchChild);
            }
        }

        return row;
    }

    /**
     * Returns the row indices of all ancestors of row, found by following each pid to the row
     * whose id matches, sorted ascending. The row itself is not included, and -1 yields an empty
     * array.
     */
    public static int[] focus(final IDataModel model, int row) {
        if (row == -1) {
            return new int[]{};
        }
        List<Integer> pids = new ArrayList<>();
        DynamicObjectCollection objs = model.getEntryEntity(treeentryentity);
        List<String> ids = new ArrayList<>(10);
        for (int i = 0; i < objs.size(); i++) {
            ids.add(objs.get(i).getString("id"));
        }
        DynamicObject oo = objs.get(row);
        String pid = oo.getString("pid");
        // A chain ends at an empty pid or at a pid that matches no row's id in the entry.
        while (StringUtils.isNotEmpty(pid)) {
            int i = -1;
            if (ids.contains(pid)) {
                i = ids.indexOf(pid);
                pids.add(i);
            }
            if (i != -1) {
                pid = objs.get(i).getString("pid");
            } else {
                pid = "";
            }
        }
        // Sorting returns the ancestors in ascending row order instead of the nearest-parent-first
        // order in which they were found.
        Collections.sort(pids);
        int[] exids = new int[pids.size()];
        for (int i = 0; i < exids.length; i++) {
            exids[i] = pids.get(i);
        }
        return exids;
    }

    /**
     * True only when number equals one of the values in noIntroduceInvType.
     */
    public static boolean isContainsNumber(String number) {
        return noIntroduceInvType.contains(number);
    }
}
