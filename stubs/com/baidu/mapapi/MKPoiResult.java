// Stand-in for the Baidu map SDK's MKPoiResult: a type name only; the stand-in search never produces one.
package com.baidu.mapapi;

public class MKPoiResult {
}
