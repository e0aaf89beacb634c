/*
 * Defines a binder IPC interface with two calls that hand a Datum, and optionally a data path
 * string, to another process. Callers turn an IBinder into the interface with Stub.asInterface,
 * and a service extends Stub to implement put and putHasExternalData. Proxy writes the interface
 * token, a presence flag and the Datum's parcel form, plus the path for the second call, then
 * sends them under a transaction code. Stub.onTransact reads the same items in the same order and
 * calls the implementation, so both sides must keep that order and the codes in step.
 */
package org.obdevik.datalogger.android.remote;

import android.os.IBinder;

public interface DataloggerService extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements org.obdevik.datalogger.android.remote.DataloggerService
	{
		/**
		 * Proxy sends the descriptor as the interface token and onTransact checks it with
		 * enforceInterface, so both ends must use the same string.
		 */
		private static final java.lang.String DESCRIPTOR = "org.obdevik.datalogger.android.remote.DataloggerService";
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			// Attaching the interface lets queryLocalInterface return this object when the caller
			// is in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an org.obdevik.datalogger.android.remote.DataloggerService interface,
		 * generating a proxy if needed.
		 */
		public static org.obdevik.datalogger.android.remote.DataloggerService asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// A local implementation is returned as it is, so same-process calls skip parceling;
			// any other binder is wrapped in a Proxy.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof org.obdevik.datalogger.android.remote.DataloggerService))) {
				return ((org.obdevik.datalogger.android.remote.DataloggerService)iin);
			}
			return new org.obdevik.datalogger.android.remote.DataloggerService.Stub.Proxy(obj);
		}
		public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_put:
				{
					data.enforceInterface(DESCRIPTOR);
					org.obdevik.datalogger.android.core.model.Datum _arg0;
					// The int flag tells whether a Datum follows: zero means the caller passed
					// null.
					if ((0!=data.readInt())) {
						_arg0 = org.obdevik.datalogger.android.core.model.Datum.CREATOR.createFromParcel(data);
					}
					else {
						_arg0 = null;
					}
					this.put(_arg0);
					// Writing no exception lets the proxy's readException return normally.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_putHasExternalData:
				{
					data.enforceInterface(DESCRIPTOR);
					org.obdevik.datalogger.android.core.model.Datum _arg0;
					if ((0!=data.readInt())) {
						_arg0 = org.obdevik.datalogger.android.core.model.Datum.CREATOR.createFromParcel(data);
					}
					else {
						_arg0 = null;
					}
					java.lang.String _arg1;
					// The path is read after the Datum, matching the order in which Proxy writes
					// them.
					_arg1 = data.readString();
					this.putHasExternalData(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
			}
			// Codes not handled above go to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements org.obdevik.datalogger.android.remote.DataloggerService
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			public void put(org.obdevik.datalogger.android.core.model.Datum datum) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((datum!=null)) {
						_data.writeInt(1);
						datum.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					// With flags 0 the transaction is not one-way, so the call waits for the
					// reply; readException then rethrows any exception the remote side recorded.
					mRemote.transact(Stub.TRANSACTION_put, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}
			public void putHasExternalData(org.obdevik.datalogger.android.core.model.Datum datum, java.lang.String dataPath) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((datum!=null)) {
						_data.writeInt(1);
						datum.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					_data.writeString(dataPath);
					mRemote.transact(Stub.TRANSACTION_putHasExternalData, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION, and Proxy and onTransact both use these
		 * constants: put is the first call code and putHasExternalData the next.
		 */
		static final int TRANSACTION_put = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_putHasExternalData = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}
	public void put(org.obdevik.datalogger.android.core.model.Datum datum) throws android.os.RemoteException;
	public void putHasExternalData(org.obdevik.datalogger.android.core.model.Datum datum, java.lang.String dataPath) throws android.os.RemoteException;
}
