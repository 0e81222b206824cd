/*
 * Lazily creates one shared key-value table that is persisted by serializing the whole table to a
 * file. setConfigFileName takes effect only before the first getInstance; without it, getInstance
 * falls back to CONFIG_FILE. getInstance tries to deserialize the file and, if that fails, deletes
 * it and starts with an empty table. Each accepted putValue rewrites the whole file through
 * PWrite.
 */
package com.talbeza.netad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class Config extends Hashtable {
	public static final String CONFIG_FILE = "/data/data/com.selletor.ebook.reader/adconfig.plist";
	private static Config mInstance = null;
	public static String mConfigName = null;

	
	/**
	 * コンフィグファイルの名前を設定する
	 * getInstance()をコールするよりも前に行われなければならない
	 * @param configName コンフィグファイルの名前
	 * @return bool 常に false
	 */
	public static boolean setConfigFileName(String configName) {
		// Never changed, so callers always get false.
		boolean ret = false;
		synchronized(Config.class) {
			// The first name set wins; later calls, including after getInstance has defaulted it,
			// are ignored.
			if(mConfigName == null){
				mConfigName = configName;
			}
		}
		return ret;
	}
	
	
	private Config() {
		super();
	};

	public static Config getInstance() {
		synchronized(Config.class) {
			if(mInstance != null){
				return mInstance;
			}
			if(mConfigName == null){
				mConfigName = CONFIG_FILE;
			}
			Config instance = initConfig();
			if(instance == null){
				// An unreadable or missing file is deleted so the next write starts fresh.
				Config.reset();
				mInstance = new Config();
			} else {
				mInstance = instance;
			}
			return mInstance;
		}
	}
	
	/**
	 * コンフィグファイルを読み込む
	 * @return Config 成功時はコンフィグデータ、失敗時はnull
	 */
	private static Config initConfig() {
		Config ret = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(mConfigName);
			ois = new ObjectInputStream(fis);

			ret = (Config) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failure while closing discards an object that was already read.
					ret = null;
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
					ret = null;
				}
			}
		}
		
		return ret;
	}

	public Object getValue(String key, Object default_value) {
		Object ret = null;
		try {
			// Hashtable.get throws NullPointerException for a null key, so a null key yields the
			// default.
			ret = get(key);
		} catch (NullPointerException e) {
		}
		return ((ret != null) ? ret : default_value);
	}

	public boolean putValue(String name, Object val) {
		boolean ret = false;
		// Hashtable rejects null keys and values; write failures are only printed, and true is
		// still returned once the value is in memory.
		if ((name != null) && (val != null)) {
			put(name, val);
			ret = true;
			try {
				this.PWrite();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;

	}

	public boolean PWrite() throws FileNotFoundException, IOException {
		boolean ret = true;
		// Uses the same class lock as getInstance, so a write cannot overlap first-time loading.
		synchronized(Config.class) {
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				//ファイルを書き込むためのオブジェクトを作成
				fos = new FileOutputStream(mConfigName);
				oos = new ObjectOutputStream(fos);
				
				oos.writeObject(this);
			} finally {
				if (oos != null) {
					try {
						oos.close();					
					} catch (IOException e) {
						e.printStackTrace();
						ret = false;
					}
				}
				if (fos != null) {
					try {
						fos.close();					
					} catch (IOException e) {
						e.printStackTrace();
						ret = false;
					}
				}
			}
		}
		return ret;
	}

	private static void reset(){
		File file = new File(mConfigName);
		file.delete();
	}
	
}
