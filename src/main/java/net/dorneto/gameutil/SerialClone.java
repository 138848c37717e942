package net.dorneto.gameutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Deep copy through Java serialization (in memory only). Transient fields come back as their
 * defaults. A non-serializable object in the graph throws RuntimeException.
 */
public class SerialClone {

	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T clone(T obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			try {
				return (T) in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to clone " + obj, e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Unable to clone " + obj, e);
		}
	}
}
