// Stand-in for the Baidu map SDK's MKTransitRouteResult: a type name only; the stand-in search never produces one.
package com.baidu.mapapi;

public class MKTransitRouteResult {
}
