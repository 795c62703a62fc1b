package dev.zenlenix.lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

/** Stand-in for ZenleNix: how script values are shown as text and taken as lists. */
public final class Values {

    private Values() {}

    /** A value as text: a whole number without ".0", a list joined by ", ", and null as {@code <none>}. */
    public static String str(Object value) {
        if (value == null) return "<none>";
        if (value instanceof Double number && number == Math.rint(number) && !number.isInfinite()) {
            return String.valueOf(number.longValue());
        }
        if (value instanceof Collection<?> items) {
            StringJoiner joined = new StringJoiner(", ");
            for (Object item : items) joined.add(str(item));
            return joined.toString();
        }
        return String.valueOf(value);
    }

    /** A collection as a list, null as an empty one, and anything else as a list of one. */
    public static List<Object> toList(Object value) {
        if (value == null) return new ArrayList<>();
        if (value instanceof Collection<?> items) return new ArrayList<>(items);
        List<Object> one = new ArrayList<>();
        one.add(value);
        return one;
    }
}
