package com.kakao.fotolab.corinne.core;

import android.support.v4.util.Pair;

import com.kakao.fotolab.corinne.core.FilterInfoNode.NodeType;
import com.kakao.fotolab.corinne.utils.Digraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Modules 들로 이루어진 Filter 를 기술. FilterInfo 는 불변객체로 Builder 를 통해서만 생성할 수 있다.
 */
public class FilterInfo {
    // 필터 info 에 포함된 모든 node 리스트. topoological order(flow) 순서로 정렬되어 있음.
    private final FilterInfoNode[] mNodes;
    // adjustment node 의 갯수.
    private final int mNumOfAdjustment;
    // 필터에 이미지를 제공하는 모듈의 갯수.
    private final int mNumOfInput;
    // 파라미터를 제공하는 모듈의 갯수.
    private final int mNumOfParam;
    // 각 node 마다의 의존 노드 리스트 (edge 의 value 가 param key 로 mapping 됨)
    private final HashMap<FilterInfoNode, List<Pair<String, FilterInfoNode>>> mDepends;
    // 각 node 에 의존하는 다음 노드 리스트 (edge 의 value 가 param key 로 mapping 됨)
    private final HashMap<FilterInfoNode, List<Pair<String, FilterInfoNode>>> mNexts;
    // 필터 아이디
    private String mFilterId;
    // 필터 별명
    private String mAlias;

    /**
     * @param nodes         flow 순서로 노드들을 입력해야함 ( 의존성 순서 )
     * @param numOfAdjust   nodes 중 adjustment 타입인 노드 갯수
     * @param numOfInput    nodes 중 image 를 제공하는 갯수
     * @param numOfParam    nodes 중 parameter 를 제공하는 갯수
     * @param dependsMap    각 node 마다의 의존 모듈 리스트
     * @param nextNodesMap 각 node 마다의 의존되는 다음노드 리스트
     */
    FilterInfo(String filterId, String alias, FilterInfoNode[] nodes,
               int numOfAdjust, int numOfInput, int numOfParam,
               HashMap<FilterInfoNode, List<Pair<String, FilterInfoNode>>> dependsMap,
               HashMap<FilterInfoNode, List<Pair<String, FilterInfoNode>>> nextNodesMap) {
        mFilterId = filterId;
        mAlias = alias;
        mNodes = nodes;
        mNumOfAdjustment = numOfAdjust;
        mNumOfInput = numOfInput;
        mNumOfParam = numOfParam;
        mDepends = dependsMap;
        mNexts = nextNodesMap;
    }

    /** 모든 node 를 리턴 */
    public FilterInfoNode[] nodes() {
        return mNodes;
    }

    /** 모든 adjustment 노드를 리턴 */
    public FilterInfoNode[] adjusts() {
        int i = 0;
        // The size comes from the adjustment count that build() took from the same flow-ordered
        // array, so every slot is filled. Adjustments come back in flow order, in a new array on
        // each call.
        FilterInfoNode[] r = new FilterInfoNode[mNumOfAdjustment];
        for (FilterInfoNode n : mNodes) {
            if (n.type == NodeType.ADJUSTMENT) {
                r[i++] = n;
            }
        }
        return r;
    }

    /** 해당 node 의 모든 dependency 를 key:param, value:node 의 leaf 를 갖는 Map 을 리턴 */
    public Map<String, FilterInfoNode> depends(FilterInfoNode node) {
        Map<String, FilterInfoNode> r = new HashMap<>();
        // A node with no entry in the map makes get() return null, and the loop then throws
        // NullPointerException. If two links share a param key, the later pair overwrites the
        // earlier one.
        for (Pair<String, FilterInfoNode> i : mDepends.get(node)) {
            r.put(i.first, i.second);
        }
        return r;
    }

    /** 해당 node 에 의존 하는 (이 모듈을 필요로 하는) 다음 모듈을 리스트로 반환  */
    public List<FilterInfoNode> nexts(FilterInfoNode node) {
        List<FilterInfoNode> r = new ArrayList<>();
        // As in depends(), a node with no entry in the map throws NullPointerException.
        for (Pair<String, FilterInfoNode> i : mNexts.get(node)) {
            r.add(i.second);
        }
        return r;
    }

    /** input 타입 node 를 모두 리턴한다. */
    public List<FilterInfoNode> getInputNodes() {
        List<FilterInfoNode> inputNodes = new ArrayList<>();
        for (FilterInfoNode node : mNodes) {
            if (node.type == NodeType.INPUT) {
                inputNodes.add(node);
            }
        }
        return inputNodes;
    }

    public FilterInfoNode getInputNode(String fileName) {
        return getNodeByName(NodeType.INPUT, fileName);
    }

    public FilterInfoNode getInputNode(int nodeId) {
        return getNodeById(NodeType.INPUT, nodeId);
    }

    public FilterInfoNode getAdjustmentNode(String moduleName) {
        return getNodeByName(NodeType.ADJUSTMENT, moduleName);
    }

    public FilterInfoNode getParamNode(String nodeName) {
        return getNodeByName(NodeType.PARAM, nodeName);
    }

    /**
     * Returns the first match in flow order, or null if nothing matches.
     */
    private FilterInfoNode getNodeByName(NodeType type, String name) {
        for (FilterInfoNode node : mNodes) {
            if (node.type == type && node.name.equals(name))
                return node;
        }
        return null;
    }

    /**
     * Returns the first match in flow order, or null if nothing matches.
     */
    private FilterInfoNode getNodeById(NodeType type, int id) {
        for (FilterInfoNode node : mNodes) {
            if (node.type == type && node.id == id)
                return node;
        }
        return null;
    }

    public String getFilterId() {
        return mFilterId;
    }

    public String getAlias() {
        return mAlias;
    }

    /** FilterInfo object 를 만드는 helper class, 원하는 논리 순서로 노드를 입력하면, build 시 flow 순서로 자동 reorder. */
    public static class Builder {
        private String id = "";
        private String alias = "";
        /**
         * Every make* call uses seq once and appends one node, so a node's id is always its index
         * in nodes.
         */
        private int seq = 0;
        private Digraph<Integer, String> graph = new Digraph<>();
        private ArrayList<FilterInfoNode> nodes = new ArrayList<>();

        public void id(String id) {
            this.id = id;
        }

        public void alias(String alias) {
            this.alias = alias;
        }

        /**
         * 노드의 의존 그래프를 만드는 method
         * @param from - 의존 되는 노드 (즉, lhs 의 from 속성을 to 가 가지고, param name 이 link value 가 된다)
         * @param to   - 필요로 하는 노드 (즉, rhs)
         * @param link - 의존 그래프의 링크명, 때로는 param name
         */
        public void connect(FilterInfoNode from, FilterInfoNode to, String link) {
            // A node cannot link to itself. If both arguments are null, they are equal and
            // IllegalArgumentException is thrown.
            if (from == to || from.id == to.id)
                throw new IllegalArgumentException();
            // Only node instances made by this builder are accepted. A foreign node with a
            // matching id fails here, and an id past the end of the list throws
            // IndexOutOfBoundsException.
            if (from != nodes.get(from.id) || to != nodes.get(to.id))
                throw new IllegalArgumentException();
            graph.connect(from.id, to.id, link);
        }

        /** input node 를 만들어 필터에 이미지를 넣는다. */
        public FilterInfoNode makeInput(String inputName) {
            FilterInfoNode n = FilterInfoNode.createInputNode(seq++, inputName);
            nodes.add(n);
            return n;
        }

        /** parameter node 를 만든다. */
        public FilterInfoNode makeParameter(String key, Object param) {
            FilterInfoNode n = FilterInfoNode.createParameterNode(seq++, key, param);
            nodes.add(n);
            return n;
        }

        /** 필터 모듈을 만들어 reference 를 id 로 할당 */
        public FilterInfoNode makeAdjustment(String moduleName, Object[] params) {
            Map<String, Object> m = new HashMap<>();
            // params alternates key, value, and each key is cast to String. For example, {"a", 1,
            // "b", 2} becomes {a=1, b=2}. An odd length throws ArrayIndexOutOfBoundsException, and
            // a repeated key keeps the last value.
            for (int i = 0; i < params.length; i += 2)
                m.put((String) params[i], params[i + 1]);
            FilterInfoNode n = FilterInfoNode.createAdjustmentNode(seq++, moduleName, m);
            nodes.add(n);
            return n;
        }

        /** 지금까지 추가된 노드를 flow 순서로 sort 한 뒤 FilterInfo 객체 생성해서 return */
        public FilterInfo build() {
            // flow order 대로 정렬을 한다. 의존 순서대로 (첫번째걸 리턴하는 Topological sort)
            FilterInfoNode[] flowedArray = new FilterInfoNode[nodes.size()];
            // The switch has no default, but the three NodeType values are all covered, so every
            // flowed node is counted.
            int i, adjustNode = 0, inputNode = 0, paramNode = 0;
            i = 0;
            for (int idx : graph.flow()) {
                FilterInfoNode node = nodes.get(idx);
                flowedArray[i++] = node;
                switch (node.type) {
                    case ADJUSTMENT:
                        adjustNode++;
                        break;
                    case INPUT:
                        inputNode++;
                        break;
                    case PARAM:
                        paramNode++;
                }
            }
            // 위상 정렬 결과와 빌더로 모은 노드의 갯수가 같다면, 위상 정렬을 하면서 누락 된게 없는 것이다.
            if (nodes.size() != i) { // 정렬 안된 노드가 있다. -> 미사용된(또는 cyclic 한) 노드가 있다.
                throw new IllegalStateException(String.format(id + "(" + alias + ")" + " has not used nodes" + " - builder node count: %d, flow node count: %d", nodes.size(), i));
            }

            // 각 node 가 의존하는 node 들과 그 link(param key) 목록
            HashMap<FilterInfoNode, List<Pair<String, FilterInfoNode>>> dependsMap = new HashMap<>();
            // In the reversed graph, edges run from a node to the nodes it depends on, and each
            // edge still carries its link as the param key.
            Digraph<Integer, String> reverse = graph.reverse();
            for (int idx : reverse.V()) { // id 가지고 FilterInfoNode object 얻음
                FilterInfoNode base = nodes.get(idx);
                List<Pair<String, FilterInfoNode>> dependList = new ArrayList<>();
                for (Digraph.Edge<Integer, String> e : reverse.adj(idx)) // param name 과 FilterInfoNode 를 리스트로
                    dependList.add(new Pair<>(e.getValue(), nodes.get(e.getTo())));
                dependsMap.put(base, dependList);
            }

            // 각 node 에 의존하는 다음 node 들과 그 link(param key) 목록
            HashMap<FilterInfoNode, List<Pair<String, FilterInfoNode>>> nextsMap = new HashMap<>();
            // The forward graph gives, for each node, the nodes that consume it.
            for (int idx : graph.V()) {
                FilterInfoNode base = nodes.get(idx);
                List<Pair<String, FilterInfoNode>> nextList = new ArrayList<>();
                for (Digraph.Edge<Integer, String> e : graph.adj(idx))
                    nextList.add(new Pair<>(e.getValue(), nodes.get(e.getTo())));
                nextsMap.put(base, nextList);
            }
            return new FilterInfo(this.id, this.alias, flowedArray, adjustNode, inputNode, paramNode, dependsMap, nextsMap);
        }
    }
}
