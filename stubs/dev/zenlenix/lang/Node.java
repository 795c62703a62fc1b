package dev.zenlenix.lang;

/** Stand-in for ZenleNix: the parsed pieces of a script line, run for a context. */
public interface Node {

    /** Gives a value for a context. */
    interface Expression {
        Object eval(Context ctx);
    }

    /** Runs for a context, and gives nothing. */
    interface Statement {
        void run(Context ctx);
    }

    /** Who runs a line: a Player, or null for the console. */
    final class Context {
        public final Object player;

        public Context(Object player) {
            this.player = player;
        }
    }
}
