/*
 * Binds one API descriptor to its options and a context, and builds clients for it. Both client
 * factories go through buildSettings, which derives the account and scopes from whichever option
 * interfaces the options implement, then tags the settings with the stored context's class and
 * package names. The API key is fixed at construction and depends only on the API's name.
 */
package api.client;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.api.internal.GeneralClient;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Collections;
import java.util.Set;

/** Specify the API and provide the instantiator. */
public class ApiInstance<O extends Api.ApiOptions> {
    private Context context;

    private Api<O> api;

    private O options;

    private ApiKey<O> apiKey;

    private int apiLevel;

    public ApiInstance(Context context, Api<O> api, O options) {
        this.context = context;
        this.api = api;
        this.options = options;
        // Two instances of the same API share an equal key name, whatever their options.
        this.apiKey = new ApiKey<>(api.getName());
    }

    protected ClientSettings.Builder buildSettings() {
        Account account = null;
        Set<Scope> allRequestedScopes = Collections.emptySet();
        GoogleSignInAccount signInAccount;

        ClientSettings.Builder builder = new ClientSettings.Builder();
        // A non-null sign-in account wins; options that offer a sign-in interface but return null
        // fall through to the account interface, and otherwise the account stays null.
        if (options instanceof Api.ApiOptions.HasGoogleSignInAccount && (signInAccount = ((Api.ApiOptions.HasGoogleSignInAccount) options).getGoogleSignInAccount()) != null) {
            account = signInAccount.getAccount();
        } else if (options instanceof Api.ApiOptions.HasAccountOptions) {
            account = ((Api.ApiOptions.HasAccountOptions) options).getAccount();
        }
        builder = builder.setAccount(account);

        // Scopes come only from a non-null sign-in account; every other case keeps the empty set.
        if (options instanceof Api.ApiOptions.HasGoogleSignInAccount) {
            GoogleSignInAccount googleSignInAccount = ((Api.ApiOptions.HasGoogleSignInAccount) options).getGoogleSignInAccount();
            if (googleSignInAccount != null) {
                allRequestedScopes = googleSignInAccount.getRequestedScopes();
            }
        }
        // The client names come from the context given at construction, not from any context
        // passed to createClient.
        return builder.setScopes(allRequestedScopes).setRealClientClassName(context.getClass().getName()).setRealClientPackageName(context.getPackageName());
    }

    /** Get the API level */
    public final int getApiLevel() {
        return apiLevel;
    }

    /** Create a general-purpose client. */
    public GeneralClient createClient(Context context, Handler handler) {
        // Settings are rebuilt on every call, while the client itself gets the context passed
        // here.
        ClientSettings settings = buildSettings().build();
        return new GeneralClient(context, handler, settings);
    }

    /** Builds a client for the API, passing the given callbacks object as both listeners. */
    public Api.ApiClient buildClient(Looper looper, GoogleApiManager.ClientCallbacks<O> callbacks) {
        ClientSettings settings = buildSettings().build();
        // The options object is handed to the API's client builder unchanged, alongside freshly
        // built settings.
        return api.getClientBuilder().newClient(context, looper, settings, options, callbacks, callbacks);
    }

    /** Get the API key. */
    public final ApiKey<O> getApiKey() {
        return apiKey;
    }
}
