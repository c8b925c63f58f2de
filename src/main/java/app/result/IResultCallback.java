/*
 * Defines a one-way Binder callback that carries a result code and an optional Bundle. Stub is the
 * receiving side: it registers itself under a fixed descriptor and turns incoming transactions
 * into onReceiveResult calls. asInterface returns the local object when the binder lives in this
 * process and otherwise wraps the binder in Proxy. ParcelHelper reads a Parcelable that was
 * written after an int presence flag.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IResultCallback extends IInterface {
    void onReceiveResult(int resultCode, Bundle resultData);

    abstract class ParcelHelper {
        private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            // A zero flag means null was written; any other value means the object follows in the
            // parcel.
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }
    }

    abstract class Stub extends Binder implements IResultCallback {
        public Stub() {
            // The descriptor must match the one used in asInterface and onTransact, or local
            // lookups and interface token checks fail.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static IResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            // A local interface that is not an IResultCallback is treated like a remote binder and
            // wrapped in Proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IResultCallback)) ? new Proxy(binder) : (IResultCallback) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so writing it to a parcel sends this very object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes, FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION, carry
            // an interface token. System codes such as INTERFACE_TRANSACTION are not checked.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("android.support.v4.os.IResultReceiver");
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                // Answers descriptor queries with the same string that the constructor attached.
                reply.writeString("android.support.v4.os.IResultReceiver");
                return true;
            } else if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // FIRST_CALL_TRANSACTION is the only transaction handled. Its data is read in
                // order: the result code, then the flagged Bundle.
                onReceiveResult(data.readInt(), (Bundle) ParcelHelper.readParcelable(data, Bundle.CREATOR));
                return true;
            }
        }

        private static class Proxy implements IResultCallback {
            private IBinder binder;

            Proxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
            }
        }
    }
}
