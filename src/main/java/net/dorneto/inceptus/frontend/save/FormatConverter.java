/*
 * Upgrades a save directory in place from an older on-disk format to the current one. converterFor
 * reads the directory's VERSION file and returns a converter, possibly a chain built by combine.
 * That converter's convert rewrites, renames or deletes files in the directory, and
 * setCurrentVersion then records the new version. Converters are plain file passes, text
 * search-and-replace, or XPath edits on XML files. Versions the switch cannot map raise
 * FormatConversionException, which isConvertible turns into false.
 */
package net.dorneto.inceptus.frontend.save;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.dorneto.gameutil.FileUtil;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.json.JSON;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class FormatConverter {
    
    public static class FormatConversionException extends Exception {
        private static final long serialVersionUID = 1L;
        
        /**
         * The message carries the rejected version number.
         */
        public FormatConversionException(int version) {
            super("Cannot convert save file format v"+version);
        }
    }

    /**
     * Used for versions already in the current layout; convert leaves the directory as is.
     */
    public static class Identity extends FormatConverter {
        @Override
        public void convert(File saveDir) throws IOException {
            // nothing
        }
    }

    public static class Version0Convert extends FormatConverter {
        @Override
        public void convert(File save) throws IOException {
            // Renames the wld and qst entries to WORLD and QUEST inside the save directory.
            String path = save.getAbsolutePath();
            File wld = new File(path+"/wld");
            File qst = new File(path+"/qst");
            wld.renameTo(new File(path+"/WORLD"));
            qst.renameTo(new File(path+"/QUEST"));
        }
    }
    public static class Version1Convert extends FormatConverter {
        @Override
        public void convert(File save) throws IOException {
            // Each entry in the directory gets all the text replacements in one pass.
            for (File f : save.listFiles()) {
                FileUtil.searchReplace(f,
                        new Pair<String,String>("SINE_WAVE", "HALLOWED_CLOAK"),
                        new Pair<String,String>("Sine Wave", "Hallowed Cloak"),
                        new Pair<String,String>("net.dorneto.legend.logic.mob.GreenWizardMob",
                                "net.dorneto.legend.model.mob.GreenWizardMob"));
            }
        }
    }
    /**
     * Template for XML fixes: subclasses give XPath expressions and a per-match fix. convert
     * applies them to every file that parses as XML and writes each such file back.
     */
    protected static abstract class XPathConverter extends FormatConverter {
        protected abstract String[] paths();
        protected abstract void fixMatch(Document doc, String path, Node n) throws Exception;
        @Override
        public void convert(File save) throws IOException {
            XPath xp = getXPath();
            String[] paths = paths();
            // All expressions compile before any file is touched; a bad expression aborts with a
            // RuntimeException.
            XPathExpression[] xpes = new XPathExpression[paths.length];
            try {
                for (int i = 0; i < paths.length; ++i)
                    xpes[i] = xp.compile(paths[i]);
            } catch (XPathExpressionException e) {
                throw new RuntimeException(e);
            }

            for (File f : save.listFiles()) {
                Document doc;
                try {
                    doc = FileUtil.readXML(f);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (Exception e) {
                    continue;
                }

                try {
                    // Expressions run in array order on the same document, so later ones see the
                    // edits of earlier ones.
                    for (int i = 0; i < xpes.length; ++i) {
                        XPathExpression xpe = xpes[i];
                        NodeList nl;
                        try {
                            nl = (NodeList)xpe.evaluate(doc, XPathConstants.NODESET);
                        } catch (XPathExpressionException e) {
                            throw new RuntimeException(e);
                        }
                        for (int j = 0; j < nl.getLength(); ++j) {
                            fixMatch(doc, paths[i], nl.item(j));
                        }
                    }
                    // Each parsed file is written back, matched or not.
                    FileUtil.writeXML(f, doc);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
    public static class Version5Convert extends XPathConverter {
        @Override
        protected String[] paths() {
            return new String[] {
                    "//map"
            };
        }
        @Override
        protected void fixMatch(Document doc, String path, Node n) {
            // Every map element is renamed to GameMap with no namespace.
            doc.renameNode(n, null, "GameMap");
        }
    }
    /**
     * Replaces old item identifiers with artifact names as plain text in each entry of the
     * directory.
     */
    public static class Version7Convert extends FormatConverter {
        @Override
        public void convert(File saveDir) throws IOException {
            for (File f : saveDir.listFiles()) {
                FileUtil.searchReplace(f,
                        new Pair<String,String>("DIAMOND_PICKAXE",  "ARTIFACT_OF_ATMOS"),
                        new Pair<String,String>("CANE_OF_SOMALIA",  "ARTIFACT_OF_TERRA"),
                        new Pair<String,String>("CANE_OF_KANTOU",   "ARTIFACT_OF_GENERA"),
                        new Pair<String,String>("HORN_OF_PLENTY",   "ARTIFACT_OF_SPATIUM"),
                        new Pair<String,String>("TELESCOPE",        "ARTIFACT_OF_FERRUM"),
                        new Pair<String,String>("STOPWATCH",        "ARTIFACT_OF_CATALYSIS"),
                        new Pair<String,String>("WHITE_KEY",        "ARTIFACT_OF_AQUA"),
                        new Pair<String,String>("HALLOWED_CLOAK",   "ARTIFACT_OF_PHOS"));
            }
        }
    }
    public static class Version8Convert extends XPathConverter {
        @Override
        protected String[] paths() {
            // The hidden children are removed first, then each scene node is matched for the new
            // list.
            return new String[] {
                "//net.dorneto.inceptus.model.Scene/hidden | //net.dorneto.inceptus.model.RedirectScene/hidden",
                "//net.dorneto.inceptus.model.Scene | //net.dorneto.inceptus.model.RedirectScene"
            };
        }
        @Override
        protected void fixMatch(Document doc, String path, Node n) {
            // The choice is made by node name rather than by path: hidden nodes are detached,
            // scene nodes get a walkableLinks element holding four boolean entries set to true,
            // and anything else aborts.
            if ("hidden".equals(n.getNodeName()))
                n.getParentNode().removeChild(n);
            else if (n.getNodeName() != null && n.getNodeName().endsWith("Scene")) {
                Node listNode = doc.createElement("walkableLinks");
                n.appendChild(listNode);
                for (int i = 0; i < 4; ++i) {
                    Node l = doc.createElement("boolean");
                    l.appendChild(doc.createTextNode("true"));
                    listNode.appendChild(l);
                }
            } else
                throw new RuntimeException("Unable to fix up old version of "+n+" node");
        }
    }
    public static class Version16Convert extends FormatConverter {
        @Override
        public void convert(File saveDir) throws IOException {
            // Rename each file so that its base64-encoded suffix becomes the
            // hash code of the decoded name; trailing dots belong to the suffix
            for (File f : saveDir.listFiles()) {
                String fn = f.getName();
                String ext = "";
                if (fn.endsWith(".")) {
                    fn = fn.substring(0, fn.length()-1);
                    ext = ext + ".";
                }
                if (fn.endsWith(".")) {
                    fn = fn.substring(0, fn.length()-1);
                    ext = ext + ".";
                }
                int dotIdx = fn.lastIndexOf('.');
                String name;
                if (dotIdx != -1) {
                    // Example: for A.B.xyz. the trailing dot moves to ext and dotIdx falls before
                    // xyz. The string xyz. is decoded, and the file becomes A.B followed by a dot
                    // and the decoded string's hashCode.
                    String base64Name = fn.substring(dotIdx+1) + ext;
                    String utf16Name = new String(StringUtil.decodeBase64(base64Name));
                    name = fn.substring(0, dotIdx);
                    name = name + "." + utf16Name.hashCode();
                } else if ("VERSION".equals(fn)) {
                    name = fn;
                } else {
                    // Any other dotless name aborts with a RuntimeException; files handled earlier
                    // in the loop are already renamed.
                    throw new RuntimeException("Invalid save file format "+fn);
                }
                Files.move(f.toPath(),
                        new File(f.getParentFile(), name).toPath());
            }
        }
    }
    public static class Version17Convert extends FormatConverter {
        @Override
        public void convert(File saveDir) throws IOException {
            for (File f : saveDir.listFiles()) {
                String fn = f.getName();
                if (fn.startsWith("WORLD.map.") || fn.startsWith("QUEST.map.")) {
                    int dotIdx = fn.lastIndexOf(".");
                    String suffix = "-palace";
                    // Checks the seven characters just before the last dot, so
                    // WORLD.map.x-palace.5 is deleted.
                    boolean pal = fn.substring(dotIdx-suffix.length(), dotIdx).equals(suffix);
                    if (pal)
                        f.delete();
                }
            }
        }
    }
    public static class Version19Convert extends FormatConverter {
        @Override
        public void convert(File saveDir) throws IOException {
            for (File f : saveDir.listFiles()) {
                String fn = f.getName();
                if (fn.startsWith("WORLD.map.") || fn.startsWith("QUEST.map.")) {
                    int dotIdx = fn.lastIndexOf(".");
                    String suffix = "-laboratory";
                    // Each test looks at the name before the last dot; -palace-tower needs its own
                    // check since it does not end in -palace. For QUEST.map.y-laboratory.9 lab is
                    // true and the file is deleted.
                    boolean lab = fn.substring(0, dotIdx).endsWith(suffix);
                    suffix = "-palace";
                    boolean pal = fn.substring(0, dotIdx).endsWith(suffix);
                    suffix = "-palace-tower";
                    boolean tower = fn.substring(0, dotIdx).endsWith(suffix);
                    if (lab | pal | tower)
                        f.delete();
                }
            }
        }
    }
    /**
     * Runs first, then second, on the same directory; nesting builds longer chains.
     */
    public static class CombinedConvert extends FormatConverter {
        private FormatConverter first, second;
        public CombinedConvert(FormatConverter first, FormatConverter second) {
            this.first = first;
            this.second = second;
        }
        @Override
        public void convert(File saveDir) throws IOException {
            first.convert(saveDir);
            second.convert(saveDir);
        }
    }

    abstract public void convert(File saveDir) throws IOException;

    private static FormatConverter combine(FormatConverter first,
            FormatConverter second) {
        // Null acts as no converter, so combining null with a converter returns that converter
        // unwrapped, and combining two nulls returns null.
        if (first == null || second == null) {
            if (first != null)
                return first;
            else
                return second;
        } else
            return new CombinedConvert(first,second);
    }

    public static FormatConverter converterFor(File saveDir)
        throws FormatConversionException
    {
        try {
            // A missing VERSION file or non-numeric content surfaces as a RuntimeException; only
            // FormatConversionException is rethrown as is.
            File versionFile = dataFile(saveDir, VERSION_FILE);
            return converterFor(Integer.parseInt(FileUtil.readText(versionFile).trim()));
        } catch (FormatConversionException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Unknown save format", e);
        }
    }

    public static FormatConverter converterFor(int version)
        throws FormatConversionException {
        FormatConverter conv = null;
        
        switch (version) {
        case 16:
            conv = combine(conv, new Version16Convert());
        case 17:
            combine(conv, new Version17Convert());
            break;
        case 18:
            break;
        // Version 19 adds its converter and falls through to the 20 and 21 case. That case returns
        // the accumulated chain, or Identity when none was added.
        case 19:
            conv = combine(conv, new Version19Convert());
        case 20:
        case 21:
            if (conv != null)
                return conv;
            else
                return new Identity();
        // Any version without a case is rejected.
        default:
            throw new FormatConversionException(version);
        }

        // Cases that break out of the switch also end here as not convertible.
        throw new FormatConversionException(version);
    }

    public static boolean isConvertible(JSON versionJson) {
        // Null JSON counts as not convertible; otherwise it asks converterFor whether a converter
        // exists.
        if (versionJson == null)
            return false;
        try {
        	converterFor(versionJson.asInt());
            return true;
        } catch (FormatConversionException fce) {
            return false;
        }        
    }
    
    private static final String VERSION_FILE = "VERSION";
    
    public static void setCurrentVersion(File saveDir) throws IOException {
        // Writes 21, a version converterFor maps to Identity, marking the directory as converted.
        FileUtil.writeText(dataFile(saveDir, VERSION_FILE), Integer.toString(21)); 
    }

    /**
     * Builds the path by joining the absolute directory path and the name with a slash.
     */
    protected static File dataFile(File saveDir, String name) {
        return new File(saveDir.getAbsolutePath()+"/"+name);
    }

    protected XPath getXPath() {
        // A new XPath object is created on each call.
        return XPathFactory.newInstance().newXPath();
    }
}
