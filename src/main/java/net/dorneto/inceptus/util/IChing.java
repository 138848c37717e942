/*
 * Models I Ching lines, trigrams and hexagrams as bit codes, and looks up a text reading for each
 * of the 64 hexagram codes. A Trigram packs its three Unigram lines into a code from 0 to 7, which
 * indexes TRIGRAM_NAMES. A Hexagram packs two trigram codes into a code from 0 to 63. On the first
 * getReading call, the readings are parsed from the /data/book.xml resource into a static 64-slot
 * array. main prints the reading for a code given as its single argument.
 */
package net.dorneto.inceptus.util;

import assets.Assets;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IChing {

    public static enum Unigram {
        YIN(0),
        YANG(1);

        public final int code;
        Unigram(int code) { this.code = code; }
    };

    public static final String[] TRIGRAM_NAMES =
        new String[] { "Earth", "Thunder", "Water", "Lake", "Mountain",
                "Fire", "Wind", "Sky"
            };

    public static class Trigram {
        /**
         * All three lines start as null, so code() and name() throw NullPointerException until
         * every slot is set.
         */
        public Unigram[] lines = new Unigram[] { null, null, null };

        public Trigram() { }

        public int code() {
            int c = 0;

            // Line i sets bit i: for example YANG, YIN, YANG gives 1 + 0 + 4 = 5, which names
            // "Fire".
            for (int i = 0; i < lines.length; ++i) {
                c |= lines[i].code << i;
            }

            return c;
        }

        public String name() { return TRIGRAM_NAMES[code()]; }
    }

    public static class Hexagram {
        /**
         * Worked example for code(): a lower trigram of 5 and an upper trigram of 3 give 5 | (3 <<
         * 3) = 29.
         */
        public Trigram[] trigrams = new Trigram[] { new Trigram(), new Trigram() };

        public Hexagram() { }

        /**
         * Returns a code ranging from 0 to 63.  The first three low bits are the
         * lower trigram; the next three high bits are the upper trigram.
         * @return int
         */
        public int code() { return trigrams[0].code() | (trigrams[1].code() << 3); }
    }

    public static class HexReading {
        public final int code, page;
        public final String name, text;

        public HexReading(int code, int page, String name, String text) {
            this.code = code;
            this.page = page;
            this.name = name;
            this.text = text;
        }
    }

    /**
     * Null until the first lookup; once allocated it is never reloaded, even if parsing stopped
     * part way.
     */
    private static HexReading[] readings = null;

    private static HexReading[] getReadings() {
        if (readings == null) {
            readings = new HexReading[64];
            // The array is assigned before loading because loadReadings writes straight into
            // readings.
            loadReadings();
        }

        return readings;
    }

    public static HexReading getReading(int code) {
        // The assert runs only with assertions enabled; otherwise an index outside 0 to 63 throws
        // ArrayIndexOutOfBoundsException.
        assert code >= 0 && code < 64;
        HexReading r = getReadings()[code];
        // Slots left empty by a failed or short load yield a placeholder reading with page 0
        // instead of null.
        if (r == null) {
            r = new HexReading(code, 0, "Error", "Error reading book.xml");
        }
        return r;
    }

    private static void loadReadings() {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        try {
            // Both features are set on the factory before the parser is built, so external
            // entities in the file are not fetched.
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = f.newDocumentBuilder();
            Document d = db.parse(Assets.getResourceAsStream("/data/book.xml"));

            NodeList hexList = d.getElementsByTagName("hexagram");
            int hexCount = 0;
            // Entries are stored in document order by hexCount, not by their code element, and the
            // assert below checks that the two agree only when assertions are on; more than 64
            // hexagram elements would index past the array.
            for (int i = 0; i < hexList.getLength(); ++i) {
                Node hex = hexList.item(i);
                if (hex.getNodeType() != Node.ELEMENT_NODE) continue;

                NodeList children = hex.getChildNodes();

                int code = 0, page = 0;
                String name = null, text = null;

                for (int j = 0; j < children.getLength(); ++j) {
                    Node node = children.item(j);
                    // Only element children are read; any element other than page, code, name or
                    // text aborts loading with a RuntimeException, which the catch clauses below
                    // do not handle.
                    if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                    if (node.getNodeName().equals("page")) {
                        page = Integer.parseInt(node.getTextContent());
                    } else if (node.getNodeName().equals("code")) {
                        code = Integer.parseInt(node.getTextContent());
                    } else if (node.getNodeName().equals("name")) {
                        name = node.getTextContent();
                    } else if (node.getNodeName().equals("text")) {
                        text = node.getTextContent();
                    } else throw new RuntimeException("Unhandled node: " + node.getNodeName());
                }

                assert hexCount == code && page != 0 && name != null && text != null;

                readings[hexCount++] = new HexReading(code, page, name, text);
            }

        } catch (ParserConfigurationException e) {
            // Parser, SAX and I/O failures are only printed, leaving any unfilled slots null.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void showUsageAndExit() {
        System.out.println("Usage: java net.dorneto.legend.util.TheBook N (where 0 <= N < 64)");
        System.exit(1);
    }

    public static void main(String[] args) {
        // Any argument count other than one prints the usage text and exits with status 1.
        if (args.length != 1) showUsageAndExit();

        try {
            int code = Integer.parseInt(args[0]);
            HexReading r = getReading(code);
            System.out.println(r.code + " page " + r.page + ": " + r.name + "\n" + "Text:\n    " + r.text);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            showUsageAndExit();
        }
    }
}
