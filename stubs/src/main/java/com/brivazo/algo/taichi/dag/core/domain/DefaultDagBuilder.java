// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.dag.core.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the edges of a DAG: addDependency(from, to) makes to run after from.
 */
public class DefaultDagBuilder<C, R> {
    private final Map<NormalDagNode<C, R>, Set<NormalDagNode<C, R>>> predecessors = new LinkedHashMap<>();

    public void addDependency(NormalDagNode<C, R> from, NormalDagNode<C, R> to) {
        predecessors.computeIfAbsent(from, k -> new LinkedHashSet<>());
        predecessors.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(from);
    }

    /**
     * The nodes that must finish before node starts; none for a node without edges.
     */
    public List<NormalDagNode<C, R>> getPredecessors(NormalDagNode<C, R> node) {
        return new ArrayList<>(predecessors.getOrDefault(node, Set.of()));
    }
}
