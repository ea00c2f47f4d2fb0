// Stand-in for Play services' signed-in account: the account and its granted scopes.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/** A signed-in account. */
public class GoogleSignInAccount {
    private final Account account;

    private final Set<Scope> grantedScopes;

    public GoogleSignInAccount(Account account, Set<Scope> grantedScopes) {
        this.account = account;
        this.grantedScopes = grantedScopes;
    }

    /** Returns the account, possibly null. */
    public Account j() {
        return account;
    }

    /** Returns the granted scopes. */
    public Set<Scope> r() {
        return grantedScopes;
    }
}
