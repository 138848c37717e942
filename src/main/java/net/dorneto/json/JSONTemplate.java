/*
 * Fills a JSON template from a parameter document by walking it recursively. An object holding a
 * "$" key is replaced as a whole by the parameter it names, optionally converted with "$type" and
 * shortened with "$length"/"$more". An object with "$concat" becomes the joined strings of its
 * substituted items. Other objects and arrays are copied with their values substituted, and
 * scalars pass through unchanged.
 */
package net.dorneto.json;

import java.util.Map;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.UnaryFunction;

public class JSONTemplate {

    private JSON template;

    public JSONTemplate(JSON template) {
        this.template = template;
    }

    public JSON substitute(final JSON params) {
        return substitute(template, params);
    }

    private static int countDollars(String str) {
        // Counts the leading '$' characters: "$$x" gives 2 and "x" gives 0.
        for (int i = 0; i < str.length(); i++)
            if (str.charAt(i) != '$')
                return i;
        return str.length();
    }

    private static String generateDollars(int n) {
        String tmp = "";
        for (int i = 0; i < n; i++)
            tmp += "$";
        return tmp;
    }

    public static JSON convert(String type, JSON value) {
        // "string" is the only supported type; any other type throws.
        if (type.equals("string"))
            return new JSON(value.as(JSON.cToString));
        else
            throw new JSONException("Cannot convert template parameter " +
                                    value.repr() + " to type " + type);
    }

    public static JSON trimToLength(JSON subst, String result) {
        int length = subst.getInt("$length");
        String more = subst.getString("$more", "");

        // Example: with $length 10 and $more "...", a 15-character string keeps its first 7
        // characters plus "...", 10 in all. $length must not be smaller than the length of $more,
        // or substring gets a negative end and throws.
        if (result.length() <= length)
            return new JSON(result);
        else
            return new JSON(result.substring(0, length - more.length()) + more);
    }

    public static JSON substitute(JSON template, final JSON params) {
        if (template.isObject()) {
            JSON result = JSON.object();
            for (Map.Entry<String,JSON> kv: template.iterateObject()) {
                // The first "$" or "$concat" key met returns at once, so whatever was built from
                // other keys of this object is dropped.
                if (kv.getKey().equals("$")) {
                    JSON key = substitute(kv.getValue(), params);
                    JSON tmp;
                    // The substituted key selects params by index when it is an integer and by
                    // member name otherwise.
                    if (key.isInt())
                        tmp = params.get(key.asInt());
                    else
                        tmp = params.get(key.asString());
                    if (template.has("$type"))
                        tmp = convert(template.getString("$type"), tmp);
                    if (template.has("$length"))
                        tmp = trimToLength(template, tmp.asString());
                    return tmp;
                }
                else if (kv.getKey().equals("$concat")) {
                    JSON subst = substitute(kv.getValue(), params);
                    String concatenated = "";
                    // The list is substituted once as a whole, and each item is substituted again
                    // before its string value is appended.
                    for (JSON item: subst.iterateArray())
                        concatenated += substitute(item, params).asString();
                    return new JSON(concatenated);
                }
                JSON sub = substitute(kv.getValue(), params);
                // A leading '$' escapes a key; one dollar sign is stripped
                if (countDollars(kv.getKey()) < 1)
                    result = result.put(kv.getKey(), sub);
                else
                    result = result.put(kv.getKey().substring(1), sub);
            }
            return result;
        }
        else if (template.isArray()) {
            return JSON.array(CollectionUtil.mapped(template.asList(),
                                new UnaryFunction<JSON,JSON>() {
                                    public JSON run(JSON x) {
                                        return substitute(x, params);
                                    }
                                }));
        }
        else
            return template;
    }

}
