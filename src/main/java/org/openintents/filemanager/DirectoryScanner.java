/*
 * Background thread that lists one folder, or the entries of a zip file, as IconifiedText items
 * and posts the result to a Handler. Zip input is detected by extension: its entries are read with
 * Shift_JIS names, folders inside it are skipped, and images are merged into a single item placed
 * first. Normal folders yield SD-card, folder and file lists, with icons chosen by extension or by
 * asking the package manager. The owner can set cancel at any time. The thread checks it between
 * items and drops its Context and Handler references when cancelled or after posting its result.
 */
package org.openintents.filemanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.selletor.ebook.reader.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.openintents.filemanager.util.FileUtils;
import org.openintents.filemanager.util.MimeTypes;

/**
 * This Thread scans a directory and retrieves its contents. Upon completion, it
 * sends the data back through a handler.
 */
public class DirectoryScanner extends Thread {
	// UI view-able progress is updated after this number of files are read.
	private static final int PROGRESS_STEPS = 50;
	private static final String TAG = "OIFM_DirScanner";

	// Don't update progress unless it takes longer than this for the operation
	// in milliseconds.
	private long operationStartTime;

	/**
	 * The folder or zip file to scan; fixed for the life of the thread.
	 */
	private File currentDirectory;
	
	// Context for retrieving resources
	private Context context;
	
	// Handler where output calls should be made to.
	private Handler handler;
	
	// MIME types, used for determining icons.
	private MimeTypes mMimeTypes;
	
	// Path to SD card
	private String mSdCardPath;
	
	// Whether to only show writeable folders.
	private boolean mWriteableOnly;
	
	// How to handle files.
	private boolean mDirectoriesOnly;
	
	/**
	 * Set from another thread to stop the scan; volatile so that the scanning loop sees the change
	 * without locking.
	 */
	public volatile boolean cancel;
	
	public DirectoryScanner(File directory, Context context, Handler handler,
			MimeTypes mimeTypes, String sdCardPath, boolean writeableOnly, 
			boolean directoriesOnly) {
		super("Directory Scanner");
		currentDirectory = directory;
		this.context = context;
		this.handler = handler;
		mMimeTypes = mimeTypes;
		mSdCardPath = sdCardPath;
		mWriteableOnly = writeableOnly;
		mDirectoriesOnly = directoriesOnly;
	}
	
	/**
	 * Releases the Context, MIME table and Handler so that a stopped thread holds no UI
	 * references; nothing may use them afterwards.
	 */
	private void clearData () {
		context = null;
		mMimeTypes = null;
		handler = null;
	}
	
	@Override
	public void run() {	
		Log.v(TAG, "Scanning directory " + currentDirectory);
		File[] files = null;
        java.util.Enumeration enumeration= null;
        int numberFilesFound = 0;
		// Zip files are not listed with listFiles(): the count comes from FileUtils and the
		// entries from the zip itself. If opening fails, the exception is only printed and
		// enumeration stays null, so the zip branch below adds nothing.
		if ( FileUtils.getSupportedExtension(currentDirectory.getAbsolutePath())==FileUtils.EXT_ZIP ){
			try {
	            numberFilesFound = FileUtils.countTextAndImageInZip(currentDirectory.getAbsolutePath());//直下はTextと画像の物だけ数える
	            //ZIPファイルを指定して、ZipFileオブジェクトを生成し、エントリを取得する
				//指定されたZIPファイルが存在しない場合やZIPファイルじゃない場合は例外発生
	            ZipFile ziput = new ZipFile(currentDirectory,"shift_jis");
		        enumeration= ziput.getEntries();
		        ziput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			files = currentDirectory.listFiles();
		}
		
		if (cancel) {
			// Cancel scan operation.
			Log.v(TAG, "Scan aborted");
			clearData();
			return;
		}
		
		// For folders, a null result from listFiles() (an unreadable path) counts as zero files.
		if ( FileUtils.getSupportedExtension(currentDirectory.getAbsolutePath())!=FileUtils.EXT_ZIP ){
			if (files == null) {
				// The directory cannot be accessed or is empty.
				Log.v(TAG, "Returned null - inaccessible directory?");
				numberFilesFound = 0;
			} else {
				numberFilesFound = files.length;
			}
		}
		
		Log.v(TAG, "Counting files... (total count=" + numberFilesFound + ")");
		// Start time for updateProgress(), which stays silent during the first second.
		operationStartTime = SystemClock.uptimeMillis();
		int progress = 0;

		// Both lists are sized to the total count, which is the most either of them can hold.
		List<IconifiedText> listDir = new ArrayList<IconifiedText>(numberFilesFound);
		List<IconifiedText> listFile = new ArrayList<IconifiedText>(numberFilesFound);;
		List<IconifiedText> listSdCard = new ArrayList<IconifiedText>(3);
		
        Drawable currentIcon = null;
        File currentFile = null;
        Drawable sdIcon = context.getResources().getDrawable(R.drawable.icon_sdcard);
        Drawable folderIcon = context.getResources().getDrawable(R.drawable.ic_launcher_folder);
        Drawable genericFileIcon = context.getResources().getDrawable(R.drawable.icon_file);
        
        int imageCount =0;
        
        // Single placeholder row standing for all images in a zip; it is added only when at least
        // one image is found.
        IconifiedText ImageIconifiedText = new IconifiedText(
                context.getResources().getString(R.string.filemanager_zipfile_image_string),
                "",
                context.getResources().getDrawable(R.drawable.ic_launcher_img),
                false
                );
       
        // files is non-null only for a readable folder; zip scans go to the else branch.
        if (files != null){
        for (File currentFileTmp : files) {
        	currentFile=currentFileTmp;
			if (cancel) {
				// Cancel scan operation.
				Log.v(TAG, "Scan aborted while checking files");
				clearData();
				return;
			}
			progress++;
			
			// Send progress update notification.
			updateProgress(progress, numberFilesFound);
			
			String fileName = currentFile.getName();
			if (currentFile.isDirectory() == true) {
				// Folders flagged as useless are skipped and never listed, although progress has
				// already counted them.
				if(FileUtils.isUselessFile(fileName))
				{
					String strTemp = String.format("skip useless directory[%s][%s]", null, fileName);
					Log.v(TAG, strTemp);
					continue;
				}
				currentIcon = folderIcon;
				
				String path = currentFile.getAbsolutePath();
				// The SD card root is kept apart in listSdCard and bypasses the writeable-only
				// filter.
				if (path.equals(mSdCardPath)) {
					currentIcon = sdIcon;
					listSdCard.add(new IconifiedText(fileName, "SD Card", currentIcon, true));
				} else {
					if (!mWriteableOnly || currentFile.canWrite()) {
						listDir.add(new IconifiedText(fileName, "Folder", currentIcon, true));
					}
				}
			} else {
				String mimetype = mMimeTypes.getMimeType(fileName);
				// A folder containing main.txt ends the scan here: message 601 is sent instead of
				// the 500 result, and any items gathered so far are discarded.
				if( true == "main.txt".equals(fileName)){
					// main.txt があるフォルダは一覧を返さずに通知だけ送る
					handler.obtainMessage(601).sendToTarget();
					return;
				}
                if(FileUtils.isUselessFile(fileName))
                {
                    String strTemp = String.format("skip useless file[%s][%s]", mimetype, fileName);
                    Log.v(TAG, strTemp);
                    continue;
                }
                
				// Find appropriate icon for given mimetype.
				currentIcon = getDrawableForMimetype(currentFile, mimetype);
				if (currentIcon == null) {
					currentIcon = genericFileIcon;
				}

				String size;
				try {
					// Uses the platform size formatter when it was found. If
					// formatter_formatFileSize is null or the call fails, the fallback gives whole
					// kilobytes, so 1536 bytes becomes "1 KB".
					size = (String) formatter_formatFileSize.invoke(null,
							context, new Long(currentFile.length()));
				} catch (Exception e) {
					size = Long.toString(currentFile.length() / 1024);
					size = size + " KB";
				}
				
				// With mDirectoriesOnly set, files are still visited, and can still trigger the
				// main.txt check, but are never listed.
				if (!mDirectoriesOnly) {
					listFile.add(new IconifiedText(currentFile.getName(), size,
							currentIcon, false));
				}
			}
		}
        }
        else
        {
        	// Zip entries are walked only when the zip count was positive and the entries were
        	// read.
        	if ( numberFilesFound > 0 && enumeration != null){
        		while (enumeration.hasMoreElements() ) {
        			if (cancel) {
        				// Cancel scan operation.
        				Log.v(TAG, "Scan aborted while checking files");
        				clearData();
        				return;
        			}
                    ZipEntry   ze   =   (ZipEntry)   enumeration.nextElement();   
                    progress++;

                    // Send progress update notification.
                    updateProgress(progress, numberFilesFound);
                    
                    if( ze.isDirectory() == false){
                    	String fileName=ze.getName();
                    	int type =FileUtils.getSupportedExtension(fileName);
                    	// Images are only counted here; the merged row is built after sorting.
                    	if( type == FileUtils.EXT_IMAGE ){
                    		//画像はZIPの場合は集約してしまう
                    		imageCount++;
                    	}
                    	else{
                    		currentIcon=context.getResources().getDrawable(R.drawable.ic_launcher_txt);
                    		if (currentIcon == null) {
                    			currentIcon = genericFileIcon;
                    		}
                    		String size;
                    		try {
                    			
                    			size = (String) formatter_formatFileSize.invoke(null,
                    					context, new Long(ze.getSize()));
                    		} catch (Exception e) {
                    			size = Long.toString(ze.getSize() / 1024);
                    			size = size + " KB";
                    		}
                    		if (!mDirectoriesOnly) {
            					listFile.add(new IconifiedText(fileName, size,
            							currentIcon, false));
            				}
                    	}
                    
                    }
                  	
                }//while
        		
        	}
        	
        }
		Log.v(TAG, "Sorting results...");
		// Folder sorting is skipped for zips, whose listDir stays empty. Collections.sort needs
		// IconifiedText to be Comparable.
		if ( FileUtils.getSupportedExtension(currentDirectory.getAbsolutePath())!=FileUtils.EXT_ZIP ){
			Collections.sort(listDir);
		}
		Collections.sort(listFile);

		// ZIP内の画像は一つの項目にまとめて先頭に置く
		if(imageCount > 0)
		{
			// Inserted at index 0 after sorting so that the image row stays first. Its info is the
			// image count followed by a fixed suffix, so 12 images show 12 with that suffix.
			ImageIconifiedText.setInfo(String.format("%d \u679a", imageCount));
			listFile.add(0, ImageIconifiedText);
		}
		
		// A cancel that arrives after the loops still suppresses the result.
		if (!cancel) {
			Log.v(TAG, "Sending data back to main thread");
			@SuppressWarnings("unchecked")
			
			DirectoryContents contents = new DirectoryContents();
			contents.listDir = listDir;
			contents.listFile = listFile;
			contents.listSdCard = listSdCard;
			// 500: scan complete
			Message msg = handler.obtainMessage(500);
			msg.obj = contents;
			msg.sendToTarget();
		}
		// Cleared after sending, since the queued message no longer needs these references.
		clearData();
	}
	
	/**
	 * Every so often, progress is updated to allow the user to know what is going on.
	 * @param progress
	 * @param maxProgress
	 */
	private void updateProgress(int progress, int maxProgress) {
		// Posts message 501 only on every 50th item, and only once a second has passed since the
		// start. With 120 items, counts 50 and 100 may be sent, but 120 never is.
		if (progress % PROGRESS_STEPS == 0) {
			// Only update progress if operation is taking more than a second.
			long curTime = SystemClock.uptimeMillis();
			if (curTime - operationStartTime >= 1000) {
				// 501: progress update
				Message msg = handler.obtainMessage(501);
				msg.arg1 = progress;
				msg.arg2 = maxProgress;
				msg.sendToTarget();
			}
		}		
	}

	
	/**
	 * @param type
	 *            MIME type
	 * @return Drawable to represent the MIME type
	 */
	Drawable getDrawableForMimetype(File file, String type) {
		// Returns null when type is null. Zip, PDF, image and text extensions map to bundled
		// icons. Any other file makes it ask the package manager for activities that can view the
		// file's URI with that MIME type.
		if (type == null) {
			return null;
		}

		Drawable result = null;

		Drawable drawableZip = context.getResources().getDrawable(R.drawable.ic_launcher_zip);
		Drawable drawablePdf = context.getResources().getDrawable(R.drawable.ic_launcher_pdf);
		Drawable drawableImg = context.getResources().getDrawable(R.drawable.ic_launcher_img);
		Drawable drawableTxt = context.getResources().getDrawable(R.drawable.ic_launcher_txt);
		
		String fileName=file.getPath();
		int extension = FileUtils.getSupportedExtension(fileName);
		if(extension==FileUtils.EXT_ZIP){
			result=drawableZip;
		}				
		else if(extension==FileUtils.EXT_PDF){
			result=drawablePdf;
		}
		else if(extension==FileUtils.EXT_IMAGE){
			result=drawableImg;
		}
		else if(extension==FileUtils.EXT_TEXT){
			result=drawableTxt;
		}else{
			// Just ask package manager
			PackageManager pm = context.getPackageManager();
			Uri data = FileUtils.getUri(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(data, type);
			List<ResolveInfo> lri = pm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);

			if ((lri != null) && (lri.size() > 0)) {
				// Is this the best way to resolve conflicts?
				// Should we resolve conflicts at all?
				// It might be best to get a list for each mimetype and only
				// retrieve once.
				final int k = lri.size() - 1;
				// When several activities match, the last one in the returned list supplies the
				// icon.
				ResolveInfo ri = lri.get(k);
				result = ri.loadIcon(pm);
			}
		}

		return result;
	}

	/**
	 * Method references for Cupcake API.
	 */
	static Method formatter_formatFileSize;

	static {
		initializeCupcakeInterface();
	}

	/**
	 * Looks up Formatter.formatFileSize by reflection. If the class or method is absent the field
	 * stays null; invoking it in run() then throws, and the surrounding catch turns that into the
	 * kilobyte fallback.
	 */
	private static void initializeCupcakeInterface() {
		try {
			Class<?> formatterClass = Class
					.forName("android.text.format.Formatter");
			formatter_formatFileSize = formatterClass.getMethod(
					"formatFileSize", new Class[] { Context.class,
							Long.TYPE });
		} catch (Exception e) {
			formatter_formatFileSize = null;
		}
	}
}
