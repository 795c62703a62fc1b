package dev.zenlenix.api;

import dev.zenlenix.lang.Node;

/** Stand-in for ZenleNix: a {variable} in a script line; {name} is global, {owner.name} belongs to owner. */
public final class Variable {

    private final String owner;
    private final String name;

    Variable(String written) {
        int dot = written.indexOf('.');
        this.owner = dot < 0 ? null : written.substring(0, dot);
        this.name = written.substring(dot + 1);
    }

    public String owner(Node.Context ctx) {
        return owner;
    }

    public String key(Node.Context ctx) {
        return name;
    }

    /** Its value now. */
    public Object get(Node.Context ctx) {
        return ZenleNixAPI.getVariable(owner, name);
    }
}
