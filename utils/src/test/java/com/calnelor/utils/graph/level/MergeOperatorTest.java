package com.calnelor.utils.graph.level;

import com.calnelor.utils.graph.Participant;

import java.util.ArrayList;
import java.util.List;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MergeOperatorTest {

    /**
     * Equality uses only id, so Node("b", 2) finds the stored Node("b", 1); version shows which
     * instance the graph actually keeps.
     */
    record Node(String id, int version) implements Participant {
        Node(String id) {
            this(id, 0);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Node && ((Node) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    private final List<String> events = new ArrayList<>();
    private final Node root = new Node("root");
    private final LevelGraph graph = new LevelGraph(root);

    private MergeOperator.MergeOperatorBuilder builder() {
        return MergeOperator.builder()
                .invalidConsumer(p -> events.add("invalid " + ((Node) p).id))
                .addSuccessConsumer(p -> events.add("added " + ((Node) p).id))
                .addFailureConsumer(p -> events.add("add failed " + ((Node) p).id))
                .mergeSuccessConsumer(p -> events.add("merged " + p))
                .mergeFailureConsumer(p -> events.add("merge failed " + ((Node) p).id));
    }

    @Test
    void mergeAddsUnderEachParentOrTheFallbackRootAndMergesKnownOnes() {
        MergeOperator operator = builder().merger((other, incoming, inner) -> true).build();
        Node a = new Node("a");
        Node original = new Node("b", 1);
        // With null parents the node goes under the fallback root, and the scan continues.
        assertEquals(LevelGraphScanConsumer.Action.CONTINUE, operator.merge(null, root, a, graph));
        operator.merge(List.of(a), root, original, graph);
        // c is linked under root and under a; the unknown parent "missing" yields one add failure.
        operator.merge(List.of(root, a, new Node("missing")), root, new Node("c"), graph);
        // b is already known, so the merger runs; the success callback gets the stored version 1,
        // which stays in the graph.
        operator.merge(List.of(a), root, new Node("b", 2), graph);

        assertEquals(List.of("added a", "added b", "added c", "added c", "add failed c", "merged Node[id=b, version=1]"), events);
        assertFalse(graph.add(a, new Node("b")), "b already linked under a");
        assertFalse(graph.add(root, new Node("c")), "c already linked under root");
        assertSame(original, graph.find(new Node("b")).orElseThrow());
    }

    @Test
    void failuresAndTheDefaultMergeReachTheirCallbacks() {
        MergeOperator operator = builder().build();
        Node a = new Node("a");
        // The fallback root is not in that graph, so an empty parent list fails the add.
        operator.merge(Collections.emptyList(), new Node("elsewhere"), a, new LevelGraph(new Node("other")));
        operator.merge(null, root, a, graph);
        Node incoming = new Node("a", 1);
        // The default merge keeps the incoming node (version 1), but the callback receives the
        // replaced version 0.
        operator.merge(List.of(root), root, incoming, graph);
        // A parent that is not in the graph leaves x unadded.
        operator.merge(List.of(new Node("missing")), root, new Node("x"), graph);
        assertFalse(operator.validate(null));
        assertTrue(operator.validate(a));
        operator.invalid(a);
        assertEquals(List.of("add failed a", "added a", "merged Node[id=a, version=0]", "add failed x", "invalid a"), events);
        assertSame(incoming, graph.find(new Node("a")).orElseThrow());
        assertTrue(graph.find(new Node("x")).isEmpty());
    }
}
