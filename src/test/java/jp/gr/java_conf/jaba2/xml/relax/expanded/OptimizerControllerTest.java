/*
 * Builds small rule graphs in an EModule through helpers, runs OptimizerController over them and
 * checks each rule's children as text, along with the implicit content rules the optimizer adds.
 * elem, leaf and content register each rule in module_ as they make it. seq, choice, mixed, ref
 * and cref make unregistered nodes that live only as children. text and made replace digit runs
 * with # so generated labels compare stably. One test checks UERule's occurrence tables, and
 * another drives OptimizerThread1 by hand with a SyncCounter.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import jp.gr.java_conf.jaba2.datatype.IXMLDatatype;
import jp.gr.java_conf.jaba2.xml.datatype.DEmptyString;

/**
 * Rules are built by hand, optimized through OptimizerController and read
 * back as text; the numbers of implicit rule names show as #.
 * Occurs: 1 one, 2 ?, 3 +, 4 *.
 */
public class OptimizerControllerTest {
  /**
   * Minimal datatype whose only behaviour is reporting the name it was built with, so TEXT and
   * NONE can be told apart by getName.
   */
  static class Type implements IXMLDatatype {
    private String name_;
    Type(String name) {
      name_ = name;
    }
    public String getName() {
      return name_;
    }
  }
  private static final IXMLDatatype TEXT = new Type("text");
  /**
   * Slots typed NONE are expected to vanish from optimized children, as
   * testElementAndContentRuleBranches checks for the slots gone and n.
   */
  private static final IXMLDatatype NONE = new Type("none");

  /**
   * JUnit makes a new instance per test method, so each test starts with an empty module that the
   * helpers fill and made() reads.
   */
  private EModule module_ = new EModule();

  /**
   * Children are attached before the rule is registered, and registering means the optimizer
   * visits the rule even if nothing refers to it.
   */
  private EElementNode elem(String name, ENode... children) {
    EElementNode node = new EElementNode(name);
    node.addChildren(children);
    module_.addRule(node);
    return node;
  }
  /**
   * Leaves carry TEXT; an elem with no children and no datatype, like br, is expected to end up
   * with a DEmptyString datatype.
   */
  private EElementNode leaf(String name) {
    EElementNode node = elem(name);
    node.setDatatype(TEXT);
    return node;
  }
  private EContentNode content(String name, ENode... children) {
    EContentNode node = new EContentNode(name);
    node.addChildren(children);
    module_.addRule(node);
    return node;
  }
  /**
   * The occurs codes follow the class comment (1 one, 2 ?, 3 +, 4 *); the node is not registered
   * and only matters once nested in a rule.
   */
  private static ESequenceNode seq(int occurs, ENode... children) {
    ESequenceNode node = new ESequenceNode();
    node.setOccurs(occurs);
    node.addChildren(children);
    return node;
  }
  private static EChoiceNode choice(int occurs, ENode... children) {
    EChoiceNode node = new EChoiceNode();
    node.setOccurs(occurs);
    node.addChildren(children);
    return node;
  }
  private static EMixedNode mixed(ENode... children) {
    EMixedNode node = new EMixedNode();
    node.addChildren(children);
    return node;
  }
  private static EElementRefNode ref(EElementNode node, int occurs) {
    return new EElementRefNode(node, occurs);
  }
  private static EContentRefNode cref(EContentNode node, int occurs) {
    return new EContentRefNode(node, occurs);
  }
  /**
   * Renders only the children, not the node's own label; a generated name such as sequence12
   * becomes sequence#, so tests don't depend on the counter.
   */
  private static String text(ENode node) {
    return Arrays.asList(node.getChildren()).toString().replaceAll("\\d+", "#");
  }
  /** The implicit content rules made, as sorted "label=children". */
  private String made() {
    // Sorting makes the result independent of the order the module returns its rules in; with no
    // implicit rules it is "[]".
    List list = new ArrayList();
    EContentNode[] rules = module_.getOptimizedContentRules();
    for (int i = 0; i < rules.length; i++)
      list.add(rules[i].getLabel().replaceAll("\\d+", "#") + "=" + text(rules[i]));
    Collections.sort(list);
    return list.toString();
  }
  private void optimize() throws InterruptedException {
    new OptimizerController(module_).optimize();
  }

  /**
   * The timeout turns a hang in the threaded optimizer into a failure instead of a blocked run.
   */
  @Test(timeout = 10000)
  public void testControllerOptimizesEveryRuleAndKeepsImplicitRules()
    throws InterruptedException {
    EElementNode title = leaf("title");
    EElementNode br = elem("br");
    // A one-or-more sequence of title and optional br is expected to become a + reference to an
    // implicit sequence# rule holding both refs, with the attribute slot kept first.
    EElementNode doc = elem("doc", new EAttributeSlot("id", TEXT),
                            seq(3, ref(title, 1), ref(br, 2)));
    optimize();
    assertEquals("[EAttributeSlot(id), EContentRefNode(sequence#)+]", text(doc));
    assertEquals("[sequence#=[EElementRefNode(title), EElementRefNode(br)?]]",
                 made());
    assertTrue(br.getDatatype() instanceof DEmptyString);
    assertEquals("text", title.getDatatype().getName());
  }

  @Test
  public void testUnifyOccursAndCanUnification() {
    String unify = "";
    String can = "";
    // Both strings are filled row by row, row a and column b; for example a=3 (+), b=2 (?) gives
    // unify 4 (*) but canUnification false.
    for (int a = 1; a <= 4; a++) {
      for (int b = 1; b <= 4; b++) {
        unify += UERule.unifyOccurs(a, b);
        can += UERule.canUnification(a, b) ? "y" : "n";
      }
    }
    assertEquals("1234" + "2244" + "3434" + "4444", unify);
    assertEquals("ynnn" + "yynn" + "ynyn" + "yyyy", can);
  }

  @Test(timeout = 10000)
  public void testNoneAndCyclicRules() throws InterruptedException {
    EElementNode t = leaf("t");
    // hidden's own optimize reads late, which reads pick: only noneResolve
    // can have marked hidden before pick's choice looks at it.
    EContentNode late = content("late");
    EElementNode hidden = elem("hidden", cref(late, 1), new ENoneNode());
    EContentNode pick = content("pick", choice(1, ref(hidden, 1), ref(t, 1)));
    late.addChild(cref(pick, 1));
    // gone is marked none up front, so each reference to it is expected to turn into an ENoneNode
    // in user.
    EContentNode gone = content("gone");
    gone.setNone(true);
    EElementNode a = elem("a");
    // a and b refer to each other (b holds a*, a holds b?), which is what isCyclic(b) checks.
    EElementNode b = elem("b", ref(a, 4));
    a.addChild(ref(b, 2));
    // The expected result drops the hidden ref entirely while both gone refs stay as ENoneNode,
    // and user itself stays not none.
    EElementNode user = elem("user", ref(hidden, 1), cref(gone, 1), cref(gone, 2), ref(a, 1));
    optimize();
    assertTrue(hidden.isNone());
    assertFalse(user.isNone());
    assertEquals("[EElementRefNode(t)]", text(pick));
    assertEquals("[ENoneNode, ENoneNode, EElementRefNode(a)]", text(user));
    assertEquals("[EElementRefNode(b)?]", text(a));
    assertEquals("[EElementRefNode(a)*]", text(b));
    assertTrue(a.isCyclic(b));
    assertFalse(a.isCyclic(user));
  }

  @Test(timeout = 10000)
  public void testElementAndContentRuleBranches() throws InterruptedException {
    EElementNode t = leaf("t");
    EElementNode br = elem("br");
    EElementNode p = elem("p", mixed(ref(t, 4)));
    EContentNode wide = content("wide", ref(p, 1), ref(br, 1), ref(t, 1));
    EContentNode pair = content("pair", ref(p, 1), ref(br, 1));
    EContentNode single = content("single", ref(p, 3));
    // Expected: leaf refs become element slots (t? as EElementSlot(t)?), the three-child wide is
    // inlined as p, br and a t slot, pair stays a ? content ref, single (p+) used * becomes p*,
    // the one-time sequence is flattened, the empty seq(2) disappears and mixed is kept.
    EElementNode r = elem("r", new EAttributeSlot("id", TEXT),
                          new EAttributeSlot("gone", NONE),
                          new EElementSlot("s", TEXT, 2), new EElementSlot("n", NONE, 1),
                          ref(t, 2), ref(br, 1), ref(p, 4),
                          cref(wide, 1), cref(pair, 2), cref(single, 4),
                          seq(1, ref(p, 1), ref(t, 1)), seq(2), mixed(ref(t, 4)));
    // Inside a content rule a ? sequence is expected to stay a nested ESequenceNode, while the
    // one-time one is flattened.
    EContentNode c = content("c", ref(t, 1), new EAttributeSlot("a", TEXT),
                             new EElementSlot("n", NONE, 1),
                             seq(1, ref(p, 1), ref(t, 1)), seq(2, ref(p, 1), ref(t, 1)),
                             mixed(ref(t, 4)));
    // q's only child is a plain reference to c, so q is expected to end with exactly c's children.
    EElementNode q = elem("q", cref(c, 1));
    optimize();
    assertEquals("[EAttributeSlot(id), EElementSlot(s)?, EElementSlot(t)?, "
                 + "EElementRefNode(br), EElementRefNode(p)*, "
                 + "EElementRefNode(p), EElementRefNode(br), EElementSlot(t), "
                 + "EContentRefNode(pair)?, EElementRefNode(p)*, "
                 + "EElementRefNode(p), EElementRefNode(t), "
                 + "EMixedNode[EElementRefNode(t)*]]", text(r));
    assertEquals("[EElementSlot(t), EAttributeSlot(a), EElementRefNode(p), EElementRefNode(t), "
                 + "ESequenceNode?[EElementRefNode(p), EElementRefNode(t)], "
                 + "EMixedNode[EElementRefNode(t)*]]", text(c));
    assertEquals(text(c), text(q));
    assertEquals("[]", made());
  }

  @Test(timeout = 10000)
  public void testOptimizeErrorStillPosts() throws InterruptedException {
    // an element slot in a sequence is unexpected: the phase fails but must release and signal
    EElementNode r = elem("r", seq(1, new EElementSlot("s", TEXT, 1)));
    // Daemon status and the silent handler keep the expected failure from printing or from holding
    // the JVM open.
    OptimizerThread1 thread = new OptimizerThread1(new ThreadGroup("t"), r, module_);
    thread.setDaemon(true);
    thread.setUncaughtExceptionHandler((th, e) -> { });
    thread.start();
    thread.setup();
    // One count for the one thread; waitAll returns only after that thread signals, and lockRead
    // on r then has to succeed, with the timeout catching a hang in either.
    SyncCounter sync = new SyncCounter(1);
    thread.optimize(sync);
    sync.waitAll();
    r.lockRead();
  }

  @Test(timeout = 10000)
  public void testSequenceBranches() throws InterruptedException {
    EElementNode t = leaf("t");
    EElementNode u = leaf("u");
    EContentNode pair = content("pair", ref(t, 1), ref(u, 1));
    // Expected: the outer one-time sequence flattens into r, seq(2, t+) becomes t*, the repeated
    // t,u sequence moves to an implicit sequence# used *, the empty seq(2) is dropped and the
    // choice keeps its children with the content ref first.
    EElementNode r = elem("r", seq(1, new EAttributeSlot("a", TEXT), ref(t, 1), cref(pair, 2),
                                   seq(2, ref(t, 3)), seq(4, ref(t, 1), ref(u, 1)), seq(2),
                                   choice(1, ref(t, 1), cref(pair, 1)), mixed(ref(t, 4))));
    optimize();
    assertEquals("[EAttributeSlot(a), EElementRefNode(t), EContentRefNode(pair)?, "
                 + "EElementRefNode(t)*, EContentRefNode(sequence#)*, "
                 + "EChoiceNode[EContentRefNode(pair), EElementRefNode(t)], "
                 + "EMixedNode[EElementRefNode(t)*]]", text(r));
    assertEquals("[sequence#=[EElementRefNode(t), EElementRefNode(u)]]", made());
  }

  @Test(timeout = 10000)
  public void testChoiceBranches() throws InterruptedException {
    EElementNode t = leaf("t");
    EElementNode u = leaf("u");
    EElementNode v = leaf("v");
    EElementNode p = elem("p", mixed(ref(t, 4)));
    EContentNode wide = content("wide", ref(t, 1), ref(u, 1), ref(v, 1));
    EContentNode pair = content("pair", ref(t, 1), ref(u, 1));
    EContentNode single = content("single", ref(p, 3));
    // Expected per choice: the none branch is dropped and content refs listed before element refs,
    // a ? choice of one ref becomes t?, a lone t? becomes a ref# rule, a nested plain choice is
    // flattened, while a repeated choice, an attribute sequence, a ? sequence and a mixed each
    // move to an implicit rule.
    EElementNode r = elem("r",
      choice(1, ref(t, 1), cref(pair, 1), new ENoneNode(), cref(wide, 1)),
      choice(2, ref(t, 1)),
      choice(1, ref(t, 2)),
      choice(1, choice(1, ref(t, 1), ref(u, 1))),
      choice(1, ref(v, 1), choice(4, ref(t, 1), ref(u, 1))),
      choice(1, ref(v, 1), seq(1, new EAttributeSlot("a", TEXT))),
      choice(1, ref(v, 1), seq(2, ref(t, 1), ref(u, 1))),
      choice(1, ref(v, 1), mixed(ref(t, 4))),
      choice(1, seq(2, ref(t, 3))),
      choice(1, cref(single, 2)),
      choice(1));
    optimize();
    assertEquals("[EChoiceNode[EContentRefNode(wide), EContentRefNode(pair), EElementRefNode(t)], "
                 + "EElementRefNode(t)?, EContentRefNode(ref#), "
                 + "EChoiceNode[EElementRefNode(t), EElementRefNode(u)], "
                 + "EChoiceNode[EContentRefNode(choice#), EElementRefNode(v)], "
                 + "EChoiceNode[EContentRefNode(attribute#), EElementRefNode(v)], "
                 + "EChoiceNode[EContentRefNode(sequence#)?, EElementRefNode(v)], "
                 + "EChoiceNode[EContentRefNode(mixed#), EElementRefNode(v)], "
                 + "EElementRefNode(t)*, EElementRefNode(p)*]", text(r));
    assertEquals("[attribute#=[EAttributeSlot(a)], "
                 + "choice#=[EChoiceNode*[EElementRefNode(t), EElementRefNode(u)]], "
                 + "mixed#=[EMixedNode[EElementRefNode(t)*]], "
                 + "ref#=[EElementRefNode(t)?], "
                 + "sequence#=[EElementRefNode(t), EElementRefNode(u)]]", made());
  }

  @Test(timeout = 10000)
  public void testMixedBranches() throws InterruptedException {
    EElementNode t = leaf("t");
    EElementNode u = leaf("u");
    EElementNode v = leaf("v");
    EContentNode pair = content("pair", ref(t, 1), ref(u, 1));
    // Expected: the pair ref stays a reference, the one-time seq(u) flattens to u, the repeated
    // t,u sequence becomes sequence#*, the empty seq(2) goes, the repeated choice spreads into t
    // and u and the nested mixed flattens to v.
    EElementNode r = elem("r", mixed(ref(t, 4), cref(pair, 1), seq(1, ref(u, 1)),
                                     seq(4, ref(t, 1), ref(u, 1)), seq(2),
                                     choice(4, ref(t, 1), ref(u, 1)), mixed(ref(v, 1))));
    optimize();
    assertEquals("[EMixedNode[EElementRefNode(t)*, EContentRefNode(pair), EElementRefNode(u), "
                 + "EContentRefNode(sequence#)*, EElementRefNode(t), EElementRefNode(u), "
                 + "EElementRefNode(v)]]", text(r));
    assertEquals("[sequence#=[EElementRefNode(t), EElementRefNode(u)]]", made());
  }
}
