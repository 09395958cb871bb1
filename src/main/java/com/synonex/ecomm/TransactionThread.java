/*
 * Runs a gateway's execute on its own thread and passes the resulting GatewayResponse to the
 * AuthnetFM handler. If execute or setResponse throws, the error is only printed, so the handler
 * may get no response from that run.
 */
package com.synonex.ecomm;

public class TransactionThread extends Thread {

    protected PaymentGateway2 transaction = null;
    protected AuthnetFM handler = null;


    public TransactionThread(PaymentGateway2 transaction, AuthnetFM handler) {
        this.transaction = transaction;
        this.handler = handler;
    }

    public void run() {
        try {
            GatewayResponse response = transaction.execute();
            handler.setResponse(response);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("[Err in Transaction Thread]: " + e);
        }
    }

    public String toString() {
        return "TransactionThread";
    }
}
