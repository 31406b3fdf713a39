/*
 * Fills the "treeentryentity" entry from dimension members, either by rebuilding it whole or by
 * inserting a shared subtree under an existing row. Both paths build a DimensionTree from the
 * members, sort the top-level children by dseq, and create rows between beginInit and endInit.
 * They then walk the tree depth-first so that each node writes its row through copyDynValue.
 * copyDynValue maps each requested field from the node's member object, its shared object, or
 * per-thread caches keyed by the SHAREMEMBERPROPSHOW constants, then sets id, pid and the
 * group-node flag.
 */
package kd.epm.far.formplugin.common.util;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dimension.DimNodeType;
import kd.epm.far.business.bcm.dimension.DimensionNode;
import kd.epm.far.business.bcm.dimension.DimensionTree;
import kd.epm.far.business.bcm.dimension.StoredMemberFetch;
import kd.epm.far.common.common.cache.CacheKey;

public class TreeEntryNewUtil {


    public static final String ENTRY_ENTITY = "treeentryentity";
    /**
     * ThreadCache key suffixes, appended to CacheKey.PrefixString, for maps from "Entity!" plus a
     * long number to the change type, name or effective date shown for SHARE_V nodes.
     */
    public static final String SHAREMEMBERPROPSHOW_CHANGETYPE = "sharePop_cache_01";
    public static final String SHAREMEMBERPROPSHOW_NAME = "sharePop_cache_03";
    public static final String SHAREMEMBERPROPSHOW_BIZEFFDATE = "sharePop_cache_02";


    /**
     * Clears the entry and rebuilds it with one row per tree node, starting at row 0.
     */
    public static void newTreeEntry(IDataModel dataModel,
                                    DynamicObjectCollection dync,
                                    List<String> entryFields,
                                    StoredMemberFetch fetch) {
        // Any model that is not an AbstractFormDataModel makes this cast throw.
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        model.deleteEntryData(ENTRY_ENTITY);
        model.getDataEntity(true);


        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dync.toArray(new DynamicObject[0]), fetch);
        // The entry rows are already deleted at this point, so a null tree leaves the entry empty.
        if (tree == null) {
            //异常情况
            return;
        }
        // Long numbers are recomputed only when that column is requested.
        if (entryFields.contains("longnumber")) {
            DimensionNode.updateLongNumber(tree);
        }
        List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
        // Only the root's direct children are sorted here, by ascending dseq, which sets their row
        // order in the walk below.
        children.sort((o1, o2) -> o1.getData().getDseq() - o2.getData().getDseq());

        model.beginInit();
        // tree.count() rows are created, one per node including the root.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, tree.count());
        model.endInit();

        // The property set of the root's object type is used to read every node's object in
        // copyDynValue.
        DynamicObjectType type = tree.getData().getDyn().getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();
        // Each visited node writes the row given by its walk index, counted from 0.
        tree.dfsWithIdx((t, idx) -> {
            DimensionNode node = (DimensionNode) t.getData();
            DynamicObject rowObj = model.getEntryRowEntity(ENTRY_ENTITY, idx);
            copyDynValue(entryFields, properties, node, rowObj);
        }, 0);

    }


    /**
     * Inserts rows after pRow for the members in dync, re-rooted under a new node that carries pid
     * and storagetype. Nothing is inserted when that node gets no children.
     */
    public static void insertTreeEntry(IDataModel model,
                                       DynamicObjectCollection dync,
                                       List<String> entryFields,
                                       int pRow,
                                       long pid,
                                       String storagetype,
                                       StoredMemberFetch fetch,
                                       String menberentityid
    ) {
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dync.toArray(new DynamicObject[0]), fetch);
        if (tree == null) {
            //异常情况
            return;
        }
        DimensionNode rootStoredNode = tree.getData();
        DynamicObject rootStoredDyn = rootStoredNode.getDyn();

        List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
        children.sort((o1, o2) -> o1.getData().getDseq() - o2.getData().getDseq());

        // The new root reuses the stored root's object but takes pid as its id and storagetype as
        // its storage type; refChildrenOfDim then builds the children under it from the stored
        // tree and menberentityid.
        DimensionNode rootSharedNode = new DimensionNode(rootStoredDyn);
        rootSharedNode.setId(pid);
        rootSharedNode.setStorageType(storagetype);

        DimensionTree<String, DimensionNode> rootSharedTree = new DimensionTree<>(rootStoredDyn.getString("number"),
                rootSharedNode);

        DimensionNode.refChildrenOfDim(rootSharedTree, tree, 0, menberentityid);

        int count = rootSharedTree.count();
        // count includes the new root, so a count of 1 or less leaves no child rows to insert.
        if (count <= 1) {
            return;
        }
        model.getDataEntity(true);

        if (entryFields.contains("longnumber")) {
            // The parent row's long number seeds the new root, so the descendants' long numbers
            // are computed from it.
            DynamicObject pRowEntity = model.getEntryRowEntity(ENTRY_ENTITY, pRow);
            String longnumber = pRowEntity.getString("longnumber");
            rootSharedTree.getData().setLongNumber(longnumber);
            DimensionNode.updateLongNumber(rootSharedTree);
        }

        model.beginInit();
        // One row is inserted per node except the root, which stands for the existing row at pRow.
        // Example: pRow 4 and count 4 insert 3 rows, which are filled as rows 5, 6 and 7 below.
        model.batchInsertEntryRow(ENTRY_ENTITY, pRow, count - 1);
        model.endInit();

        DynamicObjectType type = rootStoredDyn.getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();

        BiConsumer consumer = (BiConsumer<DimensionTree, Integer>) (t, idx) -> {
            DimensionNode node = (DimensionNode) t.getData();
            DynamicObject rowObj = model.getEntryRowEntity(ENTRY_ENTITY, idx);
            copyDynValue(entryFields, properties, node, rowObj);
        };
        // The walk skips the root and starts writing at the row after pRow.
        pRow++;
        rootSharedTree.dfsWithoutRoot(consumer, pRow);

    }

    /**
     * Copies each field in entryFields from node onto rowObj, choosing the source per field, then
     * sets id, isgroupnode (true when the node is not a leaf) and pid from the node. Fields
     * without a special case are read from the node's object through properties, so each such
     * field must exist in that property set.
     */
    public static void copyDynValue(List<String> entryFields,
                                    DataEntityPropertyCollection properties,
                                    DimensionNode node,
                                    DynamicObject rowObj) {
        //值由于有可能是引用租里的共享成员，所以在这里复制
        DynamicObject dyn = node.getDyn();

        for (String field : entryFields) {
            if ("showdproperty".equals(field)) {
                StringBuilder sb = new StringBuilder();
                // Up to ten name/value pairs are read, and a pair is appended only when both parts
                // are non-empty; for example, dppaname1 "Region" with dpname1 "East" gives
                // "Region:East;".
                for (int i = 1; i <= 10; i++) {
                    String dpname = (String) properties.get("dpname" + i).getValueFast(dyn);
                    String dppaname = (String) properties.get("dppaname" + i).getValueFast(dyn);
                    if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
                        sb.append(dppaname)
                                .append(':').append(dpname)
                                .append(';');
                    }
                }
                rowObj.set(field, sb.toString());
            } else if ("cycle".equals(field)) {
                // The "cycle" field itself is not set; instead the two date-range columns are
                // filled from the properties ending in 1.
                rowObj.set("daterangefield_startdate", properties.get("daterangefield_startdate1").getValueFast(dyn));
                rowObj.set("daterangefield_enddate", properties.get("daterangefield_enddate1").getValueFast(dyn));
            } else if ("memberid".equals(field)) {
                rowObj.set(field, node.getMemberId());
            } else if ("storagetype".equals(field)) {
                rowObj.set(field, node.getStorageType());
            } else if ("aggoprt".equals(field)) {
                rowObj.set(field, node.getAggoprt());
            } else if ("name".equals(field) && dyn.getString("longnumber") != null &&
                    dyn.getString("longnumber").startsWith("Entity")) {

                // Only the "name" field of members whose long number starts with "Entity" reaches
                // here, and other members take the generic read at the end. A node type other than
                // these three leaves name unset.
                if (node.getNodeType() == DimNodeType.STORE) {
                    rowObj.set(field, properties.get(field).getValueFast(dyn));
                } else if (node.getNodeType() == DimNodeType.SHARE_E) {
                    DynamicObject shareDyn = node.getShareDyn();
                    rowObj.set(field, shareDyn.get(field));
                } else if (node.getNodeType() == DimNodeType.SHARE_V) {

                    // The cache key prefixes the node's long number with "Entity!". When no map or
                    // no entry is found, the member's own name is used.
                    String longNumber = "Entity!" + node.getLongNumber();
                    Map<String, String> mapName = (Map<String, String>) ThreadCache.get(CacheKey.PrefixString + SHAREMEMBERPROPSHOW_NAME);
                    if (mapName != null && mapName.get(longNumber) != null) {
                        rowObj.set(field, mapName.get(longNumber));
                    } else {
                        rowObj.set(field, node.getDyn().getString("name"));
                    }
                }
            } else if ("modifytime".equals(field)) {
                rowObj.set(field, node.getModifyTime());
            } else if ("modifier".equals(field)) {
                rowObj.set(field, node.getModifier());
            } else if ("longnumber".equals(field)) {
                rowObj.set(field, node.getLongNumber());
            } else if ("diffstatus".equals(field)) {
                rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
            } else if ("nodetype".equals(field)) {
                rowObj.set(field, node.getNodeType().getValue());
            } else if ("bizchangetype".equals(field) || "bizeffdate".equalsIgnoreCase(field)) {
                if (node.getNodeType() == DimNodeType.SHARE_E) {
                    if ("bizeffdate".equalsIgnoreCase(field)) {
                        // Shared-entity nodes read both values from the shared object, bizeffdate
                        // as its raw value and bizchangetype as a string.
                        rowObj.set(field, node.getShareDyn().get(field));
                    } else {
                        rowObj.set(field, node.getShareDyn().getString(field));
                    }
                } else if (node.getNodeType() == DimNodeType.SHARE_V) {
                    String longNumber = "Entity!" + node.getLongNumber();
                    Map<String, String> mapType = (Map<String, String>) ThreadCache.get(CacheKey.PrefixString + SHAREMEMBERPROPSHOW_CHANGETYPE);
                    Map<String, String> mapDate = (Map<String, String>) ThreadCache.get(CacheKey.PrefixString + SHAREMEMBERPROPSHOW_BIZEFFDATE);
                    if ("bizeffdate".equalsIgnoreCase(field) && mapDate != null && mapDate.get(longNumber) != null) {
                        // Cached dates are strings parsed by Timestamp.valueOf, which needs the
                        // yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws IllegalArgumentException
                        // otherwise.
                        rowObj.set(field, Timestamp.valueOf(mapDate.get(longNumber)));
                    } else {
                        // A missing cache entry falls back to the member's own property value, the
                        // same read used for stored nodes.
                        if ("bizchangetype".equals(field) && mapType != null && mapType.get(longNumber) != null) {
                            rowObj.set(field, mapType.get(longNumber));
                        } else {
                            rowObj.set(field, properties.get(field).getValueFast(dyn));
                        }
                    }
                } else {
                    rowObj.set(field, properties.get(field).getValueFast(dyn));
                }
            } else {
                rowObj.set(field, properties.get(field).getValueFast(dyn));
            }
        }
        // These are set after the field loop, so they replace any id or pid copied from
        // entryFields.
        rowObj.set("id", node.getId());
        rowObj.set("isgroupnode", !node.isLeaf());
        rowObj.set("pid", node.getParent());
    }
}
