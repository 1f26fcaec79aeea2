package com.daldevex.fit.dotnetcommons.treesettings;

import java.util.Map;

/**
 * Represents a node in a tree hierarchy.<br/>
 */
public interface ITreeSettingsNode {

    /**
     * The name of the tree node. Tree nodes are identified via their names.<br/>
     * But no two to nodes must have the same name under one parent node.
     *
     * @return The name of the node.
     */
    String getName();

    /**
     * The path to this node. Parted by dots, the complete path to the current node is returned.
     *
     * @return The full path to this node.
     */
    String getPath();

    /**
     * Gets the parent of the current node. see {@link ITreeSettingsNode#getChildren()}
     *
     * @return The parent of the current node (null if its a root node).
     */
    ITreeSettingsNode getParent();

    /**
     * All children of this node. If its a terminating leaf, the children will be empty.<br/>
     * The key is equal to the name of the @link ITreeSettingsNode child.
     *
     * @return All children of this node. If its a terminating leaf, the children will be empty.
     */
    Map<String, ITreeSettingsNode> getChildren();

    /**
     * Creates a deep clone of the current node and its children.
     *
     * @return A deep clone of the current node and its children.
     */
    @Deprecated
    ITreeSettingsNode Clone();

    /**
     * Copies the given node and its children into the current node.
     *
     * @param other The node to copy from.
     */
    @Deprecated
    void CopyFrom(ITreeSettingsNode other);
}
