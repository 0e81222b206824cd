/*
 * Static wrappers for the native RC4, Base64 and SHA-1 routines. Each returns null for a null
 * required input and otherwise wraps the native call in MGNativeManager's reference-counted
 * initialize and finalize, so the native library is set up for the call even when nothing else
 * holds it open.
 */
package com.selletor.ebook.reader.common;

/**
 * ネイティブ関数をJavaから利用するためのクラス
 */
public class NativeMethods
{
	// CheckStyle:MethodName OFF
	
	public synchronized static byte[] RC4Decrypt(byte[] encryped_data, byte[] key)
	{
		byte[] data = null;
		
		// Both the data and the key must be non-null; otherwise null is returned and no native
		// setup happens.
		if (encryped_data != null && key != null)
		{
			try
			{
				MGNativeManager.MGVInitialize();
				
				// These methods lock NativeMethods.class and take MGNativeManager's class lock
				// only briefly inside MGVInitialize and MGVFinalize. The native call itself can
				// therefore run at the same time as MGNativeManager's synchronized pane calls.
				data = nativeRC4Decrypt(encryped_data, key);
			}
			finally
			{
				MGNativeManager.MGVFinalize();
			}
		}
		
		return data;
	}
	
	public synchronized static byte[] Base64Decode(byte[] encrypted_data, byte[] passphrase)
	{
		byte[] data = null;		
		if (encrypted_data == null) {
			return null;
		}

		try
		{		
			MGNativeManager.MGVInitialize();
			
			data = nativeBase64Decode(encrypted_data);
		}
		
		finally
		{
			MGNativeManager.MGVFinalize();
		}
		
		return data;
	}
	
	public synchronized static byte[] signSHA1(byte[] message)
	{
		byte[] data = null;
		if (message == null) {
			return null;
		}

		try
		{		
			MGNativeManager.MGVInitialize();
			
			// A null message returns null before any native setup; otherwise the native result is
			// returned as is.
			data = nativeSHA1Sign(message);
		}
		
		finally
		{
			MGNativeManager.MGVFinalize();
		}
		
		return data;
	}
	
	// CheckStyle:CheckAccessOFF
	// Native Methods	
	private static native byte[] nativeRC4Decrypt(byte[] encryped_data, byte[] key);
	private static native byte[] nativeSHA1Sign(byte[] message);	
	private static native byte[] nativeBase64Encode(byte[] message);
	private static native byte[] nativeBase64Decode(byte[] encrypted_data);
	// CheckStyle:CheckAccessON
	// CheckStyle:MethodName ON
}
