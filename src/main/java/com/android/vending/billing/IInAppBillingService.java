/*
 * Declares four billing calls and the binder plumbing behind them. Stub.asInterface hands back the
 * object itself when the binder lives in this process, and otherwise wraps it in Proxy. Each Proxy
 * method builds a request parcel and sends it under a fixed transaction code through call. It then
 * reads one int or one optional Bundle from the reply, and both parcels are recycled.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The app's own copy of the Play Store's in-app billing interface (API version 3), with only the
 * calls that the app makes. Stub.asInterface gives a local implementation as it is, and a proxy for
 * the Play Store's remote service.
 */
public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		/**
		 * Written as the interface token of every request and used to find a local object. It must
		 * match the name the remote service checks.
		 */
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		// Transaction codes follow the order of the Play Store's interface.
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		/**
		 * Codes must match the remote side's numbering, not the order of the declarations here, so
		 * FIRST_CALL_TRANSACTION + 3 is left unused.
		 */
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface on this binder return this
			// object, which asInterface then uses without a proxy.
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Always recycles the request parcel. It returns the reply for the caller to read and
			 * recycle, and recycles the reply itself only when transact throws. readException
			 * rethrows an exception the remote side wrote into the reply.
			 */
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				} catch (RemoteException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			/**
			 * Field order is the wire format: interface token, apiVersion, then the strings in
			 * argument order, as the remote side reads them.
			 */
			private static Parcel request(int apiVersion, String... strings) {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				for (String s : strings) {
					data.writeString(s);
				}
				return data;
			}

			private static int readInt(Parcel reply) {
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			private static Bundle readBundle(Parcel reply) {
				// A leading 0 marks a null Bundle, and any other value means a Bundle follows.
				Bundle result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				reply.recycle();
				return result;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				return readInt(call(TRANSACTION_isBillingSupported, request(apiVersion, packageName, type)));
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				Parcel data = request(apiVersion, packageName, type);
				// The 1 is the non-null marker, the same format readBundle reads on the way back.
				data.writeInt(1);
				skusBundle.writeToParcel(data, 0);
				return readBundle(call(TRANSACTION_getSkuDetails, data));
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				return readBundle(call(TRANSACTION_getBuyIntent, request(apiVersion, packageName, sku, type, developerPayload)));
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				return readInt(call(TRANSACTION_consumePurchase, request(apiVersion, packageName, purchaseToken)));
			}
		}
	}
}
