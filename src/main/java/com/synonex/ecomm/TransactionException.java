/*
 * A PluginException subtype with an empty constructor and one that passes its message to the
 * superclass.
 */
package com.synonex.ecomm;

public class TransactionException extends PluginException
{
   public TransactionException()
   {
   }
   public TransactionException(String msg)
   {
      super(msg);
   }
}
