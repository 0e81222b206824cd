package com.talbeza.android.ibunko;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import android.app.ActivityThread;
import android.app.Application;

/**
 * The reader's settings table: a singleton stored in its entirety to one file by Java
 * serialization, like com.talbeza.netad.Config. The typed G and P methods and iget/iput all
 * read and write the same table; nothing reaches the file until PWrite, so every value put must
 * be Serializable.
 */
public class Config extends Hashtable<String, Object> {
	private static final long serialVersionUID = 1L;
	private static final String CONFIG_FILE_NAME = "config.plist";
	private static Config mInstance = null;

	private Config() {
		super();
	}

	public static Config getInstance() {
		synchronized(Config.class) {
			if (mInstance == null) {
				Config instance = initConfig();
				mInstance = (instance != null) ? instance : new Config();
			}
			return mInstance;
		}
	}

	/** The file lies in the application's files folder. */
	private static File getConfigFile() {
		Application app = ActivityThread.currentApplication();
		if (app == null) {
			return new File("/data/data/com.selletor.ebook.reader/files", CONFIG_FILE_NAME);
		}
		return new File(app.getFilesDir(), CONFIG_FILE_NAME);
	}

	/**
	 * @return the stored table, or null when there is none or it can't be read
	 */
	private static Config initConfig() {
		File file = getConfigFile();
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(file));
			return (Config) ois.readObject();
		} catch (Exception e) {
			// An unreadable file is deleted and replaced by an empty table.
			e.printStackTrace();
			file.delete();
			return null;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Writes the whole table to the file. */
	public boolean PWrite() throws FileNotFoundException, IOException {
		synchronized(Config.class) {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getConfigFile()));
			try {
				oos.writeObject(this);
			} finally {
				oos.close();
			}
		}
		return true;
	}

	public Object iget(String key, Object default_value) {
		Object ret = (key != null) ? get(key) : null;
		return (ret != null) ? ret : default_value;
	}

	/** A null key or value is ignored, as Hashtable holds neither. */
	public void iput(String key, Object value) {
		if (key != null && value != null) {
			put(key, value);
		}
	}

	public Integer GInt(String key, Integer default_value) {
		return (Integer) iget(key, default_value);
	}

	public void PInt(String key, Integer value) {
		iput(key, value);
	}

	public Boolean GBool(String key, Boolean default_value) {
		return (Boolean) iget(key, default_value);
	}

	public void PBool(String key, Boolean value) {
		iput(key, value);
	}

	public float GFloat(String key, float default_value) {
		return (Float) iget(key, default_value);
	}

	public void PFloat(String key, float value) {
		iput(key, value);
	}

	public String GString(String key, String default_value) {
		return (String) iget(key, default_value);
	}

	public void PString(String key, String value) {
		iput(key, value);
	}

	/** @return the list stored under key, or null */
	public ArrayList<?> GArray(String key) {
		return (ArrayList<?>) iget(key, null);
	}

	public void PArray(String key, ArrayList<?> value) {
		iput(key, value);
	}
}
