/*
 * Checked exception with a message, thrown by DatabaseUtil before init.
 */
package com.bridenor.android.storage;

public class DbException extends Exception
{
  public DbException (String message)
  {
    super (message);
  }
}
