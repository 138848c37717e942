/*
 * Manages the saves folder as a whole: lists saves, picks the newest, hands out numbered names,
 * deletes archives, and reads and writes the JSON metadata kept beside each archive. One lazily
 * created instance is shared; each SaveFile registers its temporary directory here and shutDown
 * deletes them. Listing and the newest-save lookup both skip saves whose metadata is marked dead
 * or whose version FormatConverter cannot convert. serialize and deserialize reuse SaveFile's
 * XStream setup, so objects pass through the same type permissions and aliases as save data.
 */
package net.dorneto.inceptus.frontend.save;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorneto.gameutil.FileUtil;
import net.dorneto.inceptus.save.ISaveFile;
import net.dorneto.inceptus.save.ISaveSystem;
import net.dorneto.inceptus.save.SaveMeta;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONException;

public class SaveSystem implements ISaveSystem {

    public static final String META_FILE_EXT = ".meta";

    /**
     * Temporary directories owned by SaveFiles, deleted in shutDown.
     */
    private List<File> tempFiles = new ArrayList<>();

    protected static SaveSystem INSTANCE;
    protected SaveSystem() {}

    public static SaveSystem getInstance() {
        // Created on first use.
        if (INSTANCE == null)
            INSTANCE = new SaveSystem();
        return INSTANCE;
    }

    public void deleteOnShutDown(File f) {
        tempFiles.add(f);
    }

    @Override
    public ISaveFile createFile(final String name) {
        return new SaveFile(name);
    }

    @Override
    public ISaveFile getFile(String name) {
        // A save that cannot be converted is refused, so it is never saved again as current.
        SaveFile f = new SaveFile(name);
        try {
            f.load();
        } catch (FormatConverter.FormatConversionException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return f;
    }

    @Override
    public List<String> getFiles() {
        return listSaves();
    }

    private List<String> listSaves() {
        try {
            SaveFile.ensureSavesDir();
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

        String suffix = SaveFile.SAVE_FILE_EXT;
        final File saves = new File(SaveFile.SAVES_DIR);

        File[] files = saves.listFiles();
        List<String> list = new ArrayList<>(files.length);
        for (File f : files) {
            String name = f.getName();
            int l = name.length(), sl = suffix.length();

            // The extension check ignores case, so "001.DAT" lists as "001".
            if (l >= sl && name.substring(l - sl).toLowerCase().equals(suffix)) {
                String fileName = name.substring(0, l - sl);
                if (isValidFile(fileName))
                    list.add(fileName);
            }
        }
        // Sorting then reversing gives descending name order; with zero-padded names from
        // newUnusedName, "010" comes before "009".
        Collections.sort(list);
        Collections.reverse(list);
        return list;
    }

    private boolean isValidFile(String fileName) {
        SaveMeta meta = getMeta(fileName);
        // A save with no .meta file is judged on a default SaveMeta.
        return !meta.dead && FormatConverter.isConvertible(meta.version);
    }


    private static File getMetaFile(String name) {
        File file = new File(SaveFile.SAVES_DIR + name + SaveSystem.META_FILE_EXT);

        // Creating the parent here lets names with slashes keep their metadata in the matching
        // subfolder.
        File parent = new File(file.getParent());
        if(!parent.isDirectory()){
            parent.mkdirs();
        }
        return file;
    }

    @Override
    public SaveMeta getMeta(String name) {
        File metaFile = getMetaFile(name);
        SaveMeta meta = new SaveMeta();
        // A missing or unreadable file yields a fresh SaveMeta instead of an error.
        if (metaFile.exists()) {
            try {
                meta = SaveMeta.fromJSON(JSON.load(metaFile));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return meta;
    }

    @Override
    public void setMeta(String name, SaveMeta meta) {
        File meta_file = getMetaFile(name);
        try {
            meta.toJSON().dump(meta_file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String newUnusedName() {
        // The index file holds the next number to try; it lacks the .dat extension, so listings
        // ignore it.
        String index_name = SaveFile.SAVES_DIR + "/index";
        File f = new File(index_name);
        Set<String> names = new HashSet<String>();
        names.addAll(getFiles());
        int i = 0;
        try {
            // A missing or non-numeric index starts the count at 0.
            i = Integer.parseInt(FileUtil.readText(f).trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: the index holds 5 and saves "005" and "006" exist; the loop stops at 7, writes
        // 8 and returns "007". Numbers above 999 print with more digits.
        while (names.contains(String.format("%03d", i)))
            ++i;
        try {
            FileUtil.writeText(f, Integer.toString(i + 1));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return String.format("%03d", i);
    }


    @Override
    public boolean delete(String fileName) {
        final File file = new File(SaveFile.getFileName(fileName));
        final File meta_file = getMetaFile(fileName);
        System.out.println("rm " + file.toString() + " " + meta_file.toString());
        try {
            // The archive must exist, or this throws and returns false with the metadata left in
            // place; the metadata itself is optional.
            Files.delete(file.toPath());
            Files.deleteIfExists(meta_file.toPath());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getFileName(String name) {
        return SaveFile.getFileName(name);
    }

    @Override
    public boolean fileExists(String name) {
        return new File(getFileName(name)).exists();
    }

    @Override
    public String optMostRecentFile() {
        try {
            SaveFile.ensureSavesDir();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        final File saves = new File(SaveFile.SAVES_DIR);
        final List<File> files = Arrays.asList(saves.listFiles());

        if (files.size() == 0)
            return null;

        final String suffix = SaveFile.SAVE_FILE_EXT;

        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Long.signum keeps the sign of the long difference, which a cast to int could
                // flip; the ascending order is reversed below so the newest comes first.
                return Long.signum(a.lastModified() - b.lastModified());
            }
        });
        Collections.reverse(files);

        // Every file in the folder is sorted, but only .dat archives that pass isValidFile can be
        // returned.
        for (File f : files) {
            String name = f.getName();
            int l = name.length(), sl = suffix.length();

            if (l >= sl && name.substring(l - sl).toLowerCase().equals(suffix)) {
                name = name.substring(0, l - sl);
                if (isValidFile(name))
                    return name;
            }
        }

        return null;
    }

    @Override
    public String serialize(Object o) {
        final XStream x = SaveFile.createXStream();
        return x.toXML(o);
    }

    @Override
    public Object deserialize(String s) {
        final XStream x = SaveFile.createXStream();
        return x.fromXML(s);
    }

    @Override
    public void shutDown() {
        for (File file : tempFiles) {
            try {
                FileUtil.recursiveDelete(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared so a second call deletes nothing again; a failed delete is printed and skipped.
        tempFiles.clear();
    }
}
