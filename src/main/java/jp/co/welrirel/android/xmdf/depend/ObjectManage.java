/*
 * Hands out increasing integer handles for objects, starting at 1, and keeps the objects in a map
 * keyed by the handle's decimal string. getObject returns null for an unknown or deleted handle,
 * and deleting an unknown handle does nothing.
 */
package jp.co.welrirel.android.xmdf.depend;

import java.util.HashMap;

public class ObjectManage<T> {
	private int mID = 0;
	private HashMap<String, T> mHashMap = new HashMap<String, T>();
	public ObjectManage() {
	}
	public int setObject(T object){
		mID++;
		mHashMap.put(Integer.toString(mID), object);
		return mID;
	}
	public T getObject(int id){
		return mHashMap.get(Integer.toString(id));
	}
	public void deleteObject(int id){
		if (mHashMap.containsKey(Integer.toString(id))){
			mHashMap.remove(Integer.toString(id));
		}
	}
}
