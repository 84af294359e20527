package com.calnelor.utils.graph;

/**
 * 图中的节点(参与者)。节点的身份由实现类的 equals/hashCode 决定。
 */
public interface Participant {
}
