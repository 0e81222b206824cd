package org.openintents.filemanager.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipInputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileUtils {
	private static final int BUFFER_SIZE = 2048;

	/**
	 * constants regarding to the file extensions.
	 */
	public static final int EXT_NONE = 0;
	public static final int EXT_TEXT = 1;
	public static final int EXT_IMAGE = 2;
	public static final int EXT_PDF = 3;
	public static final int EXT_ZIP = 4;
	public static final int EXT_PUBLIS_MG = 5;
	public static final int EXT_HTML = 6;
	public static final int EXT_EPUB = 7;
	/**
	 * Determine the file extension of a file.
	 * 
	 * @param path
	 *            the path. Can be null.
	 * @return the extension including the dot, an empty string if there is
	 *         none, or null if no path has been supplied */
	public static String getExtension(String path) {
		String extension = null;

		if (path != null) {
			/* Note that file names beginning with a dot are regular files,
			 * not hidden files, so not treat them as having no extension.
			 * We consider the extension to be the whole file name including
			 * the dot, so it would be ".gitignore" in this case. */
			int lastDotPosition = path.lastIndexOf(".");
			if (lastDotPosition > path.lastIndexOf("/")) {
				extension = path.substring(lastDotPosition);
			} else {
				extension = "";
			}
		}

		return extension;
	}

	/**
	 * Convert a File into a Uri.
	 * 
	 * @param file
	 *            a file. Can be null.
	 * @return a Uri, or null if no file has been supplied
	 */
	public static Uri getUri(File file) {
		Uri result = null;
		if (file != null) {
			result = Uri.fromFile(file);
		}

		return result;
	}

	/**
	 * Convert a Uri into a File.
	 * 
	 * @param uri
	 *            the uri. Can be null.
	 * @return a File, or null if no file has been supplied
	 */
	public static File getFile(Uri uri) {
		File result = null;
		if (uri != null) {
			String filepath = uri.getPath();
			if (filepath != null) {
				result = new File(filepath);
			}
		}

		return result;
	}

	/**
	 * Given a file, it determines if it is a file or a directory and returns the path without
	 * the filename.
	 * @param file the file. Can be null.
	 * @return a File, or null if no file has been supplied
	 */
	public static File getPathWithoutFilename(File file) {
		if (file != null) {
			if (file.isDirectory()) {
				// no file to be split off. Return everything
			} else {
				String filename = file.getName();
				String filepath = file.getAbsolutePath();
				
				// Construct path without file name.
				String pathwithoutname = filepath.substring(0, 
						filepath.length() - filename.length());
				if (pathwithoutname.endsWith("/")) {
					pathwithoutname = pathwithoutname.substring(0, pathwithoutname.length() - 1);
				}
				file = new File(pathwithoutname);
			}
		}
		return file;
	}

	/**
	 * @param fullPath
	 *            the path of the file. Can be null
	 * @return The file name without its directory, or null if no path has been supplied.
	 */
	public static String extractFileName(String fullPath) {
		// Ensure that the compared path is no null
		if (fullPath == null) {
			return null;
		}
		
		// Backslashes count as separators, so "dir\f.txt" gives "f.txt".
		String newPath = fullPath.replace('\\', '/');
		int begin = newPath.lastIndexOf("/");
		if (begin == -1) {
			begin = 0;
		} else {
			begin = begin + 1;
		}
		String fileName = newPath.substring(begin, newPath.length());
		return fileName;
	}
	
	public static String extractFileNameNoExt(String fullPath) {
		// Ensure that the compared path is no null
		if (fullPath == null) {
			return null;
		}
		
		String newPath = fullPath.replace('\\', '/');
		int begin = newPath.lastIndexOf("/");
		if (begin == -1) {
			begin = 0;
		} else {
			begin = begin + 1;
		}
		// Cuts at the last dot, e.g. "/a/b.c" gives "b".
		int end = newPath.lastIndexOf(".");
		if (end < begin) {
			end = newPath.length();
		}
		String fileName = newPath.substring(begin, end);
		return fileName;
	}
	public static String extractPath(String fullPath) {
		// Ensure that the compared path is no null
		if (fullPath == null) {
			return null;
		}
		
		String newPath = fullPath.replace('\\', '/');
		int start = 0;
		int end = newPath.lastIndexOf("/");
		// With no slash, or only a leading one, the whole path is returned. For example, "/sdcard"
		// stays "/sdcard", while "/sdcard/a.txt" gives "/sdcard".
		if (end <= 0) {
			end = newPath.length();
		}
		String path = newPath.substring(start, end);
		return path;
	}
	
	public static String extractFileExt(String fullPath) {
		// Ensure that the compared path is no null
		if (fullPath == null) {
			return null;
		}
		
		String ext = null;
		String newPath = fullPath.replace('\\', '/');
		// Unlike getExtension, the result excludes the dot, e.g. "a.tar.gz" gives "gz". No dot
		// gives null.
		int begin = newPath.lastIndexOf(".");
		if (begin != -1 && begin > newPath.lastIndexOf("/")) {
			begin = begin + 1;
			int end = newPath.length();
			ext = newPath.substring(begin, end);
		}
		return ext;
	}
	
	/**
	 * @param curdir The complete path to the current directory. Can not be null
	 * @param file   The name of the selected file. Can not be null.
	 * @return a File that points to the selected file in the current directory
	 */
	public static File getFile(String curdir, String file) {
		String separator = "/";
		// Avoids a doubled slash, e.g. "/sdcard/" plus "a" gives "/sdcard/a".
		if (curdir.endsWith("/")) {
			separator = "";
		}
		File clickedFile = new File(curdir + separator + file);
		return clickedFile;
	}
	
	/**
	 * @param curdir The current directory. Can not be null
	 * @param file   The name of the selected file. Can not be null.
	 * @return a File that points to the selected file in the current directory
	 */
	public static File getFile(File curdir, String file) {
		return getFile(curdir.getAbsolutePath(), file);
	}
	
	/**
	 * Matching is by suffix and ignores case, e.g. "A.JPG" gives EXT_IMAGE. An unlisted suffix
	 * gives EXT_NONE. filename must not be null.
	 */
	public static int getSupportedExtension(String filename) {
		int ret = EXT_TEXT;
		String lower_name = filename.toLowerCase();
		
		if (lower_name.endsWith(".jpg") || lower_name.endsWith(".jpeg")
				|| lower_name.endsWith(".png")) {
			ret = EXT_IMAGE;
		} else if (lower_name.endsWith(".zip")) {
			ret = EXT_ZIP;
		} else if (lower_name.endsWith(".pdf")) {
			ret = EXT_PDF;
		} else if (lower_name.endsWith(".txt")) {
			ret = EXT_TEXT;
		} else if (lower_name.endsWith(".json")) {
			ret = EXT_PUBLIS_MG;
		} else if (lower_name.endsWith(".epub")) {
			ret = EXT_EPUB;
		} else if (lower_name.endsWith(".html") || lower_name.endsWith(".htm")
				|| lower_name.endsWith(".xhtml")) {
			ret = EXT_HTML;
		} else {
			ret = EXT_NONE;
		}
		
		return ret;
	}
	
	public static boolean isUselessFile(String filename) {
		
		int slash_pos = filename.lastIndexOf('/');
		String name;
		if (slash_pos < 0) {
			name = filename;
		} else {
			name = filename.substring(slash_pos + 1);
		}
		
		return name.startsWith(".") 
				|| name.indexOf("__MACOSX") >= 0
				|| name.equals("LOST.DIR");
	}

	/**
	 * Check whether zip contains at least one image and also text file doesn't exist.
	 * @param filePath path of the zip file
	 * @return true if the zip holds at least one image and no text file
	 */
	public static boolean checkZipFile(String filePath) {
		
		// check zip file contain "text" file or not. return false if contain 
		// check zip file contain "image" file or not. return false if not contain image file.
		
		if (FileUtils.getSupportedExtension(filePath) != EXT_ZIP) {
			return false;
		}
		int countImage = 0;
		ZipFile zip = null;
		try {
			// Entry names are decoded as Shift_JIS so that archives using that charset list
			// correctly. An IOException while opening or scanning ends the scan and keeps the
			// images counted so far.
			zip = new ZipFile(filePath, "shift_jis");
			Enumeration<ZipEntry> enumeration = zip.getEntries();
			while (enumeration.hasMoreElements()) {
				ZipEntry entry = enumeration.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				String filename = entry.getName();
				
				// Dot-names, __MACOSX entries and LOST.DIR are skipped, so they neither count as
				// images nor rule the archive out as text.
				if (isUselessFile(filename)) {
					continue;
				}
				
				int fileExt = FileUtils.getSupportedExtension(filename);
				if (fileExt == EXT_IMAGE) {
					// found image file type.
					++countImage;
				} else if (fileExt == EXT_TEXT) {
					// found text file type.
					return false;
				}
				else {
					// other file types are ignored
					continue;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ZipFile.closeQuietly(zip);
		}
		// An archive with no entries, or only unrecognised ones, gives false.
		return countImage > 0;
	}
	
	/**
	 * @param filePath path of the zip file
	 * @return Returns the number of image and text files in the ZIP file
	 */
	public static int countTextAndImageInZip(String filePath) {
		int countFiles = 0;
		ZipFile zip = null;
		try {
			// Uses the same filters as checkZipFile, but does not check that filePath ends in
			// .zip. On IOException it returns the count reached so far.
			zip = new ZipFile(filePath, "shift_jis");
			Enumeration<ZipEntry> enumeration = zip.getEntries();
			while (enumeration.hasMoreElements()) {
				ZipEntry entry = enumeration.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				String filename = entry.getName();
				
				if (isUselessFile(filename)) {
					continue;
				}
				
				int fileExt = FileUtils.getSupportedExtension(filename);
				if (fileExt == EXT_IMAGE || fileExt == EXT_TEXT) {
					// found image or text file type.
					++countFiles;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ZipFile.closeQuietly(zip);
		}
		return countFiles;
	}

	/**
	 * Write the current entry of a zip stream into a file.
	 *
	 * @param   zis
	 *          input stream on which we've opened the zip file to be processed
	 * @param   targetFile
	 *          the File (not a directory) to write
	 * @return  the modified File object (as passed in)
	 * @throws  IOException
	 */    
	public static File unzipEntry(ZipInputStream zis, File targetFile)
	            throws IOException, FileNotFoundException{

		FileOutputStream fos = null;
		
		try {
	        fos = new FileOutputStream(targetFile);
	
	        byte[] buffer = new byte[BUFFER_SIZE];
	        int len;
	
	        // Reads only up to the end of the current entry, where read() returns -1. The caller
	        // must have called getNextEntry() first and may call it again afterwards.
	        while ((len = zis.read(buffer)) != -1 ) {
	            fos.write(buffer, 0, len);
	        }
	
	      
		} finally {
			// fos is null if opening the target threw. zis is never closed here, because the
			// caller owns it.
			if (fos != null) {
				fos.close();
			}
			
		}
		
	    return targetFile;
	}

	public static String sdCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
