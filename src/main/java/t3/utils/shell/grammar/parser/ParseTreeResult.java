package t3.utils.shell.grammar.parser;

import java.util.List;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * The tree of parsed shell code, its tokens (the hidden ones too) and the syntax errors met.
 */
public class ParseTreeResult {

	private final ParseTree tree;

	/**
	 * The buffer keeps the hidden-channel tokens, so whitespace and comments between tokens can be
	 * read back.
	 */
	private final CommonTokenStream tokens;

	private final List<String> errors;

	public ParseTreeResult(final ParseTree tree, final CommonTokenStream tokens, final List<String> errors) {
		this.tree = tree;
		this.tokens = tokens;
		this.errors = errors;
	}

	public ParseTree getTree() {
		return this.tree;
	}

	public CommonTokenStream getTokens() {
		return this.tokens;
	}

	public boolean hasErrors() {
		// Errors from both the lexer and the parser count. The tree still exists, built by error
		// recovery.
		return !this.errors.isEmpty();
	}
}
