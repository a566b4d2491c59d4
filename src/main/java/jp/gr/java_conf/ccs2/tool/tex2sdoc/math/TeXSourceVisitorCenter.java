/*
 * Walks a parsed TeX expression depth first and reports it to a TeXSourceVisitor. traverse
 * initializes the visitor once; each Expression is a list of Terms, and each Term either yields a
 * leaf call or recurses into a group, command or script. Every begin call is matched by an end
 * call, so the visitor can keep its own stack of open structures.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

/**
  * TeX-Objectツリーをたどり、{@link TeXSourceVisitor}を呼び出す中核機.
  */
public class TeXSourceVisitorCenter {

    public TeXSourceVisitorCenter() { }

    /**
     * visitorを初期化してからexpの項を順にたどります.
     */
    public void traverse(Expression exp, TeXSourceVisitor visitor)
        throws ParseException {
        visitor.init();
        visitExpression(exp, visitor);
    }

    void visitExpression(Expression exp, TeXSourceVisitor visitor)
        throws ParseException {
        Term[] terms = exp.getTerms();
        for(int i=0; i<terms.length; i++) {
            visitTerm(terms[i], visitor);
        }
    }

    /**
     * A term with scripts is written as begin, base, subscript, superscript, end.
     */
    void visitTerm(Term term, TeXSourceVisitor visitor)
        throws ParseException {
        Term sub = term.getSub();
        Term sup = term.getSup();
        // One begin call covers both scripts, so x_1^2 gives expressionSubsupBegin, identifier x,
        // number 1, number 2, expressionEnd.
        if(sub!=null && sup!=null) visitor.expressionSubsupBegin();
        else if(sub!=null) visitor.expressionSubBegin();
        else if(sup!=null) visitor.expressionSupBegin();

        Element e = term.getElement();
        // A type outside these cases emits nothing for the base but still emits the scripts.
        switch(term.getType()) {
        case Term.IDENTIFIER:
            visitor.identifier(((Content)e).getContent());
            break;
        case Term.NUMBER:
            visitor.number(((Content)e).getContent());
            break;
        case Term.OPERATOR:
            visitor.operator(((Content)e).getContent());
            break;
        case Term.EXPRESSION:
            visitor.expressionBegin();
            visitExpression((Expression)e, visitor);
            visitor.expressionEnd();
            break;
        case Term.COMMAND:
            visitCommand((CommandContent)e, visitor);
            break;
        case Term.ENVIRONMENT:
            visitor.environment((EnvironmentContent)e);
            break;
        }

        // Subscript before superscript; each may carry its own scripts, which the recursion
        // handles.
        if(sub!=null) visitTerm(sub, visitor);
        if(sup!=null) visitTerm(sup, visitor);
        if(sub!=null || sup!=null) visitor.expressionEnd();
    }

    /**
     * The arguments are read after commandBegin, because the handler may reorder them there. A
     * {..} argument is an Expression whose terms go straight into the argument.
     */
    void visitCommand(CommandContent com, TeXSourceVisitor visitor)
        throws ParseException {
        visitor.commandBegin(com);
        // Only the presence of an option is reported; its content is not visited here.
        if(com.getOption()!=null) visitor.commandOption();
        Element[] args = com.getArguments();
        // Null arguments mean none; an argument that is not an Expression is visited as a single
        // Term.
        for(int i=0; args!=null && i<args.length; i++) {
            visitor.argBegin();
            if(args[i] instanceof Expression) {
                visitExpression((Expression)args[i], visitor);
            } else {
                visitTerm((Term)args[i], visitor);
            }
            visitor.argEnd();
        }
        visitor.commandEnd();
    }
}
