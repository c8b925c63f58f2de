/*
 * Extends an API client with disconnect and result-received callbacks.
 */
package app.signin2;

import com.google.android.gms.common.api.Api;

public interface SignInClientCallbacks extends Api.Client {
    void onDisconnected();
    void onResultReceived(a3.f_2 response);
}
