import java.util.Arrays;

import jp.gr.java_conf.jaba2.datatype.IXMLDatatype;
import jp.gr.java_conf.jaba2.xml.relax.expanded.*;

/**
 * Builds a small expanded grammar module by hand, optimizes it with
 * OptimizerController and prints every rule before and after, then the
 * implicit content rules the optimizer made.
 * Occurs: 1 exactly one, 2 zero or one (?), 3 one or more (+), 4 zero or more (*).
 */
public class OptimizeExample {
  /**
   * The example's own datatype: only a name.
   */
  static class Text implements IXMLDatatype {
    public String getName() {
      return "text";
    }
  }

  public static void main(String[] args) throws InterruptedException {
    EModule module = new EModule();
    // leaf element rules with a datatype, and an empty one
    EElementNode title = leaf(module, "title");
    EElementNode em = leaf(module, "em");
    EElementNode code = leaf(module, "code");
    EElementNode br = element(module, "br");
    // para: a mixed node
    EElementNode para = element(module, "para");
    EMixedNode mixed = new EMixedNode();
    mixed.addChild(new EElementRefNode(em, 4));
    mixed.addChild(new EElementRefNode(code, 4));
    para.addChild(mixed);
    // list and item refer to each other
    EElementNode list = element(module, "list");
    EElementNode item = element(module, "item");
    list.addChild(new EElementRefNode(item, 3));
    item.addChild(new EElementRefNode(para, 1));
    item.addChild(new EElementRefNode(list, 2));
    // hidden holds an ENoneNode; draft refers to it
    EElementNode hidden = element(module, "hidden");
    hidden.addChild(new ENoneNode());
    EElementNode draft = element(module, "draft");
    draft.addChild(new EElementRefNode(hidden, 1));
    // content rules of width 3 and 2
    EContentNode inline = new EContentNode("inline");
    inline.addChild(new EElementRefNode(em, 1));
    inline.addChild(new EElementRefNode(code, 2));
    inline.addChild(new EElementRefNode(br, 4));
    module.addRule(inline);
    EContentNode block = new EContentNode("block");
    block.addChild(new EElementRefNode(para, 1));
    block.addChild(new EElementRefNode(list, 1));
    module.addRule(block);
    // note: an attribute slot and the inline content
    EElementNode note = element(module, "note");
    note.addChild(new EAttributeSlot("lang", new Text()));
    note.addChild(new EContentRefNode(inline, 1));
    // doc: one of each
    EElementNode doc = element(module, "doc");
    doc.addChild(new EAttributeSlot("id", new Text()));
    doc.addChild(new EElementRefNode(title, 1));
    ESequenceNode seq = new ESequenceNode();
    seq.addChild(new EElementRefNode(note, 2));
    seq.addChild(new EElementRefNode(para, 4));
    doc.addChild(seq);
    ESequenceNode seqPlus = new ESequenceNode();
    seqPlus.setOccurs(3);
    seqPlus.addChild(new EElementRefNode(em, 1));
    seqPlus.addChild(new EElementRefNode(list, 1));
    doc.addChild(seqPlus);
    EChoiceNode choice = new EChoiceNode();
    choice.addChild(new EElementRefNode(title, 1));
    choice.addChild(new EElementRefNode(hidden, 1));
    choice.addChild(new EContentRefNode(block, 1));
    choice.addChild(new EContentRefNode(inline, 1));
    doc.addChild(choice);
    EChoiceNode one = new EChoiceNode();
    one.setOccurs(4);
    one.addChild(new EElementRefNode(code, 1));
    doc.addChild(one);
    doc.addChild(new EElementRefNode(br, 1));

    System.out.println("before:");
    print(module.getRules());
    new OptimizerController(module).optimize();
    System.out.println("after:");
    print(module.getRules());
    System.out.println("implicit content rules:");
    print(module.getOptimizedContentRules());
  }

  private static EElementNode element(EModule module, String name) {
    EElementNode node = new EElementNode(name);
    module.addRule(node);
    return node;
  }

  private static EElementNode leaf(EModule module, String name) {
    EElementNode node = element(module, name);
    node.setDatatype(new Text());
    return node;
  }

  private static void print(ERuleNode[] rules) {
    for (int i = 0; i < rules.length; i++) {
      String text = "  " + rules[i].getLabel();
      if (rules[i] instanceof EElementNode
          && ((EElementNode)rules[i]).getDatatype() != null)
        text += " : " + ((EElementNode)rules[i]).getDatatype().getName();
      if (rules[i].isNone()) text += " (none)";
      System.out.println(text + " " + Arrays.asList(rules[i].getChildren()));
    }
  }
}
