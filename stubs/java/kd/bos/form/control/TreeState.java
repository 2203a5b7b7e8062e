/* Stand-in for the host platform: the state of a tree view (its focused node as id, text, parentid). */
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeState {

    private final Map<String, Object> focusNode = new LinkedHashMap<>();

    void setFocusNode(TreeNode node) {
        focusNode.clear();
        focusNode.put("id", node.getId());
        focusNode.put("text", node.getText());
        focusNode.put("parentid", node.getParentid());
    }

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }
}
