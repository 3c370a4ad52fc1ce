/*
 * Operations a broker client offers for health checks, liveness time, shutdown and error text.
 */
package com.calmebex.mobileadapter.dataprovider.rmq;

public interface IRMQClient {

    void check() throws Exception;

    long lastExchangeTime();

    void close();

    String error();
}
