/*
 * Checks that the wrapper's constructor refuses a null account manager with NullPointerException.
 */
package app.accounts;

import static org.junit.Assert.assertThrows;

import android.accounts.AccountManager;

import org.junit.Test;

public class AccountManagerWrapperTest {
    @Test
    public void refusesNullAccountManager() {
        // The cast selects the AccountManager constructor overload.
        assertThrows(NullPointerException.class, () -> new AccountManagerWrapper((AccountManager) null));
    }
}
