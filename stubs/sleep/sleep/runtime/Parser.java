/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import sleep.bridges.KeyValuePair;
import sleep.bridges.SleepClosure;
import sleep.error.SyntaxError;
import sleep.error.YourCodeSucksException;
import sleep.interfaces.Predicate;
import sleep.parser.ParserConfig;
import sleep.runtime.Statements.Statement;

/** Turns a script's text into Statements: the part of the Sleep language this bot uses. */
class Parser {
    /** A part of an expression: gives its value in the environment it is given. */
    interface Expression {
        Scalar value(ScriptEnvironment env);
    }

    /** One token: its kind, its text, its line and, for "double-quoted" text, its parts. */
    private static class Token {
        final char kind; // v variable, w word, n number, s "text", q 'text', f &name, p -keyword, o operator, e end
        final String text;
        final int line;
        final List<Object> parts = new ArrayList<Object>(); // text, and the variables to read

        Token(char kind, String text, int line) {
            this.kind = kind;
            this.text = text;
            this.line = line;
        }
    }

    private static class Failure extends RuntimeException {
        final Token token;

        Failure(Token token, String message) {
            super(message);
            this.token = token;
        }
    }

    /**
     * The table has no "++", "--" or "+=", so a statement such as $x++; does not parse here,
     * unlike Sleep, where $x++ and $x-- are valid statements.
     */
    private static final String[] OPERATORS = { "==", "!=", "<=", ">=", "=>", "&&", "||", "@(",
            "=", "!", "<", ">", ".", "+", "-", "*", "/", "(", ")", "{", "}", "[", "]", ",", ";" };

    private final String[] source;
    private final List<Token> tokens = new ArrayList<Token>();
    private final LinkedList<SyntaxError> errors = new LinkedList<SyntaxError>();
    private int position;

    Parser(String text) {
        source = text.split("\n", -1);
        scan(text);
    }

    /** All the statements, or a YourCodeSucksException with every syntax error found. */
    Statements parse() {
        Statements script = statements(false);
        if (!errors.isEmpty()) {
            errors.sort((first, second) -> first.getLineNumber() - second.getLineNumber());
            throw new YourCodeSucksException(errors);
        }
        return script;
    }

    private void scan(String text) {
        int x = 0, line = 1;
        while (x < text.length()) {
            char c = text.charAt(x);
            int start = x;
            char next = x + 1 < text.length() ? text.charAt(x + 1) : ' ';
            if (c == '\n') {
                line++;
                x++;
            }
            else if (Character.isWhitespace(c)) {
                x++;
            }
            else if (c == '#') {
                while (x < text.length() && text.charAt(x) != '\n') {
                    x++;
                }
            }
            else if ((c == '$' || c == '@' || c == '%') && isName(next)) {
                x = endOfName(text, x + 1);
                tokens.add(new Token('v', text.substring(start, x), line));
            }
            else if ((c == '&' || c == '-') && Character.isLetter(next)
                    && (c == '&' || ParserConfig.isKeyword(text.substring(start, endOfName(text, x + 1))))) {
                x = endOfName(text, x + 1);
                tokens.add(new Token(c == '&' ? 'f' : 'p', text.substring(start, x), line));
            }
            else if (Character.isLetter(c) || c == '_') {
                x = endOfName(text, x);
                tokens.add(new Token('w', text.substring(start, x), line));
            }
            else if (Character.isDigit(c)) {
                x = endOfName(text, x);
                if (x + 1 < text.length() && text.charAt(x) == '.' && Character.isDigit(text.charAt(x + 1))) {
                    x = endOfName(text, x + 1);
                }
                tokens.add(new Token('n', text.substring(start, x), line));
            }
            else if (c == '"' || c == '\'') {
                Token token = new Token(c == '"' ? 's' : 'q', "", line);
                StringBuilder part = new StringBuilder();
                for (x++; x < text.length() && text.charAt(x) != c; x++) {
                    char d = text.charAt(x);
                    line += d == '\n' ? 1 : 0;
                    if (c == '"' && d == '\\' && x + 1 < text.length()) {
                        d = text.charAt(++x);
                        part.append(d == 'n' ? '\n' : d == 't' ? '\t' : "\"\\$".indexOf(d) >= 0 ? "" + d : "\\" + d);
                    }
                    else if (c == '"' && d == '$' && x + 1 < text.length() && isName(text.charAt(x + 1))) {
                        token.parts.add(part.toString());
                        part.setLength(0);
                        int end = endOfName(text, x + 1);
                        token.parts.add(new Reference(text.substring(x, end), null));
                        x = end - 1;
                    }
                    else {
                        part.append(d);
                    }
                }
                token.parts.add(part.toString());
                if (x >= text.length()) {
                    error(token.line, "text without its closing " + c);
                }
                tokens.add(token);
                x++;
            }
            else {
                String operator = null;
                for (String candidate : OPERATORS) {
                    if (operator == null && text.startsWith(candidate, x)) {
                        operator = candidate;
                    }
                }
                if (operator == null) {
                    error(line, "unexpected character '" + c + "'");
                    x++;
                }
                else {
                    tokens.add(new Token('o', operator, line));
                    x += operator.length();
                }
            }
        }
        tokens.add(new Token('e', "end of script", line));
    }

    private static boolean isName(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static int endOfName(String text, int x) {
        while (x < text.length() && isName(text.charAt(x))) {
            x++;
        }
        return x;
    }

    private void error(int line, String description) {
        String code = line <= source.length ? source[line - 1].trim() : "";
        errors.add(new SyntaxError(description, code, line));
    }

    private Token peek() {
        return tokens.get(position);
    }

    private boolean is(String text) {
        Token token = peek();
        return (token.kind == 'o' || token.kind == 'w') && token.text.equals(text);
    }

    private Token expect(String text) {
        if (!is(text)) {
            throw new Failure(peek(), "expected '" + text + "' but found '" + peek().text + "'");
        }
        return tokens.get(position++);
    }

    /** Statements up to the end of the script, or of the block when inBlock. */
    private Statements statements(boolean inBlock) {
        List<Integer> lines = new ArrayList<Integer>();
        List<Statement> statements = new ArrayList<Statement>();
        while (peek().kind != 'e' && !(inBlock && is("}"))) {
            int start = position;
            try {
                int line = peek().line;
                statements.add(statement());
                lines.add(line);
            }
            catch (Failure failure) {
                error(failure.token.line, failure.getMessage());
                position = tokens.indexOf(failure.token);
                skipStatement();
                if (position == start) {
                    position++;
                }
            }
        }
        return new Statements(lines, statements);
    }

    /** Skips to past the next ';' or block outside of any block, or to a '}' that closes one. */
    private void skipStatement() {
        for (int depth = 0; peek().kind != 'e'; position++) {
            if (is("{")) {
                depth++;
            }
            else if (is("}")) {
                if (depth == 0) {
                    return;
                }
                if (--depth == 0) {
                    position++;
                    return;
                }
            }
            else if (is(";") && depth == 0) {
                position++;
                return;
            }
        }
    }

    private Statements block() {
        expect("{");
        Statements block = statements(true);
        expect("}");
        return block;
    }

    /**
     * Only sub, if, while, foreach, return, assignment and expression statements are parsed. Sleep
     * also has for loops, break and continue; here each of those ends in a syntax error.
     */
    private Statement statement() {
        if (is("sub")) {
            position++;
            Token name = tokens.get(position++);
            if (name.kind != 'w') {
                throw new Failure(name, "expected the sub's name but found '" + name.text + "'");
            }
            Statements body = block();
            return env -> env.getEnvironment().put("&" + name.text, new SleepClosure(body));
        }
        if (is("if")) {
            return ifStatement();
        }
        if (is("while")) {
            position++;
            Expression condition = condition();
            Statements body = block();
            return env -> {
                while (env.getReturn() == null && condition.value(env).truth()) {
                    body.evaluate(env);
                }
            };
        }
        // Only the form foreach $x (values) is taken. Sleep also accepts foreach $index => $value
        // (values), which fails here because the token after the variable must be "(".
        if (is("foreach")) {
            Token name = tokens.get(++position);
            if (name.kind != 'v' || !name.text.startsWith("$")) {
                throw new Failure(name, "foreach needs a $variable but found '" + name.text + "'");
            }
            position++;
            Reference variable = new Reference(name.text, null);
            Expression values = condition();
            Statements body = block();
            return env -> {
                Iterator i = elements(values.value(env));
                while (env.getReturn() == null && i.hasNext()) {
                    variable.assign(env, (Scalar) i.next());
                    body.evaluate(env);
                }
            };
        }
        if (is("return")) {
            position++;
            Expression value = is(";") ? env -> SleepUtils.getEmptyScalar() : expression();
            expect(";");
            return env -> env.setReturn(value.value(env));
        }
        Expression expression = expression();
        if (is("=")) {
            if (!(expression instanceof Reference)) {
                throw new Failure(peek(), "only a variable can be assigned to");
            }
            position++;
            Expression value = expression();
            expect(";");
            return env -> ((Reference) expression).assign(env, value.value(env));
        }
        expect(";");
        return env -> expression.value(env);
    }

    private Statement ifStatement() {
        position++;
        Expression condition = condition();
        Statements then = block();
        Statement otherwise = env -> { };
        if (is("else")) {
            position++;
            if (is("if")) {
                otherwise = ifStatement();
            }
            else {
                Statements block = block();
                otherwise = block::evaluate;
            }
        }
        Statement orElse = otherwise;
        return env -> {
            if (condition.value(env).truth()) {
                then.evaluate(env);
            }
            else {
                orElse.run(env);
            }
        };
    }

    private Expression condition() {
        expect("(");
        Expression condition = expression();
        expect(")");
        return condition;
    }

    private Expression expression() {
        Expression left = and();
        while (is("||")) {
            position++;
            Expression first = left, second = and();
            left = env -> truth(first.value(env).truth() || second.value(env).truth());
        }
        return left;
    }

    private Expression and() {
        Expression left = not();
        while (is("&&")) {
            position++;
            Expression first = left, second = not();
            left = env -> truth(first.value(env).truth() && second.value(env).truth());
        }
        return left;
    }

    private Expression not() {
        if (is("!")) {
            position++;
            Expression operand = not();
            return env -> truth(!operand.value(env).truth());
        }
        return comparison();
    }

    private Expression comparison() {
        Expression left = operation(0);
        String operator = peek().text;
        // eq and ne are the only text comparisons here. Sleep also has lt, gt, isin and iswm; each
        // of those is scanned as a plain word and gives a syntax error.
        if (Arrays.asList("==", "!=", "<", ">", "<=", ">=", "eq", "ne").contains(operator) && is(operator)) {
            position++;
            Expression right = operation(0);
            return env -> truth(compare(operator, left.value(env), right.value(env)));
        }
        return left;
    }

    /** Level 0 joins with '.', level 1 adds and subtracts, level 2 multiplies and divides. */
    private Expression operation(int level) {
        String operators = new String[] { ".", "+-", "*/" }[level];
        Expression left = level == 2 ? unary() : operation(level + 1);
        while (peek().kind == 'o' && peek().text.length() == 1 && operators.contains(peek().text)) {
            char operator = tokens.get(position++).text.charAt(0);
            Expression first = left, second = level == 2 ? unary() : operation(level + 1);
            left = env -> calculate(operator, first.value(env), second.value(env));
        }
        return left;
    }

    private Expression unary() {
        Token token = peek();
        if (is("-")) {
            position++;
            Expression operand = unary();
            return env -> calculate('-', SleepUtils.getScalar(0), operand.value(env));
        }
        if (token.kind == 'p') {
            position++;
            Expression operand = primary();
            return env -> {
                Stack args = new Stack();
                args.push(operand.value(env));
                env.setLine(token.line);
                Object predicate = env.getEnvironment().get(token.text);
                if (predicate instanceof Predicate) {
                    return truth(((Predicate) predicate).decide(token.text, env.getScriptInstance(), args));
                }
                env.flagError("Attempted to use non-existent predicate " + token.text);
                return SleepUtils.getEmptyScalar();
            };
        }
        return primary();
    }

    private Expression primary() {
        Token token = tokens.get(position++);
        switch (token.kind) {
            case 'n':
                Number number = SleepUtils.getScalar(token.text).number();
                return env -> SleepUtils.getScalar((Object) number);
            case 'q':
                return env -> SleepUtils.getScalar((String) token.parts.get(0));
            case 's':
                return env -> {
                    StringBuilder text = new StringBuilder();
                    for (Object part : token.parts) {
                        text.append(part instanceof Reference ? ((Reference) part).value(env) : part);
                    }
                    return SleepUtils.getScalar(text.toString());
                };
            case 'f':
                return env -> SleepUtils.getScalar((Object) env.getFunction(token.text));
            case 'v':
                Expression index = null;
                if (!token.text.startsWith("$") && is("[")) {
                    position++;
                    index = expression();
                    expect("]");
                }
                return new Reference(token.text, index);
            case 'w':
                if (is("(")) {
                    position++;
                    List<Expression> args = arguments(")");
                    return env -> {
                        Stack stack = new Stack();
                        for (Expression arg : args) {
                            stack.add(0, arg.value(env));
                        }
                        env.setLine(token.line);
                        return env.call("&" + token.text, stack);
                    };
                }
                break;
            case 'o':
                if (token.text.equals("(")) {
                    Expression inner = expression();
                    expect(")");
                    return inner;
                }
                if (token.text.equals("{")) {
                    position--;
                    Statements body = block();
                    return env -> SleepUtils.getScalar(new SleepClosure(body));
                }
                // "@(" is the only collection literal here. In Sleep, %(key => value) makes a
                // hash; here '%' followed by '(' is reported as an unexpected character.
                if (token.text.equals("@(")) {
                    List<Expression> elements = arguments(")");
                    return env -> {
                        Scalar array = SleepUtils.getArrayScalar();
                        for (Expression element : elements) {
                            array.getArray().push(copy(element.value(env)));
                        }
                        return array;
                    };
                }
                break;
            default:
                break;
        }
        throw new Failure(token, "unexpected '" + token.text + "'");
    }

    /** Comma-separated values up to the closing text; "key => value" gives a KeyValuePair. */
    private List<Expression> arguments(String close) {
        List<Expression> args = new ArrayList<Expression>();
        while (!is(close)) {
            if (!args.isEmpty()) {
                expect(",");
            }
            Expression key = expression();
            if (is("=>")) {
                position++;
                Expression value = expression();
                args.add(env -> SleepUtils.getScalar(new KeyValuePair(key.value(env), value.value(env))));
            }
            else {
                args.add(key);
            }
        }
        position++;
        return args;
    }

    /** $x, @a, %h, @a[index] or %h[key]: read, and written by assignment and foreach. */
    private static class Reference implements Expression {
        final String name;
        final Expression index;

        Reference(String name, Expression index) {
            this.name = name;
            this.index = index;
        }

        public Scalar value(ScriptEnvironment env) {
            Scalar variable = env.getScalar(name);
            if (variable == null) {
                return SleepUtils.getEmptyScalar();
            }
            if (index == null) {
                return variable;
            }
            Scalar key = index.value(env);
            if (variable.getHash() != null) {
                return variable.getHash().getAt(key);
            }
            Iterator i = elements(variable);
            for (int x = key.intValue(); x >= 0 && i.hasNext(); x--) {
                Scalar element = (Scalar) i.next();
                if (x == 0) {
                    return element;
                }
            }
            return SleepUtils.getEmptyScalar();
        }

        /** A name set in none of the levels is written to the globals. */
        void assign(ScriptEnvironment env, Scalar value) {
            Scalar variable = env.getScalar(name);
            if (variable == null) {
                variable = SleepUtils.getEmptyScalar();
                env.getScriptVariables().getGlobalVariables().putScalar(name, variable);
            }
            if (index == null) {
                variable.setValue(value);
                return;
            }
            Scalar key = index.value(env);
            if (variable.objectValue() == null) {
                variable.setValue(name.startsWith("@") ? SleepUtils.getArrayScalar() : SleepUtils.getHashScalar());
            }
            if (variable.getHash() != null) {
                variable.getHash().getAt(key).setValue(value);
            }
            else if (variable.getArray() instanceof ListArray && key.intValue() >= 0) {
                ((ListArray) variable.getArray()).slot(key.intValue()).setValue(value);
            }
            else {
                env.flagError(name + "[" + key + "] can't be written");
            }
        }
    }

    /** The elements of the array the scalar holds; none when it holds no array. */
    private static Iterator elements(Scalar value) {
        ScalarArray array = value.getArray();
        return array == null ? Collections.emptyIterator() : array.scalarIterator();
    }

    private static Scalar copy(Scalar value) {
        Scalar copy = SleepUtils.getEmptyScalar();
        copy.setValue(value);
        return copy;
    }

    private static Scalar truth(boolean value) {
        return value ? SleepUtils.getScalar(1) : SleepUtils.getEmptyScalar();
    }

    private static boolean compare(String operator, Scalar left, Scalar right) {
        if (operator.equals("eq") || operator.equals("ne")) {
            return left.toString().equals(right.toString()) == operator.equals("eq");
        }
        Number x = left.number(), y = right.number();
        int order = x instanceof Double || y instanceof Double ? Double.compare(x.doubleValue(), y.doubleValue())
                : Long.compare(x.longValue(), y.longValue());
        switch (operator) {
            case "==": return order == 0;
            case "!=": return order != 0;
            case "<": return order < 0;
            case ">": return order > 0;
            case "<=": return order <= 0;
            default: return order >= 0;
        }
    }

    /** '.' joins text; + - * / work on numbers, whole ones staying whole. */
    private static Scalar calculate(char operator, Scalar left, Scalar right) {
        if (operator == '.') {
            return SleepUtils.getScalar(left.toString() + right.toString());
        }
        Number x = left.number(), y = right.number();
        if (x instanceof Double || y instanceof Double) {
            double a = x.doubleValue(), b = y.doubleValue();
            return SleepUtils.getScalar(operator == '+' ? a + b : operator == '-' ? a - b : operator == '*' ? a * b : a / b);
        }
        long a = x.longValue(), b = y.longValue();
        long result = operator == '+' ? a + b : operator == '-' ? a - b : operator == '*' ? a * b : a / b;
        boolean whole = !(x instanceof Long || y instanceof Long) && result == (int) result;
        return whole ? SleepUtils.getScalar((int) result) : SleepUtils.getScalar(result);
    }
}
