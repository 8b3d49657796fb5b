/*
 * Recursive-descent parser that turns JSON text into nested JSONObject, JSONArray, String, Long,
 * Double, Boolean and null values. parse resets the cursor, and parseValue picks a reader from the
 * next non-space character; parseObject and parseArray call parseValue again for each member, so
 * nesting follows the text. Every reader works on the shared text and pos fields, consumes exactly
 * its own token and leaves pos on the character after it. Because that state lives in fields, one
 * instance can run only one parse at a time.
 */
package com.bradavan.lib.json.parser;

import com.bradavan.lib.json.JSONArray;
import com.bradavan.lib.json.JSONObject;

/**
 * Parses JSON text into JSONObject, JSONArray, String, Long, Double, Boolean
 * and null values.
 */
@SuppressWarnings("unchecked")
public class JSONParser {

    /**
     * The whole input and the index of the next unread character; a JSONParseException reports pos
     * at the moment error() is called.
     */
    private String text;
    private int pos;

    /**
     * Parse a JSON object text.
     *
     * @param json the text, a JSON object.
     * @return the JSONObject.
     * @throws JSONParseException if the text is not one JSON object.
     */
    public JSONObject parse(String json) throws JSONParseException {
        // Both fields are reset on each call, so the same parser can be reused for another text.
        text = json;
        pos = 0;
        skipWhitespace();
        // Only an object is accepted at the top; an empty or blank text makes peek return 0 and
        // fails here at position 0.
        if (peek() != '{') {
            throw error("Expected '{'");
        }
        JSONObject object = parseObject();
        skipWhitespace();
        // Anything left after the closing brace is rejected; for "{} x" this throws at position 3.
        if (pos < text.length()) {
            throw error("Unexpected text after the object");
        }
        return object;
    }

    private Object parseValue() throws JSONParseException {
        skipWhitespace();
        char ch = peek();
        switch (ch) {
            case '{':
                return parseObject();
            case '[':
                return parseArray();
            case '"':
                return parseString();
            case 't':
                return parseWord("true", Boolean.TRUE);
            case 'f':
                return parseWord("false", Boolean.FALSE);
            case 'n':
                return parseWord("null", null);
            default:
                // A number must start with '-' or a digit, so a leading '+' or '.' reaches the
                // error below.
                if (ch == '-' || ch >= '0' && ch <= '9') {
                    return parseNumber();
                }
                // peek returns 0 past the end, so the position check chooses between the two
                // messages.
                throw error(pos < text.length() ? "Unexpected character '" + ch + "'" : "Unexpected end of text");
        }
    }

    /**
     * Called with pos on '{'; the first increment steps over it.
     */
    private JSONObject parseObject() throws JSONParseException {
        JSONObject object = new JSONObject();
        pos++;
        skipWhitespace();
        if (peek() == '}') {
            pos++;
            return object;
        }
        while (true) {
            skipWhitespace();
            // After a comma another key is required, so "{\"a\":1,}" fails here with "Expected a
            // key string".
            if (peek() != '"') {
                throw error("Expected a key string");
            }
            String key = parseString();
            skipWhitespace();
            expect(':');
            // parseValue skips its own leading whitespace, so none is skipped after the colon.
            object.put(key, parseValue());
            skipWhitespace();
            if (peek() == ',') {
                pos++;
            } else {
                expect('}');
                return object;
            }
        }
    }

    /**
     * Same loop as parseObject without keys; "[1,]" fails in parseValue with "Unexpected character
     * ']'".
     */
    private JSONArray parseArray() throws JSONParseException {
        JSONArray array = new JSONArray();
        pos++;
        skipWhitespace();
        if (peek() == ']') {
            pos++;
            return array;
        }
        while (true) {
            array.add(parseValue());
            skipWhitespace();
            if (peek() == ',') {
                pos++;
            } else {
                expect(']');
                return array;
            }
        }
    }

    /**
     * Called with pos on the opening quote and returns with pos past the closing one; characters
     * other than the backslash are copied unchanged.
     */
    private String parseString() throws JSONParseException {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw error("Unterminated string");
            }
            char ch = text.charAt(pos++);
            if (ch == '"') {
                return sb.toString();
            }
            if (ch != '\\') {
                sb.append(ch);
                continue;
            }
            if (pos >= text.length()) {
                throw error("Unterminated string");
            }
            char escaped = text.charAt(pos++);
            switch (escaped) {
                case '"':
                case '\\':
                case '/':
                    sb.append(escaped);
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw error("Unterminated unicode escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("Invalid unicode escape");
                    }
                    pos += 4;
                    break;
                default:
                    // Steps back so the reported position is the bad escape letter, not the
                    // character after it.
                    pos--;
                    throw error("Invalid escape '\\" + escaped + "'");
            }
        }
    }

    /**
     * Collects the longest run of sign, digit, dot and exponent characters and leaves checking to
     * the library: "12" becomes Long 12, "1e3" becomes Double 1000.0, and "-" or a value too big
     * for a long throws NumberFormatException.
     */
    private Number parseNumber() throws JSONParseException {
        int start = pos;
        boolean decimal = false;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            decimal |= ".eE".indexOf(text.charAt(pos)) >= 0;
            pos++;
        }
        String number = text.substring(start, pos);
        try {
            return decimal ? (Number) Double.valueOf(number) : (Number) Long.valueOf(number);
        } catch (NumberFormatException ex) {
            // Rewinds so the message points at the first character of the number.
            pos = start;
            throw error("Invalid number '" + number + "'");
        }
    }

    private Object parseWord(String word, Object value) throws JSONParseException {
        // The whole word must match, so "tru" fails; a character after a full word is left for the
        // caller to reject.
        if (!text.startsWith(word, pos)) {
            throw error("Unexpected character '" + peek() + "'");
        }
        pos += word.length();
        return value;
    }

    private void expect(char ch) throws JSONParseException {
        if (peek() != ch) {
            throw error(pos < text.length() ? "Expected '" + ch + "' but found '" + peek() + "'" : "Expected '" + ch + "' but the text ended");
        }
        pos++;
    }

    /**
     * Returning 0 at the end lets callers compare characters without their own bounds checks.
     */
    private char peek() {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Builds rather than throws, so call sites write "throw error(...)" and the branch visibly
     * ends there.
     */
    private JSONParseException error(String message) {
        return new JSONParseException(message, pos);
    }
}
