/*
 * Stores a game save as keyed data files in a private temporary directory, and packs that
 * directory into one zip archive under the saves folder. get and put turn GameObjects to and from
 * XML, one file per key, using the XStream built by createXStream. load unzips an existing archive
 * into the directory and upgrades it through FormatConverter. save stamps the current version,
 * zips the directory back and writes the metadata through SaveSystem. Timelapse frames go to a GIF
 * recorder whose output is one of the data files, so it must be closed before zipping.
 */
package net.dorneto.inceptus.frontend.save;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.Sun14ReflectionProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import net.dorneto.gameutil.FileUtil;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.frontend.util.AnimatedGIFRecorder;
import net.dorneto.inceptus.frontend.util.CircularImageBuffer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.save.ISaveFile;
import net.dorneto.inceptus.save.SaveMeta;
import net.dorneto.inceptus.util.IProgressListener;
import net.dorneto.inceptus.util.LegendFileUtil;
import net.dorneto.inceptus.util.ProgressFileInputStream;
import net.dorneto.inceptus.util.SmoothProgressGenerator;
import net.dorneto.json.JSON;

public class SaveFile implements ISaveFile {

    /** Version of the saved game file format. */
    public static final int CURRENT_VERSION = 21;

    /**
     * Ends with a slash, so save names are appended directly; a name containing slashes places its
     * archive in a subfolder.
     */
    public static final String SAVES_DIR = LegendFileUtil.getGameLocalFile("saves/").getAbsolutePath() + "/";
    public static final String SAVE_FILE_EXT = ".dat";

    private String name;
    private SaveMeta meta;
    /**
     * Working directory holding the unpacked data files; created for each instance and removed by
     * SaveSystem.shutDown.
     */
    private File dir;

    private AnimatedGIFRecorder gifRecorder;

    private static final String TEMP_DIR_PREFIX = "li-save-";

    public SaveFile(String name) {
        this.name = name;
        try {
            // Slashes are replaced because the name only serves as a readable prefix for a single
            // flat temp directory name.
            dir = FileUtil.createTempDirectory(TEMP_DIR_PREFIX + name.replace("/","-") + ".");
            SaveSystem.getInstance().deleteOnShutDown(dir);
            // Marks a fresh directory as current-format, so a save that is never loaded from disk
            // is written as current.
            FormatConverter.setCurrentVersion(dir);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a key to a file: colons become dots, other characters that are not letters, digits, dot
     * or dash become underscores, and the key's String.hashCode (possibly negative) is appended.
     * For example "WORLD:map" becomes "WORLD.map.<hash>", and keys that clean to the same text,
     * such as "a:b" and "a.b", normally still differ by hash.
     */
    protected File dataFile(final String s) {
        String name = s.replace(":", ".");
        name = name.replaceAll("[^a-zA-Z0-9.-]", "_");
        return new File(dir.getAbsolutePath() + "/" + name + "." + s.hashCode());
    }

    protected String readDataFile(String s)
            throws FileNotFoundException, IOException {
        return FileUtil.readText(dataFile(s));
    }

    @Override
    public boolean has(String s) {
        return dataFile(s).exists();
    }

    @Override
    public GameObject get(final String s) {
        return get(s, null);
    }

    @Override
    public GameObject get(final String s, final IProgressListener listener) {
        final XStream xstream = createXStream();
        // get(s) passes a null listener here; a missing key surfaces as a RuntimeException
        // wrapping FileNotFoundException.
        try (FileInputStream in = new ProgressFileInputStream(dataFile(s), listener)) {
            // A root object that is not a GameObject fails here with ClassCastException.
            final GameObject result = (GameObject) xstream.fromXML(in);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void put(final String s, final GameObject gameObject) {
        put(s, gameObject, null);
    }

    @Override
    public void put(final String s, final GameObject gameObject, final IProgressListener listener) {
        // The second argument evaluates to 2.0.
        final SmoothProgressGenerator generator =
                new SmoothProgressGenerator(listener, 1000 * 1.0/500);

        generator.start();
        final XStream xstream = createXStream();
        // Replaces any earlier data stored under this key.
        try (FileOutputStream out = new FileOutputStream(dataFile(s))) {
            xstream.toXML(gameObject, out);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // In finally so the listener is told the work ended even when serialization fails.
            generator.endProgress();
        }
    }

    @Override
    public void deleteMaps() throws IOException {
        try {
            // Runs with this code's own permissions; the checked IOException comes back wrapped in
            // PrivilegedActionException and is unwrapped below.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                public Void run() throws IOException {
                    for (File f: dir.listFiles()) {
                        final String name = f.getName();
                        if (!f.isFile()) continue; // Only delete files
                        // After dataFile's cleanup these prefixes match keys such as
                        // "WORLD:map..." or "QUEST.map...", so only map data is removed and other
                        // keys, including the timelapse, survive.
                        if (!(name.startsWith("WORLD.map.") ||
                                name.startsWith("QUEST.map.")))
                            continue; // Only delete WORLD.map.* and QUEST.map.* files
                        Files.delete(f.toPath());
                    }
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            throw (IOException) e.getException();
        }
    }



    public static XStream createXStream() {
        XStream x = new XStream(new Sun14ReflectionProvider());
        // setupDefaultSecurity resets type permissions, so the net.dorneto allowance must come
        // after it. Otherwise no game classes could be read.
        XStream.setupDefaultSecurity(x);
        x.allowTypesByWildcard(new String[] { "net.dorneto.**" });
        x.autodetectAnnotations(true);
        // Aliases become element names in the XML, so changing one stops existing saves from
        // reading those types.
        x.aliasType("GameMap", GameMap.class);
        x.aliasType("playerData", PlayerData.class);
        x.aliasType("block", Block.class);
        x.aliasType("rect2d", Rect2D.class);
        return x;
    }

    protected static void ensureSavesDir(String name) throws IOException {
        final File parent;
        // With a name, ensures the folder that will hold that archive, which differs from
        // SAVES_DIR when the name contains slashes.
        if (name != null) {
            parent = new File(SAVES_DIR + name + SAVE_FILE_EXT).getParentFile();
        } else {
            parent = new File(SAVES_DIR);
        }
        if (!parent.exists()) {
            if (!parent.mkdirs())
                throw new IOException("Unable to create "+parent);
        }
    }

    protected static void ensureSavesDir() throws IOException {
        ensureSavesDir(null);
    }


    public void load() throws FormatConverter.FormatConversionException {
        File f = new File(SAVES_DIR + name + SAVE_FILE_EXT);
        // No archive yet: the directory stays as the constructor left it, empty and marked
        // current.
        if (!f.exists()) return;
        try {
            ensureSavesDir(name);
            FileUtil.unzip(dir.getAbsolutePath(),
                SAVES_DIR + name + SAVE_FILE_EXT);

            // Unzipped data may be older; the converter chosen from the directory's stored version
            // upgrades it in place before any get.
            FormatConverter conv = FormatConverter.converterFor(dir);
            conv.convert(dir);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void flushTimelapse() {
        if (isRecordingGIF())
            getGIFRecorder().close();
    }

    @Override
    public void save() {
        // Closes the GIF first so the timelapse file is complete before the directory is zipped.
        flushTimelapse();
        try {
            ensureSavesDir(name);
            // Stamped before zipping so the archive reads as current on the next load.
            FormatConverter.setCurrentVersion(dir);
            FileUtil.zip(SAVES_DIR + name + SAVE_FILE_EXT, dir.getAbsolutePath());

            // Metadata is written only when set or fetched through getMeta; otherwise the existing
            // .meta file is left untouched.
            if (meta != null)
                SaveSystem.getInstance().setMeta(name, meta);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static String getFileName(String name) {
        return SAVES_DIR + name + SAVE_FILE_EXT;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SaveMeta getMeta() {
        // Cached after the first read, so later changes to the file on disk are not seen.
        if (meta == null)
            meta = SaveSystem.getInstance().getMeta(name);
        return meta;
    }

    @Override
    public void setMeta(SaveMeta meta) {
        // Every meta passed in is stamped with CURRENT_VERSION, overwriting its own version.
        meta.version = new JSON(Integer.valueOf(CURRENT_VERSION));
        this.meta = meta;
    }

    @Override
    public File getTimelapse() {
        return dataFile("timelapse.gif");
    }

    protected AnimatedGIFRecorder getGIFRecorder() {
        // A new recorder is made whenever none is recording, including after flushTimelapse closed
        // the previous one.
        if (!isRecordingGIF()) {
            gifRecorder = new AnimatedGIFRecorder(
                getTimelapse(), 250L,
                320, 192);
        }
        return gifRecorder;
    }

    protected boolean isRecordingGIF() {
        return gifRecorder != null && gifRecorder.isRecording();
    }

    @Override
    public void recordTimelapseShot(BufferedImage bi, long gameTimeMillis) {
        getGIFRecorder().frame(bi, gameTimeMillis);
    }

    @Override
    public void recordTimelapseSegment(CircularImageBuffer buf, long timeNow) {
        // The buffer pushes its frames into the same recorder used for single shots.
        buf.writeOut(getGIFRecorder(), timeNow);
    }

}
