package com.calnovex.ethercat.internal;

import com.calnovex.ethercat.master.CalnovexCore;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * 内部入口: the Calnovex.Core entry points bound by their D_&lt;digits&gt; export names. Loaded with
 * the same options as {@link CalnovexCore}, so both share one copy of the native library.
 */
public interface CalnovexCoreInternal extends Library {
    CalnovexCoreInternal INSTANCE = Native.load("Calnovex.Core", CalnovexCoreInternal.class, CalnovexCore.OPTIONS);

    boolean D_1592(short masterIndex);

    boolean D_1593(short masterIndex);

    int D_1273(short masterIndex, short slaveIndex, CalnovexCore.SiiGeneralInfoNative info);

    int D_1582(short fromState, short toState);

    int D_1920(short masterIndex, short slaveIndex, short wordAddress, byte byteInWord, int length,
               byte[] out, int outCapacity);

    int D_1921(short masterIndex, short slaveIndex, short index, byte subIndex, byte[] caData, int caLen,
               CalnovexCore.EcCaSubindexNative[] out, int capacity, IntByReference count);

    int D_1926(byte[] cfg, int len, CalnovexCore.EcGroupConfigNative[] out, int maxGroups, IntByReference reserved);

    void D_1859(short masterIndex);

    void D_1872(short masterIndex);
}
