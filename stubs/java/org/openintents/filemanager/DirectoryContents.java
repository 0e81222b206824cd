/*
 * Stand-in for OI File Manager's DirectoryContents (outside code that no registry serves),
 * written from its callers in this project: what DirectoryScanner found in one folder.
 */
package org.openintents.filemanager;

import java.util.List;

public class DirectoryContents {
	public List<IconifiedText> listDir;
	public List<IconifiedText> listFile;
	public List<IconifiedText> listSdCard;
}
