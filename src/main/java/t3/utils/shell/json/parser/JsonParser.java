package t3.utils.shell.json.parser;

import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import t3.utils.json.ParseException;

/**
 * Reads a document written in the shell's syntax: keys with or without quotes, strings in single
 * or double quotes, and the shell's forms of BSON values, such as ObjectId("..."), ISODate("..."),
 * Long("..."), NumberInt(...), Decimal128("..."), Timestamp({ t: ..., i: ... }), UUID("..."),
 * BinData(..., "..."), MinKey(), MaxKey() and /regular expressions/.
 */
public class JsonParser {

	private String text;

	private int position;

	/**
	 * Blank text gives an empty document.
	 */
	public BasicDBObject parse(final String text) throws ParseException {
		this.text = text == null ? "" : text;
		this.position = 0;
		if (this.text.isBlank()) {
			return new BasicDBObject();
		}
		try {
			skipSpace();
			if (peek() != '{') {
				throw error("a document");
			}
			final BasicDBObject document = (BasicDBObject) value();
			skipSpace();
			if (this.position < this.text.length()) {
				throw error("the end");
			}
			return document;
		}
		catch (RuntimeException e) {
			throw new ParseException("Invalid shell JSON at " + this.position + ": " + e.getMessage(), e);
		}
	}

	private Object value() {
		skipSpace();
		final char c = peek();
		if (c == '{') {
			return document();
		}
		if (c == '[') {
			return array();
		}
		if (c == '"' || c == '\'') {
			return string();
		}
		if (c == '/') {
			return regex();
		}
		if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
			return number();
		}
		String name = identifier();
		if (name.equals("new")) {
			skipSpace();
			name = identifier();
		}
		switch (name) {
			case "true":
				return true;
			case "false":
				return false;
			case "null":
			case "undefined":
				return null;
			case "NaN":
				return Double.NaN;
			case "Infinity":
				return Double.POSITIVE_INFINITY;
			default:
				return constructor(name);
		}
	}

	private Object constructor(final String name) {
		expect('(');
		skipSpace();
		final Object argument = peek() == ')' ? null : value();
		skipSpace();
		Object second = null;
		if (peek() == ',') {
			this.position++;
			second = value();
			skipSpace();
		}
		expect(')');
		switch (name) {
			case "ObjectId":
				return argument == null ? new ObjectId() : new ObjectId((String) argument);
			case "ISODate":
			case "Date":
				return argument == null ? new Date() : argument instanceof Number ? new Date(((Number) argument).longValue()) : Date.from(Instant.parse((String) argument));
			case "Long":
			case "NumberLong":
				return Long.valueOf(argument.toString());
			case "Int32":
			case "NumberInt":
				return Integer.valueOf(argument.toString());
			case "Double":
				return Double.valueOf(argument.toString());
			case "Decimal128":
			case "NumberDecimal":
				return Decimal128.parse(argument.toString());
			case "Timestamp":
				if (argument instanceof BasicDBObject) {
					final BasicDBObject timestamp = (BasicDBObject) argument;
					return new BSONTimestamp(((Number) timestamp.get("t")).intValue(), ((Number) timestamp.get("i")).intValue());
				}
				return new BSONTimestamp(((Number) argument).intValue(), ((Number) second).intValue());
			case "UUID":
				return UUID.fromString((String) argument);
			case "BinData":
				return new Binary(((Number) argument).byteValue(), Base64.getDecoder().decode((String) second));
			case "MinKey":
				return new MinKey();
			case "MaxKey":
				return new MaxKey();
			default:
				throw error("a value");
		}
	}

	private BasicDBObject document() {
		final BasicDBObject document = new BasicDBObject();
		expect('{');
		skipSpace();
		while (peek() != '}') {
			final char c = peek();
			final String key = c == '"' || c == '\'' ? string() : identifier();
			expect(':');
			document.put(key, value());
			if (!separator('}')) {
				break;
			}
		}
		expect('}');
		return document;
	}

	private BasicDBList array() {
		final BasicDBList array = new BasicDBList();
		expect('[');
		skipSpace();
		while (peek() != ']') {
			array.add(value());
			if (!separator(']')) {
				break;
			}
		}
		expect(']');
		return array;
	}

	/**
	 * After an element: true when a comma follows and another element after it.
	 */
	private boolean separator(final char end) {
		skipSpace();
		if (peek() != ',') {
			return false;
		}
		this.position++;
		skipSpace();
		return peek() != end;
	}

	private String string() {
		final char quote = this.text.charAt(this.position++);
		final StringBuilder value = new StringBuilder();
		char c;
		while ((c = this.text.charAt(this.position++)) != quote) {
			if (c == '\\') {
				c = this.text.charAt(this.position++);
				switch (c) {
					case 'n': c = '\n'; break;
					case 't': c = '\t'; break;
					case 'r': c = '\r'; break;
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'v': c = '\u000B'; break;
					case '0': c = '\0'; break;
					case 'u':
						c = (char) Integer.parseInt(this.text.substring(this.position, this.position + 4), 16);
						this.position += 4;
						break;
					case 'x':
						c = (char) Integer.parseInt(this.text.substring(this.position, this.position + 2), 16);
						this.position += 2;
						break;
					default:
				}
			}
			value.append(c);
		}
		return value.toString();
	}

	private Number number() {
		final int start = this.position;
		if (peek() == '-' || peek() == '+') {
			this.position++;
		}
		if (this.text.startsWith("Infinity", this.position)) {
			this.position += "Infinity".length();
			return this.text.charAt(start) == '-' ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		}
		while (this.position < this.text.length() && "0123456789.eE+-".indexOf(this.text.charAt(this.position)) >= 0) {
			this.position++;
		}
		final String number = this.text.substring(start, this.position);
		if (number.matches("[-+]?\\d+")) {
			final long value = Long.parseLong(number);
			return value == (int) value ? (Number) (int) value : (Number) value;
		}
		return Double.valueOf(number);
	}

	private Pattern regex() {
		final int start = ++this.position;
		boolean inClass = false;
		while (inClass || peek() != '/') {
			final char c = this.text.charAt(this.position++);
			if (c == '\\') {
				this.position++;
			}
			else if (c == '[' || c == ']') {
				inClass = c == '[';
			}
		}
		final String pattern = this.text.substring(start, this.position++);
		int flags = 0;
		while (this.position < this.text.length() && Character.isLetter(peek())) {
			final char flag = this.text.charAt(this.position++);
			flags |= flag == 'i' ? Pattern.CASE_INSENSITIVE : flag == 'm' ? Pattern.MULTILINE : flag == 's' ? Pattern.DOTALL : flag == 'x' ? Pattern.COMMENTS : 0;
		}
		return Pattern.compile(pattern, flags);
	}

	private String identifier() {
		final int start = this.position;
		while (this.position < this.text.length() && (Character.isLetterOrDigit(peek()) || peek() == '_' || peek() == '$')) {
			this.position++;
		}
		if (start == this.position) {
			throw error("a name");
		}
		return this.text.substring(start, this.position);
	}

	private void expect(final char c) {
		skipSpace();
		if (peek() != c) {
			throw error("'" + c + "'");
		}
		this.position++;
	}

	private char peek() {
		if (this.position >= this.text.length()) {
			throw error("more text");
		}
		return this.text.charAt(this.position);
	}

	private void skipSpace() {
		while (this.position < this.text.length() && Character.isWhitespace(this.text.charAt(this.position))) {
			this.position++;
		}
	}

	private IllegalArgumentException error(final String expected) {
		return new IllegalArgumentException("expected " + expected);
	}
}
