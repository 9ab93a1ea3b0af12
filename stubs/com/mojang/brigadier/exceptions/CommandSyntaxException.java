// Stand-in for Brigadier's syntax exception (small working replacement, not the published library).
package com.mojang.brigadier.exceptions;

/** A command that cannot be parsed or run; {@link #getMessage()} is what the player is shown. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        // No stack trace: these are user errors reported as text, and they are thrown often.
        super(message, null, false, false);
    }
}
