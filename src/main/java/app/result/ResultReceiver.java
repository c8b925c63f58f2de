/*
 * Passes a result callback across processes as a Parcelable. Writing an instance to a parcel sends
 * a binder whose calls reach onReceiveResult, either posted to the handler when one is set or run
 * directly on the calling thread. An instance read back from a parcel holds only the remote
 * callback, with no handler.
 */
package app.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator() {
        @Override
        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    /**
     * Created lazily in writeToParcel; in an instance read from a parcel it is the remote side.
     */
    IResultCallback callback;
    final Handler handler;
    final boolean local;

    class ResultReceiverBinder extends IResultCallback.Stub {
        ResultReceiverBinder() {
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (ResultReceiver.this.handler != null) {
                // Posting moves the callback onto the handler's thread instead of the thread that
                // delivered the transaction.
                ResultReceiver.this.handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }

    ResultReceiver(Parcel in) {
        this.local = false;
        this.handler = null;
        // The binder is read back in the same single step that writeToParcel wrote it.
        this.callback = IResultCallback.Stub.asInterface(in.readStrongBinder());
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The lock means concurrent writes create only one binder, so every parcel carries the
        // same one.
        synchronized (this) {
            if (this.callback == null) {
                this.callback = new ResultReceiverBinder();
            }
            out.writeStrongBinder(this.callback.asBinder());
        }
    }
}
