package com.android.billingclient.api;

import java.util.regex.Matcher;

/**
 * The raw match of one script argument, handed to ValueParser.convert: the matched text (group 1
 * for quoted strings and functions), the rest after a function call, and the argument type.
 */
public final class u_2 {
    public final String text;
    public final String rest;
    public final int type;

    public u_2(Matcher matcher, int type) {
        this.type = type;
        this.text = type == 5 ? matcher.group(1) : matcher.group(0);
        this.rest = type == 5 ? matcher.group(2) : "";
    }

    /** A partly quoted argument, kept whole as an unquoted string. */
    public u_2(String whole) {
        this.type = 10;
        this.text = whole;
        this.rest = "";
    }
}
