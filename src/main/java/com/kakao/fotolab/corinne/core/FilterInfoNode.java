package com.kakao.fotolab.corinne.core;

import java.util.Map;

/**
 * 이 클래스는 필터의 기술 과정을 위한 봉투입니다.
 * 필터는 논리적으로 여러개의 모듈들간 연결 정보로 이루어져 있습니다.
 * 이 클래스 객체로 연결정보를 만드는 것 입니다.
 */
public final class FilterInfoNode {
    // 파라미터와 adjustment 를 참조할때는 이 이름으로 식별한다.

    /** 필터 엔진에서 source 이미지는 고정된 이름을 쓴다. */
    public static final String FILTER_SOURCE_INPUT_NODE_NAME = "source";
    /**
     * Unique only within one Builder, where it is also the node's index in the builder's list.
     */
    public final int id;
    public final NodeType type;
    public final String name;
    /**
     * Holds an empty string for INPUT, the param map for ADJUSTMENT, and the param value for
     * PARAM, which may be null.
     */
    public final Object data;

    public FilterInfoNode(int id, NodeType t, String name, Object data) {
        this.id = id;
        type = t;
        this.name = name;
        this.data = data;
    }

    /** 해당 노드가 픽쳐 노드인지 확인. 즉 Input 노드 의 필터 source 인 지 */
    public boolean isSourceInputNode() {
        // name must not be null.
        return type == NodeType.INPUT && name.equals(FILTER_SOURCE_INPUT_NODE_NAME);
    }

    public static FilterInfoNode createInputNode(int id, String name) {
        return new FilterInfoNode(id, NodeType.INPUT, name, "");
    }

    public static FilterInfoNode createAdjustmentNode(int id, String name, Map<String, Object> params) {
        return new FilterInfoNode(id, NodeType.ADJUSTMENT, name, params);
    }

    public static FilterInfoNode createParameterNode(int id, String key, Object param) {
        return new FilterInfoNode(id, NodeType.PARAM, key, param);
    }

    public enum NodeType {
        INPUT, ADJUSTMENT, PARAM
    }
}
