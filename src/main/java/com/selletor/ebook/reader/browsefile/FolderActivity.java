/*
 * Browses device folders and opens a tapped file by its extension: text and EPUB go to
 * ReaderActivity after a font check that may download fonts first, images open in ImageDisplayDlg,
 * and PDFs and image ZIPs go straight to ReaderActivity. The download button opens
 * UrlDownloaderDlg for the folder in view and refreshes the listing when it reports back. The
 * folder in view is saved to Config under resume_folder in onStop and read back by
 * getStartDirectory. batchAdd records a directory that batchAddToShelf later walks.
 */
package com.selletor.ebook.reader.browsefile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.BookInfo.FileMode;
import com.talbeza.android.ibunko.Config;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomFileManagerActivity;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.preference.PublisPreferenceManager;
import com.selletor.ebook.reader.viewer.ibunko.DownloadFont;
import com.selletor.ebook.reader.viewer.ibunko.DownloadFont.TYPE;
import com.selletor.ebook.reader.viewer.ibunko.ReaderActivity;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openintents.filemanager.util.FileUtils;

public class FolderActivity extends CustomFileManagerActivity implements MainActivity.MainActivityInterface{

    private Context mContext;

    /**
     * Suffixes joined onto mSdCardPath in getStartDirectory; the subfolder suffixes are appended
     * after DEFAULT_FOLDER.
     */
    public static String DEFAULT_FOLDER = "";
    public static String DEFAULT_AOZORA_FOLDER = "/aozora";
    public static String DEFAULT_DATA_FOLDER = "/data";
    public static String DEFAULT_SAMPLE_FOLDER = "/sample";
    private ImageButton mFtpButton;
    private ImageButton mNewFolderButton;
    private ImageButton mDownloadButton;

    /**
     * Dismissed by batchHandler once the batch worker posts its result.
     */
    private ProgressDialog mBatchProgress;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        mContext = this;

        mNewFolderButton = (ImageButton)findViewById(R.id.newfolder_imagebutton);
        mNewFolderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDialog(1);
            }
        });

        mDownloadButton = (ImageButton)findViewById(R.id.download_imagebutton);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// The dialog gets the folder shown at click time, so the download is saved into
            	// that folder.
            	UrlDownloaderDlg dl = new UrlDownloaderDlg(mContext, currentDirectory.getAbsolutePath());
            	
            	dl.onSetDownloaderDlgFinishedListener( new DownloaderDlgListener() {
            		public void onDownloaderDlgFinished(boolean status, String mFileName) {
            			// Success refreshes the list and then navigates to the path the dialog
            			// reports; failure only refreshes the current listing.
            			if(true == status) {
            				FolderActivity.this.refreshList();
            				FolderActivity.this.browseTo(new File(mFileName));
            				Log.i("iBunko", "Download success (redraw folder??)");
            			}
            			else {
            				FolderActivity.this.refreshList();
            				Log.i("iBunko", "Download failed (redraw folder??)");
            			}
            		}
            	});
            	
                dl.show();
            }
        });
    }

    /**
     * Maps the font preference to a DownloadFont type: "0" gives ALL, "1" gives MINCHO, and any
     * other number gives GOTHIC. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException, and a null value throws NullPointerException at toString.
     */
    private static TYPE getCurrentFontType(Context ctx) {
    	Object val = PublisPreferenceManager.getInstance().getPreferenceValue(R.string.setting_key_font);
    	int index = Integer.parseInt(val.toString());
    	TYPE type;
    	switch(index) {
    	case 0:
    		type = TYPE.ALL;
    		break;
    	case 1:
    		type = TYPE.MINCHO;
    		break;
    	case 2:
    	default:
    		type = TYPE.GOTHIC;
    		break;
    	}
    	return type;
    }


    /**
     * Handles only the text, Aozora and EPUB modes; any other mode does nothing. If the font files
     * are present the reader starts at once; otherwise DownloadFont runs first and the reader
     * starts from its callback. Either way the browser then moves to the parent of the current
     * folder.
     */
    private void startViewerRawContentMode(final BookInfo.FileMode filemode, final String fullpath) {
    	Intent moji_intent;


    	if(filemode == BookInfo.FileMode.FILEMODE_MOJIMONO || filemode == BookInfo.FileMode.FILEMODE_AOZORA || filemode == BookInfo.FileMode.FILEMODE_EPUB) {
    		getCurrentFontType(mContext);
    		// The presence check and any download use TYPE.ALL for the given mode.
    		final DownloadFont dlfont = new DownloadFont(mContext, DownloadFont.TYPE.ALL,filemode);
    		String moji_contetnid = "";
			Log.d("PUBLIS", "currentDirectory.getName() " + currentDirectory.getName());
    		if(dlfont.exists()) {
    	    	moji_intent = new Intent();
    	    	moji_intent.setClass(this, com.selletor.ebook.reader.viewer.ibunko.ReaderActivity.class);
    	    	// For EPUB the ID is the file name without extension (/books/novel.epub gives
    	    	// "novel"); for the other modes it is the name of the folder being browsed (a text
    	    	// file in /books/tale gives "tale").
    	    	if (filemode == BookInfo.FileMode.FILEMODE_EPUB) {
    	    		// epub ファイルの場合、ファイル名（拡張子無）がコンテンツ ID になります。
    	    		moji_contetnid = FileUtils.extractFileNameNoExt(fullpath);
    	    	} else {
    	    		moji_contetnid = currentDirectory.getName();
    	    	}
    	    	moji_intent.putExtra("CONTENT_ID",moji_contetnid);
    	    	moji_intent.putExtra("RAW_FILE_FULLPATH", fullpath);
    	    	moji_intent.putExtra("IsStreaming", false);
    	    	String moji_folder_path = currentDirectory.getAbsolutePath(); 
    	    	moji_intent.putExtra("RAW_FOLDER_PATH", moji_folder_path);
    	    	startActivity(moji_intent);
				// Moves to the parent folder right after launching, so the list shows the folder
				// above the content when the user comes back.
				browseTo(currentDirectory.getParentFile());
    		}else {
    	    	moji_intent = new Intent();
    	    	moji_intent.setClass(this, com.selletor.ebook.reader.viewer.ibunko.ReaderActivity.class);
    	    	if (filemode == BookInfo.FileMode.FILEMODE_EPUB) {
    	    		// epub ファイルの場合、ファイル名（拡張子無）がコンテンツ ID になります。
    	    		moji_contetnid = FileUtils.extractFileNameNoExt(fullpath);
    	    	} else {
    	    		moji_contetnid = currentDirectory.getName();
    	    	}
    	    	moji_intent.putExtra("CONTENT_ID",moji_contetnid);
    	    	moji_intent.putExtra("RAW_FILE_FULLPATH", fullpath);
    	    	moji_intent.putExtra("IsStreaming", false);
    	    	String moji_folder_path = currentDirectory.getAbsolutePath();
    	    	moji_intent.putExtra("RAW_FOLDER_PATH", moji_folder_path);

	    		// moji_intent is final so this callback can start it later. OK starts the reader,
	    		// CANCELLED ends silently, and any other value shows dnfont_error.
	    		dlfont.start(new DownloadFont.OnDownloadListener() {
	    				@Override
	    				public void onResult(int result) {
	    					if (result == DownloadFont.OK) {
    	    	    			// フォントのダウンロード完了
	    						mContext.startActivity(moji_intent);
	    					} else if (result != DownloadFont.CANCELLED) {
	    						Toast.makeText(mContext, R.string.dnfont_error, Toast.LENGTH_SHORT).show();
	    					}
	    				}
	    			});
				// Runs as soon as the download has been started, without waiting for onResult.
				browseTo(currentDirectory.getParentFile());
    		}
    	}
    }

	/**
	 * Text and EPUB return through startViewerRawContentMode, and images return after showing the
	 * dialog; PDF, and a ZIP that checkZipFile accepts, set file_mode and fall through. When the
	 * folder being browsed is itself a ZIP path, an entry ending in the configured image suffix is
	 * opened by its archive path. Nothing launches while file_mode stays FILEMODE_UNKNOWN.
	 */
	@Override
	public void openFile(File aFile) {
        int file_type;
        BookInfo.FileMode file_mode = BookInfo.FileMode.FILEMODE_UNKNOWN;

		String file_name = aFile.getPath();
		Log.i("iBunko", "File Name: " + file_name + ", Direcotry: " + currentDirectory.getAbsolutePath());

		file_type = FileUtils.getSupportedExtension(file_name);

        // Codes come from FileUtils.getSupportedExtension. An image opens the image dialog.
        switch(file_type) {
        case FileUtils.EXT_TEXT:
        	Log.i("PUBLIS", ".txt file");
         	startViewerRawContentMode(BookInfo.FileMode.FILEMODE_MOJIMONO, file_name);//rawモードで文字ものファイルを直接開く
        	return;
        case FileUtils.EXT_IMAGE:
        	ImageDisplayDlg imageDlg = new ImageDisplayDlg(this, file_name);
        	imageDlg.show();
        	return;
        case FileUtils.EXT_PDF:
        	Log.i("PUBLIS", ".pdf file");
            file_mode = BookInfo.FileMode.FILEMODE_PDF;
            break;
        case FileUtils.EXT_ZIP:
        	// Without checkZipFile's approval file_mode stays unknown here.
        	if (FileUtils.checkZipFile(file_name)) {
        		Log.i("PUBLIS", ".zip file includes Images");
                file_mode = BookInfo.FileMode.FILEMODE_IMG;
        	}
        	break;
        case FileUtils.EXT_EPUB:
        	Log.i("PUBLIS", ".epub file");
         	startViewerRawContentMode(BookInfo.FileMode.FILEMODE_EPUB, file_name);
        	return;
        default:
			break;
        }

		// Current directory is ZIP or zipfile
		if (FileUtils.getSupportedExtension(currentDirectory.getAbsolutePath()) == FileUtils.EXT_ZIP){
			// Inside a zipfile, only entries with the image suffix are opened.
			if(file_name.endsWith(mContext.getResources().getString(R.string.filemanager_zipfile_image_string))){
				file_mode = BookInfo.FileMode.FILEMODE_IMG;
				String zipFilePath;

				// Group 1 is the archive path: for /comics/vol1.zip/001.jpg it is
				// /comics/vol1.zip. The .zip match ignores case, and the greedy first group
				// reaches the last ".zip/" in the path.
				Pattern pat = Pattern.compile("^(.+\\.[Zz][Ii][Pp])/(.+)$");
				Matcher mat = pat.matcher(file_name);
				if(mat.find()){
					zipFilePath = mat.group(1);
					// the reader opens the archive itself
					file_name = zipFilePath;
				}else{
					Log.e("PUBLIS","illegal state");
					zipFilePath = null;
				}
			}
		}

		// CONTENT_ID is the name without extension, so the archive /comics/vol1.zip launches with
		// ID "vol1". The buttons hidden inside the ZIP are shown again.
		if(file_mode != BookInfo.FileMode.FILEMODE_UNKNOWN){
	    	Intent intent = new Intent(getApplication(), ReaderActivity.class);
	    	intent.putExtra("CONTENT_ID", FileUtils.extractFileNameNoExt(file_name));
	    	intent.putExtra("RAW_FILE_FULLPATH", file_name);
	    	intent.putExtra("IsStreaming", false);
	    	startActivity(intent);
			setButtonVisibility(View.VISIBLE);
		}
	}

    /**
     * Walks only the files directly inside mBatchDirFile and logs each PDF, or ZIP that
     * checkZipFile accepts, as addable to shelfName; directories and files isUselessFile flags are
     * skipped. batchAdd must have set mBatchDirFile first, or the first log line throws
     * NullPointerException.
     */
    private int batchAddToShelf(String shelfName){
    	int count = 0;

    	Log.i("PUBLIS",String.format("batch add: name=%s shelfname=%s", mBatchDirFile.getPath(), shelfName));

    	mBatchShelfName = shelfName;
    	// listFiles returns null when the path is not a readable directory; the loop is then
    	// skipped and the initial count is returned.
    	File files[] = mBatchDirFile.listFiles();
    	if(files != null) {
    		for(File cur_file:files){
    			String file_name = mBatchDirFile + "/" + cur_file.getName();
    			BookInfo.FileMode file_mode = BookInfo.FileMode.FILEMODE_UNKNOWN;
    			if((FileUtils.isUselessFile(file_name)) || (cur_file.isDirectory())) {	// 対象外のファイル / ディレクトリをスキップ
    				Log.i("PUBLIS",String.format("skip not supported file [%s]", file_name));
    			} else {
    				// 本棚追加可能
    				int extension = FileUtils.getSupportedExtension(file_name);
    				if (extension == FileUtils.EXT_ZIP) {
    					if (FileUtils.checkZipFile(file_name)) {	// 本棚追加ファイル種別：画像ZIP
    						file_mode = BookInfo.FileMode.FILEMODE_IMG;
    					}
    				} else if (extension == FileUtils.EXT_PDF) {
    					file_mode = BookInfo.FileMode.FILEMODE_PDF;
    				}

    				if(file_mode != BookInfo.FileMode.FILEMODE_UNKNOWN) {
    					Log.i("PUBLIS",String.format("add file [%s]", file_name));
    				}
    			}
    		}
    	}
    	

    	return count;
    }

    /**
     * Only records the directory; the walk happens later in batchAddToShelf.
     */
    @Override
	public void batchAdd(File dirFile) {
		  String file_name = dirFile.getPath();

		  Log.i("PUBLIS", "Batch add: name="+
			  file_name+ ", direcotry="+currentDirectory.getAbsolutePath());

	       mBatchDirFile = dirFile;
	}

  	private File mBatchDirFile;
	private String mBatchShelfName;

	/**
	 * Runs batchAddToShelf with the stored shelf name and hands the count to batchHandler in a
	 * Bundle under "count".
	 */
	private final Runnable batchThread = new Runnable(){
    	public void run(){
	       int count = batchAddToShelf(mBatchShelfName);

	       Message msg = new Message();
	       Bundle bundle = new Bundle();
	       bundle.putInt("count",count);
	       msg.setData(bundle);

	       batchHandler.sendMessage(msg);
    	}
    };

    /**
     * Created with the activity, so it runs on that thread's Looper and dismisses the dialog there
     * rather than on the worker thread.
     */
    private final Handler batchHandler = new Handler(){
    	public void handleMessage(Message msg){
    	        mBatchProgress.dismiss();
    	}
    };

  	private void checkDefaultDirectories(String strDefaultDirectory){
  		File defaultDirectory = new File(strDefaultDirectory);
  		if(!defaultDirectory.exists()) {
  			defaultDirectory.mkdirs();
  		}
  	}


	/**
	 * Ensures the default root and its aozora, data and sample subfolders exist, then starts at
	 * the folder saved under resume_folder. The default root is used when nothing was saved, and
	 * "/" when the saved value is empty.
	 */
	@Override
	protected File getStartDirectory() {
        File browseto;
		String strDefaultDirectory = mSdCardPath + DEFAULT_FOLDER;
		String strDefaultAozoraDirectory = strDefaultDirectory + DEFAULT_AOZORA_FOLDER;
		String strDefaultDataDirectory = strDefaultDirectory + DEFAULT_DATA_FOLDER;
		String strDefaultSampleDirectory = strDefaultDirectory + DEFAULT_SAMPLE_FOLDER;
        String oldFolder;

        oldFolder = Config.getInstance().GString("resume_folder", strDefaultDirectory);	// 初回起動時、デフォルトのディレクトリパスを使う

        // デフォルトディレクトリの存在チェック
        checkDefaultDirectories(strDefaultDirectory);
        checkDefaultDirectories(strDefaultAozoraDirectory);
        checkDefaultDirectories(strDefaultDataDirectory);
        checkDefaultDirectories(strDefaultSampleDirectory);

        if(!TextUtils.isEmpty(oldFolder)) {
        	browseto = new File(oldFolder);
        } else {
        	browseto = new File("/");
        }

        return browseto;
	}

	/**
	 * Applies only when some view in the window has focus; otherwise the call changes nothing.
	 */
	private void setButtonVisibility(final int visibility) {
		if (getCurrentFocus() != null) {
			mDownloadButton.setVisibility(visibility);
			mNewFolderButton.setVisibility(visibility);
		}
	}

	@Override
	public void browseTo(final File aDirectory){

		// A zip path: inside an archive the download and new-folder buttons are hidden.
		if (FileUtils.getSupportedExtension(aDirectory.getAbsolutePath()) == FileUtils.EXT_ZIP) {
			setButtonVisibility(View.GONE);
		} else {
			setButtonVisibility(View.VISIBLE);
		}

		super.browseTo(aDirectory);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save the last folder path
		Config config = Config.getInstance();
		// Saved on every stop so getStartDirectory resumes here on the next launch.
		config.PString("resume_folder", currentDirectory.getAbsolutePath());
	}

	@Override
	public void onTabSwitched() {}	// do nothing

	@Override
	public void onSplashViewStateChanged(boolean dispFlg) {}	// do nothing

	@Override
	public boolean onStayStartUp(MainActivity.OnStartUpNotifyInterface notifyInterface) {
		return false;
	}

	@Override
	public boolean checkBackKeyNeed() {
		return false;
	}


}
