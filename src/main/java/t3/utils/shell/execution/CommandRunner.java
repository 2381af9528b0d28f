/*
 * Runs a shell request against one connection and hands each result to the request's result
 * handler. A raw request goes to the data executor as one piece, and its whole output comes back
 * as a RawShellOutput. Otherwise the command splitter breaks the request into commands. Each
 * command is handled inline, run as a driver aggregation, or sent to the data executor, whose text
 * output is parsed into result parts. Once the interpreted flag is set it stays set for the
 * runner's life, and every later command goes to the data executor.
 */
package t3.utils.shell.execution;

import com.google.common.collect.Lists;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.pmw.tinylog.Logger;

import t3.dataman.actions.shell.DataExecutor;
import t3.dataman.actions.shell.DataResult;
import t3.dataman.actions.shell.ExecutionListener;
import t3.utils.ValueUtils;
import t3.utils.connman.Connection;
import t3.utils.query.AggregateQuery;
import t3.utils.query.BaseQuery;
import t3.utils.query.ShellMethodCall;
import t3.utils.data.DocumentConverter;
import t3.utils.shell.grammar.parser.ParseTreeResult;
import t3.utils.shell.grammar.parser.QueryParser;

public class CommandRunner {

	private final Connection connection;

	private final DataExecutor dataExecutor;

	private final SyntaxChecker syntaxChecker = new SyntaxChecker();

	private final CommandSplitter commandSplitter;

	/**
	 * Only ever set to true. It is checked before each command, so it also redirects the later
	 * commands of the same request.
	 */
	private boolean interpreted;
	
	/**
	 * Applied to every aggregate query before it runs. setDatabase changes only this field; the
	 * data executor keeps the name it was built with.
	 */
	private String database;

	public CommandRunner(Connection connection, String databaseName, Consumer closeRequester,
			Runnable commandCancelled, String helpMessage, ExecutionListener listener) throws Exception {
		this.connection = connection;
		this.dataExecutor = new DataExecutor(connection, databaseName, closeRequester, commandCancelled, helpMessage, listener);
		// The splitter shares this runner's executor and syntax checker.
		this.commandSplitter = new CommandSplitter(this.dataExecutor, this.syntaxChecker);
		this.database = databaseName;
	}
	
	public void setDatabase(String database) {
		this.database = database;
	}

	public void execute(final ShellRequest shellRequest) {
		// An empty command yields no result at all, while a request that splits into no commands
		// still emits one empty text part.
		if (shellRequest.getCommand().isEmpty()) {
			return;
		}
		
		if (shellRequest.isRaw()) {
			executeRaw(shellRequest);
			// Raw output is not split, so the flag is decided from the parsed request text rather
			// than per command.
			this.markInterpreted(shellRequest);
		}
		else {
			final List<ShellCommand> commands = this.commandSplitter.split(shellRequest);
			if (commands.isEmpty()) {
				this.emitEmptyResult(shellRequest);
				return;
			}

			// There is one permit per request. Inline and aggregate commands hold it only while
			// they run, but a remote command keeps it until its output callback finishes, so the
			// next command's acquire waits for that output.
			final Semaphore statementSerializingSemaphore = new Semaphore(1);
			for (final ShellCommand command : commands) {
				// Example: for commands A then B, where A is interpreted and B is inline, A sets
				// the flag after it is dispatched, and B then goes to the data executor instead of
				// running inline.
				if (this.interpreted) {
					this.executeRemote(command, statementSerializingSemaphore);
				}
				else if (command instanceof InlineCommand) {
					final InlineCommand inlineCommand = (InlineCommand) command;
					this.executeInline(inlineCommand, statementSerializingSemaphore);
				}
				else if (command instanceof AggregateCommand) {
					final AggregateCommand pulledOutCommand = (AggregateCommand) command;
					this.executeAggregate(pulledOutCommand, statementSerializingSemaphore);
				}
				else {
					this.executeRemote(command, statementSerializingSemaphore);
				}
				this.markInterpreted(command);
			}
		}
	}

	public void markInterpreted(final ShellCommand shellCommand) {
		if (!this.interpreted && shellCommand.isInterpreted()) {
			this.interpreted = true;
		}
	}

	public void markInterpreted(final ShellRequest shellRequest) {
		final ParseTreeResult parseTreeResult = new QueryParser(shellRequest.getCommand()).parse();
		if (this.syntaxChecker.declaresOrAssigns(parseTreeResult.getTree())) {
			this.interpreted = true;
		}
	}

	public void executeInline(final InlineCommand inlineCommand, final Semaphore semaphore) {
		try {
			// On interrupt the command is dropped with only a debug log and no result. No permit
			// was taken, so none is released.
			semaphore.acquire();
		}
		catch (InterruptedException e) {
			Logger.debug(e, "Unable to execute '" + inlineCommand + "', interrupted.");
			return;
		}

		try {
			final InlineExecutionContext inlineExecutionContext = new InlineExecutionContext(inlineCommand);
			inlineCommand.getRequest().getResultHandler().apply(inlineExecutionContext);
		}
		finally {
			semaphore.release();
		}
	}

	public void executeAggregate(final AggregateCommand aggregateCommand, final Semaphore semaphore) {
		// Both checks run before the permit is taken, so their exceptions leave the semaphore
		// untouched.
		if (aggregateCommand == null) {
			throw new IllegalArgumentException("Aggregate command cannot be null.");
		}
		final BaseQuery query = aggregateCommand.createQuery();

		if (!(query instanceof AggregateQuery)) {
			throw new IllegalArgumentException("Not an aggregate query.");
		}

		try {
			semaphore.acquire();
		}
		catch (InterruptedException e) {
			Logger.debug(e, "Unable to execute '" + aggregateCommand + "', interrupted.");
			return;
		}

		try {
			final MongoClient mongoClient = (MongoClient) this.connection.getClient();
			// The runner's current database replaces the query's own before the collection is
			// looked up by the query's database name.
			query.setDatabaseName(database);
			query.assignConnection(connection);
			final DB db = mongoClient.getDB(query.getDatabaseName());
			final DBCollection dbCollection = db.getCollection(query.getCollectionName());
			Logger.debug("Aggregation pull out db.coll: '" + db.getName() + "." + dbCollection.getName() + "'");

			// aggregation parameter
			final List pipeline = new ArrayList();

			// by default
			boolean explain = false;
			// Cursor output is the default. The options document can add disk use and batch size
			// but cannot change this mode.
			AggregationOptions.Builder aggregationOptionsBuilder = AggregationOptions.builder().outputMode(AggregationOptions.OutputMode.CURSOR);

			// aggregation parameter (mongoDB java driver specific parameters)
			final ShellMethodCall firstCall = query.getFirstCall();
			if (firstCall.argumentCount() > 0) {

				// A null from castArgument is read as a type mismatch: the first argument is tried
				// as an array of stages, then as a single stage document.
				final List arrayPipelineStages = firstCall.castArgument(0, List.class);
				DBObject singlePipelineStage = null;
				if (arrayPipelineStages == null) {
					singlePipelineStage = firstCall.castArgument(0, DBObject.class);
				}

				// array of pipeline stages
				if (arrayPipelineStages != null) {
					// Each array element is copied into a BasicDBObject, and any element that is
					// not a BSON document aborts the whole command.
					for (Object stage : arrayPipelineStages) {
						if (stage instanceof BasicBSONObject) {
							pipeline.add(new BasicDBObject((BasicBSONObject) stage));
						}
						else {
							throw new IllegalArgumentException("Unsupported pipeline type '" + stage.getClass() + "', should be document.");
						}
					}
				}
				// single pipeline stage
				else {
					if (singlePipelineStage != null) {
						pipeline.add(singlePipelineStage);
					}
					else {
						throw new IllegalArgumentException("Unsupported type of aggregate pipeline parameter.");
					}
				}

				// second aggregate parameter can be options or next stage
				if (firstCall.argumentCount() > 1) {

					if (arrayPipelineStages != null) {
						// An options argument that does not cast to a document is ignored, and in
						// the array form arguments past the second are not read.
						final DBObject aggregationOptions = firstCall.castArgument(1, DBObject.class);
						// options parsed
						if (aggregationOptions != null) {
							if (aggregationOptions.containsField("explain")) {
								final Boolean explainField = (Boolean) aggregationOptions.get("explain");
								// Explain is turned on only by the Boolean value true.
								if (Boolean.TRUE.equals(explainField)) {
									explain = true;
								}
							}

							if (aggregationOptions.containsField("allowDiskUse")) {
								final Boolean allowDiskUse = (Boolean) aggregationOptions.get("allowDiskUse");
								aggregationOptionsBuilder.allowDiskUse(allowDiskUse);
							}

							if (aggregationOptions.containsField("cursor")) {
								final Object cursor = aggregationOptions.get("cursor");
								if (cursor instanceof BSONObject) {
									if (((BSONObject) cursor).containsField("batchSize")) {
										Object batchSize = ((BSONObject) cursor).get("batchSize");
										// A string batch size such as "100" is parsed to a number
										// first. A number like 100.5 is cut to 100 by intValue,
										// and anything that is not a number passes null to the
										// builder.
										if (batchSize instanceof String) {
											batchSize = ValueUtils.parseNumber((String) batchSize);
										}
										Integer batchSizeInt = null;
										if(batchSize instanceof Number) {
											batchSizeInt = ((Number)batchSize).intValue();
										}
										aggregationOptionsBuilder.batchSize(batchSizeInt);
									}
								}
							}
						}
					}
					// more pipeline stages
					else if (singlePipelineStage != null) {
						// Index 0 is the stage already added. Every later argument must be a
						// document or the command fails.
						for (int pipelineStageIndex = 1; pipelineStageIndex < firstCall.argumentCount(); pipelineStageIndex++) {
							final BasicBSONObject stage = firstCall.castArgument(pipelineStageIndex, BasicBSONObject.class);
							if (stage != null) {
								pipeline.add(new BasicDBObject(stage));
							}
							else {
								throw new IllegalArgumentException("Unsupported pipeline type, should be document.");
							}
						}
					}
				}
			}

			// Only pretty may follow aggregate; any other chained call throws before the query is
			// sent.
			query.streamSubsequentCalls().forEach(call -> {
				if (!"pretty".equals(call.getName())) {
					throw new IllegalArgumentException("Invalid cursor method '" + call.getName() + "'.");
				}
			});

			if (explain) {
				final Instant start = Instant.now();
				final CommandResult explainResult = dbCollection.explainAggregate(pipeline, aggregationOptionsBuilder.build());
				final Instant end = Instant.now();

				// The explain result becomes the single document of the list and is converted with
				// an empty root name.
				final List documents = Lists.newArrayList(explainResult).stream().map(doc -> DocumentConverter.convert(doc, "")).collect(Collectors.toList());

				// "Aggregate" is the part's type label. The part is marked not interpreted and has
				// no DataResult.
				final StaticDocumentCollection collection =
					new StaticDocumentCollection(documents, "Aggregate", aggregateCommand, false, null);
				collection.setDuration(Duration.between(start, end));
				aggregateCommand.getRequest().getResultHandler().apply(collection);
			}
			else {
				final Instant start = Instant.now();
				final Cursor cursor;
				// With no arguments the pipeline stays empty, and the whole collection is read
				// with find instead.
				if (pipeline != null && !pipeline.isEmpty()) {
					cursor = dbCollection.aggregate(pipeline, aggregationOptionsBuilder.build());
				}
				else {
					cursor = dbCollection.find();
				}
				// The duration covers only opening the cursor; reading documents through it later
				// is not timed.
				final Instant end = Instant.now();

				final CursorResult cursorResult =
					new CursorResult(cursor, "Aggregate", aggregateCommand, false, null);
				cursorResult.setDuration(Duration.between(start, end));
				aggregateCommand.getRequest().getResultHandler().apply(cursorResult);
			}
		}
		finally {
			// Released in finally, so an exception from argument checks or the driver frees the
			// permit. The exception still leaves execute, and the request's remaining commands are
			// skipped.
			semaphore.release();
		}
	}

	public void executeRemote(final ShellCommand command, final Semaphore semaphore) {
		try {
			semaphore.acquire();
		}
		catch (InterruptedException e) {
			Logger.debug(e, "Unable to execute '" + command + "', interrupted.");
			return;
		}
		// The permit is released in the output callback, inside finally, so it is freed even when
		// parsing or the result handler throws.
		this.dataExecutor.execute(command.getExecutableCommand(), output -> {
			try {
				this.processOutput(output, command);
			}
			finally {
				semaphore.release();
			}
			return null;
		});
	}

	public void emitEmptyResult(final ShellRequest shellRequest) {
		final ShellCommand shellCommand = ShellCommand.fromRequest(shellRequest);
		// The empty text part is built from an empty DataResult.
		shellRequest.getResultHandler().apply(new ProcessTextResult("", shellCommand, new DataResult("", 0)));
	}

	public void processOutput(final DataResult output, final ShellCommand shellCommand) {
		// Parts reach the handler in the order the parser produced them, and the handler's return
		// value is discarded.
		final List shellResultParts = ShellTextParser.parseShellText(output, shellCommand);
		shellResultParts.forEach(part -> {
			Void ignored = (Void) shellCommand.getRequest().getResultHandler().apply(part);
		});
	}

	public void executeRaw(final ShellRequest shellRequest) {
		// Raw execution takes no semaphore, so this runner does not order raw requests against
		// other commands.
		this.dataExecutor.execute(shellRequest.getExecutableCommand(), output -> {
			emitRawOutput(output, shellRequest);
			return null;
		});
	}

	public void emitRawOutput(final DataResult shellOutput, final ShellRequest shellRequest) {
		// The output is wrapped as a single command at position 1. It carries the runner's
		// interpreted flag as it stands when the output arrives.
		final ShellCommand rawShellCommand = new ShellCommand(shellRequest.getCommand(), shellRequest, 1, this.interpreted);
		rawShellCommand.setCommandCount(1);
		final RawShellOutput part = new RawShellOutput(shellOutput, rawShellCommand);
		shellRequest.getResultHandler().apply(part);
	}

	public void destroy() {
		this.dataExecutor.destroy();
	}

	public DataExecutor getDataExecutor() {
		return this.dataExecutor;
	}

	public boolean isInterpreted() {
		return this.interpreted;
	}
	
}
