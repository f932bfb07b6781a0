/*
 * Stores and reads UTF-8 text files named by a key in the app's private files directory, through
 * one shared instance. Both methods are synchronized on that instance, so a read and a write made
 * through it never overlap. I/O errors are logged; a read then returns null and a write does
 * nothing.
 */
package de.rennemex.mlfbase.persistance;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.utility.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Legt Texte (Config, App-Start) als Dateien im privaten Speicher der App ab.
 */
public class FilePersister {
	private static final FilePersister instance = new FilePersister();

	public static FilePersister getInstance() {
		return instance;
	}

	/**
	 * The key is the file name itself, e.g. "CACHE_CONFIG" becomes the file CACHE_CONFIG in the
	 * files directory.
	 */
	private File fileFor(String key) {
		return new File(App.getInstance().getFilesDir(), key);
	}

	/**
	 * @return der gespeicherte Text oder null, wenn nichts unter dem Schlüssel liegt
	 */
	public synchronized String readString(String key) {
		File file = fileFor(key);
		if (!file.exists()) {
			return null;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			// The buffer is sized from the file length, and the loop is needed because one read
			// call may return fewer bytes than asked for.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				read += in.read(data, read, data.length - read);
			}
			return new String(data, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.LogError("FilePersister: " + e.getMessage());
			return null;
		}
	}

	public synchronized void writeString(String key, String value) {
		// The stream is opened without append, so each write replaces the whole earlier text under
		// that key.
		try (FileOutputStream out = new FileOutputStream(fileFor(key))) {
			out.write(value.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger.LogError("FilePersister: " + e.getMessage());
		}
	}
}
