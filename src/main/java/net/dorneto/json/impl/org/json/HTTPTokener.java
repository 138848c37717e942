package net.dorneto.json.impl.org.json;

import net.dorneto.json.JSONException;

/**
 * The HTTPTokener extends the JSONTokener to provide additional methods
 * for the parsing of HTTP headers.
 */
public class HTTPTokener extends JSONTokener {

    /**
     * Construct an HTTPTokener from a string.
     * @param string A source string.
     */
    public HTTPTokener(String string) {
        super(string);
    }


    /**
     * Get the next token or string. This is used in parsing HTTP headers.
     * @throws JSONException If a quoted string is unterminated.
     * @return A String.
     */
    public String nextToken() throws JSONException {
        char c;
        char q;
        StringBuffer sb = new StringBuffer();
        do {
            c = next();
        } while (Character.isWhitespace(c));
        // A token may be quoted with either quote character and ends at the same one. The other
        // quote character is kept literally.
        if (c == '"' || c == '\'') {
            q = c;
            for (;;) {
                c = next();
                // A control character or the end of input before the closing quote means the
                // string is unterminated.
                if (c < ' ') {
                    throw syntaxError("Unterminated string.");
                }
                if (c == q) {
                    return sb.toString();
                }
                sb.append(c);
            }
        }
        for (;;) {
            // An unquoted token ends at whitespace or the end of input. The ending character is
            // consumed and not returned.
            if (c == 0 || Character.isWhitespace(c)) {
                return sb.toString();
            }
            sb.append(c);
            c = next();
        }
    }
}
