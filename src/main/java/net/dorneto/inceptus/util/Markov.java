/*
 * Generates random words from a character-level Markov table loaded from an XML resource. load
 * must run before generate; it maps each prev val to a list of (next val, count) pairs. Each word
 * starts from the key "^" and repeatedly draws a weighted successor, stopping once the key
 * contains "$". generate retries until the result fits the optional length limits, then
 * capitalizes it if asked.
 */
package net.dorneto.inceptus.util;

import assets.Assets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Markov {

    private String fileName;
    /**
     * Null means no bound on that side, here and in maxLength.
     */
    private Integer minLength;
    private Integer maxLength;

    private boolean capitalize;
    private Random rand;
    /**
     * Null until load runs, so calling generate before load throws NullPointerException.
     */
    private Map<String,List<Pair<String,Integer>>> db;

    public Markov(String fileName) {
        this.fileName = fileName;
        this.rand = new Random();
    }

    public boolean isCapitalize() {
        return capitalize;
    }

    public void setCapitalize(boolean caps) {
        capitalize = caps;
    }

    public Random getRand() { return rand; }

    public void setRand(Random rand) { this.rand = rand; }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public String getFileName() { return fileName; }

    public void load() throws ParserConfigurationException, SAXException,
            IOException {
        // Replacing the map means a repeated load discards the earlier rules.
        db = new HashMap<String, List<Pair<String,Integer>>>();

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This local shadows the field, hence this.db for the rule map below.
        DocumentBuilder db = f.newDocumentBuilder();
        Document doc = db.parse(Assets.getResourceAsStream(fileName));

        NodeList prevList = doc.getElementsByTagName("prev");
        for (int i = 0; i < prevList.getLength(); ++i) {
            Node prev = prevList.item(i);
            Node name = prev.getAttributes().getNamedItem("val");
            List<Pair<String,Integer>> rules = new ArrayList<Pair<String,Integer>>();
            // A repeated val replaces the earlier list.
            this.db.put(name.getTextContent(), rules);

            // getElementsByTagName searches all descendants, not only direct children.
            NodeList nextList = ((Element) prev).getElementsByTagName("next");
            for (int j = 0; j < nextList.getLength(); ++j) {
                Node next = nextList.item(j);
                Node nextName = next.getAttributes().getNamedItem("val");
                Node count = next.getAttributes().getNamedItem("count");
                rules.add(new Pair<String,Integer>(nextName.getTextContent(),
                        Integer.parseInt(count.getTextContent())));
            }
        }
    }

    private String nextCh(String ch) {
        List<Pair<String,Integer>> rules = db.get(ch);

        int totals = 0;
        for (Pair<String,Integer> p: rules) totals += p.second;

        // Weighted choice: with counts a:2 and b:3, totals is 5 and target falls in 0 to 4, where
        // 0 to 1 gives a and 2 to 4 gives b. A key with no rules makes db.get return null, so the
        // loop above throws; a zero total makes nextInt throw IllegalArgumentException.
        int target = rand.nextInt(totals);
        for (Pair<String,Integer> p: rules) {
            target -= p.second;
            if (target < 0) {
                return p.first;
            }
        }
        assert(false);

        return null;
    }

    private String generateOne() {
        String result = "";
        String ch = "^";
        while (!ch.contains("$")) {
            // With single-character values the keys run "^", then "^a", then "ab", so after the
            // start every lookup uses a pair.
            String last = ch.substring(ch.length() - 1);
            String next = nextCh(ch);
            // "$" marks the end and is not added to the word.
            if (!next.equals("$")) {
                result += next;
            }
            // the next lookup key is the last character plus the new one
            ch = last + next;
        }

        return result;
    }

    private boolean satisfiesLimits(String candidate) {
        if (minLength != null && candidate.length() < minLength) return false;
        if (maxLength != null && candidate.length() > maxLength) return false;
        return true;
    }

    public String generate() {
        String result = null;

        // Each failing candidate is thrown away and a new one drawn; with both limits null, the
        // first word is returned.
        while (result == null || !satisfiesLimits(result)) {
            result = generateOne();
        }
        if (capitalize) result = StringUtil.capitalize(result);
        return result;
    }

    public static void main(String[] args) throws Exception {
        Markov m = new Markov("/data/markov/english-places.xml");
        m.load();
        m.setCapitalize(true);
        m.setMinLength(5);
        m.setMaxLength(15);
        System.out.println(m.generate());
    }

}
