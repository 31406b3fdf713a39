/*
 * Turns a flat list of DisclosureTreeDto records, linked by parentId, into platform TreeNode
 * trees, and answers lookups on both forms. getRoot finds the top record, setEntryNode hangs that
 * record's descendants under a TreeNode, and getTreeIds collects a subtree's ids from the flat
 * list.
 */
package kd.epm.far.business.fidm.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;

/**
 * 目录树的拼装与查找
 */
public class DisclosureTreeHelper {

    /**
     * 根节点：没有上级的节点
     */
    public static DisclosureTreeDto getRoot(List<DisclosureTreeDto> dtos) {
        // Takes the first record whose parentId is empty or "0". Any other such records are
        // ignored, and when there are none the result is null.
        return dtos.stream().filter(d -> StringUtils.isEmpty(d.getParentId()) || "0".equals(d.getParentId()))
                .findFirst().orElse(null);
    }

    /**
     * 把 parentId 的下级按顺序挂到节点下，逐层
     */
    public static void setEntryNode(TreeNode node, List<DisclosureTreeDto> dtos, String parentId) {
        // Siblings are sorted by sequence in ascending order; for example, children with sequences
        // 3, 1, 2 are added as 1, 2, 3, each followed by its own subtree.
        List<DisclosureTreeDto> children = dtos.stream().filter(d -> Objects.equals(parentId, d.getParentId()))
                .sorted(Comparator.comparingInt(DisclosureTreeDto::getSequence)).collect(Collectors.toList());
        for (DisclosureTreeDto dto : children) {
            TreeNode child = new TreeNode();
            child.setId(dto.getId());
            child.setParentid(parentId);
            child.setText(dto.getName());
            node.addChild(child);
            setEntryNode(child, dtos, dto.getId());
        }
    }

    /**
     * 展开全部节点
     */
    public static void spreadAllNode(TreeNode node) {
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            node.getChildren().forEach(DisclosureTreeHelper::spreadAllNode);
        }
    }

    public static TreeNode findFocusNodeById(TreeNode root, String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        return root.getTreeNode(id, 100);
    }

    public static DisclosureTreeDto findDtoById(List<DisclosureTreeDto> dtos, String id) {
        return dtos.stream().filter(d -> Objects.equals(id, d.getId())).findFirst().orElse(null);
    }

    /**
     * 节点及其全部下级的 id
     */
    public static List<String> getTreeIds(List<DisclosureTreeDto> dtos, String id) {
        List<String> ids = new ArrayList<>();
        // Ids come out depth first with the given id at the front. The given id is included even
        // when no record has it.
        ids.add(id);
        for (DisclosureTreeDto dto : dtos) {
            if (Objects.equals(id, dto.getParentId())) {
                ids.addAll(getTreeIds(dtos, dto.getId()));
            }
        }
        return ids;
    }
}
