/*
 * Tests for how a script is split into shell commands. describe labels each command as inline with
 * its database, aggregate, interpreted or shell, followed by its executable text. The tests check
 * that statements are sorted by where they run and that text which does not parse stays whole.
 */
package t3.utils.shell.execution;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;

import t3.utils.query.AggregateQuery;
import t3.utils.query.BaseQuery;

class CommandSplitterTest {

    private static List<ShellCommand> split(String code) {
        // The request wraps the code with false and a function that returns null for every part it
        // is given.
        return new CommandSplitter(null, new SyntaxChecker()).split(new ShellRequest(code, false, part -> null));
    }

    private static String describe(ShellCommand command) {
        String kind = command instanceof InlineCommand ? "inline " + ((InlineCommand) command).getDatabase()
                : command instanceof AggregateCommand ? "aggregate" : command.isInterpreted() ? "interpreted" : "shell";
        return kind + ": " + command.getExecutableCommand();
    }

    @Test
    void statementsAreSplitAndSortedByWhereTheyRun() {
        List<ShellCommand> commands = split("use shop; db.c.insertOne({a: 1})\n"
                + "db.c.find({\n  a: 1 // one\n})\n  // sorted\n  .sort({a: -1})\n"
                + "var n = 1\n"
                + "db.c.aggregate([{$match: {a: 1}}, {$group: {_id: null, n: {$sum: 1}}}]).pretty();\n"
                + "db.getCollection('people').aggregate({$match: {city: /^O/i}})\n"
                + "function f(x) {\n  return x\n}\n"
                + "if (n > 0)\n  print(n)\n"
                + "db.c.aggregate([{$match: {a: n}}])\n"
                + "db.c.aggregate([]).toArray()\n"
                + "show dbs");
        // Expected routing: use becomes an inline command for shop. A multi-line find has its line
        // breaks between calls joined and the comment line between them dropped. The var and
        // function declarations are interpreted. Aggregates with a literal pipeline, optionally
        // followed by pretty and a semicolon, become aggregate commands, but one that refers to
        // the variable n or ends in toArray stays in the shell. An if joins its body.
        assertEquals(List.of("inline shop: use shop;",
                "shell: db.c.insertOne({a: 1})",
                "shell: db.c.find({\n  a: 1 // one\n}) .sort({a: -1})",
                "interpreted: var n = 1",
                "aggregate: db.c.aggregate([{$match: {a: 1}}, {$group: {_id: null, n: {$sum: 1}}}]).pretty();",
                "aggregate: db.getCollection('people').aggregate({$match: {city: /^O/i}})",
                "interpreted: function f(x) {\n  return x\n}",
                "shell: if (n > 0) print(n)",
                "shell: db.c.aggregate([{$match: {a: n}}])",
                "shell: db.c.aggregate([]).toArray()",
                "shell: show dbs"), commands.stream().map(CommandSplitterTest::describe).collect(Collectors.toList()));
        // The position shows the command's index from 1 and the total of 11 commands.
        assertTrue(commands.get(0).toString().contains("position=1 of 11"));

        BaseQuery query = ((AggregateCommand) commands.get(4)).createQuery();
        assertTrue(query instanceof AggregateQuery);
        // db.c names no database, so none is set. The collection is c, pretty is kept as a later
        // call, and the first pipeline stage is parsed into a BasicDBObject.
        assertNull(query.getDatabaseName());
        assertEquals("c", query.getCollectionName());
        assertEquals(List.of("pretty"), query.streamSubsequentCalls().map(call -> call.getName()).collect(Collectors.toList()));
        List<?> pipeline = query.getFirstCall().castArgument(0, List.class);
        assertEquals(new BasicDBObject("$match", new BasicDBObject("a", 1)), pipeline.get(0));
        // The getCollection('people') form also yields its collection name.
        assertEquals("people", ((AggregateCommand) commands.get(5)).createQuery().getCollectionName());
    }

    @Test
    void textThatDoesNotParseGoesToTheShellWhole() {
        // An unbalanced brace sends the whole text, including the valid line after it, as one
        // interpreted command.
        List<ShellCommand> commands = split("db.c.find({a: 1)\nvar x = 2");
        assertEquals(List.of("interpreted: db.c.find({a: 1)\nvar x = 2"), commands.stream().map(CommandSplitterTest::describe).collect(Collectors.toList()));
        // Text made only of separators and whitespace yields no commands.
        assertTrue(split(" ;\n ").isEmpty());
    }
}
