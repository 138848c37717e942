package net.dorneto.json.impl.org.json;

import java.util.Iterator;

import net.dorneto.json.JSONException;

/**
 * Convert a cookie list into a JSON object and visa versa.
 */
public class CookieList {

    /**
     * Convert a cookie list into a JSONObject. A cookie list is a sequence
     * of name/value pairs. The names are separated from the values by '='.
     * The pairs are separated by ';'. The names and the values
     * will be unescaped.
     *
     * To add a cookie to a cooke dictionary, JSONObject.put() is used.
     * In other words, use the put method to construct a JSONObject
     * containing cookie definitions.
     *
     * @param string A cookie list string
     * @return A JSONObject
     * @throws JSONException If there is a name but no value.
     */
    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject o = new JSONObject();
        JSONTokener x = new JSONTokener(string);
        while (x.more()) {
            String name = Cookie.unescape(x.nextTo('='));
            // Each name must be followed by '='.
            x.next('=');
            o.put(name, Cookie.unescape(x.nextTo(';')));
            // Skips the ';' separator, or the end of input after the last pair.
            x.next();
        }
        return o;
    }


    /**
     * Convert a JSONObject into a cookie list. A cookie list is a sequence
     * of name/value pairs. The names are separated from the values by '='.
     * The pairs are separated by ';'. The names and values are escaped.
     * Keys with null values are skipped.
     *
     * @param object         A JSONObject
     * @return A cookie list string
     */
    public static String toString(JSONObject object) throws JSONException {
        // Counts pairs actually written, so ';' goes only between them. For example, {a: 1, b:
        // null, c: 2} gives "a=1;c=2".
        int i = 0;
        Iterator keys = object.keys();
        String name;
        StringBuffer sb = new StringBuffer();
        while (keys.hasNext()) {
            name = keys.next().toString();
            if (!object.isNull(name)) {
                if (i != 0){
                    sb.append(';');
                }
                sb.append(Cookie.escape(name));
                sb.append("=");
                sb.append(Cookie.escape(object.getString(name)));
                i++;
            }
        }
        return sb.toString();
    }
}
