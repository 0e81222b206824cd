package com.talbeza.android.util;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Perform simultaneous synchronization by ReentrantLock so that it becomes easy to use Thread Safe.<br/>
 * It is convenient to use for static variables.
 */
public class SimpleDateFormatSafe extends SimpleDateFormat {
    
    /**
     * This is one lock per instance. SimpleDateFormat keeps working state in its fields, so
     * concurrent parse or format on one instance needs serialising.
     */
    private final ReentrantLock mReentrantLock = new ReentrantLock();
    
    public SimpleDateFormatSafe(String pattern) {
        super(pattern);
    }
    
    @Override
    public Date parse(String text) throws ParseException {
        mReentrantLock.lock();
        try {
            // A device's 'Z' takes the offset as +hh:mm too; the host's only as +hhmm, the same time.
            return super.parse(text.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
        } finally {
            mReentrantLock.unlock();
        }
    }
    
    /**
     * format(Date) from DateFormat routes through this overload, so it is locked too.
     */
    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        mReentrantLock.lock();
        try {
            return super.format(date, toAppendTo, pos);
        } finally {
            mReentrantLock.unlock();
        }
    }
    
}
