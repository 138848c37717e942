package net.dorneto.json.impl.org.json;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorneto.json.JSONException;

/**
 * Reads JSON values, and the plainer tokens of CookieList and HTTPTokener, from a string.
 */
public class JSONTokener {

    private static final Pattern NUMBER =
            Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?");

    private final String text;
    /** Index of the next character. next() moves it past the end too, so pos-- always undoes it. */
    private int pos;

    public JSONTokener(String text) {
        this.text = text;
    }

    /** Returns true while characters are left. */
    public boolean more() {
        return pos < text.length();
    }

    /** Returns the next character, or 0 at the end of the text. */
    public char next() {
        char c = more() ? text.charAt(pos) : 0;
        pos++;
        return c;
    }

    /** Returns the next character, which must be {@code c}. */
    public char next(char c) {
        if (next() != c)
            throw syntaxError("Expected '" + c + "'");
        return c;
    }

    /** Returns the text up to {@code delimiter} or the end, trimmed; the delimiter stays. */
    public String nextTo(char delimiter) {
        int start = Math.min(pos, text.length());
        int end = text.indexOf(delimiter, start);
        if (end < 0) end = text.length();
        String token = text.substring(start, end).trim();
        pos = end;
        return token;
    }

    /** An error naming the place in the text, with up to 30 characters that lead to it. */
    public JSONException syntaxError(String message) {
        int at = Math.min(pos, text.length());
        return new JSONException(message + " at character " + at + ", after \""
                + text.substring(Math.max(0, at - 30), at) + "\"");
    }

    /**
     * Reads one JSON value: a JSONObject, a JSONArray, a String, an Integer, a Long (integers that
     * do not fit an int), a Double (numbers with a fraction or an exponent), a Boolean or
     * JSONObject.NULL.
     */
    public Object nextValue() {
        char c = nextClean();
        if (c == '"')
            return nextString();
        if (c == '{') {
            JSONObject object = new JSONObject();
            if (nextClean() == '}')
                return object;
            pos--;
            do {
                if (nextClean() != '"')
                    throw syntaxError("Expected a quoted key");
                String key = nextString();
                if (nextClean() != ':')
                    throw syntaxError("Expected ':'");
                object.put(key, nextValue());
            } while ((c = nextClean()) == ',');
            if (c != '}')
                throw syntaxError("Expected ',' or '}'");
            return object;
        }
        if (c == '[') {
            JSONArray array = new JSONArray();
            if (nextClean() == ']')
                return array;
            pos--;
            do {
                array.put(nextValue());
            } while ((c = nextClean()) == ',');
            if (c != ']')
                throw syntaxError("Expected ',' or ']'");
            return array;
        }
        pos--;
        for (Object word : new Object[] { true, false, JSONObject.NULL }) {
            if (text.startsWith(word.toString(), pos)) {
                pos += word.toString().length();
                return word;
            }
        }
        Matcher m = NUMBER.matcher(text).region(pos, text.length());
        if (!m.lookingAt())
            throw syntaxError("Expected a value");
        pos = m.end();
        if (m.group(2) == null && m.group(3) == null) {
            try {
                long n = Long.parseLong(m.group());
                return n == (int) n ? (Object) (int) n : (Object) n;
            } catch (NumberFormatException tooLong) {
                // Read as a Double below.
            }
        }
        return Double.valueOf(m.group());
    }

    /** Returns the next character that is not white space, or 0 at the end. */
    char nextClean() {
        char c;
        do {
            c = next();
        } while (c != 0 && c <= ' ');
        return c;
    }

    /** Reads the rest of a string whose opening quote has been read. */
    private String nextString() {
        StringBuilder sb = new StringBuilder();
        for (char c = next(); c != '"'; c = next()) {
            if (c < ' ')
                throw syntaxError("Unterminated string");
            if (c == '\\') {
                c = next();
                // The escape letters, in the order of the characters they stand for.
                int i = "btnfr\"\\/u".indexOf(c);
                if (i < 0)
                    throw syntaxError("Bad escape");
                c = "\b\t\n\f\r\"\\/".charAt(Math.min(i, 7));
                if (i == 8) {
                    int code = 0;
                    for (int k = 0; k < 4; k++) {
                        int digit = Character.digit(next(), 16);
                        if (digit < 0)
                            throw syntaxError("Bad \\u escape");
                        code = code * 16 + digit;
                    }
                    c = (char) code;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
