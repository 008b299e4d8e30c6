/*
 * Adds a single setWasNull flag setter to the WarningHolder contract.
 */
package com.selnerio.jdbc;

interface NullFlagHolder
    extends WarningHolder
{

    public abstract void setWasNull(boolean wasNull);
}
