package net.dorneto.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import net.dorneto.gameutil.SerialClone;

/**
 * JSON text through JSON, JSONPointer and JSONPatch on the package's own parser and writer.
 */
public class JSONTest {

    @Test
    public void parsesAndPrintsBack() {
        // 2.0 prints as 2, so it reads back as an INTEGER.
        JSON json = JSON.parse(" {\"list\" : [1, 2.0, 2.5, null, \"a\\\"b\", true, 12345678901, -2.5E-3]} ");
        assertEquals("{\"list\":[1,2,2.5,null,\"a\\\"b\",true,12345678901,-0.0025]}", json.repr());
        assertEquals(JSON.Type.FLOAT, json.get("list").get(1).getType());
        assertEquals(JSON.Type.INTEGER, JSON.parse(json.repr()).get("list").get(1).getType());
        assertEquals(12345678901L, json.get("list").get(6).asLong());
    }

    @Test
    public void escapesAndIndentedTextReadBack() {
        JSON json = JSON.object("s", "tab\t nl\n quote\" back\\ ctl\u0001 \u00e9",
                "empty", JSON.object(), "list", JSON.array(-0.5, 1e300, JSON.array(), null));
        assertEquals("\"tab\\t nl\\n quote\\\" back\\\\ ctl\\u0001 \u00e9\"", json.get("s").repr());
        assertEquals("\u00e9\n/", JSON.parse("\"\\u00E9\\n\\/\"").asString());
        // config.json, high scores and spoiler logs are written indented.
        for (int indent : new int[] { 0, 2 })
            assertEquals(json, JSON.parse(json.repr(indent)));
    }

    @Test
    public void failuresAreJSONExceptions() {
        // "1] [2" would leave text after the array that JSON.parse wraps around it.
        for (String bad : new String[] { "{\"a\" 1}", "\"\\uZZZZ\"", "[1, 2", "1] [2" }) {
            try {
                JSON.parse(bad);
                fail("parsed " + bad);
            } catch (JSONException expected) {
            }
        }
        try {
            JSON.parse("{\"a\":1}").get("b");
            fail("got a missing key");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void patchInsertsAtArrayIndex() {
        JSON doc = JSON.parse("{\"m/n\":[\"x\",\"z\"]}");
        assertEquals("z", doc.pointer("/m~1n/1").get().asString());
        JSON patch = JSON.parse("[{\"op\":\"add\",\"path\":\"/m~1n/1\",\"value\":\"y\"},"
                + "{\"op\":\"add\",\"path\":\"/m~1n/3\",\"value\":null},"
                + "{\"op\":\"test\",\"path\":\"/m~1n/2\",\"value\":\"z\"},"
                + "{\"op\":\"remove\",\"path\":\"/m~1n/0\"}]");
        assertEquals("{\"m/n\":[\"y\",\"z\",null]}", new JSONPatch(patch).apply(doc).repr());
        // The source document is unchanged.
        assertEquals("{\"m/n\":[\"x\",\"z\"]}", doc.repr());
    }

    @Test
    public void patchPathEndingInASlashAddsUnderTheEmptyKey() {
        // "/a/" names the key "" inside "a", not "a" itself.
        JSON patch = JSON.parse("[{\"op\":\"add\",\"path\":\"/a/\",\"value\":1}]");
        assertEquals("{\"a\":{\"\":1}}", new JSONPatch(patch).apply(JSON.parse("{\"a\":{}}")).repr());
    }

    @Test(expected = JSONException.class)
    public void patchAddPastTheEndFails() {
        JSON patch = JSON.parse("[{\"op\":\"add\",\"path\":\"/2\",\"value\":0}]");
        new JSONPatch(patch).apply(JSON.parse("[]"));
    }

    @Test
    public void nullSurvivesSerialization() {
        JSON json = JSON.parse("{\"a\":[null,{\"b\":null}]}");
        JSON copy = SerialClone.clone(json);
        assertTrue(copy.get("a").isNull(0));
        assertTrue(copy.get("a").get(1).isNull("b"));
        assertEquals(json.repr(), copy.repr());
    }
}
