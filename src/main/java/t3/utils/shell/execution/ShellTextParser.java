/*
 * Turns a shell's text output into ordered result parts. Lines are read one by one. A line
 * starting with '{' or '[' begins a document or array that ends at the first later line whose
 * trimmed text ends with the matching bracket and whose joined lines parse; all other lines are
 * text. Each run of lines of one kind becomes parts in output order: a document run becomes one
 * StaticDocumentCollection, each array its own StaticArrayCollection, and a text run one
 * ProcessTextResult.
 */
package t3.utils.shell.execution;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import t3.dataman.actions.shell.DataResult;
import t3.utils.ValueUtils;
import t3.utils.document.DocumentNode;
import t3.utils.json.ParseException;
import t3.utils.data.DocumentConverter;
import t3.utils.shell.json.parser.JsonParser;

public class ShellTextParser {

	public static List parseShellText(final DataResult output, final ShellCommand shellCommand) {

		final List results;
		// Null text gives one text part holding null rather than an empty list.
		if (null == output.getText()) {
			results = Lists.newArrayList(new ProcessTextResult(output.getText(), shellCommand, output));
		}
		else {
			final JsonParser parser = new JsonParser();
			final Joiner lineJoiner = Joiner.on('\n');
			results = new ArrayList<>();
			List documents = new ArrayList<>();
			List<DocumentNode> arrays = new ArrayList<>();
			List texts = new ArrayList<>();

			boolean lastDocument = false;
			boolean lastArray = false;
			boolean lastText = false;
			
			// Splits on both \n and \r\n.
			final List<String> lines = Splitter.onPattern("\r?\n").splitToList(output.getText());
			for (int i = 0; i < lines.size(); i++) {
				final String line = lines.get(i);
				boolean readDocument = false;
				boolean readArray = false;
				final boolean readText;
				// The bracket must be the first character; an indented brace line is treated as
				// text.
				if (line.startsWith("{")) {
					// Candidate ends are tried in order and the first chunk that parses wins. For
					// example, lines "{a:1," and "b:2}" are skipped at the first line and parse as
					// one document at the second. If no candidate parses, the line falls back to
					// text.
					for (int j = i; j < lines.size(); j++) {
						if (ValueUtils.trim(lines.get(j)).endsWith("}")) {
							final String chunk = lineJoiner.join(lines.subList(i, j + 1));
							BasicDBObject chunkOfJsonDocument = null;
							try {
								chunkOfJsonDocument = parser.parse(chunk);
							}
							catch (ParseException e) {
								// not json
							}
							if (chunkOfJsonDocument != null) {
								readDocument = true;
								DocumentNode node = DocumentConverter.convert(chunkOfJsonDocument, "");
								documents.add(node);
								// Moving i to the closing line makes the outer loop resume after
								// the chunk.
								i = j;
								break;
							}
						}
					}
				}
				else if (line.startsWith("[")) {
					for (int j = i; j < lines.size(); j++) {
						if (ValueUtils.trim(lines.get(j)).endsWith("]")) {
							final String chunk = lineJoiner.join(lines.subList(i, j + 1));
							// The array is wrapped in a result field because the parser returns a
							// document. The field is then taken back out and its name cleared.
							final String javascriptObjectResult = "{result:" + chunk + "}";
							BasicDBObject chunkOfJsonDocument = null;
							try {
								chunkOfJsonDocument = parser.parse(javascriptObjectResult);
							}
							catch (ParseException e) {
								// not json
							}
							if (chunkOfJsonDocument != null) {
								readArray = true;
								final DocumentNode doc = DocumentConverter.convert(chunkOfJsonDocument, "");
								DocumentNode resultField = (DocumentNode) doc.getField("result");
								resultField.setName("");
								arrays.add(resultField);
								i = j;
								break;
							}
						}
					}
				}
				// A bracket line that never parsed lands here as text.
				readText = !readDocument && !readArray;
				if (readText) {
					texts.add(line);
				}

				// a group of consecutive lines of one kind is emitted once a line of another kind follows
				if (lastDocument && !readDocument && !documents.isEmpty()) {
					results.add(new StaticDocumentCollection(documents, shellCommand, true, output));
					documents = new ArrayList<>();
				}
				if (lastArray && !readArray && !arrays.isEmpty()) {
					// Consecutive arrays stay separate parts, one per array.
					results.addAll(arrays.stream().map(a -> new StaticArrayCollection(a, shellCommand, true, output)).collect(Collectors.toList()));
					arrays = new ArrayList<>();
				}
				if (lastText && !readText && !texts.isEmpty()) {
					results.add(new ProcessTextResult(ValueUtils.joinLines(texts), shellCommand, output));
					texts = new ArrayList<>();
				}
				lastDocument = readDocument;
				lastArray = readArray;
				lastText = readText;
			}
			// Only the trailing run can still hold items here, and it is flushed last.
			if (!documents.isEmpty()) {
				results.add(new StaticDocumentCollection(documents, shellCommand, true, output));
			}
			if (!arrays.isEmpty()) {
				results.addAll(arrays.stream().map(a -> new StaticArrayCollection(a, shellCommand, true, output)).collect(Collectors.toList()));
			}
			if (!texts.isEmpty()) {
				results.add(new ProcessTextResult(ValueUtils.joinLines(texts), shellCommand, output));
			}
		}
		return results;
	}
}
