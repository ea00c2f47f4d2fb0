/*
 * Tests how ApiInstance turns API options into ClientSettings and hands them to the API's client
 * builder. The Both options class supplies both a sign-in account and a separate account-options
 * account, so each test can see which source wins. A non-null sign-in account decides the account
 * and scopes even when its own account is null; otherwise the account options give the account,
 * with no scopes. Clients are built against the Robolectric application context and the main
 * looper.
 */
package api.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.common.api.internal.GeneralClient;
import com.google.android.gms.common.internal.ClientSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;

import common.ConnectionResult;

@RunWith(RobolectricTestRunner.class)
public class ApiInstanceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Two distinct accounts let assertSame tell which option source filled the settings account.
     */
    private final Account signedIn = new Account("me@example.com", "com.google");
    private final Account optioned = new Account("other@example.com", "com.google");
    private final Set<Scope> scopes = Collections.singleton(new Scope("email"));

    /** Options of both kinds; the sign-in account may be null. */
    private class Both implements Api.ApiOptions.HasGoogleSignInAccount, Api.ApiOptions.HasAccountOptions {
        final GoogleSignInAccount signIn;

        Both(GoogleSignInAccount signIn) {
            this.signIn = signIn;
        }

        @Override public GoogleSignInAccount getGoogleSignInAccount() { return signIn; }
        @Override public Account getAccount() { return optioned; }
    }

    /**
     * Builds settings with no client builder, for tests that only inspect the account and scopes.
     */
    private <O extends Api.ApiOptions> ClientSettings settings(O options) {
        return new ApiInstance<>(context, new Api<O>("test", null), options).buildSettings().build();
    }

    @Test
    public void buildClientHandsSignInSettingsToTheApisBuilder() {
        Object[] got = new Object[6];
        // The builder lambda records its six arguments in order, so the test can compare them
        // against what buildClient was given.
        Api<Both> api = new Api<>("test", (ctx, looper, settings, options, callbacks, failed) -> {
            System.arraycopy(new Object[]{ctx, looper, settings, options, callbacks, failed}, 0, got, 0, 6);
            return new Api.ApiClient() { };
        });
        Both options = new Both(new GoogleSignInAccount(signedIn, scopes));
        GoogleApiManager.ClientCallbacks<Both> callbacks = new GoogleApiManager.ClientCallbacks<Both>() {
            @Override public void onConnected(Bundle hint) { }
            @Override public void onConnectionSuspended(int cause) { }
            @Override public void onConnectionFailed(ConnectionResult result) { }
        };
        new ApiInstance<>(context, api, options).buildClient(Looper.getMainLooper(), callbacks);

        ClientSettings settings = (ClientSettings) got[2];
        // The same callbacks object is expected in both the connection position and the failure
        // position.
        assertArrayEquals(new Object[]{context, Looper.getMainLooper(), settings, options, callbacks, callbacks}, got);
        assertSame(signedIn, settings.account);
        assertEquals(scopes, settings.scopes);
        // The settings carry the context's class name and a fixed expected package name.
        assertEquals(context.getClass().getName(), settings.realClientClassName);
        assertEquals("com.alveren.aina.production", settings.realClientPackageName);
    }

    @Test
    public void accountFromSignInAccountElseAccountOptions() {
        // a sign-in account without an account still decides, with its scopes
        ClientSettings settings = settings(new Both(new GoogleSignInAccount(null, scopes)));
        // The sign-in account's null account wins over the account that the account options
        // supply.
        assertNull(settings.account);
        assertEquals(scopes, settings.scopes);
        // no sign-in account: account options decide, no scopes
        settings = settings(new Both(null));
        assertSame(optioned, settings.account);
        assertEquals(Collections.emptySet(), settings.scopes);
        // A lambda works here because HasAccountOptions has only getAccount to implement, so this
        // checks the account-only path without a sign-in interface.
        Api.ApiOptions.HasAccountOptions accountOnly = () -> optioned;
        settings = settings(accountOnly);
        assertSame(optioned, settings.account);
        assertEquals(Collections.emptySet(), settings.scopes);
    }

    @Test
    public void createClientGetsHandlerAndCurrentSettings() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        GeneralClient client = new ApiInstance<>(context, new Api<Both>("test", null), new Both(null))
                .createClient(context, handler);
        // The client keeps its handler and settings in private fields, so reflection reads them to
        // confirm that createClient passed the given handler and settings built from the options.
        Field handlerField = GeneralClient.class.getDeclaredField("handler");
        Field settingsField = GeneralClient.class.getDeclaredField("settings");
        handlerField.setAccessible(true);
        settingsField.setAccessible(true);
        assertSame(handler, handlerField.get(client));
        assertSame(optioned, ((ClientSettings) settingsField.get(client)).account);
    }
}
