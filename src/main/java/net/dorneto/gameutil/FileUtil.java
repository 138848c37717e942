package net.dorneto.gameutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * File helpers. Text is UTF-8. Where two paths are taken, the DESTINATION comes first.
 */
public class FileUtil {

	public static String readText(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			return readText(in);
		} finally {
			in.close();
		}
	}

	public static String readText(URL u) throws IOException {
		InputStream in = u.openStream();
		try {
			return readText(in);
		} finally {
			in.close();
		}
	}

	/** Reads the stream to its end; the stream is left open. */
	public static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copyStream(bytes, in);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Writes s to f, replacing what f held. */
	public static void writeText(File f, String s) throws IOException {
		OutputStream out = new FileOutputStream(f);
		try {
			writeText(out, s);
		} finally {
			out.close();
		}
	}

	/** Writes s to the stream and flushes it; the stream is left open. */
	public static void writeText(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Copies the file src to dest (DESTINATION FIRST), replacing dest. */
	public static void copy(File dest, File src) throws IOException {
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Writes a zip at zipPath holding every file under srcDir, named relative to srcDir. */
	public static void zip(String zipPath, String srcDir) throws IOException {
		File root = new File(srcDir);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			zipDir(out, root, "");
		} finally {
			out.close();
		}
	}

	private static void zipDir(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			throw new IOException("Not a directory: " + dir);
		for (File f : files) {
			String name = prefix + f.getName();
			if (f.isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				zipDir(out, f, name + "/");
			} else {
				out.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(f);
				try {
					copyStream(out, in);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	/** Extracts the zip at zipPath into destDir (DESTINATION FIRST), replacing existing files. */
	public static void unzip(String destDir, String zipPath) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry e;
			String root = new File(destDir).getCanonicalPath();
			while ((e = in.getNextEntry()) != null) {
				File f = new File(destDir, e.getName());
				String p = f.getCanonicalPath();
				if (!p.startsWith(root + File.separator) && !p.equals(root))
					throw new IOException("Entry outside target directory: " + e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(f);
					try {
						copyStream(out, in);
					} finally {
						out.close();
					}
				}
				in.closeEntry();
			}
		} finally {
			in.close();
		}
	}

	/** A new empty directory in the system temp folder. */
	public static File createTempDirectory(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}

	/** Deletes f, and everything under it if it is a directory. A missing f is not an error. */
	public static void recursiveDelete(File f) throws IOException {
		if (!f.exists())
			return;
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File c : files)
					recursiveDelete(c);
			}
		}
		if (!f.delete())
			throw new IOException("Unable to delete " + f);
	}

	/** Appends to out every file under dir (at any depth) that filter accepts. */
	public static void listRecursive(List<File> out, File dir, FilenameFilter filter) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			throw new IOException("Not a directory: " + dir);
		for (File f : files) {
			if (f.isDirectory())
				listRecursive(out, f, filter);
			else if (filter.accept(dir, f.getName()))
				out.add(f);
		}
	}

	/**
	 * Parses f as XML. IOException is for failures to read; the other exceptions mean f is not
	 * XML.
	 */
	public static Document readXML(File f) throws IOException, SAXException, ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	public static void writeXML(File f, Document d) throws IOException, TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		OutputStream out = new FileOutputStream(f);
		try {
			t.transform(new DOMSource(d), new StreamResult(out));
		} finally {
			out.close();
		}
	}

	/** Replaces, in order, every occurrence of each pair's first with its second, in f's text. */
	@SafeVarargs
	public static void searchReplace(File f, Pair<String, String>... pairs) throws IOException {
		String s = readText(f);
		for (Pair<String, String> p : pairs)
			s = s.replace(p.first, p.second);
		writeText(f, s);
	}

	private static void copyStream(OutputStream out, InputStream in) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}
}
