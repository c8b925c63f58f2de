/*
 * Declares three Custom Tabs service calls and a client-side proxy that sends them over Binder.
 * asInterface returns the in-process object when the binder holds one registered under the service
 * descriptor, and otherwise wraps the binder in ServiceProxy. Each proxy call writes the
 * descriptor token and then its arguments into a pooled Parcel, issues a numbered transaction,
 * rethrows any exception the remote side reported and reads an int where nonzero means true. If
 * the transaction is not handled and a default implementation is set, the call is delegated to
 * that default instead.
 */
package customtabs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomTabsService extends IInterface {
   boolean newSession(CustomTabsCallback callback) throws RemoteException;

   boolean newSessionWithExtras(CustomTabsCallback callback, Bundle extras) throws RemoteException;

   boolean warmup(long flags) throws RemoteException;

   public abstract static class ServiceStub extends Binder implements CustomTabsService {
      /**
       * A null binder gives null; the instanceof check keeps a local object of another type
       * registered under the same descriptor from being cast.
       */
      public static CustomTabsService asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            return localInterface != null && localInterface instanceof CustomTabsService ? (CustomTabsService)localInterface : new CustomTabsService.ServiceStub.ServiceProxy(binder);
         }
      }

      /**
       * Returns the static fallback shared by every proxy, or null when none is set.
       */
      public static CustomTabsService getDefaultImpl() {
         return CustomTabsService.ServiceStub.ServiceProxy.defaultImpl;
      }

      /**
       * Sends each call as a transaction on the wrapped binder, using code 2 for warmup, 3 for
       * newSession and 10 for newSessionWithExtras, which the receiving stub must match.
       */
      private static class ServiceProxy implements CustomTabsService {
         public static CustomTabsService defaultImpl;
         private IBinder remote;

         ServiceProxy(IBinder remote) {
            this.remote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.remote;
         }

         @Override
         public boolean newSession(CustomTabsCallback callback) throws RemoteException {
            // Both parcels come from the pool and are recycled in finally, which also runs on the
            // early delegated return and when readException throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               // The token lets the receiving stub's enforceInterface reject data meant for
               // another interface.
               data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               // A null callback is written as a null binder reference.
               IBinder callbackBinder = null;
               if (callback != null) {
                  callbackBinder = callback.asBinder();
               }

               data.writeStrongBinder(callbackBinder);
               // Fall back to the default implementation when the transaction is not handled
               if (!this.remote.transact(3, data, reply, 0) && ServiceStub.getDefaultImpl() != null) {
                  return ServiceStub.getDefaultImpl().newSession(callback);
               }

               // readException throws if the remote side wrote an exception, before the result int
               // is read.
               reply.readException();
               // The result comes back as an int, with zero meaning false.
               if (reply.readInt() == 0) {
                  result = false;
               } else {
                  result = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public boolean newSessionWithExtras(CustomTabsCallback callback, Bundle extras) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               IBinder callbackBinder = null;
               if (callback != null) {
                  callbackBinder = callback.asBinder();
               }

               data.writeStrongBinder(callbackBinder);
               // Same flag-then-Bundle encoding that the callback stub reads: 1 followed by the
               // Bundle, or 0 alone for null.
               if (extras != null) {
                  data.writeInt(1);
                  extras.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               if (!this.remote.transact(10, data, reply, 0) && ServiceStub.getDefaultImpl() != null) {
                  return ServiceStub.getDefaultImpl().newSessionWithExtras(callback, extras);
               }

               reply.readException();
               if (reply.readInt() != 0) {
                  result = true;
               } else {
                  result = false;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public boolean warmup(long flags) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               // flags is the only argument, written unchanged as a 64-bit long.
               data.writeLong(flags);
               // Same fallback rule as newSession, here with code 2.
               if (!this.remote.transact(2, data, reply, 0) && ServiceStub.getDefaultImpl() != null) {
                  return ServiceStub.getDefaultImpl().warmup(flags);
               }

               reply.readException();
               if (reply.readInt() != 0) {
                  result = true;
               } else {
                  result = false;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }
      }
   }
}
