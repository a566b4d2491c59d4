/*
 * Runs one worker thread per schema rule that rewrites that rule's node tree in phases when a
 * controller asks it to. The phases stamp each node with its home rule, collect the element and
 * content nodes reachable through references, mark the rule as none, and flatten the tree. The
 * controller posts a command through a synchronized command method, which stores it with a
 * SyncCounter and wakes run. run executes the matching private phase, and every phase ends in
 * _post, which releases the rule's write lock taken in setup and signals the counter. The optimize
 * phase rebuilds the rule's children with helpers chosen by container kind, merging occurs codes
 * through UERule and moving larger fragments into implicit content rules registered on the module.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.gr.java_conf.jaba2.datatype.IXMLDatatype;
import jp.gr.java_conf.jaba2.text.UString;
import jp.gr.java_conf.jaba2.util.ElementCounter;
import jp.gr.java_conf.jaba2.util.LooseList;
import jp.gr.java_conf.jaba2.xml.datatype.DEmptyString;

/**
 * Each instance serves a single rule for its whole life: run never returns normally, and the
 * thread sleeps between commands on its own monitor.
 */
public class OptimizerThread1 extends Thread
  implements IOptimizerThread{

  /* メンバ */
  private ERuleNode rule_;
  /**
   * Module given to synthesized element slots and implicit content rules; _makeImplicitContentNode
   * also registers each new content rule on it.
   */
  private EModule module_;
  /**
   * Set through setController; it is used only in _noneResolve, to report that another resolution
   * pass is needed.
   */
  private OptimizerController controller_;
  /**
   * Counter for the command now running; _post signals it and clears it, so it is non-null only
   * between a command method and the end of that phase.
   */
  private SyncCounter sync_ = null;
  /**
   * Holds at most one pending command name; run clears it after the phase, so the controller must
   * wait for the counter before it posts the next command.
   */
  private String command_ = null;
  
  /**
   * コンストラクタ
   */
  public OptimizerThread1(ThreadGroup group, ERuleNode rule,
                          EModule module) {
    // The thread name is built from the rule label, so every optimizer thread can be told apart in
    // thread dumps.
    super(group, "optimizer-" + rule.getLabel());
    rule_    = rule;
    module_  = module;
  }

  /**
   * Takes the rule's write lock before a phase runs; every phase releases it in _post, so setup
   * has to be called before each command to keep the lock and unlock calls paired.
   */
  public void setup() {
    try {
      rule_.lockWrite();
    }
    catch (InterruptedException e) {
      // An interrupt while waiting for the lock is turned into InternalError, so callers never see
      // a checked exception from setup.
      throw new InternalError();
    }
  }

  /**
   * スレッドにコマンドを指示する
   */
  public synchronized void prepare(SyncCounter sync) {
    // Each command method stores the command and its counter and wakes run. Because run holds this
    // monitor for the whole phase, a call made during a phase blocks until run is back in wait().
    command_ = "prepare";
    sync_ = sync;
    notifyAll();
  }

  public synchronized void cyclicResolve(SyncCounter sync) {
    command_ = "cyclicResolve";
    sync_ = sync;
    notifyAll();
  }

  public synchronized void noneResolve(SyncCounter sync) {
    command_ = "noneResolve";
    sync_ = sync;
    notifyAll();
  }

  public synchronized void optimize(SyncCounter sync) {
    command_ = "optimize";
    sync_ = sync;
    notifyAll();
  }

  public synchronized void naming(SyncCounter sync) {
    command_ = "naming";
    sync_ = sync;
    notifyAll();
  }

  /**
   * Must be called before a noneResolve command, because _noneResolve dereferences controller_
   * without a null check.
   */
  public void setController(OptimizerController ctrl) {
    controller_ = ctrl;
  }
  
  /**
   * 各ルールリーダースレッドの動きを司るループ
   */
  public synchronized void run() {
    // The loop holds this object's monitor except while in wait(), so at most one phase runs at a
    // time. An unknown command string throws InternalError. A phase that throws also escapes the
    // loop and ends the thread, but its finally block has already called _post, so the counter is
    // still signalled.
    try {
      while (true) {
        if (command_ != null) {
          if ("prepare".equals(command_)) this._prepare();
          else if ("cyclicResolve".equals(command_)) this._cyclicResolve();
          else if ("noneResolve".equals(command_)) this._noneResolve();
          else if ("optimize".equals(command_)) this._optimize();
          else if ("naming".equals(command_)) this._naming();
          else throw new InternalError(command_);
          // Cleared only after the phase returns, so the next pass through the loop waits instead
          // of running the same phase again.
          command_ = null;
        }
        else wait();
      }
    }
    catch (InterruptedException e) {
      throw new InternalError();
    }
  }

  /**
   * 各ルールノードのprepare.
   */
  private void _prepare() throws InterruptedException {
    // Stamping is wrapped in try/finally so the write lock and counter are released even if the
    // walk throws.
    try {
      this._prepare(rule_);
    }
    finally {
      this._post();
    }
  }
  /**
   * Recursive pre-order walk that sets rule_ as the hometown of the node and of every descendant.
   * It visits only the rule's own tree and does not follow references into other rules.
   */
  private void _prepare(ENode node) {
    node.setHometown(rule_);
    ENode[] children = node.getChildren();
    for (int i = 0; i < children.length; i++)
      this._prepare(children[i]);
  }

  /**
   * 各ルールノードのCyclicルール解決.
   */
  private void _cyclicResolve() throws InterruptedException {
    // The visited set starts empty and fills as references are followed; it is stored on the rule
    // only after the walk is complete.
    try {
      Set refs = new HashSet();
      _cyclicResolve(rule_, refs);
      rule_.setCyclicRefs(refs);
    }
    finally {
      this._post();
    }
  }
  /**
   * Element and content nodes are added to the set before their children are visited, so a
   * reference cycle stops when it reaches a node already in the set. Reference nodes add nothing
   * themselves and are followed to their target node; groups are walked through; leaf kinds such
   * as slots are ignored. Example: rule A holds a ref to B, and B holds a ref to A, so the set
   * becomes {A, B} and the second visit to A stops.
   */
  private void _cyclicResolve(ENode node, Set refs) {
    if (node instanceof EElementNode) {
      if (!refs.contains(node)) {
        refs.add(node);
        _cyclicResolveChildren(node, refs);
      }
    }
    else if (node instanceof EContentNode) {
      if (!refs.contains(node)) {
        refs.add(node);
        _cyclicResolveChildren(node, refs);
      }
    }
    else if (node instanceof EElementRefNode) {
      EElementRefNode ref = (EElementRefNode)node;
      _cyclicResolve(ref.getElementNode(), refs);
    }
    else if (node instanceof EContentRefNode) {
      EContentRefNode ref = (EContentRefNode)node;
      _cyclicResolve(ref.getContentNode(), refs);
    }
    else if (node instanceof EExternalRefNode) {
      EExternalRefNode ref = (EExternalRefNode)node;
      _cyclicResolve(ref.getElementNode(), refs);
    }
    else if (node instanceof EExternalContentRefNode) {
      EExternalContentRefNode ref = (EExternalContentRefNode)node;
      _cyclicResolve(ref.getContentNode(), refs);
    }
    else if (node instanceof ESequenceNode) {
      _cyclicResolveChildren(node, refs);
    }
    else if (node instanceof EChoiceNode) {
      _cyclicResolveChildren(node, refs);
    }
    else if (node instanceof EMixedNode) {
      _cyclicResolveChildren(node, refs);
    }
    // その他のノードは無視
  }
  /**
   * Shared by the element, content and group branches to visit each child in order with the same
   * visited set.
   */
  private void _cyclicResolveChildren(ENode node, Set refs) {
    ENode[] children = node.getChildren();
    for (int i = 0; i < children.length; i++)
      _cyclicResolve(children[i], refs);
  }
  
  /**
   * 各ルールノードのNoneルール解決.
   */
  private void _noneResolve() throws InterruptedException {
    // A rule already marked none is left as it is and reports no retry, so repeated passes settle
    // once every rule stops changing.
    try {
      if (rule_.isNone())
        return;
      // Only the direct children of the rule are inspected; nested groups are handed to the
      // per-node helper.
      ENode[] children = rule_.getChildren();
      for (int i = 0; i < children.length; i++) {
        // A direct ENoneNode child marks the whole rule none and asks the controller for another
        // pass, so rules that reference this one can pick up the change.
        if (children[i] instanceof ENoneNode) {
          controller_.needRetry();
          rule_.setNone(true);
          return;
        }
        // The helper below returns false for every node, so as written only direct ENoneNode
        // children reach the needRetry call above.
        boolean isNone = this._noneResolve(children[i]);
        if (isNone) {
          controller_.needRetry();
          rule_.setNone(true);
        }
      }
      rule_.setNone(false);
    }
    finally {
      this._post();
    }
  }
  /**
   * Per-child none test used by _noneResolve; its body returns false whatever node it is given.
   */
  private boolean _noneResolve(ENode node) {
    return false;
  }
  
  /**
   * 各ルールリーダースレッドの木の整理.
   */
  private void _optimize() throws InterruptedException {
    // Runs the tree rebuild under the write lock taken in setup; _post still releases it if the
    // rebuild throws.
    try {
      this._adjustTree(rule_);
    }
    finally {
      this._post();
    }
  }
  /**
   * The naming phase does no tree work here; it only releases the write lock and signals the
   * counter so the controller can proceed.
   */
  private void _naming() throws InterruptedException {
    this._post();
  }
  /**
   * Common end of every phase. The order matters: the write lock is released before done() is
   * called, so whoever waits on the counter finds the rule unlocked.
   */
  private void _post() throws InterruptedException {
    // Pairs with the lockWrite in setup; a phase issued without setup reaches this call without
    // having taken the lock.
    rule_.unlockWrite();
    sync_.done();
    // Clearing the counter means each command method must supply a new one before the next phase.
    sync_ = null;
  }
  
  /**
   * ツリーの再構成
   */
  private void _adjustTree(ERuleNode rule) throws InterruptedException {
    // Dispatches on the concrete rule kind so each overload below can use its own child rules; any
    // other ERuleNode kind throws InternalError.
    if (rule instanceof EElementNode)
      this._adjustTree((EElementNode)rule);
    else if (rule instanceof EContentNode)
      this._adjustTree((EContentNode)rule);
    else
      throw new InternalError();
  }
  /**
   * Rebuilds an element rule in place. The children are read before clear(), then each old child
   * is re-added through the dispatcher, which may drop it, splice in its children, replace it with
   * a slot or reference, or wrap it in an implicit content rule.
   */
  private void _adjustTree(EElementNode rule) throws InterruptedException {
    // The rule is made mutable for the rebuild and made immutable again after it, together with
    // each of its new direct children.
    rule.setImmutable(false);
    // This snapshot is what is iterated, so the additions made during the loop are never visited
    // again.
    ENode[] children = rule.getChildren();
    rule.clear();
    for (int i = 0; i < children.length; i++)
      this._adjustTree(rule, children[i]);
    // An element rule left with no children and no datatype gets DEmptyString. Example: a rule
    // whose only child was a sequence that became empty drops that sequence, reaches size 0 here,
    // and so becomes an empty-content element.
    if (rule.size() == 0 && rule.getDatatype() == null)
      rule.setDatatype(new DEmptyString());
    // Immutability is applied after the rebuild so that every node added by the helpers, including
    // new slots and implicit references, is covered.
    rule.setImmutable(true);
    // The children are read again because the list built by the helpers differs from the snapshot
    // taken before clear().
    children = rule.getChildren();
    for (int i = 0; i < children.length; i++)
      children[i].setImmutable(true);
  }
  /**
   * Same rebuild as for element rules, except that an empty content rule gets no datatype default.
   */
  private void _adjustTree(EContentNode rule) throws InterruptedException {
    rule.setImmutable(false);
    ENode[] children = rule.getChildren();
    rule.clear();
    for (int i = 0; i < children.length; i++)
      this._adjustTree(rule, children[i]);
    rule.setImmutable(true);
    children = rule.getChildren();
    for (int i = 0; i < children.length; i++)
      children[i].setImmutable(true);
  }
  
  /**
   * Routes one old child of an element rule to the overload for its kind. Only element rules
   * accept a direct ENoneNode: it is kept and also marks the rule none. Wildcard nodes pass
   * through unchanged.
   */
  private void _adjustTree(EElementNode rule, ENode child)
    throws InterruptedException {
    if (child instanceof EElementSlot)
      this._adjustTreeInElementNode(rule, (EElementSlot)child);
    else if (child instanceof EAttributeSlot)
      this._adjustTreeInElementNode(rule, (EAttributeSlot)child);
    else if (child instanceof EElementRefNode)
      this._adjustTreeInElementNode(rule, (EElementRefNode)child);
    else if (child instanceof EContentRefNode)
      this._adjustTreeInElementNode(rule, (EContentRefNode)child);
    else if (child instanceof EExternalRefNode)
      this._adjustTreeInElementNode(rule, (EExternalRefNode)child);
    else if (child instanceof EExternalContentRefNode)
      this._adjustTreeInElementNode(rule, (EExternalContentRefNode)child);
    else if (child instanceof ESequenceNode)
      this._adjustTreeInElementNode(rule, (ESequenceNode)child);
    else if (child instanceof EChoiceNode)
      this._adjustTreeInElementNode(rule, (EChoiceNode)child);
    else if (child instanceof EMixedNode)
      this._adjustTreeInElementNode(rule, (EMixedNode)child);
    else if (child instanceof ENoneNode) {
      // The ENoneNode is kept as a child as well as setting the flag, so later passes still see a
      // direct none child.
      rule.addChild(child);
      rule.setNone(true);
    }
    else if (child instanceof EAnyOtherAttributeNode)
      rule.addChild(child);
    else if (child instanceof EAnyOtherElementNode)
      rule.addChild(child);
    else
      throw new InternalError(child.toString());
  }
  /**
   * Content-rule counterpart of the element dispatcher. It has no ENoneNode branch, so an
   * ENoneNode directly under a content rule reaches the final InternalError.
   */
  private void _adjustTree(EContentNode rule, ENode child)
    throws InterruptedException {
    if (child instanceof EElementSlot)
      this._adjustTreeInContentNode(rule, (EElementSlot)child);
    else if (child instanceof EAttributeSlot)
      this._adjustTreeInContentNode(rule, (EAttributeSlot)child);
    else if (child instanceof EElementRefNode)
      this._adjustTreeInContentNode(rule, (EElementRefNode)child);
    else if (child instanceof EContentRefNode)
      this._adjustTreeInContentNode(rule, (EContentRefNode)child);
    else if (child instanceof EExternalRefNode)
      this._adjustTreeInContentNode(rule, (EExternalRefNode)child);
    else if (child instanceof EExternalContentRefNode)
      this._adjustTreeInContentNode(rule, (EExternalContentRefNode)child);
    else if (child instanceof ESequenceNode)
      this._adjustTreeInContentNode(rule, (ESequenceNode)child);
    else if (child instanceof EChoiceNode)
      this._adjustTreeInContentNode(rule, (EChoiceNode)child);
    else if (child instanceof EMixedNode)
      this._adjustTreeInContentNode(rule, (EMixedNode)child);
    else if (child instanceof EAnyOtherAttributeNode)
      rule.addChild(child);
    else if (child instanceof EAnyOtherElementNode)
      rule.addChild(child);
    else
      throw new InternalError(child.toString());
  }
  /**
   * Element slots whose datatype is named "none" are stored apart through addNoneElementSlot
   * instead of the ordinary child list.
   */
  private void _adjustTreeInElementNode(EElementNode rule, EElementSlot child)
    throws InterruptedException {

    // getDatatype() is dereferenced without a null check, so every element slot reaching this
    // point must carry a datatype.
    String typeName = child.getDatatype().getName();
    if ("none".equals(typeName))
      rule.addNoneElementSlot(child);
    else
      rule.addChild(child);
  }
  /**
   * Same split as for element slots, applied to attribute slots of an element rule.
   */
  private void _adjustTreeInElementNode(EElementNode rule, EAttributeSlot child)
    throws InterruptedException {
    
    String typeName = child.getDatatype().getName();
    if ("none".equals(typeName))
      rule.addNoneAttributeSlot(child);
    else
      rule.addChild(child);
  }
  /**
   * Reads the reference's occurs code and target and lets the shared rule-level helper decide
   * whether the reference stays, becomes an ENoneNode, or becomes an inline EElementSlot.
   */
  private void _adjustTreeInElementNode(EElementNode rule, EElementRefNode child)
    throws InterruptedException {
    // 参照先のNoneやOccursを考慮
    int occurs      = child.getOccurs();
    EElementNode origin = child.getElementNode();
    this._adjustElementRefNodeInRule(rule, child, origin, occurs);
  }
  private void _adjustTreeInElementNode(EElementNode rule, EContentRefNode child)
    throws InterruptedException {
    // 参照先のNoneやOccursを考慮
    int occurs = child.getOccurs();
    EContentNode origin = child.getContentNode();
    this._adjustContentRefNodeInRule(rule, child, origin, occurs);
  }
  /**
   * External element references never get inlined; the helper only swaps them for an ENoneNode
   * when the target is none.
   */
  private void _adjustTreeInElementNode(EElementNode rule, EExternalRefNode child)
    throws InterruptedException {
    // 参照先のNoneやOccursを考慮
    EElementNode origin = child.getElementNode();
    int occurs          = child.getOccurs();
    this._adjustExternalElementRefNodeInRule(rule, child, origin, occurs);
  }
  private void _adjustTreeInElementNode(EElementNode rule,
                                        EExternalContentRefNode child)
    throws InterruptedException {
    // 参照先のNoneやOccursを考慮
    int occurs = child.getOccurs();
    EContentNode origin = child.getContentNode();
    this._adjustExternalContentRefNodeInRule(rule, child, origin, occurs);
  }
  /**
   * The sequence's children are flattened first, using the sequence itself as the container, and
   * then the whole group is dropped, spliced in, or moved into an implicit content rule.
   */
  private void _adjustTreeInElementNode(EElementNode rule, ESequenceNode child)
    throws InterruptedException {
    // occursが[1,1]でなければEContentRefNodeに変換する.
    // occursというのはchildのoccurs.
    int occurs     = child.getOccurs();
    // Snapshot before clear(); each item is re-added to the sequence through
    // _adjustTreeInSequenceNode, so nested groups are resolved bottom-up.
    ENode[] items  = child.getChildren();
    child.clear();
    for (int i = 0; i < items.length; i++)
      this._adjustTreeInSequenceNode(child, items[i]);
    items = child.getChildren();
    // 子がなければ無視
    if (items.length == 0)
      return;
    // With occurs code 1 the sequence's children are added directly to the rule, so the sequence
    // node itself disappears. Any other code keeps the grouping by giving it its own implicit rule
    // named from "sequence".
    if (child.getOccurs() == 1) {
      // 親の子にラインを差し替え
      rule.addChildren(child);
    }
    else {
      // 抽象化して構成し, EContentRefNodeのまま親の子にする.
      EContentRefNode ref
        = this._makeImplicitContentNode(_makeUniqueName("sequence"),
                                        occurs, items);
      // The rule receives only a reference; the items now belong to the new content rule
      // registered on the module.
      rule.addChild(ref);
    }
  }
  private void _adjustTreeInElementNode(EElementNode rule, EChoiceNode child)
    throws InterruptedException {
    this._adjustChoiceNode(rule, child);
  }
  /**
   * A mixed group is never dissolved at rule level: its children are normalised in place and the
   * group itself is re-added.
   */
  private void _adjustTreeInElementNode(EElementNode rule, EMixedNode child)
    throws InterruptedException {
    ENode[] items  = child.getChildren();
    child.clear();
    for (int i = 0; i < items.length; i++)
      this._adjustTreeInMixedNode(child, items[i]);
    // 常にラインkeepされる
    rule.addChild(child);
  }
  
  /**
   * Content rules split "none"-typed element slots out exactly as element rules do.
   */
  private void _adjustTreeInContentNode(EContentNode rule, EElementSlot child)
    throws InterruptedException {
    String typeName = child.getDatatype().getName();
    if ("none".equals(typeName))
      rule.addNoneElementSlot(child);
    else
      rule.addChild(child);
  }
  /**
   * Attribute slots in a content rule are re-added without the "none" datatype check done for
   * element rules.
   */
  private void _adjustTreeInContentNode(EContentNode rule, EAttributeSlot child)
    throws InterruptedException {
    rule.addChild(child);
  }
  private void _adjustTreeInContentNode(EContentNode rule, EElementRefNode child)
    throws InterruptedException {
    // 参照先のNoneやOccursを考慮
    int occurs      = child.getOccurs();
    EElementNode origin = child.getElementNode();
    this._adjustElementRefNodeInRule(rule, child, origin, occurs);
  }
  private void _adjustTreeInContentNode(EContentNode rule, EContentRefNode child)
    throws InterruptedException {
    // 参照先のNoneやOccursを考慮
    int occurs = child.getOccurs();
    EContentNode origin = child.getContentNode();
    this._adjustContentRefNodeInRule(rule, child, origin, occurs);
  }
  private void _adjustTreeInContentNode(EContentNode rule, EExternalRefNode child)
    throws InterruptedException {
    // 参照先のNoneやOccursを考慮
    int occurs          = child.getOccurs();
    EElementNode origin = child.getElementNode();
    this._adjustExternalElementRefNodeInRule(rule, child, origin, occurs);
  }
  private void _adjustTreeInContentNode(EContentNode rule,
                                        EExternalContentRefNode child)
    throws InterruptedException {
    // 参照先のNoneやOccursを考慮
    int occurs = child.getOccurs();
    EContentNode origin = child.getContentNode();
    this._adjustExternalContentRefNodeInRule(rule, child, origin, occurs);
  }
  /**
   * Unlike the element-rule version, the sequence's children are not processed here: occurs code 1
   * splices them in as they are, and any other code keeps the sequence node unchanged.
   */
  private void _adjustTreeInContentNode(EContentNode rule, ESequenceNode child)
    throws InterruptedException {
    if (child.getOccurs() == 1) {
      // 親の子にラインを差し替え
      rule.addChildren(child);
    }
    else {
      // child keepなラインを通す.
      rule.addChild(child);
    }
  }
  private void _adjustTreeInContentNode(EContentNode rule, EChoiceNode child)
    throws InterruptedException {
    this._adjustChoiceNode(rule, child);
  }
  /**
   * Same handling as at element-rule level: the mixed group's children are normalised and the
   * group is kept.
   */
  private void _adjustTreeInContentNode(EContentNode rule, EMixedNode child)
    throws InterruptedException {
    ENode[] items  = child.getChildren();
    child.clear();
    for (int i = 0; i < items.length; i++)
      this._adjustTreeInMixedNode(child, items[i]);
    // 常にラインkeepされる
    rule.addChild(child);
  }
  /**
   * Dispatcher for items placed inside a sequence. An element slot inside a sequence throws
   * InternalError, and there is no ENoneNode branch, so a none item also throws.
   */
  private void _adjustTreeInSequenceNode(ESequenceNode rule, ENode child)
    throws InterruptedException {
    if (child instanceof EElementSlot)
      this._adjustTreeInSequenceNode(rule, (EElementSlot)child);
    else if (child instanceof EAttributeSlot)
      this._adjustTreeInSequenceNode(rule, (EAttributeSlot)child);
    else if (child instanceof EElementRefNode)
      this._adjustTreeInSequenceNode(rule, (EElementRefNode)child);
    else if (child instanceof EContentRefNode)
      this._adjustTreeInSequenceNode(rule, (EContentRefNode)child);
    else if (child instanceof EExternalRefNode)
      this._adjustTreeInSequenceNode(rule, (EExternalRefNode)child);
    else if (child instanceof EExternalContentRefNode)
      this._adjustTreeInSequenceNode(rule, (EExternalContentRefNode)child);
    else if (child instanceof ESequenceNode)
      this._adjustTreeInSequenceNode(rule, (ESequenceNode)child);
    else if (child instanceof EChoiceNode)
      this._adjustTreeInSequenceNode(rule, (EChoiceNode)child);
    else if (child instanceof EMixedNode)
      this._adjustTreeInSequenceNode(rule, (EMixedNode)child);
    else if (child instanceof EAnyOtherAttributeNode)
      rule.addChild(child);
    else if (child instanceof EAnyOtherElementNode)
      rule.addChild(child);
    else
      throw new InternalError(child.toString());
  }
  /**
   * An element slot is rejected inside a sequence container.
   */
  private void _adjustTreeInSequenceNode(ESequenceNode rule, EElementSlot child)
    throws InterruptedException {
    throw new InternalError();
  }
  /**
   * Attribute slots and every kind of reference are copied into the sequence unchanged; only
   * nested groups get restructured.
   */
  private void _adjustTreeInSequenceNode(ESequenceNode rule, EAttributeSlot child)
    throws InterruptedException {
    rule.addChild(child);
  }
  private void _adjustTreeInSequenceNode(ESequenceNode rule, EElementRefNode child)
    throws InterruptedException {
    rule.addChild(child);
  }
  private void _adjustTreeInSequenceNode(ESequenceNode rule, EContentRefNode child)
    throws InterruptedException {
    rule.addChild(child);
  }
  private void _adjustTreeInSequenceNode(ESequenceNode rule, EExternalRefNode child)
    throws InterruptedException {
    rule.addChild(child);
  }
  private void _adjustTreeInSequenceNode(ESequenceNode rule,
                                         EExternalContentRefNode child)
    throws InterruptedException {
    rule.addChild(child);
  }
  /**
   * A sequence inside a sequence is flattened first. If it then has no items it is dropped, if it
   * has one item that item is lifted with the occurs codes merged, and if it has several the items
   * move into an implicit content rule.
   */
  private void _adjustTreeInSequenceNode(ESequenceNode rule, ESequenceNode child)
    throws InterruptedException {
    ENode[] items  = child.getChildren();
    // The nested sequence is emptied before its items are re-added, so the surviving items end up
    // either in it or in a new content rule, never in both.
    child.clear();
    for (int i = 0; i < items.length; i++)
      this._adjustTreeInSequenceNode(child, items[i]);
    items = child.getChildren();
    // 過剰なSequenceNodeの場合
    if (items.length == 0)
      return;
    // Single-item case. Example: a nested sequence holding only ref A disappears, and the outer
    // sequence receives a new copy of ref A whose occurs is UERule.unifyOccurs(A's occurs, the
    // nested sequence's occurs).
    if (items.length == 1) {
      int occurs = child.getOccurs();
      ENode item = items[0];
      if (item instanceof EElementSlot) throw new InternalError(item.toString());
      if (item instanceof EAttributeSlot)
        throw new InternalError(item.toString());
      if (item instanceof EElementRefNode) {
        EElementRefNode oldNode = (EElementRefNode)item;
        EElementRefNode newNode = new EElementRefNode(oldNode);
        // The copy constructor creates a new reference node, so the original item keeps its own
        // occurs while the copy gets the merged code.
        newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(newNode);
      }
      else if (item instanceof EContentRefNode) {
        EContentRefNode oldNode = (EContentRefNode)item;
        EContentRefNode newNode = new EContentRefNode(oldNode);
        newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(newNode);
      }
      else if (item instanceof EExternalRefNode) {
        EExternalRefNode oldNode = (EExternalRefNode)item;
        EExternalRefNode newNode = new EExternalRefNode(oldNode);
        newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(newNode);
      }
      else if (item instanceof EExternalContentRefNode) {
        EExternalContentRefNode oldNode = (EExternalContentRefNode)item;
        EExternalContentRefNode newNode
          = new EExternalContentRefNode(oldNode);
        newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(newNode);
      }
      else if (item instanceof ESequenceNode) {
        // Group items are not copied: their occurs is overwritten in place and the same node
        // object is moved up to the outer sequence.
        ESequenceNode oldNode = (ESequenceNode)item;
        oldNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(oldNode);
      }
      else if (item instanceof EChoiceNode) {
        EChoiceNode oldNode = (EChoiceNode)item;
        oldNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(oldNode);
      }
      else if (item instanceof EMixedNode) {
        // Mixed and wildcard items are lifted without merging the nested sequence's occurs into
        // them.
        rule.addChild(item);
      }
      else if (item instanceof EAnyOtherAttributeNode)
        rule.addChild(item);
      else if (item instanceof EAnyOtherElementNode)
        rule.addChild(item);
      else
        throw new InternalError(item.toString());
    }
    else {
      // 抽象化して子にする．
      EContentRefNode ref
        = this._makeImplicitContentNode(_makeUniqueName("sequence"),
                                        child.getOccurs(), items);
      // With several items the nested sequence's occurs moves onto the new reference, and the
      // items become the body of an implicit content rule.
      rule.addChild(ref);
    }
  }
  private void _adjustTreeInSequenceNode(ESequenceNode rule, EChoiceNode child)
    throws InterruptedException {
    this._adjustChoiceNode(rule, child);
  }
  /**
   * A mixed group inside a sequence is normalised and kept as a single item of the sequence.
   */
  private void _adjustTreeInSequenceNode(ESequenceNode rule, EMixedNode child)
    throws InterruptedException {
    ENode[] items  = child.getChildren();
    child.clear();
    for (int i = 0; i < items.length; i++)
      this._adjustTreeInMixedNode(child, items[i]);
    // 常にラインkeepされる
    rule.addChild(child);
  }
  /**
   * Dispatcher for items placed inside a choice. ENoneNode alternatives are silently dropped,
   * because a none branch can never match. Slots are rejected by their overloads below.
   */
  private void _adjustTreeInChoiceNode(EChoiceNode rule, ENode child)
    throws InterruptedException {
    if (child instanceof EElementSlot)
      this._adjustTreeInChoiceNode(rule, (EElementSlot)child);
    else if (child instanceof EAttributeSlot)
      this._adjustTreeInChoiceNode(rule, (EAttributeSlot)child);
    else if (child instanceof EElementRefNode)
      this._adjustTreeInChoiceNode(rule, (EElementRefNode)child);
    else if (child instanceof EContentRefNode)
      this._adjustTreeInChoiceNode(rule, (EContentRefNode)child);
    else if (child instanceof EExternalRefNode)
      this._adjustTreeInChoiceNode(rule, (EExternalRefNode)child);
    else if (child instanceof EExternalContentRefNode)
      this._adjustTreeInChoiceNode(rule, (EExternalContentRefNode)child);
    else if (child instanceof ESequenceNode)
      this._adjustTreeInChoiceNode(rule, (ESequenceNode)child);
    else if (child instanceof EChoiceNode)
      this._adjustTreeInChoiceNode(rule, (EChoiceNode)child);
    else if (child instanceof EMixedNode)
      this._adjustTreeInChoiceNode(rule, (EMixedNode)child);
    else if (child instanceof ENoneNode) {
      // Noneは無視する
    }
    else if (child instanceof EAnyOtherAttributeNode)
      rule.addChild(child);
    else if (child instanceof EAnyOtherElementNode)
      rule.addChild(child);
    else
      throw new InternalError(child.toString());
  }
  /**
   * Slots are not allowed as direct choice alternatives; both slot overloads throw InternalError.
   */
  private void _adjustTreeInChoiceNode(EChoiceNode rule, EElementSlot child)
    throws InterruptedException {
    // ありえない
    throw new InternalError();
  }
  private void _adjustTreeInChoiceNode(EChoiceNode rule, EAttributeSlot child)
    throws InterruptedException {
    // ありえない
    throw new InternalError();
  }
  /**
   * Element references, internal and external, go through the same choice helper, which keeps them
   * or wraps them depending on whether the occurs codes can be merged.
   */
  private void _adjustTreeInChoiceNode(EChoiceNode rule, EElementRefNode child)
    throws InterruptedException {
    this._adjustElementRefNodeInChoice(rule, child,
                                       child.getElementNode(),
                                       child.getOccurs());
  }
  /**
   * Internal and external content references share the choice helper, which may inline a
   * single-child target or splice in its choice alternatives.
   */
  private void _adjustTreeInChoiceNode(EChoiceNode rule, EContentRefNode child)
    throws InterruptedException {
    this._adjustContentRefNodeInChoice(rule, child,
                                       child.getContentNode(),
                                       child.getOccurs());
  }
  private void _adjustTreeInChoiceNode(EChoiceNode rule, EExternalRefNode child)
    throws InterruptedException {
    this._adjustElementRefNodeInChoice(rule, child,
                                       child.getElementNode(),
                                       child.getOccurs());
  }
  private void _adjustTreeInChoiceNode(EChoiceNode rule,
                                       EExternalContentRefNode child)
    throws InterruptedException {
    this._adjustContentRefNodeInChoice(rule, child,
                                       child.getContentNode(),
                                       child.getOccurs());
  }
  /**
   * A sequence alternative inside a choice is flattened like a nested sequence. One difference
   * matters: a lone attribute slot is not lifted but placed in an implicit rule named from
   * "attribute".
   */
  private void _adjustTreeInChoiceNode(EChoiceNode rule, ESequenceNode child)
    throws InterruptedException {
    ENode[] items  = child.getChildren();
    child.clear();
    for (int i = 0; i < items.length; i++)
      this._adjustTreeInSequenceNode(child, items[i]);
    items = child.getChildren();
    // 過剰なSequenceNodeの場合：無視
    if (items.length == 0)
      return;
    // 子が一つのSequenceNodeの場合：親の子にライン直結
    if (items.length == 1) {
      int occurs = child.getOccurs();
      ENode item = items[0];
      // A lone element slot inside a flattened sequence throws InternalError, as it does in the
      // sequence handler.
      if (item instanceof EElementSlot) throw new InternalError(item.toString());
      else if (item instanceof EAttributeSlot) {
        // AttributeSlotは直接の子でなければならないので,
        // 内容を親に委譲させるため, RefNode化する.
        EContentRefNode ref
          = this._makeImplicitContentNode(_makeUniqueName("attribute"),
                                          occurs, items);
        // The wrapper carries the sequence's occurs, and the attribute slot stays a direct child
        // of the new content rule.
        rule.addChild(ref);
      }
      else if (item instanceof EElementRefNode) {
        EElementRefNode oldNode = (EElementRefNode)item;
        EElementRefNode newNode = new EElementRefNode(oldNode);
        newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(newNode);
      }
      else if (item instanceof EContentRefNode) {
        EContentRefNode oldNode = (EContentRefNode)item;
        EContentRefNode newNode = new EContentRefNode(oldNode);
        newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(newNode);
      }
      else if (item instanceof EExternalRefNode) {
        EExternalRefNode oldNode = (EExternalRefNode)item;
        EExternalRefNode newNode = new EExternalRefNode(oldNode);
        newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(newNode);
      }
      else if (item instanceof EExternalContentRefNode) {
        EExternalContentRefNode oldNode = (EExternalContentRefNode)item;
        EExternalContentRefNode newNode
          = new EExternalContentRefNode(oldNode);
        newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(newNode);
      }
      else if (item instanceof ESequenceNode) {
        ESequenceNode oldNode = (ESequenceNode)item;
        oldNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(oldNode);
      }
      else if (item instanceof EChoiceNode) {
        EChoiceNode oldNode = (EChoiceNode)item;
        oldNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
        rule.addChild(oldNode);
      }
      else if (item instanceof EMixedNode) {
        rule.addChild(item);
      }
      else if (item instanceof EAnyOtherAttributeNode)
        rule.addChild(item);
      else if (item instanceof EAnyOtherElementNode)
        rule.addChild(item);
      else
        throw new InternalError(item.toString());
    }
    else {
      // 抽象化してから親に紐づける．
      EContentRefNode ref
        = this._makeImplicitContentNode(_makeUniqueName("sequence"),
                                        child.getOccurs(), items);
      rule.addChild(ref);
    }
  }
  /**
   * A nested choice is resolved bottom-up. Its alternatives are normalised into the nested node,
   * then read back and moved into the parent choice, either directly or through a new wrapper.
   */
  private void _adjustTreeInChoiceNode(EChoiceNode rule, EChoiceNode child)
    throws InterruptedException {
    ENode[] items  = child.getChildren();
    child.clear();
    for (int i = 0; i < items.length; i++)
      this._adjustTreeInChoiceNode(child, items[i]);
    items = child.getChildren();
    // The nested choice is emptied a second time after its items are read, because those items are
    // about to be added to the parent or to a new choice node.
    child.clear();
    // 過剰なChoiceNodeの場合：無視
    if (items.length == 0)
      return;
      // 子が一つのChoiceNodeの場合：親の子にライン直結(への引数)
      else if (items.length == 1)
        _makeOptimizedEntryForChoiceChoiceOne(rule, items[0]);
      else {
        // choiceのoccursが親と統合可能ならば,
        // 子に含めてしまう．
        // 違うならばコードを抽象化して紐づけ．
        if (UERule.canUnification(rule.getOccurs(), child.getOccurs()))
          rule.addChildren(items);
        else {
          // 子要素だけを再構成する.
          EChoiceNode newNode = new EChoiceNode();
          // The new choice keeps the nested choice's occurs and is stamped with this thread's rule
          // as hometown, because it did not exist when the prepare phase ran.
          newNode.setOccurs(child.getOccurs());
          newNode.setHometown(rule_);
          newNode.addChildren(items);
          // The wrapper reference gets occurs code 1, since the choice inside the wrapper already
          // carries the occurs.
          EContentRefNode ref
            = this._makeImplicitContentNode(_makeUniqueName("choice"),
                                            1,
                                            new ENode[]{newNode});
          rule.addChild(ref);
        }
      }
  }
  /**
   * Lifts the single surviving alternative of a nested choice into the parent choice, merging the
   * parent's own occurs code. Group alternatives throw InternalError, and ENoneNode alternatives
   * are dropped.
   */
  private void _makeOptimizedEntryForChoiceChoiceOne(EChoiceNode rule, ENode item)
    throws InterruptedException {
    // 親のoccursを取得
    int occurs = rule.getOccurs();
    // Element slots are rejected here, just as they are anywhere inside a choice.
    if (item instanceof EElementSlot) throw new InternalError(item.toString());
    else if (item instanceof EAttributeSlot)
      throw new InternalError(item.toString());
    else if (item instanceof EElementRefNode) {
      EElementRefNode ref = (EElementRefNode)item;
      int refOccurs = ref.getOccurs();
      // Unlike the sequence handlers, the reference is changed in place instead of being copied,
      // because the nested choice that owned it has already been cleared.
      ref.setOccurs(UERule.unifyOccurs(occurs, refOccurs));
      rule.addChild(ref);
    }
    else if (item instanceof EContentRefNode) {
      // Content references are expanded or kept depending on the size of their target; see
      // _adjustContentRefNodeForExpandInChoice.
      this._adjustContentRefNodeForExpandInChoice(rule,
                                                  (EContentRefNode)item,
                                                  occurs);
    }
    else if (item instanceof EExternalRefNode) {
      EExternalRefNode ref = (EExternalRefNode)item;
      int refOccurs = ref.getOccurs();
      ref.setOccurs(UERule.unifyOccurs(occurs, refOccurs));
      rule.addChild(ref);
    }
    else if (item instanceof EExternalContentRefNode) {
      this._adjustExternalContentRefNodeForExpandInChoice
        (rule, (EExternalContentRefNode)item, occurs);
    }
    else if (item instanceof ESequenceNode)
      throw new InternalError(item.toString());
    else if (item instanceof EChoiceNode)
      throw new InternalError(item.toString());
    else if (item instanceof EMixedNode)
      throw new InternalError(item.toString());
    else if (item instanceof ENoneNode) {
      // Noneは無視する
    }
    else if (item instanceof EAnyOtherAttributeNode)
      rule.addChild(item);
    else if (item instanceof EAnyOtherElementNode)
      rule.addChild(item);
    else
      throw new InternalError(item.toString());
  }
  /**
   * A mixed group cannot stay as a choice alternative here, so it becomes the only child of an
   * implicit content rule named from "mixed". The choice then holds a reference to that rule with
   * occurs code 1.
   */
  private void _adjustTreeInChoiceNode(EChoiceNode rule, EMixedNode child)
    throws InterruptedException {
    // 抽出してから差し込む
    EContentRefNode ref
      = this._makeImplicitContentNode(_makeUniqueName("mixed"),
                                      1, new ENode[]{child});
    // 親に差し込み
    rule.addChild(ref);
  }
  /**
   * Dispatcher for items placed inside a mixed group. Slots are rejected, references pass through,
   * and nested groups are flattened into the mixed group. An ENoneNode has no branch here and
   * throws.
   */
  private void _adjustTreeInMixedNode(EMixedNode rule, ENode child)
    throws InterruptedException {
    if (child instanceof EElementSlot)
      this._adjustTreeInMixedNode(rule, (EElementSlot)child);
    else if (child instanceof EAttributeSlot)
      this._adjustTreeInMixedNode(rule, (EAttributeSlot)child);
    else if (child instanceof EElementRefNode)
      this._adjustTreeInMixedNode(rule, (EElementRefNode)child);
    else if (child instanceof EContentRefNode)
      this._adjustTreeInMixedNode(rule, (EContentRefNode)child);
    else if (child instanceof EExternalRefNode)
      this._adjustTreeInMixedNode(rule, (EExternalRefNode)child);
    else if (child instanceof EExternalContentRefNode)
      this._adjustTreeInMixedNode(rule, (EExternalContentRefNode)child);
    else if (child instanceof ESequenceNode)
      this._adjustTreeInMixedNode(rule, (ESequenceNode)child);
    else if (child instanceof EChoiceNode)
      this._adjustTreeInMixedNode(rule, (EChoiceNode)child);
    else if (child instanceof EMixedNode)
      this._adjustTreeInMixedNode(rule, (EMixedNode)child);
    else if (child instanceof EAnyOtherAttributeNode)
      rule.addChild(child);
    else if (child instanceof EAnyOtherElementNode)
      rule.addChild(child);
    else
      throw new InternalError(child.toString());
  }
  /**
   * Slots are rejected inside a mixed group; both slot overloads throw InternalError.
   */
  private void _adjustTreeInMixedNode(EMixedNode rule, EElementSlot child)
    throws InterruptedException {
    // ありえない
    throw new InternalError();
  }
  private void _adjustTreeInMixedNode(EMixedNode rule, EAttributeSlot child)
    throws InterruptedException {
    // ありえない
    throw new InternalError();
  }
  /**
   * All four reference kinds are kept as they are inside a mixed group.
   */
  private void _adjustTreeInMixedNode(EMixedNode rule, EElementRefNode child)
    throws InterruptedException {
    rule.addChild(child);
  }
  private void _adjustTreeInMixedNode(EMixedNode rule, EContentRefNode child)
    throws InterruptedException {
    rule.addChild(child);
  }
  private void _adjustTreeInMixedNode(EMixedNode rule, EExternalRefNode child)
    throws InterruptedException {
    rule.addChild(child);
  }
  private void _adjustTreeInMixedNode(EMixedNode rule,
                                      EExternalContentRefNode child)
    throws InterruptedException {
    rule.addChild(child);
  }
  /**
   * A sequence inside a mixed group is flattened. Its items are dropped if there are none, lifted
   * unchanged if there is one, and moved into an implicit content rule if there are several.
   */
  private void _adjustTreeInMixedNode(EMixedNode rule, ESequenceNode child)
    throws InterruptedException {
    ENode[] items  = child.getChildren();
    child.clear();
    for (int i = 0; i < items.length; i++)
      this._adjustTreeInSequenceNode(child, items[i]);
    items = child.getChildren();
    // 過剰なSequenceNodeの場合：無視
    if (items.length == 0)
      return;
    // 子が一つのSequenceNodeの場合：親の子にライン直結
    else if (items.length == 1)
      this._makeOptimizedEntryForMixedSequenceOne(rule, items[0]);
    else {
      // 抽象化して親に委譲
      EContentRefNode ref
        = this._makeImplicitContentNode(_makeUniqueName("sequence"),
                                        child.getOccurs(), items);
      rule.addChild(ref);
    }
  }
  /**
   * Adds the single item left from a sequence inside a mixed group. References and wildcards are
   * added without any occurs merge, and groups or slots throw InternalError.
   */
  private void _makeOptimizedEntryForMixedSequenceOne(EMixedNode rule, ENode item) {
    if (item instanceof EElementSlot) throw new InternalError(item.toString());
    else if (item instanceof EAttributeSlot)
      throw new InternalError(item.toString());
    else if (item instanceof EElementRefNode)
      rule.addChild(item);
    else if (item instanceof EContentRefNode)
      rule.addChild(item);
    else if (item instanceof EExternalRefNode)
      rule.addChild(item);
    else if (item instanceof EExternalContentRefNode)
      rule.addChild(item);
    else if (item instanceof ESequenceNode)
      throw new InternalError(item.toString());
    else if (item instanceof EChoiceNode)
      throw new InternalError(item.toString());
    else if (item instanceof EMixedNode)
      throw new InternalError(item.toString());
    else if (item instanceof EAnyOtherAttributeNode)
      rule.addChild(item);
    else if (item instanceof EAnyOtherElementNode)
      rule.addChild(item);
    else
      throw new InternalError(item.toString());
    return;
  }
  /**
   * A choice inside a mixed group is dissolved: its normalised alternatives are added one by one
   * to the mixed group, and the choice's own occurs code is discarded.
   */
  private void _adjustTreeInMixedNode(EMixedNode rule, EChoiceNode child)
    throws InterruptedException {
    ENode[] items  = child.getChildren();
    child.clear();
    for (int i = 0; i < items.length; i++)
      this._adjustTreeInChoiceNode(child, items[i]);
    items = child.getChildren();
    // 過剰なChoiceNodeの場合：無視
    if (items.length == 0)
      return;
    // 子要素を親の子に委譲させる.
    for (int i = 0; i < items.length; i++)
      this._makeOptimizedEntryForMixed(rule, items[i]);
  }
  /**
   * A mixed group nested in another mixed group is merged the same way: its normalised items
   * become items of the outer group.
   */
  private void _adjustTreeInMixedNode(EMixedNode rule, EMixedNode child)
    throws InterruptedException {
    ENode[] items  = child.getChildren();
    child.clear();
    for (int i = 0; i < items.length; i++)
      this._adjustTreeInMixedNode(child, items[i]);
    items = child.getChildren();
    // 過剰なMixedNodeの場合：無視
    if (items.length == 0)
      return;
    // 子要素を親の子に委譲させる.
    for (int i = 0; i < items.length; i++)
      this._makeOptimizedEntryForMixed(rule, items[i]);
  }
  /**
   * Adds one item taken from a dissolved choice or mixed group to the outer mixed group. Groups
   * found here are flattened again through the mixed handlers, and ENoneNode items are dropped.
   */
  private void _makeOptimizedEntryForMixed(EMixedNode rule, ENode item)
    throws InterruptedException {
    if (item instanceof EElementSlot) throw new InternalError(item.toString());
    else if (item instanceof EAttributeSlot) {
      // mixedの子にはAttributeSlotは来ない
      throw new InternalError(item.toString());
    }
    else if (item instanceof EElementRefNode)
      rule.addChild(item);
    else if (item instanceof EContentRefNode) {
      // mixedの子のContentRefNodeはkeepで.
      rule.addChild(item);
    }
    else if (item instanceof EExternalRefNode)
      rule.addChild(item);
    else if (item instanceof EExternalContentRefNode)
      rule.addChild(item);
    else if (item instanceof ESequenceNode)
      this._adjustTreeInMixedNode(rule, (ESequenceNode)item);
    else if (item instanceof EChoiceNode)
      this._adjustTreeInMixedNode(rule, (EChoiceNode)item);
    else if (item instanceof EMixedNode)
      this._adjustTreeInMixedNode(rule, (EMixedNode)item);
    else if (item instanceof ENoneNode)
      ;
    else if (item instanceof EAnyOtherAttributeNode)
      rule.addChild(item);
    else if (item instanceof EAnyOtherElementNode)
      rule.addChild(item);
    else
      throw new InternalError(item.toString());
  }
  /**
   * Decides how a reference to an element rule appears in a rule body. A none target gives an
   * ENoneNode. A cyclic target or a target with children keeps the reference. A childless target
   * with a real datatype becomes an inline EElementSlot that keeps the reference's occurs.
   */
  private void _adjustElementRefNodeInRule(ENode rule,
                                           ENode refNode, EElementNode origin,
                                           int occurs)
    throws InterruptedException {
    // This first isNone check is made without a lock; the result is checked again below once the
    // read lock is held.
    if (origin.isNone())
      rule.addChild(new ENoneNode());
    else if (origin.isCyclic(rule_)) {
      // For a target that isCyclic reports as cyclic with respect to this rule, the reference is
      // kept without taking the target's read lock.
      rule.addChild(refNode);
    }
    else {
      // The target's read lock is held for every read below and released in finally, including
      // when an exception is thrown.
      origin.lockRead();
      try {
        // The none flag is read again under the lock, so the branch taken from here on uses state
        // read while the target is locked.
        if (origin.isNone())
          rule.addChild(new ENoneNode());
        else if (origin.getSize() > 0) {
          // A target that has content of its own cannot be expressed as a slot, so the reference
          // stays.
          rule.addChild(refNode);
        }
        else {
          // 型がなければEmpty化する
          IXMLDatatype datatype = origin.getDatatype();
          // A missing datatype is treated as DEmptyString, so it takes the keep-the-reference
          // branch below.
          if (datatype == null)
            datatype = new DEmptyString();
          // 型がEmptyString（内容なし）の場合、参照をそのまま入れる.
          if (datatype instanceof DEmptyString) {
            // A target with empty content is kept as a reference rather than being turned into a
            // slot.
            rule.addChild(refNode);
          }
          else {
            // Example: a childless element rule "title" with a string datatype, reached through a
            // reference with occurs code k, becomes an EElementSlot("title", string, k) that links
            // back to the rule through setElementNode.
            EElementSlot eSlot
              = new EElementSlot(origin.getElementName(),
                                 datatype,
                                 occurs);
            // appinfoも引継ぐ.
            eSlot.setAppinfo(origin.getAppinfo());
            // The base, this module and the origin node are copied onto the slot, along with the
            // appinfo set above, so it keeps the link to its rule.
            eSlot.setBase(origin.getBase());
            eSlot.setModule(module_);
            eSlot.setElementNode(origin);
            
            // The "none" datatype split is applied to the new slot, as it is to element slots
            // found directly in a rule.
            String datatypeName = datatype.getName();
            // none型のスロットは分けて突っ込む.
            if ("none".equals(datatypeName))
              rule.addNoneElementSlot(eSlot);
            else
              rule.addChild(eSlot);
          }
        }
      }
      finally {
        origin.unlockRead();
      }
    }
  }
  /**
   * Like the internal version, but a target that is not none is always kept as a reference, and
   * the occurs argument is not used.
   */
  private void _adjustExternalElementRefNodeInRule(ENode rule,
                                                   ENode refNode,
                                                   EElementNode origin,
                                                   int occurs)
    throws InterruptedException {
    // A none target is replaced by an ENoneNode placeholder, before and after taking the read
    // lock.
    if (origin.isNone())
      rule.addChild(new ENoneNode());
    else if (origin.isCyclic(rule_)) {
      rule.addChild(refNode);
    }
    else {
      origin.lockRead();
      try {
        if (origin.isNone())
          rule.addChild(new ENoneNode());
        else {
          rule.addChild(refNode);
        }
      }
      finally {
        origin.unlockRead();
      }
    }
  }
  /**
   * Decides how a reference to a content rule appears in a rule body. A none target may leave an
   * ENoneNode placeholder, and an empty target disappears. With occurs code 1 the target's body is
   * copied inline. Otherwise a target with several children stays referenced, and a target with
   * one child has that child copied in with merged occurs.
   */
  private void _adjustContentRefNodeInRule(ENode rule, ENode refNode,
                                           EContentNode origin, int occurs)
    throws InterruptedException {
    if (origin.isNone()) {
      // Only occurs codes 1 and 3 leave an ENoneNode placeholder; with any other code a reference
      // to a none content rule is removed without a trace.
      if (occurs == 1 || occurs == 3)
        rule.addChild(new ENoneNode());
    }
    else {
      // The read lock covers every read of the target's children and is released in the finally
      // block below.
      origin.lockRead();
      try {
        if (origin.isNone()) {
          if (occurs == 1 || occurs == 3)
            rule.addChild(new ENoneNode());
        }
        else {
          ENode[] items = origin.getChildren();
          // A target with no children adds nothing, so the reference is dropped.
          if (items.length == 0) {
          }
          else if (occurs == 1) {
            // With occurs code 1 the target's children are deep-copied and spliced in, so later
            // changes to this rule never change nodes owned by the target rule.
            origin.lockRead();
            try {
              rule.addChildren(this._deepCopyChildren(origin.getChildren()));
            }
            finally {
              origin.unlockRead();
            }
          }
          else if (items.length != 1)
            rule.addChild(refNode);
          else {
            // The single child is deep-copied first, so setting occurs on the copy never changes
            // the target rule's own node.
            ENode item = this._deepCopy(items[0]);
            // An element slot is added as the copy, keeping its own occurs; the reference's occurs
            // is not merged into it.
            if (item instanceof EElementSlot)
              // elementnodeはlockRead不要
              rule.addChild(item);
            else if (item instanceof EAttributeSlot)
              throw new InternalError(item.toString());
            else if (item instanceof EElementRefNode) {
              EElementRefNode oldNode = (EElementRefNode)item;
              EElementRefNode newNode = new EElementRefNode(oldNode);
              // Example: a content rule C holding only ref A, reached through a reference with
              // occurs code k other than 1, produces a new ref to A with occurs
              // UERule.unifyOccurs(A's occurs, k).
              newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
              rule.addChild(newNode);
            }
            else if (item instanceof EContentRefNode) {
              EContentRefNode oldNode = (EContentRefNode)item;
              EContentRefNode newNode = new EContentRefNode(oldNode);
              newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
              rule.addChild(newNode);
            }
            else if (item instanceof EExternalRefNode) {
              EExternalRefNode oldNode = (EExternalRefNode)item;
              EExternalRefNode newNode = new EExternalRefNode(oldNode);
              newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
              rule.addChild(newNode);
            }
            else if (item instanceof EExternalContentRefNode) {
              EExternalContentRefNode oldNode = (EExternalContentRefNode)item;
              EExternalContentRefNode newNode
                = new EExternalContentRefNode(oldNode);
              newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
              rule.addChild(newNode);
            }
            else if (item instanceof ESequenceNode)
              rule.addChild(item);
            else if (item instanceof EChoiceNode) {
              EChoiceNode choiceNode = (EChoiceNode)item;
              // A choice child takes the merged occurs on its copy; sequence and mixed children
              // are added with their own occurs unchanged.
              choiceNode.setOccurs(UERule.unifyOccurs(choiceNode.getOccurs(), occurs));
              rule.addChild(choiceNode);
            }
            else if (item instanceof EMixedNode)
              rule.addChild(item);
            // Noneは消える
            else if (item instanceof ENoneNode)
              ;
            else if (item instanceof EAnyOtherAttributeNode)
              rule.addChild(item);
            else if (item instanceof EAnyOtherElementNode)
              rule.addChild(item);
            else
              throw new InternalError(item.toString());
          }
        }
      }
      finally {
        origin.unlockRead();
      }
    }
  }
  /**
   * Same decisions as for internal content references. The one difference is the copy step:
   * element slots in the target are turned into references to their element rules instead of being
   * copied as slots.
   */
  private void _adjustExternalContentRefNodeInRule(ENode rule, ENode refNode,
                                                   EContentNode origin, int occurs)
    throws InterruptedException {
    // The same occurs rule for none targets applies: only codes 1 and 3 leave a placeholder.
    if (origin.isNone()) {
      if (occurs == 1 || occurs == 3)
        rule.addChild(new ENoneNode());
    }
    else {
      origin.lockRead();
      try {
        if (origin.isNone()) {
          if (occurs == 1 || occurs == 3)
            rule.addChild(new ENoneNode());
        }
        else {
          ENode[] items = origin.getChildren();
          if (items.length == 0) {
          }
          else if (occurs == 1) {
            origin.lockRead();
            try {
              rule.addChildren(this._deepCopyChildrenInContentRef(origin.getChildren()));
            }
            finally {
              origin.unlockRead();
            }
          }
          else if (items.length != 1)
            rule.addChild(refNode);
          else {
            // The single child is copied with the slot-to-reference rule, so a lone element slot
            // in the target shows up here as an EElementRefNode and goes through the reference
            // branch.
            ENode item = this._deepCopyInContentRef(items[0]);
            // This branch does not run in practice, because _deepCopyInContentRef never returns an
            // EElementSlot.
            if (item instanceof EElementSlot)
              // ElementNodeはlockRead不要
              rule.addChild(item);
            else if (item instanceof EAttributeSlot)
              throw new InternalError(item.toString());
            else if (item instanceof EElementRefNode) {
              EElementRefNode oldNode = (EElementRefNode)item;
              EElementRefNode newNode = new EElementRefNode(oldNode);
              newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
              rule.addChild(newNode);
            }
            else if (item instanceof EContentRefNode) {
              EContentRefNode oldNode = (EContentRefNode)item;
              EContentRefNode newNode = new EContentRefNode(oldNode);
              newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
              rule.addChild(newNode);
            }
            else if (item instanceof EExternalRefNode) {
              EExternalRefNode oldNode = (EExternalRefNode)item;
              EExternalRefNode newNode = new EExternalRefNode(oldNode);
              newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
              rule.addChild(newNode);
            }
            else if (item instanceof EExternalContentRefNode) {
              EExternalContentRefNode oldNode = (EExternalContentRefNode)item;
              EExternalContentRefNode newNode = new EExternalContentRefNode(oldNode);
              newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
              rule.addChild(newNode);
            }
            else if (item instanceof ESequenceNode)
              rule.addChild(item);
            else if (item instanceof EChoiceNode) {
              EChoiceNode choiceNode = (EChoiceNode)item;
              choiceNode.setOccurs(UERule.unifyOccurs(choiceNode.getOccurs(), occurs));
              rule.addChild(choiceNode);
            }
            else if (item instanceof EMixedNode)
              rule.addChild(item);
            // Noneは消える
            else if (item instanceof ENoneNode)
              ;
            else if (item instanceof EAnyOtherAttributeNode)
              rule.addChild(item);
            else if (item instanceof EAnyOtherElementNode)
              rule.addChild(item);
            else
              throw new InternalError(item.toString());
          }
        }
      }
      finally {
        origin.unlockRead();
      }
    }
  }

  // ElementSlotについては，
  // elementNodeをそのまま指すEElementRefNodeにする（コピーし直さない）
  private ENode[] _deepCopyChildrenInContentRef(ENode[] origin) {
    // Copies each child with _deepCopyInContentRef, keeping the order; a zero-length input gives a
    // zero-length result.
    ENode[] result = new ENode[origin.length];
    for (int i = 0; i < origin.length; i++)
      result[i] = this._deepCopyInContentRef(origin[i]);
    return result;
  }
  /**
   * An element slot becomes a reference to the element rule it was built from, keeping the slot's
   * occurs. Every other node goes through _deepCopy.
   */
  private ENode _deepCopyInContentRef(ENode origin) {
    if (origin instanceof EElementSlot) {
      EElementSlot eSlot = (EElementSlot)origin;
      EElementNode eNode = eSlot.getElementNode();
      // Every element slot copied out of a referenced content rule must carry its element node,
      // otherwise the copy cannot be built.
      if (eNode == null)
        throw new InternalError();
      return new EElementRefNode(eNode, eSlot.getOccurs());
    }
    else return this._deepCopy(origin);
  }
  
  /**
   * Adds an element reference as a choice alternative. A none target is dropped, because that
   * branch can never match. The reference is kept directly only when canUnification accepts the
   * choice's occurs and the reference's occurs together.
   */
  private void _adjustElementRefNodeInChoice(EChoiceNode rule,
                                             ENode refNode,
                                             EElementNode origin,
                                             int occurs)
    throws InterruptedException {
    // No lock is taken here; only the none flag of the target is read.
    if (origin.isNone())
      return;

    if (UERule.canUnification(rule.getOccurs(), occurs))
      rule.addChild(refNode);
    else {
      // When the occurs codes cannot be merged, the reference is moved into its own implicit rule
      // and referenced with occurs code 1, so the choice's occurs does not apply to it directly.
      EContentRefNode ref
        = this._makeImplicitContentNode(_makeUniqueName("ref"),
                                        1, new ENode[]{refNode});
      rule.addChild(ref);
    }
  }
  /**
   * Rule-level variant that only checks for a none target: with occurs code 1 or 3 it adds an
   * ENoneNode, and otherwise it adds the reference as it is.
   */
  private void _adjustElementRefNode(ENode rule, ENode refNode, EElementNode origin,
                                     int occurs)
    throws InterruptedException {
    // Noneならばこの子は無いことを示すため
    // Noneを作成
    if (origin.isNone()
        && (occurs == 1 || occurs == 3))
      rule.addChild(new ENoneNode());
    else
      rule.addChild(refNode);
  }
  /**
   * Like _adjustContentRefNodeInRule, but without the code-1 inline expansion. An empty target is
   * dropped, a target with several children keeps the reference, and a target with one child has
   * it copied in with merged occurs.
   */
  private void _adjustContentRefNode(ENode rule, ENode refNode,
                                     EContentNode origin, int occurs)
    throws InterruptedException {
    // When the target is none but the code is neither 1 nor 3, the method goes on into the locked
    // section below instead of returning here.
    if (origin.isNone()
        && (occurs == 1 || occurs == 3)) {
      rule.addChild(new ENoneNode());
      return;
    }
    
    // The target's read lock is released in finally whichever branch is taken.
    origin.lockRead();
    try {
      if (origin.isNone()
          && (occurs == 1 || occurs == 3))
        rule.addChild(new ENoneNode());
      else {
        ENode[] items = origin.getChildren();
        // empty
        if (items.length == 0) {
        }
        // many
        else if (items.length != 1)
          rule.addChild(refNode);
        // one
        else {
          ENode item = this._deepCopy(items[0]);
          if (item instanceof EElementSlot)
            rule.addChild(item);
          else if (item instanceof EAttributeSlot)
            throw new InternalError(item.toString());
          else if (item instanceof EElementRefNode) {
            EElementRefNode oldNode = (EElementRefNode)item;
            EElementRefNode newNode = new EElementRefNode(oldNode);
            newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
            rule.addChild(newNode);
          }
          else if (item instanceof EContentRefNode) {
            EContentRefNode oldNode = (EContentRefNode)item;
            EContentRefNode newNode = new EContentRefNode(oldNode);
            newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
            rule.addChild(newNode);
          }
          else if (item instanceof EExternalRefNode) {
            EExternalRefNode oldNode = (EExternalRefNode)item;
            EExternalRefNode newNode = new EExternalRefNode(oldNode);
            newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
            rule.addChild(newNode);
          }
          else if (item instanceof EExternalContentRefNode) {
            EExternalContentRefNode oldNode = (EExternalContentRefNode)item;
            EExternalContentRefNode newNode = new EExternalContentRefNode(oldNode);
            newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
            rule.addChild(newNode);
          }
          else if (item instanceof ESequenceNode)
            rule.addChild(item);
          else if (item instanceof EChoiceNode) {
            EChoiceNode choiceNode = (EChoiceNode)item;
            choiceNode.setOccurs(UERule.unifyOccurs(choiceNode.getOccurs(), occurs));
            rule.addChild(choiceNode);
          }
          else if (item instanceof EMixedNode)
            rule.addChild(item);
          else if (item instanceof ENoneNode)
            ;
          else if (item instanceof EAnyOtherAttributeNode)
            rule.addChild(item);
          else if (item instanceof EAnyOtherElementNode)
            rule.addChild(item);
          else
            throw new InternalError(item.toString());
        }
      }
    }
    finally {
      origin.unlockRead();
    }
  }
  /**
   * Adds a content reference as a choice alternative. None or empty targets are dropped. A target
   * with several children is referenced directly or through a wrapper. For a target with one
   * child, the action depends on that child's kind.
   */
  private void _adjustContentRefNodeInChoice(EChoiceNode rule, ENode refNode,
                                             EContentNode origin, int occurs)
    throws InterruptedException {
    // A none content target is dropped from the choice whatever the occurs code, unlike the
    // rule-level helpers.
    if (origin.isNone())
      return;
    
    origin.lockRead();
    try {
      if (origin.isNone())
        return;
      // Read under the lock taken above; the none flag was checked again under the same lock.
      ENode[] items = origin.getChildren();
      if (items.length == 0)
        ;
      else if (items.length != 1) {
        // many
        // occursが親と統合可能ならばそのまま,
        // そうでなければ抽象化して紐づける.
        if (UERule.canUnification(rule.getOccurs(), occurs))
          rule.addChild(refNode);
        else {
          EContentRefNode newNode
            = _makeImplicitContentNode(_makeUniqueName("ref"), 1,
                                       new ENode[]{refNode});
          rule.addChild(newNode);
        }
      }
      else {
        // one
        ENode item = this._deepCopy(items[0]);
        // A lone element slot keeps the original reference instead of being inlined as a slot
        // inside the choice.
        if (item instanceof EElementSlot)
          rule.addChild(refNode);
        else if (item instanceof EAttributeSlot)
          throw new InternalError(item.toString());
        else if (item instanceof EElementRefNode) {
          EElementRefNode oldNode = (EElementRefNode)item;
          EElementRefNode newNode = new EElementRefNode(oldNode);
          newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
          rule.addChild(newNode);
        }
        else if (item instanceof EContentRefNode) {
          EContentRefNode oldNode = (EContentRefNode)item;
          EContentRefNode newNode = new EContentRefNode(oldNode);
          newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
          rule.addChild(newNode);
        }
        else if (item instanceof EExternalRefNode) {
          EExternalRefNode oldNode = (EExternalRefNode)item;
          EExternalRefNode newNode = new EExternalRefNode(oldNode);
          newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
          rule.addChild(newNode);
        }
        else if (item instanceof EExternalContentRefNode) {
          EExternalContentRefNode oldNode = (EExternalContentRefNode)item;
          EExternalContentRefNode newNode = new EExternalContentRefNode(oldNode);
          newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
          rule.addChild(newNode);
        }
        else if (item instanceof ESequenceNode) {
          // A single sequence child is expected to have more than one item after earlier
          // flattening. A size of one or zero throws InternalError; otherwise the reference is
          // kept.
          ESequenceNode oldNode = (ESequenceNode)item;
          // 子が一つ以下のSequenceNodeは既に調整されているはず.
          if (oldNode.getSize() > 1) {
            rule.addChild(refNode);
          }
          else
            throw new InternalError();
        }
        else if (item instanceof EChoiceNode) {
          // Example: the parent choice has occurs code p and the target's only child is a choice
          // with code q. If canUnification(p, q) holds, the inner choice's alternatives become
          // alternatives of the parent; otherwise the reference stays.
          EChoiceNode oldNode = (EChoiceNode)item;
          // occursが親と統合可能ならば、
          // Choiceを消去して、子を合流させる。
          // otherwise,
          // Choiceを残して合体.
          if (UERule.canUnification(rule.getOccurs(), oldNode.getOccurs()))
            rule.addChildren(oldNode);
          else {
            rule.addChild(refNode);
          }
        }
        else if (item instanceof EMixedNode)
          rule.addChild(refNode);
        else if (item instanceof ENoneNode)
          ;
        else if (item instanceof EAnyOtherAttributeNode)
          rule.addChild(item);
        else if (item instanceof EAnyOtherElementNode)
          rule.addChild(item);
        else
          throw new InternalError(item.toString());
      }
    }
    finally {
      origin.unlockRead();
    }
  }
  /**
   * Lifts a content reference left alone in a nested choice. An empty target is dropped. With one
   * child, code 1 inlines copies of the target's body and any other code keeps the reference. With
   * several children the choice's occurs is merged into the reference.
   */
  private void _adjustContentRefNodeForExpandInChoice(ENode rule, EContentRefNode refNode,
                                                      int choiceOccurs)
    throws InterruptedException {
    EContentNode origin = refNode.getContentNode();
    // The reference's own occurs code is captured before any change, because it is used both in
    // the size-one test and in the merge below.
    int contentRefOccurs = refNode.getOccurs();
    origin.lockRead();
    try {
      // 空ならばなにもしないで終了
      if (origin.getSize() == 0)
        ;
      // 囲ってるChoiceを消滅させる．
      else if (origin.getSize() == 1) {
        // Only occurs code 1 allows inlining; in the size-one case the choice's occurs is not
        // merged into either result.
        if (contentRefOccurs == 1) {
          rule.addChildren(_deepCopyChildren(origin.getChildren()));
        }
        else
          rule.addChild(refNode);
      }
      else {
        // Choiceのoccursを統合して通す.
        refNode.setOccurs(UERule.unifyOccurs(choiceOccurs, contentRefOccurs));
        // The reference node is changed in place, so the merged occurs code stays on the same
        // object that was taken from the cleared choice.
        rule.addChild(refNode);
      }
    }
    finally {
      origin.unlockRead();
    }
  }
  /**
   * Same lifting rules as _adjustContentRefNodeForExpandInChoice, applied to a reference to a
   * content rule of another module.
   */
  private void _adjustExternalContentRefNodeForExpandInChoice(ENode rule,
                                                              EExternalContentRefNode refNode,
                                                              int choiceOccurs)
    throws InterruptedException {
    EContentNode origin = refNode.getContentNode();
    int contentRefOccurs = refNode.getOccurs();
    origin.lockRead();
    try {
      if (origin.getSize() == 0)
        ;
      else if (origin.getSize() == 1) {
        if (contentRefOccurs == 1)
          rule.addChildren(_deepCopyChildren(origin.getChildren()));
        else
          rule.addChild(refNode);
      }
      else {
        refNode.setOccurs(UERule.unifyOccurs(choiceOccurs, contentRefOccurs));
        rule.addChild(refNode);
      }
    }
    finally {
      origin.unlockRead();
    }
  }
  /**
   * Normalises a choice and places it into its container. The alternatives are rebuilt, then
   * sorted by target width. No alternative drops the choice, one is lifted with the choice's
   * occurs merged in, and several keep the choice node.
   */
  private void _adjustChoiceNode(ENode rule, EChoiceNode child)
    throws InterruptedException {
    // child
    ENode[] items  = child.getChildren();
    // The choice is emptied so that _adjustTreeInChoiceNode can refill it with normalised
    // alternatives.
    child.clear();
    for (int i = 0; i < items.length; i++)
      this._adjustTreeInChoiceNode(child, items[i]);
    // optimized child
    items = _sortChoiceChildren(child.getChildren());
    // The choice is emptied again after the sorted array is taken; the sorted items are re-added
    // below only when the choice is kept.
    child.clear();
    // 過剰なChoiceNodeの場合：無視
    if (items.length == 0)
      return;
      // 子が一つのChoiceNodeの場合：親の子にライン直結
      else if (items.length == 1)
        this._makeOptimizedEntryForChoiceOne(rule, items[0], child.getOccurs());
      else {
        // choiceのまま親に追加
        child.addChildren(items);
        // With two or more alternatives the same choice node is returned to the container, now
        // holding them in sorted order.
        rule.addChild(child);
      }
  }
  /**
   * Orders choice alternatives by how many children their target rule has, widest first, with ties
   * keeping their original order. Only the four reference kinds are accepted; any other node
   * throws InternalError.
   */
  private ENode[] _sortChoiceChildren(ENode[] origin) {
    LooseList counterList = new LooseList();
    for (int i = 0; i < origin.length; i++) {
      ENode item = origin[i];
      if (item instanceof EElementSlot)
        throw new InternalError(item.toString());
      else if (item instanceof EAttributeSlot)
        throw new InternalError(item.toString());
      else if (item instanceof EElementRefNode ||
               item instanceof EContentRefNode ||
               item instanceof EExternalRefNode ||
               item instanceof EExternalContentRefNode) {
        // The width is the child count of the referenced rule, used as the index of the bucket.
        int count = this._calcTargetWidth(item);
        List bucket;
        // A bucket is created when the list does not yet reach that index, or when the slot there
        // is empty. An existing bucket is appended to, which keeps ties in input order.
        if (counterList.size() <= count) {
          bucket = new ArrayList();
          counterList.put(count, bucket);
        }
        else {
          bucket = (List)counterList.get(count);
          if (bucket == null) {
            bucket = new ArrayList();
            counterList.put(count, bucket);
          }
        }
        bucket.add(item);
      }
      else if (item instanceof ESequenceNode)
        throw new InternalError(item.toString());
      else if (item instanceof EChoiceNode)
        throw new InternalError(item.toString());
      else if (item instanceof EMixedNode)
        throw new InternalError(item.toString());
      else if (item instanceof EAnyOtherAttributeNode)
        throw new InternalError(item.toString());
      else if (item instanceof EAnyOtherElementNode)
        throw new InternalError(item.toString());
      else
        throw new InternalError(item.toString());
    }
    // 参照先の幅の大きい順に並べる
    List children = new ArrayList();
    // Walking the indexes from high to low gives descending width. Example: targets of A, B, C, D
    // with 3, 0, 3, 1 children come out as A, C, D, B.
    for (int i = counterList.size() - 1; i >= 0; i--) {
      List items = (List)counterList.get(i);
      if (items != null) children.addAll(items);
    }
    ENode[] result = new ENode[children.size()];
    return (ENode[])children.toArray(result);
  }
  /**
   * Returns getSize() of the rule a reference points to; only the four reference kinds are
   * accepted.
   */
  private int _calcTargetWidth(ENode node) {
    ENode target;
    if (node instanceof EElementRefNode)
      target = ((EElementRefNode)node).getElementNode();
    else if (node instanceof EContentRefNode)
      target = ((EContentRefNode)node).getContentNode();
    else if (node instanceof EExternalRefNode)
      target = ((EExternalRefNode)node).getElementNode();
    else if (node instanceof EExternalContentRefNode)
      target = ((EExternalContentRefNode)node).getContentNode();
    else
      throw new InternalError();
    // The target is read without taking its read lock.
    return target.getSize();
  }
  /**
   * Lifts the single alternative of a normalised choice into its container. References are copied
   * with the choice's occurs merged in. Slots, groups and wildcards pass through unchanged,
   * attribute slots throw, and ENoneNode is dropped.
   */
  private void _makeOptimizedEntryForChoiceOne(ENode rule,
                                               ENode item,
                                               int occurs) {
    if (item instanceof EElementSlot) {
      // 通す
      rule.addChild(item);
    }
    else if (item instanceof EAttributeSlot) {
      throw new InternalError(item.toString());
    }
    else if (item instanceof EElementRefNode) {
      // parentの値をマージして通す
      EElementRefNode oldNode = (EElementRefNode)item;
      EElementRefNode newNode = new EElementRefNode(oldNode);
      newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
      rule.addChild(newNode);
    }
    else if (item instanceof EContentRefNode) {
      EContentRefNode oldNode = (EContentRefNode)item;
      EContentRefNode newNode = new EContentRefNode(oldNode);
      newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
      rule.addChild(newNode);
    }
    else if (item instanceof EExternalRefNode) {
      EExternalRefNode oldNode = (EExternalRefNode)item;
      EExternalRefNode newNode = new EExternalRefNode(oldNode);
      newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
      rule.addChild(newNode);
    }
    else if (item instanceof EExternalContentRefNode) {
      EExternalContentRefNode oldNode = (EExternalContentRefNode)item;
      EExternalContentRefNode newNode
        = new EExternalContentRefNode(oldNode);
      newNode.setOccurs(UERule.unifyOccurs(oldNode.getOccurs(), occurs));
      rule.addChild(newNode);
    }
    else if (item instanceof ESequenceNode)
      rule.addChild(item);
    else if (item instanceof EChoiceNode)
      rule.addChild(item);
    else if (item instanceof EMixedNode)
      rule.addChild(item);
    else if (item instanceof ENoneNode)
      // Noneは無視
      return;
    else if (item instanceof EAnyOtherAttributeNode)
      rule.addChild(item);
    else if (item instanceof EAnyOtherElementNode)
      rule.addChild(item);
    else
      throw new InternalError(item.toString());
  }
  /**
   * Shared by all optimizer threads, because it is static; access goes through the synchronized
   * static method below.
   */
  private static ElementCounter m_nameCounter = new ElementCounter();
  /**
   * Synchronized on the class because threads for different rules generate names at the same time
   * and share the counter.
   */
  private static synchronized String _makeUniqueName(String purpose) {
    // The counter for this purpose is advanced first and then read, so the returned name is the
    // purpose followed by the updated count for that purpose, which keeps it distinct from earlier
    // names with the same purpose.
    m_nameCounter.add(purpose);
    return UString.uncapitalize
      (purpose + m_nameCounter.getCount(purpose));
  }

  /**
   * Builds a new content rule from the given items, registers it on this module, and returns a
   * reference to it carrying the given occurs code. Callers pass either the group's own occurs or
   * code 1 when the wrapped node already carries it.
   */
  private EContentRefNode _makeImplicitContentNode(String name,
                                                   int occurs,
                                                   ENode[] items) {
    EContentNode cNode = new EContentNode(name);
    // The items are put into the new rule as given; callers clear the original container first so
    // the items are not left in two places.
    cNode.addChildren(items);
    // optimized ContentNodeのmodule化.
    cNode.setModule(module_);
    // newContentNodeをmoduleにoptimizedRuleとして登録
    // →EContentRefNodeが指す.
    module_.addOptimizedContentRule(cNode);
    // Registration happens before the reference is created, so the reference always points at a
    // rule the module already knows.
    return new EContentRefNode(cNode, occurs);
  }

  /**
   * Sequence and mixed nodes are copied like choice nodes: occurs and the same children. ENoneNode
   * carries no state and is recreated fresh.
   */
  private ENode _deepCopy(ENode origin) {
    if (origin instanceof EElementSlot) {
      return new EElementSlot((EElementSlot)origin);
    }
    else if (origin instanceof EAttributeSlot) {
      return new EAttributeSlot((EAttributeSlot)origin);
    }
    else if (origin instanceof EElementRefNode) {
      return new EElementRefNode((EElementRefNode)origin);
    }
    else if (origin instanceof EContentRefNode) {
      return new EContentRefNode((EContentRefNode)origin);
    }
    else if (origin instanceof EChoiceNode) {
      return new EChoiceNode((EChoiceNode)origin);
    }
    else if (origin instanceof ESequenceNode) {
      // A sequence copy gets a fresh node with the same occurs code, and its children come from
      // addChildren(origin).
      ESequenceNode node = new ESequenceNode();
      node.setOccurs(((ESequenceNode)origin).getOccurs());
      node.addChildren(origin);
      return node;
    }
    else if (origin instanceof EMixedNode) {
      // A mixed copy takes over only the children; no setOccurs call is made on the new node.
      EMixedNode node = new EMixedNode();
      node.addChildren(origin);
      return node;
    }
    else if (origin instanceof ENoneNode) {
      // A fresh ENoneNode is returned instead of the original object.
      return new ENoneNode();
    }
    else if (origin instanceof EExternalRefNode) {
      return new EExternalRefNode((EExternalRefNode)origin);
    }
    else if (origin instanceof EExternalContentRefNode) {
      return new EExternalContentRefNode((EExternalContentRefNode)origin);
    }
    else if (origin instanceof EAnyOtherAttributeNode) {
      return new EAnyOtherAttributeNode((EAnyOtherAttributeNode)origin);
    }
    else if (origin instanceof EAnyOtherElementNode) {
      return new EAnyOtherElementNode((EAnyOtherElementNode)origin);
    }
    else {
      throw new InternalError();
    }
  }
  /**
   * Copies each child with _deepCopy in order; the result has the same length as the input.
   */
  private ENode[] _deepCopyChildren(ENode[] origin) {
    ENode[] result = new ENode[origin.length];
    for (int i = 0; i < origin.length; i++)
      result[i] = _deepCopy(origin[i]);
    return result;
  }
}
