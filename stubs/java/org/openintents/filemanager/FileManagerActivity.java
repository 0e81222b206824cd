/*
 * Stand-in for OI File Manager's FileManagerActivity (outside code that no registry serves),
 * written from its callers in this project (CustomFileManagerActivity, FolderActivity,
 * DirectoryScanner, IconifiedTextView): a list of the folders and files of one folder, or of the
 * entries of one zip file, filled by DirectoryScanner. A tap opens a folder or zip, or hands a
 * file to openFile; a long tap on a folder hands it to batchAdd; showDialog(1) makes a new folder.
 */
package org.openintents.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selletor.ebook.reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.openintents.filemanager.util.FileUtils;
import org.openintents.filemanager.util.MimeTypes;

public class FileManagerActivity extends ListActivity {
	private static final String PARENT_ENTRY = "..";
	private static final int DIALOG_NEW_FOLDER = 1;

	protected File currentDirectory = new File("");
	protected String mSdCardPath = "";

	private final MimeTypes mMimeTypes = new MimeTypes();
	private final List<IconifiedText> mEntries = new ArrayList<IconifiedText>();
	private final IconifiedTextListAdapter mAdapter = new IconifiedTextListAdapter();
	private DirectoryScanner mDirectoryScanner;
	private TextView mPathText;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 500:
				showDirectoryContents((DirectoryContents) msg.obj);
				break;
			case 601:
				// the folder is one book: its main.txt is opened instead of listing the folder
				openFile(new File(currentDirectory, "main.txt"));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.filemanager);
		mPathText = (TextView) findViewById(R.id.path);
		setListAdapter(mAdapter);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				IconifiedText item = mEntries.get(position);
				if (!item.isDirectory() || PARENT_ENTRY.equals(item.getText())) {
					return false;
				}
				batchAdd(new File(currentDirectory, item.getText()));
				return true;
			}
		});
		mSdCardPath = FileUtils.sdCardPath();
		browseTo(getStartDirectory());
	}

	@Override
	protected void onDestroy() {
		if (mDirectoryScanner != null) {
			mDirectoryScanner.cancel = true;
		}
		super.onDestroy();
	}

	protected File getStartDirectory() {
		return new File(mSdCardPath);
	}

	/** A folder or a zip file is listed; anything else is opened. */
	public void browseTo(File aDirectory) {
		boolean isZip = FileUtils.getSupportedExtension(aDirectory.getAbsolutePath()) == FileUtils.EXT_ZIP;
		if (aDirectory.isDirectory() || (isZip && aDirectory.isFile())) {
			currentDirectory = aDirectory;
			refreshList();
		} else {
			openFile(aDirectory);
		}
	}

	public void openFile(File aFile) {
	}

	public void batchAdd(File aDirectory) {
	}

	/** Scans currentDirectory again; the list is replaced when the scan is done. */
	public void refreshList() {
		if (mDirectoryScanner != null) {
			mDirectoryScanner.cancel = true;
		}
		if (mPathText != null) {
			mPathText.setText(currentDirectory.getAbsolutePath());
		}
		mDirectoryScanner = new DirectoryScanner(currentDirectory, this, mHandler, mMimeTypes,
				mSdCardPath, false, false);
		mDirectoryScanner.start();
	}

	private void showDirectoryContents(DirectoryContents contents) {
		mEntries.clear();
		File parent = currentDirectory.getParentFile();
		if (parent != null) {
			mEntries.add(new IconifiedText(PARENT_ENTRY, "",
					getResources().getDrawable(R.drawable.ic_launcher_folder), true));
		}
		mEntries.addAll(contents.listSdCard);
		mEntries.addAll(contents.listDir);
		mEntries.addAll(contents.listFile);
		mAdapter.notifyDataSetChanged();
		getListView().setSelection(0);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		IconifiedText item = mEntries.get(position);
		if (PARENT_ENTRY.equals(item.getText())) {
			browseTo(currentDirectory.getParentFile());
		} else {
			browseTo(new File(currentDirectory, item.getText()));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != DIALOG_NEW_FOLDER) {
			return super.onCreateDialog(id);
		}
		final EditText name = new EditText(this);
		name.setSingleLine(true);
		name.setHint(R.string.filemanager_folder_name);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.filemanager_new_folder)
				.setView(name)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String folder = name.getText().toString().trim();
						if (folder.length() > 0 && new File(currentDirectory, folder).mkdir()) {
							refreshList();
						}
						name.setText("");
					}
				})
				.setNegativeButton(R.string.reader_cancel, null)
				.create();
	}

	private class IconifiedTextListAdapter extends BaseAdapter {
		public int getCount() {
			return mEntries.size();
		}

		public Object getItem(int position) {
			return mEntries.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			IconifiedText item = mEntries.get(position);
			IconifiedTextView view = (convertView instanceof IconifiedTextView)
					? (IconifiedTextView) convertView
					: new IconifiedTextView(FileManagerActivity.this, item);
			view.setText(item.getText());
			view.setInfo(item.getInfo());
			view.setIcon(item.getIcon());
			view.SetRightArrow(item.isDirectory());
			view.setCellBackground(false, position % 2 == 0);
			return view;
		}
	}
}
