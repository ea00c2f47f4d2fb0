// Stand-in for Play services' client settings (obfuscated name c_2) and their builder a_2.
package com.google.android.gms.common.internal;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/** Client settings: the account, the requested scopes and the real client's names. */
public final class c_2 {
    public final Account account;

    public final Set<Scope> scopes;

    public final String realClientClassName;

    public final String realClientPackageName;

    c_2(Account account, Set<Scope> scopes, String realClientClassName, String realClientPackageName) {
        this.account = account;
        this.scopes = scopes;
        this.realClientClassName = realClientClassName;
        this.realClientPackageName = realClientPackageName;
    }

    /** Builds {@link c_2}; each setter returns this builder. */
    public static final class a_2 {
        private Account account;

        private Set<Scope> scopes;

        private String realClientClassName;

        private String realClientPackageName;

        /** Sets the account. */
        public a_2 c(Account account) {
            this.account = account;
            return this;
        }

        /** Sets the requested scopes. */
        public a_2 a(Set<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        /** Sets the real client's class name. */
        public a_2 d(String className) {
            this.realClientClassName = className;
            return this;
        }

        /** Sets the real client's package name. */
        public a_2 e(String packageName) {
            this.realClientPackageName = packageName;
            return this;
        }

        /** Builds the settings. */
        public c_2 b() {
            return new c_2(account, scopes, realClientClassName, realClientPackageName);
        }
    }
}
