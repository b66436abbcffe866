package com.calnovex.ethercat.internal;

/**
 * 包内标记接口。
 */
interface EsiMarker {
}
