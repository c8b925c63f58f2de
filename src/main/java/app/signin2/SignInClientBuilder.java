/*
 * Builds the sign-in API client. buildClient casts the untyped settings to SignInClientOptions,
 * then creates a SignInClientImpl bound to the given context, looper and client settings, passing
 * the connection callbacks through.
 */
package app.signin2;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

final class SignInClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(
        final Context context,
        final Looper looper,
        final ClientSettings options,
        final Object settings,
        final GoogleApiClient.ConnectionCallbacks connectCallbacks,
        final GoogleApiClient.OnConnectionFailedListener connectFailedListener
    ) {
        // The cast throws ClassCastException when settings is some other non-null type; the result
        // is not passed to the client.
        final SignInClientOptions signInOptions = ((SignInClientOptions) settings);
        // The client settings are passed twice, once as is and once through SignInClientImpl.l0.
        return new SignInClientImpl(
            context,
            looper,
            true,
            options,
            SignInClientImpl.l0(options),
            connectCallbacks,
            connectFailedListener
        );
    }
}
