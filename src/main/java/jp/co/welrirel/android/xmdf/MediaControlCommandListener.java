package jp.co.welrirel.android.xmdf;

/**
 * メディア再生要求通知. Called by the native core for the movies, sounds and BGM of a book.
 */
public interface MediaControlCommandListener {
	public int playMovie(String pFileName, long pLength, int pControlCommand,
		MovieControlCommandInfo pMovieControlCommandInfo);

	public int playSound(String pFileName, long pLength, int pControlCommand,
		SoundControlCommandInfo pSoundControlCommandInfo);

	public int stop(String pFileName, int pControlCommand,
		SoundControlCommandInfo pSoundControlCommandInfo);
}
