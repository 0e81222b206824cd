package jp.co.welrirel.android.xmdf;

/**
 * A reading position plus caller-supplied strings. Numeric fields are range checked by the checked
 * constructor and by the setters. String fields are stored as given, and null is accepted.
 */
public class BookMark {

	//Maximum value constants
	public static final int MAX_WORD_ID = 65535;
	public static final int MAX_BLOCK_NO = 65535;
	/**
	 * This bound also limits flowID, charID and flowIndex, which are 4-byte unsigned values held
	 * in long.
	 */
	public static final long MAX_OFFSET = 4294967295L;
	/**
	 * Lower bound for secClippingOffset only; every other numeric field starts at 0.
	 */
	public static final int SEC_CLIPPING_OFFSET_MIN = -1;

	/*4-byte unsigned values are held in long because they do not fit in a Java int.*/
	private long flowID = 0;
	private long charID = 0;
	/**
	 * The no-argument constructor leaves wordID, blockNo and offset at their maximum and
	 * secClippingOffset at -1. The checked setters accept all of these values.
	 */
	private int wordID = MAX_WORD_ID;
	private int blockNo = MAX_BLOCK_NO;
	private long offset = MAX_OFFSET;
	private String sioriString = null;
	private short secDirStartPos = 0;
	private short secClippingOffset = SEC_CLIPPING_OFFSET_MIN;
	private String topString = null;
	private String wordString = null;
	private String contentsName = null;
	private String contentsPassword = null;
	private long flowIndex = 0;
	private String paramString = null;

	public BookMark(){}

	/**
	 * Generates a bookmark object and sets the values for all member variables.
	 *
	 * @param flowID				Flow ID.
	 * @param charID				Character ID.
	 * @param wordID				WordID / Page number.
	 * @param blockNo				Block number.
	 * @param offset				Offset.
	 * @param sioriString			Bookmark Character String.
	 * @param secDirStartPos		Sec starting position.
	 * @param secClippingOffset		Sec Clipping Offset Amount.
	 * @param topString				First line display.
	 * @param wordString			Body selected word.
	 * @param contentsName			Content Name.
	 * @param contentsPassword		Content password.
	 * @param flowIndex				Paragraph Index.
	 * @param paramString			Extended information.
	 */

	public BookMark(long flowID, long charID, int wordID, int blockNo,
				long offset, String sioriString, short secDirStartPos, short secClippingOffset,
				String topString, String wordString, String contentsName, String contentsPassword, long flowIndex, String paramString) throws IllegalArgumentException{

		// All checks run before any assignment, so a rejected argument means no object is
		// produced. The catch only rethrows the same exception.
		try{
		    //Call an instance of the ArgumentCheck object
		    ArgumentCheck	arg = ArgumentCheck.getInstance();

			arg.check( 0L, MAX_OFFSET, flowID );
			arg.check( 0L, MAX_OFFSET, charID );
			arg.check( 0, MAX_WORD_ID, wordID );
			arg.check( 0, MAX_BLOCK_NO, blockNo );
			arg.check( 0L, MAX_OFFSET, offset );
			// secDirStartPos is a short, so no value above 32767 can arrive. The range that takes
			// effect is 0 to 32767, and negatives throw.
			arg.check( 0, ArgumentCheck.UNSIGNED_SHORT_MAX, secDirStartPos );
			// As a short, the range that takes effect is -1 to 32767. A value of -2 throws.
			arg.check( SEC_CLIPPING_OFFSET_MIN, ArgumentCheck.UNSIGNED_SHORT_MAX, secClippingOffset );
			arg.check( 0L, MAX_OFFSET, flowIndex );

			//Parameter Setting
			this.flowID = flowID;
			this.charID = charID;
			this.wordID = wordID;
			this.blockNo = blockNo;
			this.offset = offset;
			// Strings, including the password, are not checked and are returned unchanged by their
			// getters.
			this.sioriString = sioriString;
		    this.secDirStartPos = secDirStartPos;
		    this.secClippingOffset = secClippingOffset;
			this.topString = topString;
			this.wordString = wordString;
			this.contentsName = contentsName;
			this.contentsPassword = contentsPassword;
			this.flowIndex = flowIndex;
	    	this.paramString = paramString;
	    	}catch( IllegalArgumentException e){
				throw e;
	    }
	}

	/**
	 * Returns the flow ID of the bookmark object.
	 *
	 * @return			Flow ID.
	 */

	public long getFlowID(){
	    return flowID;
	}

	/**
	 * Returns the character ID of the bookmark object.
	 *
	 * @return			Character ID.
	 */

	public long getCharID(){
		return charID;
	}

	/**
	 * Returns the WordID of the bookmark object.
	 *
	 * @return			WordID / Page number.
	 */

	public int getWordID(){
		return wordID;
	}

	/**
	 * Returns the block number of the bookmark object.
	 *
	 * @return			Block number.
	 */

	public int getBlockNo(){
		return blockNo;
	}
	/**
	 * Returns the offset of the bookmark object.
	 *
	 * @return			Offset.
	 */

	public long getOffset(){
		return offset;
	}

	/**
	 * Returns the bookmark character string of the bookmark object.
	 *
	 * @return			Bookmark character string.
	 */

	public String getSioriString(){
		return sioriString;
	}

	/**
	 * Returns the SecDirStartPos of the bookmark object.
	 *
	 * @return			Sec starting position.
	 */

	public short getSecDirStartPos(){
	    return secDirStartPos;
	}

	/**
	 * Returns the secClippingOffset of the bookmark object.
	 *
	 * @return			Sec clipping offset amount.
	 */

	public short getSecClippingOffset(){
	    return secClippingOffset;
	}

	/**
	 * Returns the first line display state of the bookmark object.
	 *
	 * @return			First line display state.
	 */

	public String getTopString(){
		return topString;
	}

	/**
	 * Returns a body-selected word of the bookmark object.
	 *
	 * @return			Body-selected word.
	 */

	public String getWordString(){
		return wordString;
	}

	/**
	 * The function returns the content Name of the bookmark object.
	 *
	 * @return			Content name.
	 */

	public String getContentsName(){
		return contentsName;
	}

	/**
	 * The function returns a password for the content of the bookmark object.
	 *
	 * @return			Contents password.
	 */

	public String getContentsPassword(){
		return contentsPassword;
	}

	/**
	 * The function returns the paragraph index of the bookmark object.
	 *
	 * @return			Paragraph index.
	 */

	public long getFlowIndex(){
	    return flowIndex;
	}

	/**
	 * The function returns the extended information of the bookmark object.
	 *
	 * @return			Extended information.
	 */

	public String getParamString(){
		return paramString;
	}

	/**
	 * The function sets the flow ID of the bookmark object.
	 *
	 * @param flowID		Flow ID.
	 * @throws IllegalArgumentException		Throws IllegalArgumentException if an illegal value is set.
	 */

	public void setFlowID( long flowID ) throws IllegalArgumentException{
		try{
			ArgumentCheck arg = ArgumentCheck.getInstance();
			// The check runs before the assignment, so a rejected value leaves the previous flowID
			// in place. The same holds for every checked setter below.
			arg.check( 0L, MAX_OFFSET, flowID );
			this.flowID = flowID;
	    }catch( IllegalArgumentException e ){
			throw e;
		}
	}

	/**
	 * The function sets the character ID of the bookmark object.
	 *
	 * @param charID		Character ID.
	 * @throws IllegalArgumentException		Throws IllegalArgumentException if an illegal value is set.
	 */

	public void setCharID( long charID ) throws IllegalArgumentException{
		try{
		    ArgumentCheck arg = ArgumentCheck.getInstance();
			arg.check( 0L, MAX_OFFSET, charID );
		    this.charID = charID;
	    }catch( IllegalArgumentException e ){
			throw e;
		}
	}

	/**
	 * Sets the WordID of the bookmark object.
	 *
	 * @param wordID		WordID / Page number.
	 * @throws IllegalArgumentException		Throws IllegalArgumentException if an illegal value is set.
	 */

	public void setWordID( int wordID ) throws IllegalArgumentException{
		try{
		    // Accepts 0 to 65535 inclusive. Both -1 and 65536 throw.
		    ArgumentCheck.getInstance().check( 0, MAX_WORD_ID, wordID );
			this.wordID = wordID;
	    }catch( IllegalArgumentException e ){
			throw e;
		}
	}

	/**
	 * The function sets the block number of the bookmark object.
	 *
	 * @param blockNo		Block number.
	 * @throws IllegalArgumentException		Throws IllegalArgumentException if an illegal value is set.
	 */

	public void setBlockNo( int blockNo ) throws IllegalArgumentException{
		try{
	    	ArgumentCheck.getInstance().check( 0, MAX_BLOCK_NO, blockNo );
			this.blockNo = blockNo;
	    }catch( IllegalArgumentException e ){
	    	throw e;
		}
	}

	/**
	 * The function sets the offset of the bookmark object.
	 *
	 * @param offset		Offset.
	 * @throws IllegalArgumentException		Throws IllegalArgumentException if an illegal value is set.
	 */

	public void setOffset( long offset ) throws IllegalArgumentException{
		try{
			ArgumentCheck arg = ArgumentCheck.getInstance();
	    	arg.check( 0L, MAX_OFFSET, offset );
			this.offset = offset;
	    }catch( IllegalArgumentException e ){
	    	throw e;
		}
	}

	/**
	 * The function sets the bookmark character string of the bookmark object.
	 *
	 * @param sioriString		Bookmark character string.
	 */

	public void setSioriString( String sioriString ){
		this.sioriString = sioriString;
	}

	/**
	 * The function sets the secDirStartPos of the bookmark object.
	 *
	 * @param secDirStartPos		Sec start position.
	 * @throws IllegalArgumentException		Throws IllegalArgumentException if an illegal value is set.
	 */

	public void setSecDirStartPos( short secDirStartPos ) throws IllegalArgumentException{
		try{
		    // The short parameter limits the range that takes effect to 0 to 32767.
		    ArgumentCheck.getInstance().check( 0, ArgumentCheck.UNSIGNED_SHORT_MAX, secDirStartPos );
			this.secDirStartPos = secDirStartPos;
	    }catch( IllegalArgumentException e ){
	    	throw e;
		}
	}

	/**
	 * The function sets the secClippingOffset of the bookmark object.
	 *
	 * @param secClippingOffset		Sec clipping offset amount.
	 * @throws IllegalArgumentException		Throws IllegalArgumentException if an illegal value is set.
	 */

	public void setSecClippingOffset( short secClippingOffset ) throws IllegalArgumentException{
		try{
		    // The short parameter limits the range that takes effect to -1 to 32767.
		    ArgumentCheck.getInstance().check( SEC_CLIPPING_OFFSET_MIN, ArgumentCheck.UNSIGNED_SHORT_MAX, secClippingOffset );
			this.secClippingOffset = secClippingOffset;
	    }catch( IllegalArgumentException e ){
	    	throw e;
		}
	}

	/**
	 * Sets the first line display status for the bookmark object.
	 *
	 * @param topString		Top display status.
	 */

	public void setTopString( String topString ){
		this.topString = topString;
	}

	/**
	 * The function sets a string for the bookmark object.
	 *
	 * @param wordString		String.
	 */

	public void setWordString( String wordString ){
		this.wordString = wordString;
	}

	/**
	 * The function sets the content name for the bookmark object.
	 *
	 * @param contentsName		Content name.
	 */

	public void setContentsName( String contentsName ){
		this.contentsName = contentsName;
	}

	/**
	 * The function sets a password for the content of the bookmark object.
	 *
	 * @param contentsPassword		Content password.
	 */

	public void setContentsPassword( String contentsPassword ){
		this.contentsPassword = contentsPassword;
	}

	/**
	 * Sets the paragraph index of the bookmark object.
	 *
	 * @param flowIndex		Paragraph index.
	 * @throws IllegalArgumentException		Throws IllegalArgumentException if an illegal value is set.
	 */

	public void setFlowIndex( long flowIndex ) throws IllegalArgumentException{
		try{
		    ArgumentCheck arg = ArgumentCheck.getInstance();
			arg.check( 0L, MAX_OFFSET, flowIndex );
		    this.flowIndex = flowIndex;
	    }catch( IllegalArgumentException e ){
	    	throw e;
		}
	}

	/**
	 * The function sets the extended information of the bookmark object.
	 *
	 * @param paramString		Extended information.
	 */

	public void setParamString( String paramString ){
		this.paramString = paramString;
	}
}
