/*
 * Builds the member tree of one dimension of a model with three platform queries: model by number,
 * dimension by model and number, then every member of that dimension from the entity named in the
 * dimension's membermodel field. All nodes are created before any are linked, so a parent is found
 * whatever order the rows come in.
 */
package kd.epm.far.common.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.enums.StorageTypeEnum;

/**
 * Reads dimension members of consolidation models (bcm_model, bcm_dimension, member entities).
 */
public class MemberReader {

    private MemberReader() {
    }

    /**
     * The member memberNumber of dimension dimNumber in the model numbered modelNumber, with all
     * members below it (children in dseq order); null when model, dimension or member is missing.
     */
    public static IDNumberTreeNode findMemberByNumberEx(String modelNumber, String dimNumber, String memberNumber) {
        // A missing model or dimension returns null before any member query runs.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id",
                new QFilter[]{new QFilter("number", "=", modelNumber)});
        if (model == null) {
            return null;
        }
        long modelId = model.getLong("id");
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        if (dim == null) {
            return null;
        }
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("dimension", "=", dim.getLong("id"))};
        // Sorting by dseq fixes the order rows are linked in, and so the order of each node's
        // children.
        DynamicObjectCollection rows = QueryServiceHelper.query(dim.getString("membermodel"),
                "id,number,name,parent.id,storagetype,dseq", filters, "dseq");
        // The first pass maps every member id to its node, so the second pass can find any parent
        // by id.
        Map<Long, IDNumberTreeNode> nodes = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            nodes.put(row.getLong("id"), new IDNumberTreeNode(row.getLong("id"), row.getString("number"),
                    row.getString("name"), storageType(row.getString("storagetype")), row.getInt("dseq")));
        }
        IDNumberTreeNode found = null;
        for (DynamicObject row : rows) {
            IDNumberTreeNode node = nodes.get(row.getLong("id"));
            IDNumberTreeNode parent = nodes.get(row.getLong("parent.id"));
            // Rows whose parent is not among the queried members, such as a root, stay unlinked.
            // The identity check stops a row that names itself as parent from becoming its own
            // child.
            if (parent != null && parent != node) {
                parent.getChildren().add(node);
            }
            // If several rows share the number, the first in dseq order is returned.
            if (found == null && node.getNumber().equals(memberNumber)) {
                found = node;
            }
        }
        return found;
    }

    /**
     * Maps the stored storagetype text to the enum, for example "2" gives SHARE. Any other value,
     * including null, falls back to STORAGE.
     */
    private static StorageTypeEnum storageType(String index) {
        for (StorageTypeEnum type : StorageTypeEnum.values()) {
            if (type.index.equals(index)) {
                return type;
            }
        }
        return StorageTypeEnum.STORAGE;
    }
}
