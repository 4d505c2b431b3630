package com.calvilin.radserver3;

/**
 * Creates the AccountingImpl.
 * @see RADIUSServer#setAccountingImplFactory
 */
public interface AccountingImplFactory {

	public AccountingImpl createAccountingImpl();
}
