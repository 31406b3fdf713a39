/*
 * Reads budget-model metadata from epm_model, eb_dataset, epm_dimension and each dimension's
 * member entity, and turns it into EbDataset, EbDim and EbMember objects. Public lookups take the
 * model's shownumber and resolve it with getModelId; an unknown number yields an empty list rather
 * than an error. getMember loads all members of a dimension in one query, indexes them by parent
 * id, and walks that index to select members by range. A member is a leaf when it has no children
 * in the index.
 */
package kd.epm.far.business.eb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.eb.dto.EbDim;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * 预算体系（epm_model）的数据集、维度和成员。模型以展示编码（shownumber）指定；
 * 数据集（eb_dataset）的维度在其分录 dimentry 中；成员在维度的成员实体（membermodel）中，按 parent 成树。
 */
public class EbServiceHelper {

    public static DynamicObject getModel(Long modelId) {
        // Uses the platform's cached single load by primary key.
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
    }

    public static List<EbDataset> getDataset(String modelNumber) {
        List<EbDataset> list = new ArrayList<>();
        Long modelId = getModelId(modelNumber);
        if (modelId == null) {
            return list;
        }
        // Datasets come back sorted by number.
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            EbDataset dataset = new EbDataset();
            dataset.setId(row.getLong("id"));
            dataset.setNumber(row.getString("number"));
            dataset.setName(row.getString("name"));
            list.add(dataset);
        }
        return list;
    }

    /**
     * 数据集的维度，按维度顺序（dseq）
     */
    public static List<EbDim> getDim(String modelNumber, String datasetNumber) {
        List<EbDim> list = new ArrayList<>();
        // getModelId may return null; getDatasetDims then returns an empty list, so an unknown
        // model or dataset gives no dimensions.
        for (DynamicObject dim : getDatasetDims(getModelId(modelNumber), datasetNumber)) {
            EbDim ebDim = new EbDim();
            ebDim.setId(dim.getLong("id"));
            ebDim.setNumber(dim.getString("number"));
            ebDim.setName(dim.getString("name"));
            ebDim.setShortNumber(dim.getString("shortnumber"));
            ebDim.setMemberModel(dim.getString("membermodel"));
            list.add(ebDim);
        }
        return list;
    }

    /**
     * 按范围取成员：成员本身、子成员、成员及子成员、所有下级、成员及所有下级、明细成员。成员不存在时为空列表。
     */
    public static List<EbMember> getMember(String modelNumber, String datasetNumber, String dimNumber,
            String memberNumber, RangeEnum range) {
        List<EbMember> result = new ArrayList<>();
        // The dimension is looked up by number within the model and must name a member entity in
        // membermodel before members can be queried.
        DynamicObject dim = getModelDim(getModelId(modelNumber), dimNumber);
        if (dim == null || dim.getString("membermodel") == null || dim.getString("membermodel").isEmpty()) {
            return result;
        }
        // One query loads every member of the dimension sorted by dseq, so each child list built
        // below is already in display order.
        DynamicObjectCollection rows = QueryServiceHelper.query(dim.getString("membermodel"),
                "id,number,name,parent,dseq", new QFilter[]{new QFilter("dimension", "=", dim.getLong("id"))}, "dseq");
        Map<Long, List<DynamicObject>> children = new HashMap<>();
        DynamicObject self = null;
        for (DynamicObject row : rows) {
            // Each row is filed under its parent's id; a member with no list under its own id is a
            // leaf.
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row);
            // If several rows share the number, the last one in dseq order wins.
            if (Objects.equals(row.getString("number"), memberNumber)) {
                self = row;
            }
        }
        if (self == null) {
            return result;
        }
        // The default branch returns only the member itself. VALUE_20 gives direct children and
        // VALUE_30 puts the member before them. VALUE_40 gives all descendants, VALUE_50 the
        // member plus all descendants, and VALUE_60 only leaves.
        switch (range) {
            case VALUE_20:
                addChildren(self, children, false, false, result);
                break;
            case VALUE_30:
                result.add(toMember(self, children));
                addChildren(self, children, false, false, result);
                break;
            case VALUE_40:
                addChildren(self, children, true, false, result);
                break;
            case VALUE_50:
                result.add(toMember(self, children));
                addChildren(self, children, true, false, result);
                break;
            case VALUE_60:
                // The member itself counts only if it has no children. Example: if A has children
                // B (with child C) and D, the result is C, D; a childless A gives just A.
                if (!children.containsKey(self.getLong("id"))) {
                    result.add(toMember(self, children));
                }
                addChildren(self, children, true, true, result);
                break;
            default:
                result.add(toMember(self, children));
                break;
        }
        return result;
    }

    /**
     * Depth-first pre-order: each child comes before its own subtree, and siblings follow dseq
     * order. With leafOnly, non-leaf children are left out of the result but are still descended
     * into when deep is set.
     */
    private static void addChildren(DynamicObject parent, Map<Long, List<DynamicObject>> children, boolean deep,
            boolean leafOnly, List<EbMember> result) {
        // The empty default makes a leaf's loop run zero times.
        for (DynamicObject child : children.getOrDefault(parent.getLong("id"), new ArrayList<>())) {
            EbMember member = toMember(child, children);
            if (!leafOnly || member.isLeaf()) {
                result.add(member);
            }
            if (deep) {
                addChildren(child, children, true, leafOnly, result);
            }
        }
    }

    private static EbMember toMember(DynamicObject row, Map<Long, List<DynamicObject>> children) {
        EbMember member = new EbMember();
        member.setId(row.getLong("id"));
        member.setNumber(row.getString("number"));
        member.setName(row.getString("name"));
        // Leaf status comes from the loaded index, not from a stored flag.
        member.setLeaf(!children.containsKey(row.getLong("id")));
        return member;
    }

    /**
     * Resolves the model by shownumber; returns null when no model has that number.
     */
    static Long getModelId(String modelNumber) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        return model == null ? null : model.getLong("id");
    }

    static DynamicObject getModelDim(Long modelId, String dimNumber) {
        // A null model id, such as from an unknown shownumber, gives null.
        if (modelId == null) {
            return null;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", dimNumber));
        return QueryServiceHelper.queryOne("epm_dimension", "id,number,name,shortnumber,membermodel,dseq",
                new QFilter[]{filter});
    }

    /**
     * 数据集（eb_dataset.dimentry）中的维度行（epm_dimension），按 dseq
     */
    static List<DynamicObject> getDatasetDims(Long modelId, String datasetNumber) {
        List<DynamicObject> dims = new ArrayList<>();
        if (modelId == null) {
            return dims;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", datasetNumber));
        // Loads the dataset with only its dimension entries; the result is null when the model has
        // no dataset with that number.
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle("eb_dataset", "id,dimentry.dimension", filter.toArray());
        if (dataset == null) {
            return dims;
        }
        List<Long> dimIds = new ArrayList<>();
        for (DynamicObject row : dataset.getDynamicObjectCollection("dimentry")) {
            DynamicObject dim = row.getDynamicObject("dimension");
            // Entries without a dimension reference are skipped.
            if (dim != null) {
                dimIds.add(dim.getLong("id"));
            }
        }
        // An empty id list skips the query and returns the empty list; otherwise rows are ordered
        // by dseq, not by entry order.
        if (!dimIds.isEmpty()) {
            dims.addAll(QueryServiceHelper.query("epm_dimension", "id,number,name,shortnumber,membermodel,dseq",
                    new QFilter[]{new QFilter("id", "in", dimIds)}, "dseq"));
        }
        return dims;
    }
}
