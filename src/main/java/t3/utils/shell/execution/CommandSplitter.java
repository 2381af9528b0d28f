package t3.utils.shell.execution;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.Token;

import com.mongodb.BasicDBList;

import t3.dataman.actions.shell.DataExecutor;
import t3.utils.json.ParseException;
import t3.utils.query.AggregateQuery;
import t3.utils.query.MethodCallChain;
import t3.utils.query.ShellMethodCall;
import t3.utils.shell.grammar.parser.ParseTreeResult;
import t3.utils.shell.grammar.parser.QueryParser;
import t3.utils.shell.grammar.parser.ShellLexer;
import t3.utils.shell.grammar.parser.ShellParser.ElementContext;
import t3.utils.shell.grammar.parser.ShellParser.ScriptContext;
import t3.utils.shell.grammar.parser.ShellParser.StatementContext;
import t3.utils.shell.json.parser.JsonParser;

/**
 * Splits a request into its statements, each a command: "use <database>" is inline, an aggregate
 * on a collection whose arguments are plain values runs on the client, the rest goes to the shell.
 * Text that does not parse goes to the shell whole, which tells what is wrong with it.
 */
public class CommandSplitter {

	/**
	 * db.<collection>.aggregate or db.getCollection(<name>).aggregate, as the parser gives the text.
	 */
	private static final Pattern AGGREGATE_TARGET = Pattern.compile("db\\.(?:getCollection\\((.*)\\)|([\\w$]+(?:\\.[\\w$]+)*))");

	private final SyntaxChecker syntaxChecker;

	public CommandSplitter(final DataExecutor dataExecutor, final SyntaxChecker syntaxChecker) {
		this.syntaxChecker = syntaxChecker;
	}

	public List<ShellCommand> split(final ShellRequest request) {
		final ParseTreeResult result = new QueryParser(request.getCommand()).parse();
		final List<ShellCommand> commands = new ArrayList<>();
		if (result.hasErrors()) {
			// A parse error sends the whole text as command 1. It is interpreted if any part of
			// the partial tree declares or assigns.
			commands.add(new ShellCommand(request.getExecutableCommand(), request, 1, this.syntaxChecker.declaresOrAssigns(result.getTree())));
		}
		else {
			for (final StatementContext statement : ((ScriptContext) result.getTree()).statement()) {
				// a lone semicolon is no command
				if (statement.element().isEmpty()) {
					continue;
				}
				// Positions are 1-based and count only the commands added, so skipped lone
				// semicolons leave no gaps.
				final int position = commands.size() + 1;
				final String text = executableText(result.getTokens(), statement);
				final List<ElementContext> elements = statement.element();
				// This is checked before "use" and aggregate, so any statement that changes state
				// always goes to the shell.
				if (this.syntaxChecker.declaresOrAssigns(statement)) {
					commands.add(new ShellCommand(text, request, position, true));
				}
				else if (elements.size() > 1 && elements.get(0).getText().equals("use")) {
					// This is raw source text from the name to the statement's end. For example,
					// "use my-db ;" gives "my-db" once the ";" is dropped and the text is trimmed.
					final String database = request.getCommand().substring(elements.get(1).start.getStartIndex(), statement.stop.getStopIndex() + 1);
					commands.add(new InlineCommand(text, request, position, database.replaceFirst(";$", "").trim()));
				}
				else {
					final QueryCreatorFactory aggregate = toAggregate(request.getCommand(), elements);
					commands.add(aggregate != null ? new AggregateCommand(aggregate, text, request, position) : new ShellCommand(text, request, position, false));
				}
			}
		}
		// The total is only known once every statement has been split.
		commands.forEach(command -> command.setCommandCount(commands.size()));
		return commands;
	}

	/**
	 * The statement as one input for the shell: its line breaks outside brackets and before a dot
	 * become spaces (with the comments there), so that the shell doesn't run a line of it early.
	 */
	private static String executableText(final BufferedTokenStream tokens, final StatementContext statement) {
		final StringBuilder text = new StringBuilder();
		int depth = 0;
		for (int i = statement.start.getTokenIndex(); i <= statement.stop.getTokenIndex(); i++) {
			final Token token = tokens.get(i);
			if (token.getChannel() != Token.DEFAULT_CHANNEL) {
				continue;
			}
			final List<Token> gap = tokens.getHiddenTokensToLeft(i);
			// The gap before the first token is dropped, so leading whitespace and comments are
			// not part of the text.
			if (i > statement.start.getTokenIndex() && gap != null) {
				final String gapText = gap.stream().map(Token::getText).collect(Collectors.joining());
				// Depth is still the count before this token. For example, "db.c\n  .find(\n
				// 1\n)" becomes "db.c .find(\n  1\n)".
				text.append(gapText.contains("\n") && (depth == 0 || token.getType() == ShellLexer.Dot) ? " " : gapText);
			}
			switch (token.getType()) {
				case ShellLexer.OpenParen:
				case ShellLexer.OpenBracket:
				case ShellLexer.OpenBrace:
					depth++;
					break;
				case ShellLexer.CloseParen:
				case ShellLexer.CloseBracket:
				case ShellLexer.CloseBrace:
					depth--;
					break;
				default:
			}
			text.append(token.getText());
		}
		return text.toString();
	}

	/**
	 * The query of db.<collection>.aggregate(<arguments>), with nothing after it but pretty(), or
	 * null when the statement is none or its arguments are not plain values.
	 */
	private static QueryCreatorFactory toAggregate(final String code, final List<ElementContext> elements) {
		int call = -1;
		// i starts at 2 so that the dot has an element before it. The first "aggregate" followed
		// by parentheses is the one used.
		for (int i = 2; i + 1 < elements.size(); i++) {
			if (elements.get(i).getText().equals("aggregate") && elements.get(i - 1).getText().equals(".") && elements.get(i + 1).getText().startsWith("(")) {
				call = i;
				break;
			}
		}
		if (call < 0) {
			return null;
		}
		// Only nothing or ".pretty()" may follow, with an optional ";". Anything else, such as
		// ".toArray()", goes to the shell.
		final String rest = elements.subList(call + 2, elements.size()).stream().map(ElementContext::getText).collect(Collectors.joining());
		final boolean pretty = rest.replaceFirst(";$", "").equals(".pretty()");
		if (!pretty && !rest.replaceFirst(";$", "").isEmpty()) {
			return null;
		}
		// "db.orders" matches group 2 "orders". "db.getCollection('orders')" matches group 1.
		final Matcher target = AGGREGATE_TARGET.matcher(elements.subList(0, call - 1).stream().map(ElementContext::getText).collect(Collectors.joining()));
		if (!target.matches()) {
			return null;
		}
		final List<Object> arguments = parseArguments(code, elements.get(call + 1));
		// elements.get(3) is taken as the parentheses of getCollection. The name must parse to
		// exactly one string, so a variable there sends the statement to the shell.
		final List<Object> names = target.group(1) != null ? parseArguments(code, elements.get(3)) : null;
		if (arguments == null || (target.group(1) != null && (names == null || names.size() != 1 || !(names.get(0) instanceof String)))) {
			return null;
		}
		final String collection = target.group(1) != null ? (String) names.get(0) : target.group(2);
		// Each create() builds a new chain, but over the same parsed argument values.
		return () -> {
			final MethodCallChain chain = new MethodCallChain(new ShellMethodCall("aggregate", arguments.toArray()));
			if (pretty) {
				chain.append(new ShellMethodCall("pretty"));
			}
			// the runner gives the query its database
			return new AggregateQuery(null, collection, chain);
		};
	}

	/**
	 * The values between the parentheses of a call, or null when they are not plain values.
	 */
	private static List<Object> parseArguments(final String code, final ElementContext parentheses) {
		// The text between the opening and closing parenthesis, e.g. "[{$match: {}}]". It is
		// wrapped in a document because JsonParser reads only documents, and empty parentheses
		// give an empty list.
		final String arguments = code.substring(parentheses.start.getStopIndex() + 1, parentheses.stop.getStartIndex());
		try {
			return (BasicDBList) new JsonParser().parse("{arguments: [" + arguments + "]}").get("arguments");
		}
		catch (ParseException e) {
			// A variable or an unknown function call in the arguments fails here and sends the
			// statement to the shell.
			return null;
		}
	}
}
