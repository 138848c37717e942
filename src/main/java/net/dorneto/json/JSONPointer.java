/*
 * Addresses one node of a JSON document by a JSON Pointer path and reads or edits it. The path is
 * held both as a list of unescaped segments and as its escaped string, which error messages use.
 * Reads walk down from the root segment by segment. Edits recurse to the parent of the last
 * segment, change it, then store each returned node back into its own parent with putChild on the
 * way up, and finally keep the returned top node as the new root. Object members are addressed by
 * key, array elements by decimal index, and "-" means the position after an array's last element.
 */
package net.dorneto.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorneto.gameutil.StringUtil;

public class JSONPointer {

    private JSON root;
    private List<String> path;
    private String pathStr;

    /**
     * The string is parsed, so escapes such as "~1" become plain "/" inside a segment.
     */
    protected JSONPointer(JSON root, String pathStr) {
        this.root = root;
        this.path = parsePath(pathStr);
        this.pathStr = pathStr;
    }

    /**
     * Segments are taken as unescaped values, and the string form escapes them.
     */
    protected JSONPointer(JSON root, String... pathSegments) {
        this.root = root;
        this.path = Arrays.asList(pathSegments);
        this.pathStr = reprPath(path);
    }

    protected JSONPointer(JSON root, List<String> path) {
        this.root = root;
        this.path = path;
        this.pathStr = reprPath(path);
    }

    /**
     * The child is appended without escaping, so "a/b" adds two segments; an empty child returns
     * this pointer unchanged.
     */
    public JSONPointer child(String child) {
        if (child.equals(""))
            return this;
        else if (!child.startsWith("/"))
            child = "/" + child;
        return new JSONPointer(root, pathStr + child);
    }

    public JSONPointer up() {
        if (path.size() == 0)
            throw new JSONException("Cannot go up from the root of a JSON document");
        // The sublist is backed by this pointer's path list rather than copied.
        return new JSONPointer(root, path.subList(0, path.size() - 1));
    }

    /**
     * A missing node returns false instead of throwing; otherwise the node must equal the given
     * value.
     */
    public boolean test(JSON test) {
        JSON json = root;
        for (String segment: path) {
            json = optChild(json, segment);
            if (json == null) return false;
        }
        return json.equals(test);
    }

    public boolean exists() {
        JSON json = root;
        for (String segment: path) {
            json = optChild(json, segment);
            if (json == null) return false;
        }
        return true;
    }

    /**
     * Throws at the first missing segment, naming the full path rather than the segment that was
     * missing.
     */
    public JSON get() {
        JSON json = root;
        for (String segment: path)
            json = getChild(json, segment);
        return json;
    }

    public JSON opt() {
        JSON json = root;
        for (String segment: path) {
            json = optChild(json, segment);
            if (json == null) return null;
        }
        return json;
    }

    public <T> T get(JSON.Converter<T> converter) {
        return get().as(converter);
    }

    public <T> T opt(JSON.Converter<T> converter) {
        JSON json = opt();
        if (json == null)
            return null;
        return json.opt(converter);
    }

    public JSON get(JSON dfl) {
        JSON tmp = opt();
        if (tmp == null)
            return dfl;
        return tmp;
    }

    /**
     * The root cannot be removed, so an empty path throws instead of clearing the document.
     */
    public JSON remove() {
        if (path.size() == 0)
            throw new JSONException("Cannot remove the root of a JSON document");
        root = remove(root, path.subList(0, path.size() - 1), path.get(path.size() - 1));
        return root;
    }

    public JSON add(JSON value) {
        // An empty path replaces the whole document with the value.
        if (path.size() == 0) {
            root = value;
            return root;
        }
        root = add(root, path.subList(0, path.size() - 1),
                   path.get(path.size() - 1), value);
        return root;
    }

    public JSON addWithParents(JSON value) {
        if (path.size() == 0) {
            root = value;
            return root;
        }
        root = addWithParents(root, path.subList(0, path.size() - 1),
                              path.get(path.size() - 1), value);
        return root;
    }

    /**
     * Leaves an existing value untouched and creates missing parents otherwise; the root is
     * returned in both cases.
     */
    public JSON ensure(JSON value) {
        if (!exists())
            addWithParents(value);
        return root;
    }

    /**
     * On an array index the element is deleted and the new value inserted at the same index,
     * keeping its position. Because remove rejects the root, replacing the empty path throws.
     */
    public JSON replace(JSON value) {
        remove();
        return add(value);
    }

    public JSON moveTo(JSONPointer destination) {
        // The roots are compared by reference, so two pointers must come from the same document
        // object, not from equal copies.
        if (root != destination.root)
            throw new JSONException(
                    "JSON move operation can only move values within the same JSON document");
        // The value is read before removal, and the destination is given the post-removal root so
        // that its add works on the updated document.
        JSON tmp = get();
        destination.root = remove();
        root = destination.add(tmp);
        return root;
    }

    public JSON copyTo(JSONPointer destination) {
        if (root != destination.root)
            throw new JSONException(
                    "JSON move operation can only move values within the same JSON document");
        root = destination.add(get());
        return root;
    }

    private JSON remove(
            JSON node, List<String> path, String deleted) {
        if (path.size() == 0) {
            if (node.isObject())
                return node.remove(deleted);
            else if (node.isArray()) {
                // "-" names a slot past the array's end, so there is nothing there to remove.
                if (deleted.equals("-"))
                    throw new JSONException("Cannot use remove on an array element that does not exist");
                else
                    return node.remove(Integer.parseInt(deleted));
            }
            else
                throw new JSONException("Cannot remove child '" + deleted +
                                        "' of node " + node);
        }
        else {
            String seg = path.get(0);
            // Rebuilds the path top-down: each level stores the result of the deeper removal back
            // under the same key.
            return putChild(node, seg,
                            remove(getChild(node, seg),
                                   path.subList(1, path.size()),
                                   deleted));
        }
    }

    private JSON add(
            JSON node, List<String> path, String created, JSON value) {
        if (path.size() == 0) {
            if (node.isObject())
                return node.put(created, value);
            else if (node.isArray()) {
                // "-" appends; a numeric segment inserts at that index instead of overwriting.
                if (created.equals("-"))
                    return node.add(value);
                else
                    return node.add(Integer.parseInt(created), value);
            }
            else
                throw new JSONException("Cannot add child '" + created +
                                        "' to node " + node);
        }
        else {
            String seg = path.get(0);
            return putChild(node, seg,
                            add(getChild(node, seg),
                                path.subList(1, path.size()),
                                created, value));
        }
    }

    private JSON addWithParents(
            JSON node, List<String> path, String created, JSON value) {
        if (path.size() == 0) {
            if (node.isObject())
                return node.put(created, value);
            else if (node.isArray()) {
                if (created.equals("-"))
                    return node.add(value);
                else
                    return node.add(Integer.parseInt(created), value);
            }
            else
                throw new JSONException("Cannot add child '" + created +
                                        "' to node " + node);
        }
        else {
            String seg = path.get(0);
            // The container type comes from the next segment. Example: adding at "/list/-" to {}
            // creates "list" as an array because "-" hints ARRAY, then appends the value; for
            // "/a/b" it creates "a" as an object.
            JSON.Type typeHint = getTypeHint(
                    path.size() > 1 ? path.get(1) : created);
            JSON child = optChild(node, seg);
            if (child == null) {
                if (typeHint == JSON.Type.ARRAY)
                    child = JSON.array();
                else {
                    assert(typeHint == JSON.Type.OBJECT);
                    child = JSON.object();
                }
                // The new container is attached at once; the recursive result is stored again
                // under the same key below.
                putChild(node, seg, child);
            }

            return putChild(node, seg,
                            addWithParents(child,
                                    path.subList(1, path.size()),
                                    created, value));
        }
    }

    private JSON.Type getTypeHint(String childKey) {
        // Only "-" and integers hint an array; any other key, including "", hints an object.
        if (childKey.equals("-"))
            return JSON.Type.ARRAY;
        try {
            Integer.parseInt(childKey);
            return JSON.Type.ARRAY;
        }
        catch (NumberFormatException nfe) {
            return JSON.Type.OBJECT;
        }
    }

    private JSON optChild(JSON parent, String childKey) {
        if (parent.isObject())
            return parent.opt(childKey);
        else if (parent.isArray()) {
            // "-" never names an existing array element, so lookups through it report a missing
            // node.
            if (childKey.equals("-"))
                return null;
            // A non-numeric segment on an array makes Integer.parseInt throw NumberFormatException
            // instead of returning null.
            return parent.opt(Integer.parseInt(childKey));
        }
        else
            throw new JSONException("Cannot get child JSON node '" +
                                    childKey + "' of " + parent);
    }

    private JSON getChild(JSON parent, String childKey) {
        JSON childNode = optChild(parent, childKey);
        if (childNode == null)
            throw new JSONException("Path " + pathStr + " does not exist");
        return childNode;
    }

    /**
     * On arrays a numeric key overwrites the element with set, while "-" appends.
     */
    private JSON putChild(JSON parent, String childKey, JSON node) {
        if (parent.isObject())
            return parent.put(childKey, node);
        else if (parent.isArray()) {
            if (childKey.equals("-"))
                return parent.add(node);
            return parent.set(Integer.parseInt(childKey), node);
        }
        else
            throw new JSONException("Cannot create child JSON node '" + childKey +
                                    "' in " + parent);
    }

    private List<String> parsePath(String path) {
        // The empty string points at the root and yields no segments.
        if (path.equals(""))
            return new ArrayList<>(0);
        if (!path.startsWith("/"))
            throw new JSONException(
                    "JSON Pointer paths must begin with '/'");
        // The -1 limit keeps trailing empty segments, so "/a/" gives ["a", ""] and "/" gives one
        // empty key.
        String segs[] = path.substring(1).split("/", -1);
        for (int i = 0; i < segs.length; i++)
            segs[i] = unescape(segs[i]);
        return Arrays.asList(segs);
    }

    /**
     * Escapes copies of the given list's elements, then joins them.
     */
    private String reprPath(List<String> path) {
        if (path.isEmpty())
            return "";
        List<String> escaped = new ArrayList<>(path.size());
        for (int i = 0; i < path.size(); i++)
            escaped.add(escape(path.get(i)));
        return "/" + StringUtil.join("/", escaped);
    }

    public static String escape(String s) {
        // "~" is escaped first, so "/" turns into "~1" and not "~01".
        return s.replace("~", "~0").replace("/", "~1");
    }

    public static String unescape(String s) {
        // "~1" is decoded before "~0", so "~01" becomes "~1" and not "/".
        return s.replace("~1", "/").replace("~0", "~");
    }

}
