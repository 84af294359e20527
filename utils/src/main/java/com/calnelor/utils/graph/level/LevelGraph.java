/*
 * Keeps a parent-to-child graph in two insertion-ordered maps. nodes maps each participant, by
 * equality, to the instance stored for it. children maps each stored node to its set of children.
 * A node is only attached under a parent already in the graph, so every node except the root has
 * been reached from it.
 */
package com.calnelor.utils.graph.level;

import com.calnelor.utils.graph.Participant;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * 层级图：以根节点为起点，节点之间为父子关系。
 */
public class LevelGraph {

    /**
     * 节点 -> 图中自己的节点实例
     */
    private final Map<Participant, Participant> nodes = new LinkedHashMap<>();
    /**
     * 节点 -> 子节点
     */
    private final Map<Participant, Set<Participant>> children = new LinkedHashMap<>();
    /**
     * The root is stored with an empty child set, so children can be attached to it at once.
     */
    public LevelGraph(Participant root) {
        this.nodes.put(root, root);
        this.children.put(root, new LinkedHashSet<>());
    }

    /**
     * 查找图中与之相等的节点
     */
    public Optional<Participant> find(Participant participant) {
        // Looks up by equals/hashCode and returns the stored instance, which may be a different
        // object from the argument.
        return participant == null ? Optional.empty() : Optional.ofNullable(nodes.get(participant));
    }

    /**
     * 将 child 挂到 parent 之下(child 不在图中时先加入)。
     * child 与 parent 相等时不建关系：child 实例取代图中节点(其关系保留)，返回 true。
     * 参数为空、parent 不在图中或关系已存在时返回 false。
     */
    public boolean add(Participant parent, Participant child) {
        if (parent == null || child == null || !nodes.containsKey(parent)) {
            return false;
        }
        if (parent.equals(child)) {
            // The key stays the old one while its value becomes the new instance, so find returns
            // the new object and existing child links are kept.
            nodes.put(child, child);
            return true;
        }
        // An equal node already in the graph is reused, so one node hung under two parents is the
        // same instance in both child sets.
        Participant node = nodes.computeIfAbsent(child, c -> c);
        children.computeIfAbsent(node, c -> new LinkedHashSet<>());
        // Set semantics: add(root, a) gives true, and repeating it gives false.
        return children.get(nodes.get(parent)).add(node);
    }
}
