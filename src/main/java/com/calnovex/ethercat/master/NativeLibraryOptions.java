/*
 * Builds a read-only JNA option map whose function mapper picks the native symbol name for each
 * bound Java method. For each method, the mapper first uses a name from
 * NativeExportIndex.resolveName, based on the method name and the library file. Otherwise it keeps
 * names of the form D_ followed by digits unchanged. Any other name stops the binding with an
 * IllegalStateException that describes the library file.
 */
package com.calnovex.ethercat.master;

import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 原生库加载选项: 通过函数映射器把方法名解析为原生库的导出序号。
 */
final class NativeLibraryOptions {
    /**
     * Holds only the function-mapper entry. It is wrapped unmodifiable, so the map cannot be
     * changed after class initialisation.
     */
    static final Map<String, Object> options;

    static {
        Map<String, Object> m = new HashMap<>();
        m.put(Library.OPTION_FUNCTION_MAPPER, new FunctionMapper() {
            @Override
            public String getFunctionName(NativeLibrary library, Method method) {
                String name = method.getName();
                // A non-null result wins over every other rule, even for names that already look
                // like D_ plus digits.
                String byOrdinal = NativeExportIndex.resolveName(name, library.getFile());
                if (byOrdinal != null) {
                    return byOrdinal;
                }
                // 形如 D_<数字> 的名字原样返回
                if (name.matches("D_\\d+")) {
                    return name;
                }
                // 解析不到序号: 绑定与原生库不匹配
                throw new IllegalStateException("内部入口表与原生库不匹配: " + name
                    + " 在 " + NativeExportIndex.describe(library.getFile())
                    + " 上解析不到序号。原生库导出表很可能已变 (增删导出), 需按"
                    + " _BuildOrdinals 类注释里的命令重跑 tools/gen_build_ordinals.py"
                    + " 并覆盖 TBL 与 ENTRY_COUNT。");
            }
        });
        options = Collections.unmodifiableMap(m);
    }

    private NativeLibraryOptions() {}
}
