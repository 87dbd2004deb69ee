/*
 * Defines a one-method Binder interface that sends an integer message id and a string payload and
 * gets a string back. Stub is the base class on the service side. asInterface gives a caller the
 * local object when it is in the same process and a Proxy otherwise. onTransact unpacks the calls
 * that Proxy packs, field by field in the same order.
 */
package com.htc.viveport.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The store service's interface, in the form the aidl tool gives it.
 */
public interface Channel extends IInterface {

	String send(int id, String content) throws RemoteException;

	abstract class Stub extends Binder implements Channel {

		private static final String DESCRIPTOR = "com.htc.viveport.internal.Channel";

		static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static Channel asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A local interface means the binder lives in this process, so calls skip parceling
			// entirely.
			final IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof Channel) {
				return (Channel) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_send:
				data.enforceInterface(DESCRIPTOR);
				// The int is read before the string, matching the order Proxy.send writes them;
				// changing the order on only one side would corrupt every call.
				final String result = send(data.readInt(), data.readString());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements Channel {

			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public String send(int id, String content) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(id);
					data.writeString(content);
					// Flag 0 makes this a blocking two-way call, so the reply is filled in when
					// transact returns.
					mRemote.transact(TRANSACTION_send, data, reply, 0);
					// Throws here if the service side reported an exception instead of a result.
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
