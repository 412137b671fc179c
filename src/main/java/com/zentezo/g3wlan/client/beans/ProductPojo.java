package com.zentezo.g3wlan.client.beans;

/**
 * A product of an authentication or wlanservice answer; the answers keep these in lists only.
 */
public class ProductPojo {
}
