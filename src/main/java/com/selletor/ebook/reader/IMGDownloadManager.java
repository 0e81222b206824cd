/*
 * Carries four download notifications between processes by turning each call into a Parcel and
 * back. The Proxy writes the interface token, then the arguments in a fixed order, and sends them
 * under a transaction code. onTransact in the Stub checks the token, reads the arguments in that
 * same order and calls the abstract method of the receiving object. asInterface chooses between
 * the local object and a Proxy. Each transaction code is a fixed offset from
 * FIRST_CALL_TRANSACTION, so the numbering of the methods is part of the contract that both sides
 * share.
 */
package com.selletor.ebook.reader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the download service reports back to its caller
 * (MGDownloadServiceManager). Stub is the receiving side and Proxy the calling side, and both
 * must encode every call identically.
 */
public interface IMGDownloadManager extends IInterface {

    public abstract class Stub extends Binder implements IMGDownloadManager {

        /**
         * The Proxy writes this as the interface token and enforceInterface checks it.
         * queryLocalInterface also looks objects up by it. If the two sides disagree on the value,
         * every call is rejected.
         */
        private static final String DESCRIPTOR = "com.selletor.ebook.reader.IMGDownloadManager";

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in the same process return
            // this object, so asInterface skips the Proxy and its Parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object itself when the binder lives in this process, otherwise wraps
         * the binder in a Proxy. A null binder yields null.
         */
        public static IMGDownloadManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test stops a different local interface that was registered under the
            // same descriptor from being cast.
            if (((iin != null) && (iin instanceof IMGDownloadManager))) {
                return (IMGDownloadManager)iin;
            }
            // A binder from another process has no local interface, and each call here wraps it in
            // a fresh Proxy.
            return new IMGDownloadManager.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch (code)
            {
                // This descriptor query is answered without any token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_notifyDownload: {
                    // enforceInterface consumes the token that the Proxy wrote first. After it,
                    // the reads must follow the write order in notifyDownload: string, int,
                    // string.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    notifyDownload(_arg0, _arg1, _arg2);
                    // writeNoException is what lets readException in the Proxy return normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyDownloadProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    notifyDownloadProgress(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyDownloadFinishFile: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    // The first int is response and the second is progress, which matches the
                    // Proxy's write order. Both are ints, so swapping the order on one side would
                    // mix them up without any error.
                    int _arg2 = data.readInt();
                    String _arg3 = data.readString();
                    notifyDownloadFinishFile(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyDownloadStartFile: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    notifyDownloadStartFile(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Stub and Proxy share these constants. A new method added at the end keeps the existing
         * codes unchanged.
         */
        static final int TRANSACTION_notifyDownload = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_notifyDownloadProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_notifyDownloadFinishFile = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_notifyDownloadStartFile = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Caller-side implementation. Each method parcels its arguments and makes a blocking call.
         */
        private static class Proxy implements IMGDownloadManager {

            /**
             * This is the remote binder. asBinder returns it rather than the Proxy.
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

            public void notifyDownload(String content_id, int response, String last_mod)
                throws RemoteException {
                // Both Parcels come from the pool. The finally block recycles them even when
                // transact throws a RemoteException.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(content_id);
                    _data.writeInt(response);
                    _data.writeString(last_mod);
                    // With flags 0 the call is synchronous: the caller blocks until the remote
                    // onTransact has filled _reply.
                    mRemote.transact(Stub.TRANSACTION_notifyDownload, _data, _reply, 0);
                    // This rethrows any exception that the remote side wrote into the reply. After
                    // writeNoException it returns quietly.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyDownloadProgress(String content_id, int progress)
                throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(content_id);
                    _data.writeInt(progress);
                    mRemote.transact(Stub.TRANSACTION_notifyDownloadProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyDownloadFinishFile(String content_id, int response, int progress,
                String file_name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(content_id);
                    _data.writeInt(response);
                    _data.writeInt(progress);
                    _data.writeString(file_name);
                    mRemote.transact(Stub.TRANSACTION_notifyDownloadFinishFile, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyDownloadStartFile(String content_id, int progress, String file_name)
                throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(content_id);
                    _data.writeInt(progress);
                    _data.writeString(file_name);
                    mRemote.transact(Stub.TRANSACTION_notifyDownloadStartFile, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /** Download of content_id ended with response (0 on success); last_mod may be null. */
    public abstract void notifyDownload(String content_id, int response, String last_mod)
        throws RemoteException;

    /** progress is in percent. */
    public abstract void notifyDownloadProgress(String content_id, int progress)
        throws RemoteException;

    /**
     * Encoded as string, int, int, string under FIRST_CALL_TRANSACTION + 2, with response written
     * before progress.
     */
    public abstract void notifyDownloadFinishFile(String content_id, int response, int progress,
        String file_name) throws RemoteException;

    /**
     * Encoded as string, int, string under FIRST_CALL_TRANSACTION + 3. notifyDownload has the same
     * shape, so only the transaction code tells the two apart.
     */
    public abstract void notifyDownloadStartFile(String content_id, int progress, String file_name)
        throws RemoteException;
}
