package api.client;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.c0_2;
import com.google.android.gms.common.api.internal.u_2;

import java.util.Collections;
import java.util.Set;

/** Specify the API and provide the instantiator. */
public class ApiInstance<O extends Api.ApiOptions> {
    private Context context;

    private Api<O> api;

    private O options;

    private c0_2<O> helper;

    private int apiLevel;

    public ApiInstance(Context context, Api<O> api, O options) {
        this.context = context;
        this.api = api;
        this.options = options;
        this.helper = new c0_2<>(api.getName());
    }

    /**
     * The account comes from the sign-in account when one is present, otherwise from account
     * options. Scopes come only from the sign-in account and are empty otherwise.
     */
    protected com.google.android.gms.common.internal.c_2.a_2 buildSettings() {
        Account account = null;
        Set<Scope> allRequestedScopes = Collections.emptySet();
        GoogleSignInAccount signInAccount;

        com.google.android.gms.common.internal.c_2.a_2 builder = new com.google.android.gms.common.internal.c_2.a_2();
        // If the sign-in options return a null account, this falls through to the account-options
        // check.
        if (options instanceof Api.ApiOptions.HasGoogleSignInAccount && (signInAccount = ((Api.ApiOptions.HasGoogleSignInAccount) options).getGoogleSignInAccount()) != null) {
            account = signInAccount.j();
        } else if (options instanceof Api.ApiOptions.HasAccountOptions) {
            account = ((Api.ApiOptions.HasAccountOptions) options).getAccount();
        }
        // The account stays null when the options supply neither kind.
        builder = builder.c(account);

        if (options instanceof Api.ApiOptions.HasGoogleSignInAccount) {
            GoogleSignInAccount googleSignInAccount = ((Api.ApiOptions.HasGoogleSignInAccount) options).getGoogleSignInAccount();
            if (googleSignInAccount != null) {
                allRequestedScopes = googleSignInAccount.r();
            }
        }
        // Records the context's class name and package name with the settings.
        return builder.a(allRequestedScopes).d(context.getClass().getName()).e(context.getPackageName());
    }

    /** Get the API level */
    public final int getApiLevel() {
        return apiLevel;
    }

    /** Create a general-purpose client. */
    public u_2 createClient(Context context, Handler handler) {
        // Settings are rebuilt on every call, so each client reflects the current options.
        com.google.android.gms.common.internal.c_2 settings = buildSettings().b();
        return new u_2(context, handler, settings);
    }

    /** Builds a client for the API, passing the given callbacks object as both listeners. */
    public Api.ApiClient buildClient(Looper looper, com.google.android.gms.common.api.internal.b_2.a_2<O> builder) {
        com.google.android.gms.common.internal.c_2 settings = buildSettings().b();
        // One callbacks object is passed as both the connection listener and the failure listener.
        return api.getClientBuilder().newClient(context, looper, settings, options, builder, builder);
    }

    /** Get the helper. */
    public final c0_2<O> getHelper() {
        return helper;
    }
}
