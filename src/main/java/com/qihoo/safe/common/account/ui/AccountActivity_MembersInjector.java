package com.qihoo.safe.common.account.ui;

import com.qihoo.safe.common.account.AccountApi;

/**
 * Injects AccountActivity: the AccountActivity2 members first, then accountManager from the
 * provider.
 */
public final class AccountActivity_MembersInjector implements a.a_2<AccountActivity> {
  private final a.a_2<AccountActivity2> supertypeInjector;
  private final b.a.a_2<AccountApi> accountServiceProvider;

  public AccountActivity_MembersInjector(a.a_2<AccountActivity2> supertypeInjector,
                                         b.a.a_2<AccountApi> accountServiceProvider) {
    // These asserts run only with assertions enabled. Otherwise a null passes here and fails later
    // during injection.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert accountServiceProvider != null;
    this.accountServiceProvider = accountServiceProvider;
  }

  @Override
  public void injectMembers(AccountActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.accountManager = accountServiceProvider.b();
  }

  public static a.a_2<AccountActivity> create(
      a.a_2<AccountActivity2> supertypeInjector,
      b.a.a_2<AccountApi> accountServiceProvider) {
    return new AccountActivity_MembersInjector(supertypeInjector, accountServiceProvider);
  }
}
