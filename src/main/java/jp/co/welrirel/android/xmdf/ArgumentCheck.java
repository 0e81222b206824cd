package jp.co.welrirel.android.xmdf;

/**
 * Range, length and flag checks used by the bookmark constructor and setters. Every failure throws
 * IllegalArgumentException with the same message, so the message never says which check failed.
 */
public class ArgumentCheck {

    public static final int UNSIGNED_SHORT_MIN = 0;		//Lower limit of 2-byte unsigned integer
    public static final int UNSIGNED_SHORT_MAX = 65535;	//Upper limit of 2-byte unsigned integer
    public static final long UNSIGNED_LONG_MIN = 0;		//4-byte unsigned integer lower limit
    public static final long UNSIGNED_LONG_MAX = 4294967295L;	//Upper limit of 4-byte unsigned integer

    private static final String ERR_MESSAGE = "Out of Bound !";

    private static ArgumentCheck mInstance = null;

	/**
	 * To obtain an instance of ArgumentCheck object
	 *
	 * @return			Contains a reference to an instance of ArgumentCheck object
	 */
    public static ArgumentCheck getInstance(){
    	// Created on the first call and returned on every later call. The object has no instance
    	// fields, so any instance behaves the same.
    	if( mInstance==null )
    		mInstance = new ArgumentCheck();
    	return mInstance;
    }

	/**
	 * The following function checks the value of the argument.
	 *
	 * @param _min		Minimum value in range.
	 * @param _max		Maximum value in range.
	 * @param _arg		Argument value to check.
	 * @throws IllegalArgumentException	Thrown when an illegal value is set.
	 */
    public void check( int _min, int _max, int _arg ) throws IllegalArgumentException{
    	// Both bounds are inclusive. With 0 and 65535, 65535 passes and 65536 throws.
    	if( (_arg < _min) || ( _arg > _max) )
    		throw new IllegalArgumentException( ERR_MESSAGE );
    }

	/**
	 * The following function checks the value of the array argument.
	 *
	 * @param _min		Minimum value in range.
	 * @param _max		Maximum value in range.
	 * @param _arg		Array argument to check.
	 * @throws IllegalArgumentException	Thrown when an illegal value is set.
	 */
    public void check( int _min, int _max, int[] _arg ) throws IllegalArgumentException{
		// Stops at the first value out of range. An empty array passes, and a null array throws
		// NullPointerException rather than IllegalArgumentException.
		for( int _size = _arg.length, i = 0; i != _size; ++i ){
		    if( (_arg[i] < _min) || ( _arg[i] > _max) )
	    		throw new IllegalArgumentException( ERR_MESSAGE );
		}
    }

	/**
	 * The following function checks the value of the argument.
	 *
	 * @param _min		Minimum value in range.
	 * @param _max		Maximum value in range.
	 * @param _arg		Argument value to check.
	 * @throws IllegalArgumentException	Thrown when an illegal value is set.
	 */
    public void check( long _min, long _max, long _arg ) throws IllegalArgumentException{
    	// The long form covers 4-byte unsigned values up to 4294967295, which do not fit in an
    	// int.
    	if( (_arg < _min) || ( _arg > _max) )
    		throw new IllegalArgumentException( ERR_MESSAGE );
    }

	/**
	 * The following function checks the value of the array argument.
	 *
	 * @param _min		Minimum value in range.
	 * @param _max		Maximum value in range.
	 * @param _arg		Array argument to check.
	 * @throws IllegalArgumentException	Thrown when an illegal value is set.
	 */
    public void check( long _min, long _max, long[] _arg ) throws IllegalArgumentException{
		for( int _size = _arg.length, i = 0; i != _size; ++i ){
		    if( (_arg[i] < _min) || ( _arg[i] > _max) )
	    		throw new IllegalArgumentException( ERR_MESSAGE );
		}
    }

	/**
	 * The following function checks the length of the string argument.
	 *
	 * @param _min		Minimum length.
	 * @param _max		Maximum length.
	 * @param _arg		String to check.
	 * @throws IllegalArgumentException	Thrown when the string is null or its length is out of range.
	 */
    public void check( int _min, int _max, String _arg ) throws IllegalArgumentException{
    	// Null is rejected even when _min is 0. The length bounds that follow are inclusive and
    	// count UTF-16 chars.
    	if( _arg == null ){
    		throw new IllegalArgumentException( ERR_MESSAGE );
		}
		int _len = _arg.length();
	    if( (_len < _min) || ( _len > _max) )
    		throw new IllegalArgumentException( ERR_MESSAGE );
    }

	/**
	 * The following function checks that the count matches.
	 *
	 * @param _arg		Value to check.
	 * @param _count	Expected count.
	 * @return			Returns true if the check passes.
	 * @throws IllegalArgumentException	Thrown when an illegal value is set.
	 */
    public boolean checkCount( int _arg, int _count ) throws IllegalArgumentException{
    	boolean _ret = true;
	    // A mismatch throws, so whenever this method returns, the result is true.
	    if( _arg != _count )
	    	throw new IllegalArgumentException( ERR_MESSAGE );

	    return _ret;
    }

	/**
	 * The following function checks that the count is not negative and less than the value.
	 *
	 * @param _arg		Value to check against.
	 * @param _count	Count to check.
	 * @return			Returns true if the check passes.
	 * @throws IllegalArgumentException	Thrown when an illegal value is set.
	 */
    public boolean checkCountFn( int _arg, int _count ) throws IllegalArgumentException{
    	boolean _ret = true;
	    if( _count < 0 )
	    	throw new IllegalArgumentException( ERR_MESSAGE );

	    // Passes only when _count is at most _arg - 1. With _arg 5, counts 0 to 4 pass and 5
	    // throws.
	    if(( _arg-1 ) < _count )
	    	throw new IllegalArgumentException( ERR_MESSAGE );

	    return _ret;
    }

	/**
	 * The following function checks the value of the argument.
	 *
	 * @param _arg		Flag bits to check.
	 * @param _flag		Array of flags to check against.
	 * @throws IllegalArgumentException	Thrown when an illegal value is set.
	 */
    public void checkflag( int _arg, int[] _flag ) throws IllegalArgumentException{
		int		_size = _flag.length;
		boolean	_ret = true;
		for ( int i = 0; i != _size; ++i ){
		    // A flag matches when all of its bits are set in _arg. With _arg 0x30, flags 0x10 and
		    // 0x30 match but 0x11 does not. A flag of 0 always matches, and an empty flag array
		    // always throws.
		    if( ( _flag[i]& _arg ) == _flag[i] ){
		    		_ret = false;
		    }
		}
		if( _ret ){
		    throw new IllegalArgumentException( ERR_MESSAGE );
		}
    }

	/**
	 * The following function checks the value of the array argument.
	 *
	 * @param _arg		Flag bits to check.
	 * @param _flag		Array of flags to check against.
	 * @throws IllegalArgumentException	Thrown when an illegal value is set.
	 */
    public void checkflag( short[] _arg, int[] _flag ) throws IllegalArgumentException{
		int 	_args_size	= _arg.length;
		int		_size		= _flag.length;
		int 	_check_cnt = 0;
	    // Each element must match at least one flag on its own. The short is sign-extended to int
	    // before masking.
	    for ( int i = 0; i != _args_size; ++i ){
			for ( int j = 0; j != _size; ++j ){
				if( ( _arg[i] & _flag[j] ) == _flag[j] ){
				    	++_check_cnt;
				}
			}
			if( _check_cnt == 0 ){
				throw new IllegalArgumentException( ERR_MESSAGE );
		    }
			// Reset so that matches on one element do not count for the next.
			_check_cnt = 0;
	    }
    }

	/**
	 * The following function checks the value of the argument.
	 *
	 * @param _arg		Value to check.
	 * @param _flag		Array of defined values to check against.
	 * @throws IllegalArgumentException	Thrown when an illegal value is set.
	 */
    public void checkdefineFlag( int _arg, int[] _flag ) throws IllegalArgumentException{
		int		_size = _flag.length;
		boolean	_ret = true;
		for ( int i = 0; i != _size; ++i ){
		    // Exact equality, not a bit test as in checkflag. An empty array always throws.
		    if( _flag[i] == _arg )
		    {
		    	_ret = false;
		    }
		}
		if( _ret )
		{
		    throw new IllegalArgumentException( ERR_MESSAGE );
		}
    }
}
