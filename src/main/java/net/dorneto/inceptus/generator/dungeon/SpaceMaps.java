/*
 * A constant table of small grid shapes drawn as text and grouped into eight arrays. The class
 * holds no code that reads or parses them.
 */
package net.dorneto.inceptus.generator.dungeon;

/**
 * The list of space maps, stored as strings.
 */
public class SpaceMaps {
    /**
     * The eight groups hold 7, 3, 5, 3, 4, 2, 3 and 4 maps, 31 in all. In every map each row ends
     * with a newline, the last row included. Rows are padded with spaces to one width, so each map
     * is a rectangle of 'x' and space characters. The first map of the first group is three
     * columns by five rows, and the last map of the last group is thirteen columns by five rows.
     * The widest map in the first group is six columns.
     */
    public final static String[][] SPACE_MAPS = {
    {	"  x\n" +
        "xxx\n" +
        " x \n" +
        " x \n" +
        "xxx\n",
        "xxx\n" +
        "xxx\n" +
        " x \n" +
        " x \n" +
        " x \n",
        "    xx\n" +
        "xxxxxx\n" +
        "x    x\n",
        "  x  \n" +
        "  x  \n" +
        " xxx \n" +
        "xxxxx\n",
        "  x  \n" +
        " xxx \n" +
        "xxxxx\n" +
        "  x  \n",
        "xxxxx\n" +
        " xxx \n" +
        "  x  \n" +
        "  x  \n",
        "  x  \n" +
        "xxxxx\n" +
        " xxx \n" +
        "  x  \n"
    },
    {	"xxxx\n" +
        "xxxx\n" +
        "xxxx\n" +
        "xxx \n",
        "xx   xx\n" +
        "xxxxxxx\n" +
        "xx   xx\n",
        "xxxx \n" +
        "x  xx\n" +
        "xxxx \n" +
        "x  xx\n"
    },
    {	" xxxx \n" +
        " xxxx \n" +
        "xx  xx\n" +
        " xxxx \n" +
        " xxxx \n",
        "    xx\n" +
        "  xxxx\n" +
        " xx xx\n" +
        "xx  x \n" +
        "xx  x \n" +
        "   xx \n" +
        "   xx \n",
        "xx    \n" +
        "xxxx  \n" +
        "xx xx \n" +
        " x  xx\n" +
        " x  xx\n" +
        " xx   \n" +
        " xx   \n",
        "x x x\n" +
        "xxxxx\n" +
        " xxx \n" +
        " xxx \n" +
        " xxx \n" +
        " xxx \n",
        "    x \n" +
        " xx xx\n" +
        "xxxx x\n" +
        "xxxxxx\n" +
        " xxxx \n"
    },
    {	"xxxxx\n" +
        "xxxxx\n" +
        "xxxxx\n" +
        "xxxxx\n" +
        "xxxxx\n",
        "   x   \n" +
        "  xxx  \n" +
        " xxxxx \n" +
        "xxxxxxx\n" +
        " xxxxx \n" +
        "  xxx  \n" +
        "   x   \n",
        "xx   xx\n" +
        " xx xx \n" +
        "  xxx  \n" +
        " xxxxx \n" +
        "xxxxxxx\n" +
        "  x x  \n" +
        "  x x  \n"
    },
    {	"  xxx  x\n" +
        "xxxxxxxx\n" +
        "xxxxxxxx\n" +
        "xxxxxx x\n" +
        "   x    \n",
        "   xx   \n" +
        " xxxxxx \n" +
        "xxx  xxx\n" +
        "xxx  xxx\n" +
        " xxxxxx \n" +
        "   xx   \n",
        "  xxx  \n" +
        " xxxxx \n" +
        " xxxxx \n" +
        " xx xx \n" +
        "xx   xx\n" +
        "xx   xx\n" +
        " xxxxx \n",
        "  xxxx  \n" +
        " xxxxxx \n" +
        "xx xx xx\n" +
        "xxxxxxxx\n" +
        "  x  x  \n"
    },
    {	"   x   \n" +
        "  xxx  \n" +
        " xxxxx \n" +
        " xxxxx \n" +
        " xxxxx \n" +
        " xxxxx \n" +
        "xx   xx\n" +
        "x     x\n",
        "x         x\n" +
        "xx xxxxx xx\n" +
        " xxxxxxxxx \n" +
        "  xx x xx  \n" +
        "  xx   xx  \n" +
        "   xx xx   \n"
    },
    {	"x  x  x  x\n" +
        "x xxxxxx x\n" +
        "xxx xx xxx\n" +
        " xxxxxxxx \n" +
        "  x    x  \n",
        "   x  x   \n" +
        "  xxxxxx  \n" +
        " xx xx xx \n" +
        "xxxxxxxxxx\n" +
        "x x    x x\n",
        " xxxxxx\n" +
        "xxxxxx \n" +
        "xxxxx  \n" +
        "xxxxx  \n" +
        "xxxxxx \n" +
        " xxxxxx\n"
    },
    {	"   xxxxxx   \n" +
        " xxxxxxxxxx \n" +
        "xxx  xx  xxx\n" +
        "xxxxxxxxxxxx\n" +
        "   xx  xx   \n" +
        "  xx    xx  \n",
        " xxxxxx \n" +
        "xxxxxxxx\n" +
        "xxxxxxxx\n" +
        "xxxxxxxx\n" +
        "xxxxxxxx\n" +
        " xxxxxx \n",
        "  xxxxxx  \n" +
        " xx xx xx \n" +
        "xxxxxxxxxx\n" +
        " x xxxx x \n" +
        " xx    xx \n" +
        "  xxxxxx  \n",
        "xx     xxxxxx\n" +
        "xx       xx  \n" +
        "xx       xx  \n" +
        "xxxxx  xxxxxx\n" +
        "xxxxxxxxxxxxx\n"
    }
    };
}
