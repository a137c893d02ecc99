/*
 * Stand-in for the Baidu map SDK's OverlayOptions (com.baidu.mapapi.map), which no package
 * registry serves: the base of what BaiduMap.addOverlay takes. Only PolylineOptions extends it
 * here.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
