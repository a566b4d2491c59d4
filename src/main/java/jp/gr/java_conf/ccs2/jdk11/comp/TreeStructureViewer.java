/*
 * Shows a TreeStructure as a Swing JTree in a scrollable window. The constructor builds and opens
 * the frame, and setTree rebuilds the model by mirroring the structure node for node through
 * makeNode, then expands every row.
 */
package jp.gr.java_conf.ccs2.jdk11.comp;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import jp.gr.java_conf.ccs2.jdk11.util.TreeStructure;

/**
 * TreeStructureをウインドウに木として表示します.
 */
public class TreeStructureViewer extends JFrame {

  protected JTree tree = new JTree(new DefaultMutableTreeNode());

  /**
   * コンストラクタ. ウインドウを開きます.
   *
   * @param ts 表示する木. nullなら空.
   */
  public TreeStructureViewer(TreeStructure ts) {
    super("TreeStructureViewer");
    getContentPane().add(new JScrollPane(tree));
    setTree(ts);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setSize(400, 500);
    setVisible(true);
  }

  /**
   * 表示する木を設定します.
   *
   * @param ts 表示する木. nullなら空.
   */
  public void setTree(TreeStructure ts) {
    tree.setModel(new DefaultTreeModel(ts == null ? null : makeNode(ts)));
    // getRowCount grows as each row expands, so the loop also reaches the newly shown children and
    // ends with the whole tree open.
    for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
  }

  protected DefaultMutableTreeNode makeNode(TreeStructure ts) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(ts.getTreeNodeExpression());
    TreeStructure[] children = ts.getTreeNodes();
    // Null children mean a leaf.
    for (int i = 0; children != null && i < children.length; i++) {
      node.add(makeNode(children[i]));
    }
    return node;
  }

}
