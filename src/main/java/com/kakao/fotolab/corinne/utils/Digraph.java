/*
 * Stores a directed graph as a map from each node to its list of outgoing edges, each edge
 * carrying a value. Nodes enter the map only through connect, which adds both endpoints. flow
 * builds the reversed graph and the entry list, gives each node an index into a square mark table,
 * and walks from each entry, emitting a node only once every edge into it has been walked.
 */
package com.kakao.fotolab.corinne.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Digraph<T, S> {
    public static class Edge<T, S> {
        final T from;
        final T to;
        final S value;

        Edge(T from, T to, S value) {
            this.from = from;
            this.to = to;
            this.value = value;
        }

        public T getFrom() {
            return from;
        }

        public T getTo() {
            return to;
        }

        public S getValue() {
            return value;
        }

    }

    /**
     * Every node is a key here; a node with no outgoing edges maps to an empty list.
     */
    final HashMap<T, List<Edge<T, S>>> adjs;

    public Digraph() {
        adjs = new HashMap<>();
    }

    public Set<T> V() {
        return adjs.keySet();
    }

    public void connect(T v, T w, S value) {
        if (!adjs.containsKey(v)) {
            adjs.put(v, new ArrayList<Edge<T, S>>());
        }

        if (!adjs.containsKey(w)) {
            adjs.put(w, new ArrayList<Edge<T, S>>());
        }

        // Repeated edges between the same pair are kept as separate entries.
        adjs.get(v).add(new Edge(v, w, value));
    }

    public Iterable<T> adjNodes(T v) {
        ArrayList<T> nodes = new ArrayList<T>();
        // adjs.get gives null for a node never passed to connect, so v must be a known node.
        for (Edge<T, S> edge : adjs.get(v)) {
            nodes.add(edge.to);
        }
        return nodes;
    }

    public Iterable<Edge<T, S>> adj(T v) {
        // Copies the list so callers cannot change the stored edges.
        ArrayList<Edge<T, S>> edges = new ArrayList(adjs.get(v));
        return edges;
    }

    public Digraph<T, S> reverse() {
        Digraph<T, S> R = new Digraph<>();
        for (T v : adjs.keySet()) {
            for (Edge<T, S> edge : adjs.get(v)) {
                R.connect(edge.to, edge.from, edge.value);
            }
        }
        return R;
    }

    // Nodes without incoming edges
    public List<T> findEntries() {
        HashMap<T, Boolean> finds = new HashMap<>();
        for (T v : adjs.keySet()) {
            finds.put(v, false);
        }

        for (T v : adjs.keySet()) {
            for (Edge<T, S> edge : adjs.get(v)) {
                // Any node reached by an edge is flipped to true; the rest, in map order, are
                // entries. Example: for A->C and B->C, A and B are returned.
                finds.put(edge.to, true);
            }
        }

        List<T> entries = new ArrayList<>();
        for (T key : finds.keySet()) {
            if (!finds.get(key)) {
                entries.add(key);
            }
        }
        return entries;
    }

    public List<T> flow() {
        Flow<T> f = new Flow<T>(this);
        return f.order;
    }

    // Orders nodes so that each one comes after all of its predecessors have been visited
    private static class Flow<T> {
        final Digraph<T, ?> G;
        final Digraph<T, ?> R;
        boolean[][] mark;
        List<T> order;
        HashMap<T, Integer> keyNums;

        Flow(Digraph<T, ?> G) {
            super();

            this.G = G;
            R = G.reverse();

            List<T> entries = G.findEntries();

            mark = new boolean[G.V().size()][G.V().size()];
            order = new ArrayList<>();
            keyNums = new HashMap<>();
            int i = 0;
            for (T k : G.adjs.keySet()) {
                keyNums.put(k, i++);
            }

            for (T entry : entries) {
                trace(entry);
            }
        }

        void trace(T to) {
            boolean allPassed = true;
            int t_num = keyNums.get(to);

            for (T from : R.adjNodes(to)) {
                int f_num = keyNums.get(from);
                // A node waits while any incoming edge is unmarked. Example with A->C and B->C:
                // tracing A emits A, marks A-C and stops at C because B-C is unmarked; tracing B
                // then marks B-C and emits C.
                if (!mark[f_num][t_num]) {
                    allPassed = false;
                    break;
                }
            }

            if (allPassed) {
                order.add(to);
                for (T next : G.adjNodes(to)) {
                    int n_num = keyNums.get(next);
                    if (mark[t_num][n_num]) {
                        continue;
                    }
                    mark[t_num][n_num] = true;
                    mark[n_num][t_num] = true;
                    trace(next);
                }
            }
        }
    }
}
