package t3.utils.shell.execution;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

import t3.utils.shell.grammar.parser.ShellParser;

/**
 * Tells whether shell code leaves state that only the shell keeps: a declaration (var, let, const,
 * function, class) or an assignment (=, +=, ++ and the like).
 */
public class SyntaxChecker {

	public boolean declaresOrAssigns(final ParseTree tree) {
		// An error node is a TerminalNode too, so its token type decides. Names, dots and other
		// tokens give false.
		if (tree instanceof TerminalNode) {
			switch (((TerminalNode) tree).getSymbol().getType()) {
				case ShellParser.Var:
				case ShellParser.Let:
				case ShellParser.Const:
				case ShellParser.Function:
				case ShellParser.Class:
				case ShellParser.Assign:
				case ShellParser.AssignOperator:
				case ShellParser.IncDec:
					return true;
				default:
					return false;
			}
		}
		// Depth-first, and it stops at the first match. A node without children gives false.
		for (int i = 0; i < tree.getChildCount(); i++) {
			if (declaresOrAssigns(tree.getChild(i))) {
				return true;
			}
		}
		return false;
	}
}
