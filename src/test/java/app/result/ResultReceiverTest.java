/*
 * Checks how a ResultReceiver read from a parcel writes itself back out. When the parcel held no
 * binder, the receiver writes a local binder of its own and reuses it on every write; a
 * transaction with code 1 on that binder reaches onReceiveResult. When the parcel held a binder,
 * the receiver writes that same binder back. Both helpers rewind their parcel to position 0 so
 * that the next read starts at the value just written.
 */
package app.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import testing.AppTest;

public class ResultReceiverTest extends AppTest {

    /**
     * Builds a parcel rewound to its start so the ResultReceiver constructor reads the binder just
     * written; passing null leaves an empty binder slot.
     */
    private static Parcel carrying(IBinder binder) {
        Parcel parcel = Parcel.obtain();
        parcel.writeStrongBinder(binder);
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * Round-trips the receiver through a new parcel and returns the binder read back from its
     * first slot.
     */
    private static IBinder written(ResultReceiver receiver) {
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel.readStrongBinder();
    }

    @Test
    public void aReceiverWithoutABinderWritesItsOwnThatDeliversResults() throws Exception {
        List<Object> received = new ArrayList<Object>();
        ResultReceiver receiver = new ResultReceiver(carrying(null)) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                received.add(resultCode);
                received.add(resultData.getString("feed"));
            }
        };
        IBinder binder = written(receiver);
        // A second write yields the identical object, so the receiver keeps the binder it created
        // the first time.
        assertSame(binder, written(receiver));

        Bundle result = new Bundle();
        result.putString("feed", "101");
        Parcel data = Parcel.obtain();
        // Layout the binder reads: interface token, result code 7, a flag 1 marking a bundle as
        // present, then the bundle itself.
        data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
        data.writeInt(7);
        data.writeInt(1);
        result.writeToParcel(data, 0);
        data.setDataPosition(0);
        // The call passes no reply parcel, and code 1 must still be handled and report true.
        assertTrue(binder.transact(1, data, null, 0));

        assertEquals(List.of(7, "101"), received);
    }

    @Test
    public void aReceiverReadWithABinderWritesThatBinderBack() {
        Binder remote = new Binder();
        assertSame(remote, written(new ResultReceiver(carrying(remote))));
    }
}
