package net.dorneto.json.impl.org.json;

/**
 * Escaping of cookie names and values, for CookieList.
 */
public class Cookie {

    /**
     * Writes '+', '%', '=', ';' and control characters as %XX (two hex digits), so the text can
     * stand between CookieList's separators.
     */
    public static String escape(String string) {
        StringBuilder sb = new StringBuilder();
        for (char c : string.toCharArray()) {
            if (c < ' ' || c == '+' || c == '%' || c == '=' || c == ';')
                sb.append(String.format("%%%02X", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Reads '+' as a space and %XX as the character with that hex code. A '%' not followed by two
     * hex digits is kept as it is.
     */
    public static String unescape(String string) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '+') {
                c = ' ';
            } else if (c == '%' && i + 2 < string.length()) {
                int hi = Character.digit(string.charAt(i + 1), 16);
                int lo = Character.digit(string.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    c = (char) (hi * 16 + lo);
                    i += 2;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
