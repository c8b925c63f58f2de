/*
 * Reads the stored sign-in account from a dedicated preferences file through one process-wide
 * instance. getInstance creates that instance lazily under a static lock. loadSignedInAccount
 * first reads a default account id and then the account record under a key built from that id.
 * Every preferences read goes through readValue under the instance's own lock.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.common.Checks;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInStore
{
    private static SignInStore instance;
    private static final Lock instanceLock = new ReentrantLock();
    private final Lock prefsLock = new ReentrantLock();
    private final SharedPreferences prefs;

    SignInStore(Context context)
    {
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static SignInStore getInstance(Context context)
    {
        Checks.checkNotNull(context);
        SignInStore store;
        instanceLock.lock();
        try
        {
            // The check and the creation happen under the same lock, so concurrent first calls
            // still share one instance; later calls ignore their context.
            if (instance == null)
                instance = new SignInStore(context.getApplicationContext());
            store = instance;
        }
        finally
        {
            instanceLock.unlock();
        }
        return store;
    }

    private static final String buildKey(String prefix, String suffix)
    {
        // For example, buildKey("googleSignInAccount", "abc") gives "googleSignInAccount:abc".
        return (new StringBuilder()).append(prefix).append(":").append(suffix).toString();
    }

    public GoogleSignInAccount loadSignedInAccount()
    {
        String defaultAccountId = readValue("defaultGoogleSignInAccount");
        GoogleSignInAccount account = null;
        // A null or empty id means no account is stored, so the second read is skipped and null is
        // returned.
        if (!TextUtils.isEmpty(defaultAccountId))
        {
            String accountJson = readValue(buildKey("googleSignInAccount", defaultAccountId));
            if (accountJson != null)
            {
                try
                {
                    account = GoogleSignInAccount.l(accountJson);
                }
                catch (JSONException e)
                {
                    // Unparsable stored data counts as no signed-in account
                }
            }
        }
        // This is null when there is no id, no record or a parse failure.
        return account;
    }

    protected final String readValue(String key)
    {
        prefsLock.lock();
        try
        {
            // A missing key yields null instead of throwing.
            return prefs.getString(key, null);
        }
        finally
        {
            prefsLock.unlock();
        }
    }
}
