package dev.zenlenix.api;

import com.google.gson.Gson;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for ZenleNix: the rules that add-ons register, the events they fire, the variables
 * and parties of the scripts, and running one line of script with the triggers that it sets off.
 */
public final class ZenleNixAPI {

    public interface StatementRule {
        boolean matches(Reader line);

        Node.Statement parse(Reader line);
    }

    public interface ExpressionRule {
        boolean matches(Reader line);

        Node.Expression parse(Reader line);
    }

    private record Registered<T>(String addon, T item) {}

    private record Trigger(String event, String key, Consumer<String> print) {}

    private static final List<Registered<StatementRule>> STATEMENTS = new CopyOnWriteArrayList<>();
    private static final List<Registered<ExpressionRule>> EXPRESSIONS = new CopyOnWriteArrayList<>();
    private static final List<Registered<String>> EVENTS = new CopyOnWriteArrayList<>();
    private static final List<Trigger> TRIGGERS = new CopyOnWriteArrayList<>();
    /** By lower-case "owner.name", or "name" when global. */
    private static final Map<String, Object> VARIABLES = new HashMap<>();
    /** Each player's party, by lower-case name. */
    private static final Map<String, List<String>> PARTIES = new HashMap<>();
    private static final Gson GSON = new Gson();

    static {
        // ZenleNix's own statement, so that a line can give a variable a value: set {variable} to <value>.
        registerStatement("ZenleNix", new StatementRule() {
            public boolean matches(Reader line) {
                return line.peekWord("set");
            }

            public Node.Statement parse(Reader line) {
                line.expectWord("set");
                Variable variable = line.variable();
                line.expectWord("to");
                Node.Expression value = line.value();
                return ctx -> setVariable(variable.owner(ctx), variable.key(ctx), value.eval(ctx));
            }
        });
    }

    private ZenleNixAPI() {}

    public static void registerEvent(String addon, String[] names) {
        for (String name : names) EVENTS.add(new Registered<>(addon, name));
    }

    public static void registerExpression(String addon, ExpressionRule rule) {
        EXPRESSIONS.add(new Registered<>(addon, rule));
    }

    public static void registerStatement(String addon, StatementRule rule) {
        STATEMENTS.add(new Registered<>(addon, rule));
    }

    /** Drops the add-on's rules and events. */
    public static void unregister(String addon) {
        STATEMENTS.removeIf(registered -> registered.addon().equals(addon));
        EXPRESSIONS.removeIf(registered -> registered.addon().equals(addon));
        EVENTS.removeIf(registered -> registered.addon().equals(addon));
    }

    static List<ExpressionRule> expressionRules() {
        List<ExpressionRule> rules = new ArrayList<>();
        for (Registered<ExpressionRule> registered : EXPRESSIONS) rules.add(registered.item());
        return rules;
    }

    /** Runs every trigger of the event whose key is absent or equal to this one, and says how many ran. */
    public static int fire(String event, String key, Map<String, Object> variables) {
        int ran = 0;
        for (Trigger trigger : TRIGGERS) {
            if (trigger.event().equalsIgnoreCase(event) && (trigger.key() == null || trigger.key().equalsIgnoreCase(key))) {
                StringJoiner shown = new StringJoiner(", ", "on " + event + " \"" + key + "\": ", "");
                variables.forEach((name, value) -> shown.add(name + " = " + Values.str(value)));
                trigger.print().accept(shown.toString());
                ran++;
            }
        }
        return ran;
    }

    /** Adds a trigger of a registered event, for one key or, when it is null, for all; it prints what it is fired with. */
    public static void on(String event, String key, Consumer<String> print) {
        if (EVENTS.stream().noneMatch(registered -> registered.item().equalsIgnoreCase(event))) {
            throw new ScriptException("There is no event called '" + event + "'");
        }
        TRIGGERS.add(new Trigger(event, key, print));
    }

    /**
     * Runs one line: the first statement rule that matches parses it, or else it is an expression
     * whose value is given back as text. Words left over are an error.
     */
    public static String run(String text, Object player) {
        Reader line = new Reader(text);
        Node.Context ctx = new Node.Context(player);
        for (Registered<StatementRule> registered : STATEMENTS) {
            if (registered.item().matches(line)) {
                Node.Statement statement = registered.item().parse(line);
                if (!line.atEnd()) throw line.error("Unexpected words");
                statement.run(ctx);
                return null;
            }
        }
        Node.Expression expression = line.value();
        if (!line.atEnd()) throw line.error("Unexpected words");
        return Values.str(expression.eval(ctx));
    }

    private static String variableKey(String owner, String name) {
        return ((owner == null ? "" : owner + ".") + name).toLowerCase(Locale.ROOT);
    }

    public static void setVariable(String owner, String name, Object value) {
        VARIABLES.put(variableKey(owner, name), value);
    }

    public static Object getVariable(String owner, String name) {
        return VARIABLES.get(variableKey(owner, name));
    }

    /** A value as JSON text, so that text, numbers, booleans, lists and null cross between servers. */
    public static String encode(Object value) {
        return GSON.toJson(value);
    }

    public static Object decode(String text) {
        return GSON.fromJson(text, Object.class);
    }

    /** The members of the party that the player is in, or an empty list. */
    public static List<String> party(String player) {
        return new ArrayList<>(PARTIES.getOrDefault(player.toLowerCase(Locale.ROOT), List.of()));
    }

    /** Those players are one party from now on. */
    public static void expectParty(Collection<String> names) {
        List<String> members = List.copyOf(names);
        for (String name : members) PARTIES.put(name.toLowerCase(Locale.ROOT), members);
    }

    /** What ZenleNix drops when its server stops: the triggers, variables and parties. */
    public static void disable() {
        TRIGGERS.clear();
        VARIABLES.clear();
        PARTIES.clear();
    }
}
