package com.calnovex.ethercat.data;

/**
 * 从站配置文件来源: ENI 或 DENI; UNKNOWN 表示未声明。
 */
public enum ConfigSource {
    UNKNOWN,
    ENI,
    DENI
}
