/*
 * Signals E-Select request errors, such as an unsupported transaction type.
 */
package com.synonex.ecomm;

public class ESelectException extends PaymentException
{
    public ESelectException()
        {
        super();
        }

    public ESelectException(String message)
        {
        super(message);
        }
}
