/*
 * Maps SQL function calls to expression nodes. call upper-cases the name, normalizes the arguments
 * to an ExpressionList or null, and applies the builder registered in FUNCTIONS. The date, random,
 * BSON-type and Base64 builders return literal values, while aggregate names hand the list to
 * AggregateFunction.create instead. The registry and the random generator are static and shared by
 * every call.
 */
package t3.utils.sqlmongo;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bson.BsonUndefined;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import t3.utils.DecimalNumber;
import t3.utils.NumberUtils;

public class FunctionFactory {
    /**
     * Single shared generator behind RAND, RANDINT and RANDDOUBLE; each call draws the next value
     * from it.
     */
    protected final static Random RANDOM = new Random();

    /**
     * Keys are upper-case SQL function names. Each value is a builder that takes the argument
     * list, which may be null, and returns an Expression. call finds builders only through this
     * map, so adding an entry here makes a new name callable.
     */
    protected static Map FUNCTIONS = new HashMap<>();
    static {
        // GETDATE and DATE share parseDate, while ISODATE uses parseDateTime.
        FUNCTIONS.put("GETDATE", (Function<ExpressionList, Expression>)DateLiteral::parseDate);
        FUNCTIONS.put("ISODATE", (Function<ExpressionList, Expression>)DateLiteral::parseDateTime);
        FUNCTIONS.put("DATE",    (Function<ExpressionList, Expression>)DateLiteral::parseDate);

        // These take no arguments and yield their value as a literal: RAND gives a long, RANDINT
        // an int and RANDDOUBLE a double in [0, 1).
        FUNCTIONS.put("RAND",       noArgFunction("Rand", RANDOM::nextLong));
        FUNCTIONS.put("RANDINT",    noArgFunction("RandInt", RANDOM::nextInt));
        FUNCTIONS.put("RANDDOUBLE", noArgFunction("RandDouble", RANDOM::nextDouble));

        // With no argument these build a default value, either a fresh ObjectId or zero of the
        // numeric type; with one argument they convert that argument's value.
        FUNCTIONS.put("OBJECTID",  oneArgFunction("ObjectId", ObjectId::new, FunctionFactory::toObjectId));
        FUNCTIONS.put("NUMBERINT", oneArgFunction("NumberInt", ()->new Integer(0), numberConverter(Integer.class)));
        FUNCTIONS.put("NUMBERLONG",  oneArgFunction("NumberLong", ()->new Long(0), numberConverter(Long.class)));
        FUNCTIONS.put("NUMBER",  oneArgFunction("Number", ()->new Double(0), numberConverter(Double.class)));
        FUNCTIONS.put("NUMBERDECIMAL",  oneArgFunction("NumberDecimal", ()->new Decimal128(0), numberConverter(DecimalNumber.class)));
        FUNCTIONS.put("MAXKEY",  noArgFunction("MaxKey", MaxKey::new));
        FUNCTIONS.put("MINKEY",  noArgFunction("MinKey", MinKey::new));
        // Requires exactly one argument and uses the string form of its value, so SYMBOL(5) gives
        // a symbol of "5".
        FUNCTIONS.put("SYMBOL", stringFunction("Symbol", (Function<String, Object>) Symbol::new));
        // UNDEFINED and BSONUNDEFINED are aliases that produce the same BSON undefined value.
        FUNCTIONS.put("UNDEFINED", noArgFunction("Undefined", BsonUndefined::new));
        FUNCTIONS.put("BSONUNDEFINED", noArgFunction("BsonUndefined", BsonUndefined::new));

        FUNCTIONS.put("BINDATA", (Function<ExpressionList, Expression>)FunctionFactory::binData);

        // Aggregate builders skip validateArguments and pass the raw list to
        // AggregateFunction.create. Identifiers and '*' therefore reach these functions, unlike
        // the literal-producing ones.
        FUNCTIONS.put("AVG",   aggregateFunction("AVG"));
        FUNCTIONS.put("COUNT", aggregateFunction("COUNT"));
        FUNCTIONS.put("MAX",   aggregateFunction("MAX"));
        FUNCTIONS.put("MIN",   aggregateFunction("MIN"));
        FUNCTIONS.put("STDEV", aggregateFunction("STDEV"));
        FUNCTIONS.put("STDEVP",aggregateFunction("STDEVP"));
        FUNCTIONS.put("SUM",   aggregateFunction("SUM"));
    }

    /**
     * Rejects any identifier or '*' argument, since the literal builders need constant values; a
     * null list passes.
     */
    public static void validateArguments(ExpressionList arguments) {
        if (arguments != null && arguments.stream().anyMatch(argument -> Literal.isIdentifierExpression(argument) || argument instanceof WildcardExpr)) {
            throw new IllegalArgumentException("unsupported argument to a function call");
        }
    }

    public static Expression call(Expression functionName, Expression args) {
        if (!(functionName.getValue() instanceof String)) throw new IllegalArgumentException("function_name should be a string");


        // A single non-list argument is wrapped in a one-element list. A null args stays null, and
        // the builders treat null as no arguments.
        ExpressionList arguments = null;
        if (args != null) {
            if (args instanceof ExpressionList) {
                arguments = (ExpressionList) args;
            }
            else {
                arguments = new ExpressionList(Collections.singleton(args));
            }
        }

        // Upper-casing makes lookup case-insensitive, so isodate(...) and ISODATE(...) reach the
        // same entry.
        String name = functionName.getValue().toString().toUpperCase();
        if (FUNCTIONS.containsKey(name)) {
            return (Expression) ( (Function)FUNCTIONS.get(name) ).apply(arguments);
        }

        throw new IllegalArgumentException("Unsupported function: " + name);
    }

    /**
     * Returns a builder that accepts only a null or empty list and wraps a fresh supplier value as
     * a literal on each call.
     */
    protected static Function noArgFunction(String name, Supplier object_factory) {
        return (Function<ExpressionList, Expression>)(arguments)->{
            validateArguments(arguments);

            // Validation runs first, so RAND(x) with an identifier x fails as an unsupported
            // argument rather than with the arity message.
            if (arguments != null && !arguments.isEmpty()) throw new IllegalArgumentException(String.format("%s() does not take arguments", name));

            return Literal.fromValue(object_factory.get());
        };
    }

    /**
     * No arity or argument check happens here; the list is cast and passed through as is, null
     * included.
     */
    protected static Function aggregateFunction(String name) {
        return (arguments)-> AggregateFunction.create(name, (ExpressionList) arguments);
    }

    /**
     * No argument, as a null or empty list, gives the supplier's default; one argument goes
     * through the converter applied to its value; two or more throw. For example, NUMBERINT()
     * yields 0 and NUMBERINT('42') converts the string 42.
     */
    protected static Function oneArgFunction(String name, Supplier supplier, Function converter) {
        return (Function<ExpressionList, Expression>)(arguments)->{
            validateArguments(arguments);

            if (arguments == null || arguments.isEmpty()) {
                return Literal.fromValue(supplier.get());
            }
            if (arguments.size() == 1) {
                    return Literal.fromValue(converter.apply(arguments.get(0).getValue()));
            }

            throw new IllegalArgumentException(String.format("%s() takes zero or one argument(s)", name));
        };
    }

    /**
     * Accepts a byte array or an ObjectId hex string; any other type, numbers included, is
     * rejected.
     */
    protected static ObjectId toObjectId(Object value) {
        if (value instanceof byte[]) {
            return new ObjectId((byte[])value);
        }
        else if (value instanceof String) {
            return new ObjectId(value.toString());
        }

        throw new IllegalArgumentException("argument should be either a string, byte array");
    }

    /**
     * Converts a Number, Decimal128 or numeric string to the requested type via NumberUtils, then
     * returns its BSON form. For Integer.class, the string 42 is parsed as a DecimalNumber,
     * converted to Integer and passed to toBsonValue.
     */
    protected static Function numberConverter(Class type) {
        return (value)->{
            Number number;
            if (value instanceof Number || value instanceof Decimal128) {
                // If toNumber yields nothing, the result is a bare IllegalArgumentException with
                // no message.
                number = NumberUtils.convert(type, (Number) NumberUtils.toNumber(value).orElseThrow(IllegalArgumentException::new));
            }
            else if (value instanceof String) {
                number = NumberUtils.convert(type, DecimalNumber.parse((String)value));
            }
            else {
                throw new IllegalArgumentException("argument should be either a string or a number");
            }

            return NumberUtils.toBsonValue(number);
        };
    }


    /**
     * Needs exactly one argument, so a null list also throws. Unlike the other literal builders it
     * does not call validateArguments, and it uses the toString of the argument's value.
     */
    protected static Function stringFunction(String name, Function converter) {
        return (Function<ExpressionList, Expression>)(arguments)-> {
            if (arguments != null && arguments.size() == 1) {
                return Literal.fromValue(converter.apply(arguments.get(0).getValue().toString()));
            }

            throw new IllegalArgumentException(String.format("%s() takes one argument", name));
        };
    }

    /**
     * Expects an integer subtype and a Base64 string; for example, BinData(0, 'AQID') gives
     * subtype 0 with the bytes 1, 2, 3.
     */
    protected static Expression binData(ExpressionList arguments) {
        String signature = "BinData(int subtype, String base64Data)";
        if (arguments == null || arguments.size() != 2) {
            throw new IllegalArgumentException(signature + ": invalid arguments");
        }

        Object subtype = arguments.get(0).getValue();
        if (!(subtype instanceof Long) && !(subtype instanceof Integer)) {
            throw new IllegalArgumentException(signature + ": invalid first argument, must be an integer");
        }

        Object value = arguments.get(1).getValue();
        if (!(value instanceof String)) {
            throw new IllegalArgumentException(signature + ": invalid second argument, must be binary data in Base64 String format");
        }

        byte[] data;
        try {
            // Malformed Base64 is rethrown with the signature, so the message names the function
            // that failed.
            data = Base64.getDecoder().decode(((String) value));
        } catch (Exception e) {
            throw new IllegalArgumentException(signature + ": error decode Base64" , e);
        }

        // byteValue keeps only the low byte of the subtype, so 255 becomes -1 and 256 becomes 0.
        return Literal.fromValue(new Binary(((Number) subtype).byteValue(), data));
    }

}
