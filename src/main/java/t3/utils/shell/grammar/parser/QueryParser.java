/*
 * Runs ShellLexer and ShellParser over one string from the script rule, gathering syntax errors
 * from both as text instead of ANTLR's console output, and returns the tree, tokens and errors
 * together.
 */
package t3.utils.shell.grammar.parser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Parses shell code into its statements.
 */
public class QueryParser {

	private final String code;

	public QueryParser(final String code) {
		this.code = code;
	}

	public ParseTreeResult parse() {
		final List<String> errors = new ArrayList<>();
		// One listener serves lexer and parser, so both kinds of error land in the list that
		// hasErrors checks.
		final BaseErrorListener errorListener = new BaseErrorListener() {
			@Override
			public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int column, String msg, RecognitionException e) {
				errors.add("line " + line + ":" + column + " " + msg);
			}
		};
		final ShellLexer lexer = new ShellLexer(CharStreams.fromString(this.code));
		// Removing the default listeners keeps errors off standard error; the parser still
		// recovers and yields a tree.
		lexer.removeErrorListeners();
		lexer.addErrorListener(errorListener);
		final CommonTokenStream tokens = new CommonTokenStream(lexer);
		final ShellParser parser = new ShellParser(tokens);
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);
		return new ParseTreeResult(parser.script(), tokens, errors);
	}
}
