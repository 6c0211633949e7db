/*
 * Provides the Binder contract for asking a plug's state, toggling a plug by its MAC string, and
 * listing known plugs. In the service process, Stub.onTransact checks the interface token, reads
 * the argument, calls the abstract method and writes a no-exception marker and then the result. On
 * the client side, Proxy writes the token and the argument, transacts with the matching code, then
 * reads the exception marker and the result in that same order. asInterface chooses between the
 * local Stub and a Proxy, so callers use one interface either way.
 */
package service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import service.model.PlugInfo;

public interface ISmartPlugService extends IInterface {

	abstract class Stub extends Binder implements ISmartPlugService {
		/**
		 * Proxy writes this string as the interface token and enforceInterface checks it, so both
		 * processes must agree on it exactly.
		 */
		private static final String DESCRIPTOR = "service.aidl.ISmartPlugService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder in the same process gives back its own Stub, so those
		 * calls skip parceling.
		 */
		public static ISmartPlugService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof ISmartPlugService)) {
				return (ISmartPlugService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {

			// Descriptor queries are answered without enforceInterface, because the caller may not
			// know the token yet.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_switchPlug: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				int _result = switchPlug(_arg0);
				// The no-exception marker must come before the result, because Proxy calls
				// readException before it reads the int.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getPlugList: {
				data.enforceInterface(DESCRIPTOR);
				List<PlugInfo> _result = getPlugList();
				reply.writeNoException();
				// createTypedArrayList in Proxy reads this back, so PlugInfo must supply a
				// matching Parcelable CREATOR.
				reply.writeTypedList(_result);
				return true;
			}
			case TRANSACTION_getPlugStatus: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				int _result = getPlugStatus(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}

			}
			// Codes not handled here, such as dump or ping, go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISmartPlugService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public int switchPlug(String plugMac) throws RemoteException {
				// Parcels come from a pool and are recycled in finally, even when transact or
				// readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(plugMac);
					mRemote.transact(Stub.TRANSACTION_switchPlug, _data, _reply,
							0);
					// readException rethrows any exception the Stub recorded, so a result is read
					// only after a normal reply.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public List<PlugInfo> getPlugList() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<PlugInfo> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPlugList, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.createTypedArrayList(PlugInfo.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getPlugStatus(String plugMac) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(plugMac);
					mRemote.transact(Stub.TRANSACTION_getPlugStatus, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}

		/**
		 * Each code is its position counted from FIRST_CALL_TRANSACTION, and both sides must agree
		 * on it, so reordering these changes the wire protocol.
		 */
		static final int TRANSACTION_switchPlug = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getPlugList = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getPlugStatus = (IBinder.FIRST_CALL_TRANSACTION + 2);

	}

	int getPlugStatus(String plugMac) throws RemoteException;

	int switchPlug(String plugMac) throws RemoteException;

	List<PlugInfo> getPlugList() throws RemoteException;

}
