/*
 * Client builder whose buildClient passes the settings to b_2.a and reads SignInClientImpl.M. It
 * then throws a NullPointerException, so it never returns a client.
 */
package app.signin2;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

final class StubClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(final Context context, final Looper looper, final ClientSettings options, final Object settings, final GoogleApiClient.ConnectionCallbacks connectCallbacks, final GoogleApiClient.OnConnectionFailedListener connectFailedListener) {
        android.support.v4.media.session.b_2.a(settings);
        int i = SignInClientImpl.M;
        throw null;
    }
}
