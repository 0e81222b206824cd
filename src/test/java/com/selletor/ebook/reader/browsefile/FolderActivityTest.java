/*
 * Builds a small tree in the emulated external storage, a books folder with an empty PDF and a zip
 * holding two images and a text file, and drives the file browser activity over it: folders and
 * the zip are listed, a folder is made, files are downloaded from URLs and files are handed to the
 * reader. The browser scans on its own thread, so setup registers an observer on the list adapter
 * that sets the listed flag, and awaitListing runs the looper until that flag is set and then
 * clears it for the next wait. open finds an entry by its text and clicks it, waiting for a new
 * listing only when the entry is a folder. texts renders the listing as text and info pairs, used
 * both in assertions and in failure messages.
 */
package com.selletor.ebook.reader.browsefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.viewer.ibunko.DownloadFont;
import com.selletor.ebook.reader.viewer.ibunko.ReaderActivity;
import com.talbeza.android.nfbookreader.StaticConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.filemanager.IconifiedText;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The file browser: folders and zip files, a new folder, books handed to the reader. */
@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {
    private File root;
    private FolderActivity activity;
    private ListView list;

    @Before
    public void start() throws Exception {
        root = Environment.getExternalStorageDirectory();
        new File(root, "books").mkdirs();
        new FileOutputStream(new File(root, "books/a.pdf")).close();
        // The zip is closed before the browser runs, so it is complete when listed.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "pics.zip")))) {
            for (String name : new String[] {"p1.jpg", "p2.jpg", "readme.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                // One byte per entry gives each a size, which the zip listing shows for the text
                // file.
                zip.write(1);
                zip.closeEntry();
            }
        }
        activity = Robolectric.buildActivity(FolderActivity.class).setup().get();
        list = activity.getListView();
        // Registered before the first browse, so the first listing sets the flag.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                listed = true;
            }
        });
        activity.browseTo(root);
        awaitListing();
    }

    /**
     * Set by the adapter observer and cleared by awaitListing after each wait.
     */
    private volatile boolean listed;

    /** The scan runs on its own thread and hands its listing to the main looper. */
    private void awaitListing() throws InterruptedException {
        // Up to 200 rounds of a 10 ms sleep and a looper run, about 2 s, before failing with "no
        // listing".
        for (int i = 0; i < 200 && !listed; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no listing", listed);
        listed = false;
    }

    /**
     * Only a folder click leads to a new listing to wait for; a file click starts an activity or
     * shows a dialog instead.
     */
    private void open(String name, boolean folder) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((IconifiedText) list.getAdapter().getItem(i)).getText())) {
                shadowOf(list).performItemClick(i);
                if (folder) {
                    awaitListing();
                }
                return;
            }
        }
        throw new AssertionError(name + " not listed in " + texts());
    }

    private String texts() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            IconifiedText t = (IconifiedText) list.getAdapter().getItem(i);
            s.append(t.getText()).append('|').append(t.getInfo()).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Depth-first search for the first EditText in a view tree; returns null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void browsesFoldersAndZipFiles() throws Exception {
        open("books", true);
        // The listing starts with the parent entry and then the PDF, both with empty info.
        assertTrue(texts(), texts().startsWith("..| a.pdf|"));
        open("..", true);
        open("pics.zip", true);
        // Inside the zip the two jpg entries are shown as one Images entry whose info starts with
        // 2, and the text file is shown with its size of 1 byte.
        assertEquals("..| Images|2 \u679a readme.txt|1 B", texts());
    }

    @Test
    public void newFolderDialogMakesTheFolder() {
        activity.findViewById(R.id.newfolder_imagebutton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("New");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(root, "New").isDirectory());
    }

    /**
     * Opens the URL dialog, types the URL and starts the download, then waits up to 500 rounds of
     * 10 ms while the dialog shows; the file expected is named after the URL's last path segment,
     * such as sample_text.txt in the storage root.
     */
    private File download(String url) throws InterruptedException {
        activity.findViewById(R.id.download_imagebutton).performClick();
        UrlDownloaderDlg dialog = (UrlDownloaderDlg) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url_dl_address)).setText(url);
        dialog.findViewById(R.id.url_dl_btn).performClick();
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return new File(root, url.substring(url.lastIndexOf('/') + 1));
    }

    @Test
    public void downloadFromUrlIntoTheFolder() throws Exception {
        // A missing file has length 0, so a positive length shows the file was written with
        // content.
        assertTrue(download("http://store.example/files/sample_text.txt").length() > 0);
    }

    @Test
    public void downloadFromHttpsUrlIntoTheFolder() throws Exception {
        assertTrue(download("https://store.example/files/sample_book.epub").length() > 0);
    }

    @Test
    public void textOpensInTheReaderAfterOneFontDownload() throws Exception {
        // the font dialog's flag is static: one that an earlier test left showing keeps it set
        ReflectionHelpers.setStaticField(DownloadFont.class, "mIsShowing", false);
        // With both fonts deleted, opening a text file asks for the font download.
        new File(StaticConfig.DALVOZO_FONT_PATH_MINCHO).delete();
        new File(StaticConfig.DALVOZO_FONT_PATH_GOTHIC).delete();
        try (FileOutputStream o = new FileOutputStream(new File(root, "books/novel.txt"))) {
            // A line of non-ASCII text written as UTF-8.
            o.write("\u543e\u8f29\u306f\u732b\u3067\u3042\u308b\u3002\n".getBytes("UTF-8"));
        }
        open("books", true);
        open("novel.txt", false);
        awaitListing();
        // the store replacement serves the font archive; Install fetches and unpacks it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent started = null;
        // Up to 1000 rounds of 10 ms for the font download to finish and the reader to start.
        for (int i = 0; i < 1000 && started == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new File(root, "books/novel.txt").getPath(), started.getStringExtra("RAW_FILE_FULLPATH"));
        // Each font file has its full expected length, so the archive was fetched and unpacked.
        assertEquals(DownloadFont.LENGTH_MINCHO_AOZORA, new File(StaticConfig.DALVOZO_FONT_PATH_MINCHO).length());
        assertEquals(DownloadFont.LENGTH_GOTHIC_AOZORA, new File(StaticConfig.DALVOZO_FONT_PATH_GOTHIC).length());

        // the second time the reader starts at once
        open("books", true);
        // The dialog count before the second open; an unchanged count afterwards shows that no
        // font dialog was shown again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        open("novel.txt", false);
        assertEquals(ReaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pdfAndZippedImagesOpenInTheReader() throws Exception {
        open("books", true);
        open("a.pdf", false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new File(root, "books/a.pdf").getPath(), started.getStringExtra("RAW_FILE_FULLPATH"));

        open("..", true);
        open("pics.zip", true);
        // The grouped images entry is labelled with a string resource; opening it hands the zip
        // file's own path to the reader.
        open(activity.getString(R.string.filemanager_zipfile_image_string), false);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new File(root, "pics.zip").getPath(), started.getStringExtra("RAW_FILE_FULLPATH"));
    }
}
