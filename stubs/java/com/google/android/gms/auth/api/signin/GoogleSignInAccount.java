// Stand-in for Play services' signed-in account: the account and its requested scopes.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/** A signed-in account. */
public class GoogleSignInAccount {
    /**
     * Only the account and scopes are kept, while Play services also keeps the email, ID token and
     * display name.
     */
    private final Account account;

    private final Set<Scope> requestedScopes;

    public GoogleSignInAccount(Account account, Set<Scope> requestedScopes) {
        this.account = account;
        this.requestedScopes = requestedScopes;
    }

    /** Returns the account, possibly null. */
    public Account getAccount() {
        return account;
    }

    /** Returns the requested scopes. */
    public Set<Scope> getRequestedScopes() {
        return requestedScopes;
    }
}
