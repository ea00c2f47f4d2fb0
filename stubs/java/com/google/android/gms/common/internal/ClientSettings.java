// Stand-in for Play services' client settings and their builder.
package com.google.android.gms.common.internal;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/** Client settings: the account, the requested scopes and the real client's names. */
public final class ClientSettings {
    public final Account account;

    public final Set<Scope> scopes;

    public final String realClientClassName;

    public final String realClientPackageName;

    ClientSettings(Account account, Set<Scope> scopes, String realClientClassName, String realClientPackageName) {
        this.account = account;
        this.scopes = scopes;
        this.realClientClassName = realClientClassName;
        this.realClientPackageName = realClientPackageName;
    }

    /** Builds {@link ClientSettings}; each setter returns this builder. */
    public static final class Builder {
        private Account account;

        private Set<Scope> scopes;

        private String realClientClassName;

        private String realClientPackageName;

        /** Sets the account. */
        public Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        /** Sets the requested scopes. */
        public Builder setScopes(Set<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        /** Sets the real client's class name. */
        public Builder setRealClientClassName(String className) {
            this.realClientClassName = className;
            return this;
        }

        /** Sets the real client's package name. */
        public Builder setRealClientPackageName(String packageName) {
            this.realClientPackageName = packageName;
            return this;
        }

        /** Builds the settings. */
        public ClientSettings build() {
            return new ClientSettings(account, scopes, realClientClassName, realClientPackageName);
        }
    }
}
