package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ZenleNix: reads one line of script, token by token. Its tokens are words,
 * "quoted text", numbers, {variables}, and single symbols such as {@code ,} and {@code *}.
 */
public final class Reader {

    private enum Kind { TEXT, VARIABLE, NUMBER, WORD, SYMBOL }

    private record Token(Kind kind, String text) {}

    // The groups are in the order of Kind.
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|\\{([^}]*)}|(\\d+(?:\\.\\d+)?)|([A-Za-z_]\\w*)|(\\S)");

    private final String line;
    private final List<Token> tokens = new ArrayList<>();
    private int position;

    Reader(String line) {
        this.line = line;
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) {
            for (Kind kind : Kind.values()) {
                String text = matcher.group(kind.ordinal() + 1);
                if (text != null) {
                    tokens.add(new Token(kind, text));
                    break;
                }
            }
        }
    }

    private Token at(int index) {
        return index < tokens.size() ? tokens.get(index) : null;
    }

    boolean atEnd() {
        return position >= tokens.size();
    }

    public boolean peekWord(String word) {
        return peekWordAt(0, word);
    }

    /** Whether the i-th token after this one is that word, ignoring case. */
    public boolean peekWordAt(int i, String word) {
        Token token = at(position + i);
        return token != null && token.kind() == Kind.WORD && token.text().equalsIgnoreCase(word);
    }

    public boolean matchWord(String word) {
        if (!peekWord(word)) return false;
        position++;
        return true;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) throw error("Expected '" + word + "'");
    }

    public boolean matchSymbol(String symbol) {
        Token token = at(position);
        if (token == null || token.kind() != Kind.SYMBOL || !token.text().equals(symbol)) return false;
        position++;
        return true;
    }

    /** The word after the last such word from here to the end of the line, in lower case, or null. */
    public String wordAfterLast(String word) {
        String after = null;
        for (int i = position; i < tokens.size(); i++) {
            if (tokens.get(i).kind() == Kind.WORD && tokens.get(i).text().equalsIgnoreCase(word)) {
                Token next = at(i + 1);
                after = next != null && next.kind() == Kind.WORD ? next.text().toLowerCase(Locale.ROOT) : null;
            }
        }
        return after;
    }

    public Variable variable() {
        Token token = at(position);
        if (token == null || token.kind() != Kind.VARIABLE) throw error("Expected a {variable}");
        position++;
        return new Variable(token.text());
    }

    /** Quoted text, a number, a variable's value, or the first registered expression that matches here. */
    public Node.Expression value() {
        Token token = at(position);
        if (token != null && token.kind() != Kind.WORD && token.kind() != Kind.SYMBOL) {
            position++;
            if (token.kind() == Kind.TEXT) return ctx -> token.text();
            if (token.kind() == Kind.NUMBER) {
                Double number = Double.valueOf(token.text());
                return ctx -> number;
            }
            return new Variable(token.text())::get;
        }
        ZenleNixAPI.ExpressionRule rule = expressionHere();
        if (rule == null) throw error("Expected a value");
        return rule.parse(this);
    }

    /** {@code *} for everyone, a value where one starts, or else nothing taken and a null value. */
    public Node.Expression audience() {
        if (matchSymbol("*")) return ctx -> "*";
        Token token = at(position);
        boolean valueStarts = token != null && (token.kind() == Kind.WORD ? expressionHere() != null
                : token.kind() != Kind.SYMBOL);
        return valueStarts ? value() : ctx -> null;
    }

    private ZenleNixAPI.ExpressionRule expressionHere() {
        for (ZenleNixAPI.ExpressionRule rule : ZenleNixAPI.expressionRules()) {
            if (rule.matches(this)) return rule;
        }
        return null;
    }

    /** An error to throw, saying where in the line it is. */
    public ScriptException error(String message) {
        Token token = at(position);
        return new ScriptException(message + (token == null ? " at the end of" : " at '" + token.text() + "' in")
                + " the line: " + line);
    }
}
