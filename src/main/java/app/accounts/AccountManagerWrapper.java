/*
 * Holds one AccountManager, passed in directly or looked up from a Context, and passes it through
 * Checks.checkNotNull before storing it.
 */
package app.accounts;

import android.accounts.AccountManager;
import android.content.Context;

import util.Checks;

public final class AccountManagerWrapper {
    private final AccountManager accountManager;

    public AccountManagerWrapper(Context context) {
        this(AccountManager.get(context));
    }

    public AccountManagerWrapper(AccountManager accountManager) {
        this.accountManager = Checks.checkNotNull(accountManager);
    }
}
