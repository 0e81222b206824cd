/*
 * Keeps the file manager's read and write folder lists in step with the mounted storage and with
 * the download-target preference. Each update reads the mount table by running the mount command.
 * It keeps only the storage types whose folder lies under a mount point and can be read or
 * created. It then puts the download target first among the read paths and makes it the only write
 * path. The constructor registers a preference observer and a media mount/unmount receiver and
 * runs one update, and destroy() removes both; mount points are cached statically until a mount
 * event marks them expired.
 */
package com.selletor.ebook.reader.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGFileManager.StorageUpdateResult;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class StorageManager {

  /** Broadcast sent when the storage update fails */
  public static final String ACTION_STORAGE_UPDATE_RESULT_ERROR =
      "com.selletor.ebook.readerStorageManager.ACTION_STORAGE_UPDATE_RESULT_ERROR";
  /** Broadcast sent when the storage update requests a setting */
  public static final String ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST =
      "com.selletor.ebook.readerStorageManager.ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST";
  /** Broadcast sent when the storage update succeeds */
  public static final String ACTION_STORAGE_UPDATE_RESULT_OK =
      "com.selletor.ebook.readerStorageManager.ACTION_STORAGE_UPDATE_RESULT_OK";
  /** Broadcast sent when the download target item list changes */
  public static final String ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED =
      "com.selletor.ebook.readerStorageManager.ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED";

  /**
   * Both lists hold only DEFAULT, so every path lookup below resolves to the single
   * external-storage entry.
   */
  private static final StorageType[] sWritableStorageType = { StorageType.DEFAULT };
  private static final StorageType[] sReadableStorageType = { StorageType.DEFAULT };

  /**
   * Built once at class load from the external storage root; for example, a root of
   * /storage/emulated/0 gives /storage/emulated/0/Android/data/com.selletor.ebook.reader.
   */
  private static final Map<StorageType, String> sStoragePathMap =
      new EnumMap<StorageType, String>(StorageType.class) {
        {
          String temp_middle_path = File.separatorChar + "Android" + File.separatorChar + "data"
              + File.separatorChar + "com.selletor.ebook.reader";
          String default_path = Environment.getExternalStorageDirectory().getAbsolutePath()
              + temp_middle_path;
          put(StorageType.DEFAULT, default_path);
        }
      };

  /**
   * Cached mount points, guarded by this list's own monitor and refilled by updateMountPoint
   * whenever sMountPointsExpired is true.
   */
  private static final List<String> sMountPoints = new ArrayList<String>();
  /**
   * Starts true so the first getMountPoint call reads the mount table; volatile so getMountPoint
   * can test it without taking the lock.
   */
  private static volatile boolean sMountPointsExpired = true;

  /**
   * Fixed at ERROR; getErrorValue swaps in STORAGE_SELECTING only when this is SETTING_REQUEST and
   * selecting mode is on.
   */
  private static final MGFileManager.StorageUpdateResult sErrorValue =
      MGFileManager.StorageUpdateResult.ERROR;
  // Is StorageSelecting ?
  private volatile boolean mStorageSelecting = false;

  private final Context mContext;
  // Preference change observer
  private final Observer mDownloadTargetChangeObserver;
  // Receiver for media mount / unmount events
  private final BroadcastReceiver mReceiver;

  /**
   * constructor
   * @param context the context
   */
  StorageManager(final Context context) {
    mContext = context;

    // Rebuilds the folder lists only for notifications from PublisPreferenceManager whose data is
    // the download-target key's resource id.
    mDownloadTargetChangeObserver = new Observer() {
      @Override
      public void update(Observable observable, Object data) {
        if (observable instanceof PublisPreferenceManager) {
          // The data is parsed from its string form, so a non-numeric value throws
          // NumberFormatException and a null value throws NullPointerException.
          int type = Integer.parseInt(data.toString());
          if (type == R.string.setting_key_download_target) {
            updateStoragePathSetting();
          }
        }
      }
    };

    PublisPreferenceManager pref_manager = PublisPreferenceManager.getInstance();
    pref_manager.addObserver(mDownloadTargetChangeObserver);

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    // Media mount intents carry a file: URI, and a filter without a data scheme would match none
    // of them.
    filter.addDataScheme("file");

    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Expire the mount cache first so the update below reruns the mount command and sees the
        // new state.
        notifyMountPointStateChange();
        StorageUpdateResult result = updateStoragePathSetting();

        // Sent on both mount and unmount, for receivers registered with
        // getSettingDownloadTargetActivityFilter.
        sendStorageBroadcast(ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED);

        // MEDIA_UNMOUNTED
        if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
          // Result broadcasts follow only an unmount; a result outside these three values sends
          // nothing.
          if (result == StorageUpdateResult.ERROR) {
            sendStorageBroadcast(ACTION_STORAGE_UPDATE_RESULT_ERROR);
          } else if (result == StorageUpdateResult.SETTING_REQUEST) {
            sendStorageBroadcast(ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST);
          } else if (result == StorageUpdateResult.OK) {
            sendStorageBroadcast(ACTION_STORAGE_UPDATE_RESULT_OK);
          }
        }
      }
    };

    // Stays registered on the given context until destroy() unregisters it.
    mContext.registerReceiver(mReceiver, filter);

    // Initialize.
    updateStoragePathSetting();
  }

  private void sendStorageBroadcast(String action) {
    Intent intent = new Intent(action);
    // Limiting the intent to this app's package means only this app's receivers get it.
    intent.setPackage(mContext.getPackageName());
    mContext.sendBroadcast(intent);
  }

  /**
   * Matches the three update-result actions, which are sent only after an unmount.
   */
  static final IntentFilter getActivityFilter() {

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_STORAGE_UPDATE_RESULT_ERROR);
    intentFilter.addAction(ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST);
    intentFilter.addAction(ACTION_STORAGE_UPDATE_RESULT_OK);

    return intentFilter;
  }

  /**
   * getSettingDownloadTargetActivityFilter
   * @return IntentFilter
   */
  static final IntentFilter getSettingDownloadTargetActivityFilter() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED);

    return intentFilter;
  }

  /**
   * Throws for any type without a path entry, including null.
   */
  private static String getPathFromStorageType(final StorageType type) {
    String path = sStoragePathMap.get(type);
    if (path == null) {
      throw new IllegalArgumentException("Input StorageType is Invalid!");
    }

    return path;
  }

  /**
   * Keeps the input order and length; one unmapped type aborts the whole call with the exception
   * above.
   */
  private static String[] getPathFromStorageType(final StorageType[] types) {

    ArrayList<String> path_list = new ArrayList<String>();
    for (StorageType type : types) {
      String path = getPathFromStorageType(type);
      path_list.add(path);
    }

    String[] paths = new String[path_list.size()];
    path_list.toArray(paths);

    return paths;
  }

  /**
   * Returns the configured write folders whether or not they are mounted, unlike
   * getCurrentWritableStoragePathList.
   */
  static String[] getOriginalWritePath() {
    return getPathFromStorageType(sWritableStorageType);
  }

  static String[] getOriginalReadPath() {
    return getPathFromStorageType(sReadableStorageType);
  }

  /**
   * The read list is the download target's path followed by every other enabled readable type's
   * path, with the target skipped in the loop so it is not listed twice. The write list is the
   * target's path alone. For example, a DEFAULT target with readable [DEFAULT] gives read [default
   * path] and write [default path]. The target is added even when the mount check rejected it, and
   * the method returns OK or throws.
   */
  MGFileManager.StorageUpdateResult updateStoragePathSetting() {

    StorageType[] readable_storage = StorageManager.getCurrentReadableStorageTypeList();
    // Evaluated only for its side effects, since the check behind it can create missing folders
    // through mkdirs.
    @SuppressWarnings("unused")
    StorageType[] writable_storage = StorageManager.getCurrentWritableStorageTypeList();

    // Current download target
    Integer current_target_int = (Integer) PublisPreferenceManager.getInstance()
        .getPreferenceValue(R.string.setting_key_download_target);
    // A null preference value fails here on unboxing, and any value other than the
    // external-storage-directory resource throws IllegalArgumentException.
    StorageType download_target_type = convertStorageTypeToPreferenceValue(current_target_int);

    // Create read path list
    List<String> read_path_list = new ArrayList<String>();

    // prepend the current download target
    read_path_list.add(sStoragePathMap.get(download_target_type));

    for (StorageType storage : readable_storage) {
      if (storage != download_target_type) {
        read_path_list.add(sStoragePathMap.get(storage));
      }
    }
    String[] read_paths = new String[read_path_list.size()];
    String[] write_paths = new String[1];

    // final result
    read_path_list.toArray(read_paths);
    write_paths[0] = sStoragePathMap.get(download_target_type);

    // Set path
    MGFileManager.setFolderPath(read_paths, write_paths);

    return StorageUpdateResult.OK;
  }

  /**
   * Read only by getErrorValue.
   */
  void setStorageSelectingMode(boolean mode) {
    mStorageSelecting = mode;
  }

  StorageUpdateResult getErrorValue() {
    StorageUpdateResult result = sErrorValue;
    if (sErrorValue == StorageUpdateResult.SETTING_REQUEST && mStorageSelecting) {
      result = StorageUpdateResult.STORAGE_SELECTING;
    }
    return result;
  }

  /**
   * Returns the static array itself, not the mounted subset.
   */
  static StorageType[] getAllDestinationStorageTypeToSave() {
    return sWritableStorageType;
  }

  /**
   * A type is accepted at the first mount point containing its path whose folder is a readable
   * directory or can be created, and the break keeps it from being added twice. For example, a
   * path /mnt/sdcard/Android/data/x with mounts [/mnt/sdcard] passes. A type under no mount point
   * is dropped even if its folder exists.
   */
  private static StorageType[] getEnableStorageList(StorageType[] types) {

    ArrayList<StorageType> storage_type_list = new ArrayList<StorageType>();
    List<String> mount_point_list = getMountPoint();

    for (StorageType type : types) {
      String path = sStoragePathMap.get(type);
      for (String mount : mount_point_list) {
        if (checkIsParentPath(path, mount)) {
          File tmp = new File(path);
          if ((tmp.canRead() && tmp.isDirectory()) || tmp.mkdirs()) {
            storage_type_list.add(type);
            break;
          }
        }
      }
    }

    StorageType[] ret = new StorageType[storage_type_list.size()];
    storage_type_list.toArray(ret);

    return ret;
  }

  /**
   * Appending a separator to both sides makes the prefix test match whole path components. For
   * example, /mnt/sdcard/x/ does not start with /mnt/sd/, but it does start with /mnt/sdcard/.
   */
  private static boolean checkIsParentPath(String path, String parent) {

    String path_end_with_separetor = path;
    if (!path_end_with_separetor.endsWith(File.separator)) {
      path_end_with_separetor = path_end_with_separetor + File.separator;
    }

    String parent_end_with_separator = parent;
    if (!parent_end_with_separator.endsWith(File.separator)) {
      parent_end_with_separator = parent_end_with_separator + File.separator;
    }

    return path_end_with_separetor.startsWith(parent_end_with_separator);
  }

  /**
   * get Current sWritableStorage Type List
   * @return Writable Storage Type List
   */
  static StorageType[] getCurrentWritableStorageTypeList() {
    return getEnableStorageList(sWritableStorageType);
  }

  /**
   * get Current sReadableStorage Type List
   * @return Readable Storage Type List
   */
  static StorageType[] getCurrentReadableStorageTypeList() {
    return getEnableStorageList(sReadableStorageType);
  }

  /**
   * get Current Writable Storage Path List
   * @return WritableStorage Path List
   */
  static String[] getCurrentWritableStoragePathList() {
    // Only types that pass the mount check, mapped to their folder paths.
    return getPathFromStorageType(getCurrentWritableStorageTypeList());
  }

  /**
   * get Mount Point
   * @return mount point list
   */
  public static List<String> getMountPoint() {
    // Returns the shared cached list, not a copy, and a later refresh clears and refills that same
    // object.
    if (sMountPointsExpired) {
      updateMountPoint();
    }
    synchronized (sMountPoints) {
      return sMountPoints;
    }
  }

  /**
   * Only sets the flag, so the next getMountPoint call pays for the rescan.
   */
  static void notifyMountPointStateChange() {
    synchronized (sMountPoints) {
      sMountPointsExpired = true;
    }
  }

  private static void updateMountPoint() {
    Log.d("PUBLIS", "StorageManager#updateMountPoint() called");
    synchronized (sMountPoints) {
      BufferedReader reader = null;
      Process process = null;
      try {
        process = Runtime.getRuntime().exec("mount");
        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        // Cleared only after exec succeeds, so if the command cannot start the previous entries
        // remain.
        sMountPoints.clear();
        String line;
        while ((line = reader.readLine()) != null) {
          try {
            // Takes the text between the first and second space. For example, "/dev/block/x
            // /mnt/sdcard vfat rw" gives /mnt/sdcard. A line with fewer than two spaces makes
            // substring throw, and that line is skipped.
            int start = line.indexOf(' ') + 1;
            int end = line.indexOf(' ', start);
            String mount = line.substring(start, end);
            // The root mount is left out, because otherwise every absolute path would pass
            // checkIsParentPath.
            if (!mount.equals(File.separator)) {
              sMountPoints.add(mount);
            }
          } catch (IndexOutOfBoundsException e) {
            // Nothing
          }
        }
      } catch (IOException e) {
        // Nothing
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            // Nothing
          }
        }
        if (process != null) {
          // Ends the child process if it is still running once the output has been read or reading
          // failed.
          process.destroy();
        }
      }
      // Set even after an IOException, so a failed read is not retried until the next mount event.
      sMountPointsExpired = false;
    }
  }

  /**
   * Only the value of the external-storage-directory integer resource maps to DEFAULT, and any
   * other value throws IllegalArgumentException.
   */
  private StorageType convertStorageTypeToPreferenceValue(final int preference_value) {
    int default_value = mContext.getResources()
        .getInteger(R.integer.contents_storage_from_environment_getexternalstoragedirectory);
    @SuppressWarnings("unused")
    int external = mContext.getResources().getInteger(R.integer.contents_storage_external);

    StorageType type;

    if (preference_value == default_value) {
      type = StorageType.DEFAULT;
    } else {
      throw new IllegalArgumentException(
          "convertStorageTypeToPreferenceValue() preferenceValue is invalid");
    }

    return type;
  }

  /**
   * destroy StorageManager
   */
  void destroy() {

    // Removes the observer from the preference manager, whose observer list would otherwise keep
    // this instance and its context reachable. A second destroy() call fails in unregisterReceiver
    // with IllegalArgumentException.
    PublisPreferenceManager pref_manager = PublisPreferenceManager.getInstance();
    pref_manager.deleteObserver(mDownloadTargetChangeObserver);

    // Unregister the mount receiver
    mContext.unregisterReceiver(mReceiver);
  }

}
