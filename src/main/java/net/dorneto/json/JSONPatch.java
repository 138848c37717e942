/*
 * Applies a JSON Patch (an array of operation objects) to a document, one operation at a time in
 * array order. Each operation builds a JSONPointer on the current document and keeps the root it
 * returns, so later operations see the effect of earlier ones.
 */
package net.dorneto.json;

public class JSONPatch {

    private JSON patch;

    public JSONPatch(JSON patch) {
        this.patch = patch;
    }

    public JSON apply(JSON json) {
        // An unknown "op" value or a failed test throws part-way through, and the document
        // returned by earlier operations is not passed back to the caller.
        for (JSON op: patch.iterateArray()) {
            String type = op.getString("op");
            if (type.equals("test")) {
                String path = op.getString("path");
                JSON value = op.get("value");
                // Passes only when the value exists and equals the given one; a missing path also
                // fails.
                if (!json.pointer(path).test(value))
                    throw new JSONException("JSON Patch (RFC 6902) test failed " +
                                            op.repr());
            }
            else if (type.equals("remove")) {
                String path = op.getString("path");
                json = json.pointer(path).remove();
            }
            else if (type.equals("add")) {
                String path = op.getString("path");
                JSON value = op.get("value");
                json = json.pointer(path).add(value);
            }
            else if (type.equals("replace")) {
                String path = op.getString("path");
                JSON value = op.get("value");
                json = json.pointer(path).replace(value);
            }
            else if (type.equals("move")) {
                String from = op.getString("from");
                String to = op.getString("path");
                // Both pointers come from the same document, which moveTo requires; the value is
                // removed first, so "path" refers to the document after the removal.
                json = json.pointer(from).moveTo(json.pointer(to));
            }
            else if (type.equals("copy")) {
                String from = op.getString("from");
                String to = op.getString("path");
                json = json.pointer(from).copyTo(json.pointer(to));
            }
            else {
                throw new JSONException("Invalid JSON Patch (RFC 6902) operation " +
                                        type);
            }
        }
        return json;
    }

}
