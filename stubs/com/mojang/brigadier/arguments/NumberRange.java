// Stand-in for the range check of Brigadier's number arguments (small working replacement, not the published library).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The [min, max] check of the integer and double arguments. */
final class NumberRange {
    /**
     * Returns value if it lies within [min, max]; otherwise puts the cursor back at start and fails
     * with "{kind} must not be less than min / more than max, found value". Ints compare exactly as
     * doubles, and each number prints as its own type does.
     */
    static <N extends Number> N check(StringReader reader, int start, String kind, N value, N min, N max)
            throws CommandSyntaxException {
        double v = value.doubleValue();
        if (v < min.doubleValue() || v > max.doubleValue()) {
            reader.setCursor(start);
            throw reader.error(kind + " must not be " + (v < min.doubleValue() ? "less than " + min
                    : "more than " + max) + ", found " + value);
        }
        return value;
    }

    private NumberRange() {}
}
