/*
 * Lists preference keys; the accessor functions store each under its enum name, so renaming a
 * constant orphans its stored value.
 */
package net.ip12345.whalevpn.preference

/**
 * 默认 SharedPreferences 中的键，名称即存储用的字符串键。
 */
enum class OscPrefKey {
    ROOT_STATE,
    HOME_CONNECTOR,
    CONNECTION_STEP,
    ERROR_MESSAGE,
    HOME_HOSTNAME,
    SSL_PORT,
    HOME_USERNAME,
    HOME_PASSWORD,
    RECONNECTION_ENABLED,
    RECONNECTION_COUNT,
    RECONNECTION_INTERVAL,
    RECONNECTION_LIFE,
    ROUTE_ALLOWED_APPS,
}
