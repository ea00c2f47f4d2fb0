/*
 * Pairs an API's name with the factory that creates its clients; both are set once in the
 * constructor. A caller takes the ClientBuilder and gives it a context, a looper, client settings,
 * options of the API's type O and the two connection listeners to get an ApiClient. The nested
 * ApiOptions subinterfaces let an options type expose an account or a signed-in account.
 */
package api.client;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.ClientSettings;

/** An API: its name and the builder of its clients. */
public final class Api<O extends Api.ApiOptions> {
    private final String name;

    private final ClientBuilder<O> clientBuilder;

    /** Options given when an API is used. */
    public interface ApiOptions {
        /** Options that carry a signed-in account. */
        interface HasGoogleSignInAccount extends ApiOptions {
            GoogleSignInAccount getGoogleSignInAccount();
        }

        /** Options that carry an account. */
        interface HasAccountOptions extends ApiOptions {
            Account getAccount();
        }
    }

    /** A client of an API. */
    public interface ApiClient {
    }

    /** Builds the clients of an API. */
    public interface ClientBuilder<O extends ApiOptions> {
        /**
         * Because options is typed O, a builder only accepts the options type declared for its
         * API.
         */
        ApiClient newClient(Context context, Looper looper,
                            ClientSettings settings, O options,
                            ConnectionCallbacks callbacks, ConnectionFailedListener failedListener);
    }

    public Api(String name, ClientBuilder<O> clientBuilder) {
        this.name = name;
        this.clientBuilder = clientBuilder;
    }

    public String getName() {
        return name;
    }

    public ClientBuilder<O> getClientBuilder() {
        return clientBuilder;
    }
}
