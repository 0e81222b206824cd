package org.openintents.intents;

/**
 * <p>
 * Intent definitions that can be for an Intent including a
 * pick title and button labels.
 * 
 */
public final class FileManagerIntents {

	// ================================================
	// Actions
	// ================================================

	/**
	 * <p>
	 * Action for an activity to pick a file.
	 * </p>
	 */
	public static final String ACTION_PICK_FILE =
			"org.openintents.action.PICK_FILE";

	/**
	 * <p>
	 * Action for an activity to pick a directory.
	 * </p>
	 */
	public static final String ACTION_PICK_DIRECTORY =
			"org.openintents.action.PICK_DIRECTORY";

	// ================================================
	// Extras
	// ================================================

	/**
	 * <p>
	 * Boolean extra that is true if only the file system on the private sd card
	 * can be accessed. Typically set to true if the calling intent wants to
	 * modify the file, so needs write access.
	 * </p>
	 */
	public static final String EXTRA_WRITEABLE_ONLY =
			"org.openintents.extra.WRITEABLE_ONLY";

	/**
	 * <p>
	 * <code>String</code>
	 * </p>
	 * 
	 * <p>
	 * A text extra with the label the Back button should be.
	 * </p>
	 */
	public static final String EXTRA_BUTTON_TEXT =
			"org.openintents.extra.BUTTON_TEXT";

	/**
	 * <p>
	 * <code>String</code>
	 * </p>
	 * 
	 * <p>
	 * A text extra with a title the File Manager should display
	 * </p>
	 */
	public static final String EXTRA_TITLE =
			"org.openintents.extra.TITLE";
}
