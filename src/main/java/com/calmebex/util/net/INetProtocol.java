/*
 * The operations both wire formats share: send a string or bytes as one packet, and read the next
 * packet back.
 */
package com.calmebex.util.net;

public interface INetProtocol {
    void        sendPacket(String data) throws Exception;
    void        sendPacket(byte[] data) throws Exception;
    String      receiveString() throws Exception;
    byte[]      receiveBytes() throws Exception;
}
