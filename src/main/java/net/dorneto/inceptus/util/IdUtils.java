/*
 * Splits and builds colon-separated ids whose first segment names a type, such as "scene:w:3,4",
 * and parses "x,y" segments into Vec2I. The parent and child helpers combine the head, tail and
 * take operations. For example, "block:w:3,4:k" maps to the scene "scene:w:3,4" and to the map
 * "map:w".
 */
package net.dorneto.inceptus.util;

import net.dorneto.gameutil.Vec2I;

public class IdUtils {
    public static String stripIdType(String id) { return idTail(id); }

    public static String idTail(String s) {
        // "a:b:c" gives "b:c"; an id with no colon gives "".
        int firstColon = s.indexOf(':');
        if (firstColon > -1) {
            return s.substring(firstColon + 1);
        } else {
            return "";
        }
    }

    public static String idDropN(String id, int n) {
        // Drops n leading segments by recursion, so "a:b:c" with n = 2 gives "c".
        if (n == 0) return id;
        else return idDropN(idTail(id), n-1);
    }

    public static String getIdType(String id) { return idHead(id); }

    public static String idHead(String s) {
        int firstColon = s.indexOf(':');
        if (firstColon > -1) {
            return s.substring(0, firstColon);
        } else {
            return s;
        }
    }

    private static String idTrimR(String imsg) {
        if (imsg.length() > 0 && imsg.charAt(imsg.length() - 1) == ':') {
            return imsg.substring(0, imsg.length() - 1);
        }

        return imsg;
    }

    private static String idTakeN_priv(String id, int n) {
        if (n == 0) {
            return "";
        }

        // Rebuilds the first n segments, each with a trailing colon: "a:b:c" with 2 gives "a:b:",
        // which idTakeN trims to "a:b".
        return idHead(id) + ":" + idTakeN_priv(idTail(id), n-1);
    }

    public static String idTakeN(String id, int n) {
        return idTrimR(idTakeN_priv(id, n));
    }

    public static String idLast(String s) {
        int lastColon = s.lastIndexOf(':');
        if (lastColon > -1) {
            return s.substring(lastColon + 1);
        } else {
            return s;
        }
    }

    public static int idVecFirst(String id) {
        int comma = id.indexOf(',');

        if (comma > -1) {
            return Integer.parseInt(id.substring(0, comma));
        } else {
            return Integer.parseInt(id);
        }
    }

    public static int idVecSecond(String id) {
        int comma = id.indexOf(',');

        if (comma > -1) {
            return Integer.parseInt(id.substring(comma + 1));
        } else {
            // Without a comma there is no second part, and parsing "" throws
            // NumberFormatException.
            return Integer.parseInt("");
        }
    }

    public static Vec2I idVec2I(String id) {
        try {
            return new Vec2I(idVecFirst(id), idVecSecond(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String childSceneId(String parentId, String childIdTemplate) {
        return "scene:" + stripIdType(parentId) + ":" + childIdTemplate;
    }

    public static String childSceneId(String parentId, int x, int y) {
        // Formats the coordinates as "x,y", so "map:w" with 3, 4 gives "scene:w:3,4".
        return childSceneId(parentId, x + "," + y);
    }

    public static String parentMapId(String id) {
        if ("map".equals(getIdType(id))) { return id; }
        assert "scene".equals(getIdType(id)) || "block".equals(getIdType(id)) || "mob".equals(getIdType(id));
        // The world segment follows the type, so "scene:w:3,4" gives "map:w".
        return "map:" + idHead(stripIdType(id));
    }

    public static String parentSceneId(String id) {
        if ("scene".equals(getIdType(id))) { return id; }
        assert "block".equals(getIdType(id)) || "mob".equals(getIdType(id));
        // Keeps the two segments after the type, so "mob:w:3,4:m" gives "scene:w:3,4".
        return "scene:" + idTakeN(stripIdType(id), 2);
    }

    public static Vec2I getVec2I(String id) {
        return new Vec2I(idVecFirst(id), idVecSecond(id));
    }
}
