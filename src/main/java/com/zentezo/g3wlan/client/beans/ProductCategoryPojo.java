package com.zentezo.g3wlan.client.beans;

/**
 * A product category of a wlanservice answer; the answer keeps these in lists only.
 */
public class ProductCategoryPojo {
}
