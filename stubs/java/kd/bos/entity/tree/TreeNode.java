/* Stand-in for the host platform: a tree node (id, parent id, text, children). */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain tree node; getChildren returns the live list that addChild extends.
 */
public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private final List<TreeNode> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }
}
