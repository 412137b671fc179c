/*
 * Mutable holder of optional header values that BaseHttp copies when non-null.
 */
package com.zentezo.g3wlan.client.network;

public class RequestProperty {
    public String contentType;

    public String contentEncode;

    public String userAgent;

    public String acceptCharset;

    public String cookie;

    public boolean followRedircte;
}
