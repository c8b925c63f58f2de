/*
 * Defines the Custom Tabs callback methods and a Binder stub that unpacks incoming transactions
 * into calls on them. onTransact checks the interface token, reads the arguments in the order the
 * sender wrote them, calls the matching abstract method and writes a reply that first signals no
 * exception. Nullable Bundle and Uri arguments arrive as an int flag, followed by the object only
 * when the flag is nonzero. Subclasses supply the six methods, and the stub itself keeps no state.
 */
package customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface CustomTabsCallback extends IInterface {
   void onNavigationEvent(int event, Bundle extras);

   void extraCallback(String name, Bundle args);

   void onMessageChannelReady(Bundle extras);

   void onPostMessage(String message, Bundle extras);

   void onRelationshipValidationResult(int relation, Uri origin, boolean result, Bundle extras);

   Bundle extraCallbackWithResult(String name, Bundle args);

   public abstract static class CallbackStub extends Binder implements CustomTabsCallback {
      /**
       * Registers this object under the descriptor, so queryLocalInterface with the same string
       * returns it directly for in-process callers.
       */
      public CallbackStub() {
         this.attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // INTERFACE_TRANSACTION is the system query for the descriptor, answered in the else
         // branch; every other code is dispatched below.
         if (code != INTERFACE_TRANSACTION) {
            boolean flag;
            Bundle bundle;
            switch(code) {
            case 2:
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               // code is reused to hold the navigation event read from the parcel, since the
               // transaction code is no longer needed after the switch.
               code = data.readInt();
               // A nonzero flag means a Bundle follows; zero means the sender passed null, and
               // nothing more is read for this argument.
               if (data.readInt() != 0) {
                  bundle = Bundle.CREATOR.createFromParcel(data);
               } else {
                  bundle = null;
               }

               this.onNavigationEvent(code, bundle);
               reply.writeNoException();
               return true;
            case 3:
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               String callbackName = data.readString();
               if (data.readInt() != 0) {
                  bundle = Bundle.CREATOR.createFromParcel(data);
               } else {
                  bundle = null;
               }

               this.extraCallback(callbackName, bundle);
               reply.writeNoException();
               return true;
            case 4:
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               if (data.readInt() != 0) {
                  bundle = Bundle.CREATOR.createFromParcel(data);
               } else {
                  bundle = null;
               }

               this.onMessageChannelReady(bundle);
               reply.writeNoException();
               return true;
            case 5:
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               String message = data.readString();
               if (data.readInt() != 0) {
                  bundle = Bundle.CREATOR.createFromParcel(data);
               } else {
                  bundle = null;
               }

               this.onPostMessage(message, bundle);
               reply.writeNoException();
               return true;
            case 6:
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               // Again reuses code, now for the relation value; the reads must stay in the order
               // relation, flagged Uri, boolean as int, flagged Bundle.
               code = data.readInt();
               Uri uri;
               if (data.readInt() != 0) {
                  uri = Uri.CREATOR.createFromParcel(data);
               } else {
                  uri = null;
               }

               // The boolean travels as an int, with any nonzero value meaning true.
               if (data.readInt() != 0) {
                  flag = true;
               } else {
                  flag = false;
               }

               if (data.readInt() != 0) {
                  bundle = Bundle.CREATOR.createFromParcel(data);
               } else {
                  bundle = null;
               }

               this.onRelationshipValidationResult(code, uri, flag, bundle);
               reply.writeNoException();
               return true;
            case 7:
               data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
               String name = data.readString();
               if (data.readInt() != 0) {
                  bundle = Bundle.CREATOR.createFromParcel(data);
               } else {
                  bundle = null;
               }

               // Only this call returns data: writeNoException comes first, then a flag of 1
               // followed by the Bundle, or 0 alone for null, mirroring how arguments are read.
               bundle = this.extraCallbackWithResult(name, bundle);
               reply.writeNoException();
               if (bundle != null) {
                  reply.writeInt(1);
                  bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
               } else {
                  reply.writeInt(0);
               }

               return true;
            default:
               // Unknown codes fall through to Binder's own handling.
               return super.onTransact(code, data, reply, flags);
            }
         } else {
            // Answers the descriptor query with the same string that enforceInterface checks
            // above.
            reply.writeString("android.support.customtabs.ICustomTabsCallback");
            return true;
         }
      }
   }
}
