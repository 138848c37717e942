/*
 * Looks up display text from JSON files under /strings through the asset manager's JSON loader. A
 * key "path:pointer" is rewritten into a file path and a JSON pointer inside that file. The value
 * found is read as a string, a list of strings or a random choice, and its numbered variables are
 * filled from the caller's arguments. The opt variants return null where the loader finds nothing,
 * and the others use the loader's get. Assets must be initialized first.
 */
package assets;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.TextSubstitution;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class Strings {
    private Strings() {}

    /**
     * Uses the single Assets instance, so it fails if Assets.initialize has not run.
     */
    private static JSONLoader jsonL() {
        return Assets.getInstance().getLoader(JSONLoader.class);
    }

    /**
     * For example, "ui/menu" becomes "/strings/ui/menu.json".
     */
    private static String jsonPath(String path) {
        if (!path.startsWith("/"))
            path = "/" + path;
        return "/strings" + path + ".json";
    }

    private static String jsonPointer(String pointer) {
        if (!pointer.startsWith("/"))
            pointer = "/" + pointer;
        return pointer;
    }

    /**
     * Splits at the first colon only; for example, "ui/menu:title/main" becomes
     * "/strings/ui/menu.json:/title/main", and a key without a colon names the whole file.
     */
    private static String fixedKey(String key) {
        int sepIdx = key.indexOf(':');
        if (sepIdx == -1)
            return jsonPath(key);
        String path = jsonPath(key.substring(0, sepIdx));
        String pointer = jsonPointer(key.substring(sepIdx + 1));
        return path + ":" + pointer;
    }

    private static class FormatVars implements TextSubstitution.IVariables {
        private Object[] values;
        public FormatVars(Object... values) {
            this.values = values;
        }

        @Override
        public String get(String key) {
            int nk;
            try {
                nk = Integer.parseInt(key);
            } catch (NumberFormatException ex) {
                // Not numeric, can't be substituted
                return null;
            }
            // Only indices inside the argument array resolve; anything else yields null, and a
            // null argument renders as "null" through Objects.toString.
            if (nk < 0 || nk >= values.length)
                return null;
            return Objects.toString(values[nk]);
        }
    }

    /** Substitute the numbered variables in 'fmt' with the value at the
     * corresponding index of 'values'. */
    public static String format(String fmt, Object... values) {
        // Variable "0" takes values[0], "1" takes values[1], and so on, each turned into text.
        return TextSubstitution.substitute(new FormatVars(values), fmt);
    }

    public static JSON optJSON(String key) {
        return jsonL().opt(fixedKey(key));
    }

    public static String opt(String key) {
        JSON json = optJSON(key);
        if (json == null)
            return null;
        return json.asString();
    }

    public static String opt(String key, Object... values) {
        String fmt = opt(key);
        if (fmt == null)
            return null;
        return format(fmt, values);
    }

    public static List<String> optSequence(String key) {
        JSON json = optJSON(key);
        if (json == null)
            return null;
        // A single string becomes a one-element list, so callers handle both shapes the same way.
        if (json.isString())
            return Arrays.asList(json.asString());
        else
            return json.asList(JSON.cString);
    }

    public static List<String> optSequence(String key, final Object... values) {
        List<String> ls = optSequence(key);
        if (ls == null)
            return null;
        // Each line is formatted with the same argument values.
        return CollectionUtil.mapped(ls,
                new UnaryFunction<String, String>() {
            @Override
            public String run(String a) {
                return format(a, values);
            }
        });
    }

    public static JSON getJSON(String key) {
        return jsonL().get(fixedKey(key));
    }

    public static String get(String key) {
        return getJSON(key).asString();
    }

    public static String get(String key, Object... values) {
        return format(get(key), values);
    }

    public static List<String> getSequence(String key) {
        JSON json = getJSON(key);
        if (json.isString())
            return Arrays.asList(json.asString());
        else
            return json.asList(JSON.cString);
    }

    public static List<String> getSequence(String key,
            final Object... values) {
        List<String> ls = getSequence(key);
        return CollectionUtil.mapped(ls,
                new UnaryFunction<String, String>() {
            @Override
            public String run(String a) {
                return format(a, values);
            }
        });
    }

    public static JSON randomJSON(String key, Random r) {
        // The stored value is read as a selection of JSON entries, and one of them is picked with
        // r.
        return RandUtil.choice(r, getJSON(key).as(JSONUtil.cSelection(JSON.cJSON)));
    }

    public static String random(String key, Random r) {
        return randomJSON(key, r).asString();
    }

    public static String random(String key, Random r, Object... values) {
        return format(random(key, r), values);
    }

    public static List<String> randomSequence(String key, Random r) {
        // The chosen entry may be a single string or an array, and either shape becomes a list.
        JSON json = randomJSON(key, r);
        if (json.isString())
            return Arrays.asList(json.asString());
        else
            return json.asList(JSON.cString);
    }

    public static List<String> randomSequence(String key, Random r,
            final Object... values) {
        List<String> ls = randomSequence(key, r);
        return CollectionUtil.mapped(ls,
                new UnaryFunction<String, String>() {
            @Override
            public String run(String a) {
                return format(a, values);
            }
        });
    }
}
