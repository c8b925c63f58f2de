/*
 * Checks the Custom Tabs callback stub and service proxy by building and reading parcels field by
 * field. CallbackStub is driven through transact with the interface token followed by each
 * method's arguments; a bundle is preceded by a flag int 1, and a bare 0 stands for a null bundle.
 * The stub defined here records each call as a line in calls. The service proxy is pointed at a
 * local Binder that enforces the service token, records what arrives and replies with a
 * no-exception header and a boolean int.
 */
package customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import testing.AppTest;

public class CustomTabsTest extends AppTest {

    /**
     * Token that every callback transaction starts with.
     */
    private static final String CALLBACK = "android.support.customtabs.ICustomTabsCallback";

    private final List<String> calls = new ArrayList<String>();

    private final CustomTabsCallback.CallbackStub callback = new CustomTabsCallback.CallbackStub() {
        public void onNavigationEvent(int event, Bundle extras) {
            calls.add("navigation " + event + " " + extras.getString("k"));
        }

        public void extraCallback(String name, Bundle args) {
            calls.add("extra " + name + " " + args);
        }

        public void onMessageChannelReady(Bundle extras) {
            calls.add("channel " + extras.getString("k"));
        }

        public void onPostMessage(String message, Bundle extras) {
            calls.add("message " + message);
        }

        public void onRelationshipValidationResult(int relation, Uri origin, boolean result, Bundle extras) {
            calls.add("relation " + relation + " " + origin + " " + result);
        }

        // The one callback with a reply: a bundle whose value is the name plus "!".
        public Bundle extraCallbackWithResult(String name, Bundle args) {
            Bundle answer = new Bundle();
            answer.putString("k", name + "!");
            return answer;
        }
    };

    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("k", value);
        return bundle;
    }

    /**
     * Nullable bundles go out as a non-zero int followed by the bundle; a lone 0 marks null.
     */
    private static void writeFlagged(Parcel parcel, Bundle bundle) {
        parcel.writeInt(1);
        bundle.writeToParcel(parcel, 0);
    }

    /**
     * Rewinds the data so the stub reads from the token, and rewinds the reply so the caller reads
     * from its start.
     */
    private Parcel transact(int code, Parcel data) throws Exception {
        data.setDataPosition(0);
        Parcel reply = Parcel.obtain();
        assertTrue(callback.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        return reply;
    }

    private static Parcel token() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(CALLBACK);
        return data;
    }

    @Test
    public void callbackStubDispatchesEachCodeWithItsValues() throws Exception {
        Parcel data = token();
        // Code 2 is onNavigationEvent with event 5 and a bundle holding "a".
        data.writeInt(5);
        writeFlagged(data, bundle("a"));
        transact(2, data);

        data = token();
        // Code 3 carries a name and a null bundle, recorded as "extra name null".
        data.writeString("name");
        data.writeInt(0);
        transact(3, data);

        data = token();
        writeFlagged(data, bundle("b"));
        transact(4, data);

        data = token();
        data.writeString("hello");
        data.writeInt(0);
        transact(5, data);

        data = token();
        // Code 6: relation 2, a flagged Uri, result 1 for true, then 0 for null extras.
        data.writeInt(2);
        data.writeInt(1);
        Uri.writeToParcel(data, Uri.parse("https://origin.example"));
        data.writeInt(1);
        data.writeInt(0);
        transact(6, data);

        assertEquals(List.of("navigation 5 a", "extra name null", "channel b", "message hello",
                "relation 2 https://origin.example true"), calls);

        data = token();
        data.writeString("ping");
        data.writeInt(0);
        // The code 7 reply holds the no-exception header, a present flag 1, then the bundle.
        Parcel reply = transact(7, data);
        reply.readException();
        assertEquals(1, reply.readInt());
        assertEquals("ping!", Bundle.CREATOR.createFromParcel(reply).getString("k"));

        // The stub answers INTERFACE_TRANSACTION with its descriptor string.
        assertEquals(CALLBACK, transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain()).readString());
    }

    @Test
    public void serviceProxyWritesTheTokenAndArgumentsAndReadsTheReply() throws Exception {
        List<String> received = new ArrayList<String>();
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Each proxy call must start with the service token; enforceInterface throws
                // otherwise.
                data.enforceInterface("android.support.customtabs.ICustomTabsService");
                // Code 2 is warmup with a long; every other code passes the callback's binder, and
                // code 10 also passes a flagged bundle.
                if (code == 2) {
                    received.add("warmup " + data.readLong());
                } else {
                    // True when the proxy wrote the callback stub itself as the binder.
                    received.add("session " + code + " " + (data.readStrongBinder() == callback));
                    if (code == 10 && data.readInt() != 0) {
                        received.add("extras " + Bundle.CREATOR.createFromParcel(data).getString("k"));
                    }
                }
                reply.writeNoException();
                // warmup is answered with 0 (false), the session calls with 1 (true).
                reply.writeInt(code == 2 ? 0 : 1);
                return true;
            }
        };
        // Wraps the remote binder so each call goes through its onTransact, as the received list
        // shows.
        CustomTabsService service = CustomTabsService.ServiceStub.asInterface(remote);

        assertEquals(false, service.warmup(9L));
        assertEquals(true, service.newSession(callback));
        assertEquals(true, service.newSessionWithExtras(callback, bundle("c")));
        // newSession travels as code 3, newSessionWithExtras as code 10 followed by its bundle.
        assertEquals(List.of("warmup 9", "session 3 true", "session 10 true", "extras c"), received);
    }
}
