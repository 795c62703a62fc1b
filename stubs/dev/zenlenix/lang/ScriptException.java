package dev.zenlenix.lang;

/** Stand-in for ZenleNix: an error in a script line, parsed or run. */
public class ScriptException extends RuntimeException {

    public ScriptException(String message) {
        super(message);
    }
}
