/*
 * Dagger members injector for AccountActivity. injectMembers first runs the injector for the
 * AccountActivity2 supertype, then sets the activity's accountManager field from the AccountApi
 * provider. create is the static factory that builds it from those two collaborators.
 */
package com.qihoo.safe.common.account.ui;

import com.qihoo.safe.common.account.AccountApi;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class AccountActivity_MembersInjector implements MembersInjector<AccountActivity> {
  private final MembersInjector<AccountActivity2> supertypeInjector;
  private final Provider<AccountApi> accountServiceProvider;

  public AccountActivity_MembersInjector(MembersInjector<AccountActivity2> supertypeInjector,
                                         Provider<AccountApi> accountServiceProvider) {
    // Java asserts run only when assertions are enabled, so these null checks may be skipped.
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
    // Supertype members are injected first, so the subclass field is assigned after them.
    supertypeInjector.injectMembers(instance);
    // get is called on each injection, so the provider decides whether instances are shared.
    instance.accountManager = accountServiceProvider.get();
  }

  public static MembersInjector<AccountActivity> create(
      MembersInjector<AccountActivity2> supertypeInjector,
      Provider<AccountApi> accountServiceProvider) {
    return new AccountActivity_MembersInjector(supertypeInjector, accountServiceProvider);
  }
}
