/* Stand-in for the host platform: a tree control; keeps its nodes, the expanded and the focused node. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson2.annotation.JSONField;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

public class TreeView {

    private IFormView view;
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    @JSONField(serialize = false)
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public List<String> getExpanded() {
        return expanded;
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNode(node);
    }

    public TreeState getTreeState() {
        return treeState;
    }
}
