/*
 * Sends download-service calls across a Binder, using the standard AIDL layout of a Stub and a
 * Proxy. A client obtains the interface through Stub.asInterface. Inside the same process it gets
 * the service object itself; across processes it gets a Proxy, which writes each argument into a
 * Parcel and sends it under a fixed transaction code. On the service side, Stub.onTransact matches
 * the code, reads the arguments back in the same order, calls the abstract method that the service
 * implements, and writes the result into the reply. Both sides must agree exactly on the codes,
 * the descriptor and the order in which arguments are written and read.
 */
package com.selletor.ebook.reader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IMGDownloadService extends IInterface {

    /**
     * The service extends this class and implements the abstract methods; the Binder framework
     * delivers incoming calls to onTransact, which unpacks them.
     */
    public abstract class Stub extends Binder implements IMGDownloadService {

        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface on
         * every Stub case, so a call written for another interface is rejected instead of being
         * misread.
         */
        private static final String DESCRIPTOR = "com.selletor.ebook.reader.IMGDownloadService";

        public Stub() {
            // Registering itself under the descriptor lets queryLocalInterface in asInterface
            // return this object directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the local implementation when the binder
         * lives in this process, so calls skip parcelling. Otherwise it wraps the binder in a new
         * Proxy.
         */
        public static IMGDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMGDownloadService))) {
                return (IMGDownloadService)iin;
            }
            return new IMGDownloadService.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case must read fields in the same order and with the same types that the matching
         * Proxy method wrote them, and it writes the no-exception header before the result, which
         * is what the Proxy's readException expects.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch (code)
            {
                // The framework's built-in query for the interface name; answered with the
                // descriptor and no token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // The list starts empty and is passed to the implementation to fill. After the int
                // result it is written into the reply, and the Proxy reads it back into the
                // caller's list.
                case TRANSACTION_rebindNotify: {
                    data.enforceInterface(DESCRIPTOR);
                    com.selletor.ebook.reader.IMGDownloadManager _arg0;
                    // The caller's manager arrives as a binder and is wrapped, possibly as a proxy
                    // back to the caller, so the service can call into it later.
                    _arg0 = IMGDownloadManager.Stub.asInterface(data.readStrongBinder());
                    List _arg1 = new ArrayList();
                    int _result = rebindNotify(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeList(_arg1);
                    return true;
                }
                // Nine arguments are read in the same order that startJarDownload in Proxy writes
                // them: url prefix, file name, size as a long, content id, title, interrupt flag,
                // manager binder, retry flag and request type.
                case TRANSACTION_startJarDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    long _arg2;
                    _arg2 = data.readLong();
                    String _arg3;
                    _arg3 = data.readString();
                    String _arg4;
                    _arg4 = data.readString();
                    boolean _arg5;
                    // Booleans travel as ints; any non-zero value reads as true, matching the
                    // Proxy's 1/0 encoding.
                    _arg5 = (0 != data.readInt());
                    com.selletor.ebook.reader.IMGDownloadManager _arg6;
                    _arg6 = IMGDownloadManager.Stub.asInterface(data.readStrongBinder());
                    boolean _arg7;
                    _arg7 = (0 != data.readInt());
                    int _arg8;
                    _arg8 = data.readInt();
                    int _result = startJarDownload(_arg0, _arg1, _arg2, _arg3, _arg4,
                        _arg5, _arg6, _arg7, _arg8);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startContentDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    byte[] _arg1;
                    // createByteArray reads the length-prefixed array written by writeByteArray,
                    // and a null array stays null. The separate int after it is the caller's
                    // declared list size, which is passed on without being checked against the
                    // array.
                    _arg1 = data.createByteArray();
                    int _arg2;
                    _arg2 = data.readInt();
                    String _arg3;
                    _arg3 = data.readString();
                    String _arg4;
                    _arg4 = data.readString();
                    boolean _arg5;
                    _arg5 = (0 != data.readInt());
                    com.selletor.ebook.reader.IMGDownloadManager _arg6;
                    _arg6 = IMGDownloadManager.Stub.asInterface(data.readStrongBinder());
                    boolean _arg7;
                    _arg7 = (0 != data.readInt());
                    int _arg8;
                    _arg8 = data.readInt();
                    int _arg9;
                    _arg9 = data.readInt();
                    int _result = startContentDownload(_arg0, _arg1, _arg2, _arg3, _arg4,
                        _arg5, _arg6, _arg7, _arg8, _arg9);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Same wire layout as rebindNotify, with its own code, so the service can answer
                // the two requests differently.
                case TRANSACTION_rebindNotifyGetDownloadList: {
                    data.enforceInterface(DESCRIPTOR);
                    com.selletor.ebook.reader.IMGDownloadManager _arg0;
                    _arg0 = IMGDownloadManager.Stub.asInterface(data.readStrongBinder());
                    List _arg1 = new ArrayList();
                    int _result = rebindNotifyGetDownloadList(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeList(_arg1);
                    return true;
                }
                // Content id plus a notification flag in; an int status out.
                case TRANSACTION_cancelDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    int _result = cancelDownload(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // The boolean result is written as 1 or 0, and the Proxy turns any non-zero value
                // back into true.
                case TRANSACTION_requestChangeDownloadFileOrder: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    boolean _result = requestChangeDownloadFileOrder(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                // Both query cases take only a content id and return a boolean encoded as an int.
                case TRANSACTION_isDownloadingQueuing: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = isDownloadingQueuing(_arg0);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_isDownloadWaiting: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = isDownloadWaiting(_arg0);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION; renumbering or inserting one
         * without changing both sides would route calls to the wrong case.
         */
        static final int TRANSACTION_rebindNotify = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_startJarDownload = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_startContentDownload = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_rebindNotifyGetDownloadList = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_cancelDownload = (IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_requestChangeDownloadFileOrder = (IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_isDownloadingQueuing = (IBinder.FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACTION_isDownloadWaiting = (IBinder.FIRST_CALL_TRANSACTION + 7);

        private static class Proxy implements IMGDownloadService {

            /**
             * The remote service's binder; asBinder returns it so the proxy can be passed on in
             * further calls.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            // 継続DL通知先の再登録
            public int rebindNotify(IMGDownloadManager download_manager,
                List downloading_list) throws RemoteException {
                // Parcels come from a shared pool and are returned in the finally block, so they
                // go back even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try
                {                                   
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null manager is sent as a null binder; on the service side asInterface
                    // then turns it back into null.
                    _data.writeStrongBinder((((download_manager != null)) ? (download_manager.asBinder()) : (null)));
                    // Flags 0 makes this a two-way call, so the thread blocks until the service
                    // has filled the reply.
                    mRemote.transact(Stub.TRANSACTION_rebindNotify, _data, _reply, 0);
                    // Reads the header written by writeNoException; if the service wrote an
                    // exception, it is rethrown here before any result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                    // readList appends the service's entries to the caller's list, so the caller
                    // must pass a non-null, usually empty, list; the class loader is used to
                    // rebuild Parcelable entries.
                    ClassLoader cl = this.getClass().getClassLoader();
                    _reply.readList(downloading_list, cl);
                }
                finally
                {                                          
                    _reply.recycle();
                    _data.recycle();
                }               
                return _result;
            }

            public int startJarDownload(String url_prefix, String file_name,
                long file_size, String content_id, String title, boolean isInterrupt,
                com.selletor.ebook.reader.IMGDownloadManager download_manager,
                boolean useRetry, int requestType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try
                {                     
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url_prefix);
                    _data.writeString(file_name);
                    _data.writeLong(file_size);
                    _data.writeString(content_id);
                    _data.writeString(title);
                    _data.writeInt(((isInterrupt) ? (1) : (0)));
                    _data.writeStrongBinder((((download_manager != null)) ? (download_manager.asBinder()) : (null)));
                    _data.writeInt(((useRetry) ? (1) : (0)));
                    // The write order here is the contract with the TRANSACTION_startJarDownload
                    // case, and any new argument must be added at the same place on both sides.
                    _data.writeInt(requestType);
                    mRemote.transact(Stub.TRANSACTION_startJarDownload, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int startContentDownload(String url_prefix, byte[] file_list,
                int file_list_size, String content_id, String title,
                boolean isInterrupt, IMGDownloadManager download_manager, boolean useRetry,
                int downloaded_num, int requestType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url_prefix);
                    // The array and its declared size go as separate fields, and the size is not
                    // derived from the array's length.
                    _data.writeByteArray(file_list);
                    _data.writeInt(file_list_size);
                    _data.writeString(content_id);
                    _data.writeString(title);
                    _data.writeInt(((isInterrupt) ? (1) : (0)));
                    _data.writeStrongBinder((((download_manager != null)) ? (download_manager.asBinder()) : (null)));
                    _data.writeInt(((useRetry) ? (1) : (0)));
                    _data.writeInt(downloaded_num);
                    _data.writeInt(requestType);
                    mRemote.transact(Stub.TRANSACTION_startContentDownload, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();

                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int rebindNotifyGetDownloadList(IMGDownloadManager download_manager,
                List downloading_list) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((download_manager != null)) ? (download_manager.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_rebindNotifyGetDownloadList, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    ClassLoader cl = this.getClass().getClassLoader();
                    _reply.readList(downloading_list, cl);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int cancelDownload(String content_id, boolean notifyNotification)
                throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try
                {           
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(content_id);
                    _data.writeInt(((notifyNotification) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_cancelDownload, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean requestChangeDownloadFileOrder(String contents_id,
                String target_file) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(contents_id);
                    _data.writeString(target_file);
                    mRemote.transact(Stub.TRANSACTION_requestChangeDownloadFileOrder, _data, _reply, 0);
                    _reply.readException();
                    // Turns the int sent by the Stub back into a boolean, with zero as false.
                    _result = ((0 != _reply.readInt())) ? (true) : (false);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean isDownloadingQueuing(String contentsId)
                throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(contentsId);
                    mRemote.transact(Stub.TRANSACTION_isDownloadingQueuing, _data, _reply, 0);
                    _reply.readException();
                    _result = ((0 != _reply.readInt())) ? (true) : (false);

                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean isDownloadWaiting(String contentsId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(contentsId);
                    mRemote.transact(Stub.TRANSACTION_isDownloadWaiting, _data, _reply, 0);
                    _reply.readException();
                    _result = ((0 != _reply.readInt())) ? (true) : (false);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }

    }

    /**
     * Implemented by the service. The list parameters are output-only, and Stub fills a fresh list
     * for each call.
     */
    public abstract int rebindNotify(
        com.selletor.ebook.reader.IMGDownloadManager download_manager,
        List downloading_list) throws RemoteException;

    public abstract int startJarDownload(String url_prefix, String file_name,
        long file_size, String content_id, String title, boolean isInterrupt,
        com.selletor.ebook.reader.IMGDownloadManager download_manager,
        boolean useRetry, int requestType) throws RemoteException;

    public abstract int startContentDownload(String url_prefix, byte[] file_list,
        int file_list_size, String content_id, String title, boolean isInterrupt,
        com.selletor.ebook.reader.IMGDownloadManager download_manager,
        boolean useRetry, int downloaded_num, int requestType)
        throws RemoteException;

    public abstract int rebindNotifyGetDownloadList(IMGDownloadManager download_manager,
        List downloading_list) throws RemoteException;

    public abstract int cancelDownload(String content_id, boolean notifyNotification)
        throws RemoteException;

    public abstract boolean requestChangeDownloadFileOrder(String contents_id,
        String target_file) throws RemoteException;

    public abstract boolean isDownloadingQueuing(String contentsId)
        throws RemoteException;

    public abstract boolean isDownloadWaiting(String contentsId)
        throws RemoteException;
}
