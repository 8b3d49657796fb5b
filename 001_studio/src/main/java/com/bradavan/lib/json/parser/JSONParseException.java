package com.bradavan.lib.json.parser;

/**
 * Thrown when a text is not valid JSON; the message tells what was found and
 * where.
 */
@SuppressWarnings("serial")
public class JSONParseException extends Exception {

    public JSONParseException(String message, int position) {
        super(message + " at position " + position);
    }
}
