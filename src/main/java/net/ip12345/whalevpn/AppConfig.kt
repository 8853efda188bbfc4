/*
 * Holds the app's version, name, endpoint URLs and brand colours as compile-time constants. Most
 * endpoints are built by string templates on SERVER_BASE_URL or SK5_LOCAL_BASE_URL, so changing a
 * base value moves every URL derived from it. The two bases currently hold the same value, but
 * they stay separate constants.
 */
package net.ip12345.whalevpn

/**
 * 应用全局配置
 */
object AppConfig {
    // 版本号
    const val APP_VERSION = "2026.1.196"
    
    // 应用名称
    const val APP_NAME = "鲸鱼代理"
    
    // 服务器域名基础地址
    const val SERVER_BASE_URL = "https://api.service.example"

    // SK5账号、线路和会话接口的基础地址
    const val SK5_LOCAL_BASE_URL = "https://api.service.example"
    
    // 后台登录 API
    const val LOGIN_API_URL = "$SERVER_BASE_URL/pc_client/login.php"
    
    // 注册 API
    const val REGISTER_API_URL = "$SERVER_BASE_URL/api/register.php"
    
    // 验证码 API
    const val CAPTCHA_API_URL = "$SERVER_BASE_URL/api/captcha.php"
    
    // 账号详情 API
    const val ACCOUNTS_API_URL = "$SERVER_BASE_URL/pc_client/accounts_detail_api.php"
    
    // SK5节点 API
    const val SK5_NODES_API_URL = "$SK5_LOCAL_BASE_URL/pc_client/sk5_nodes_api.php"

    // SK5线路 API
    const val SK5_SERVER_API_URL = "$SK5_LOCAL_BASE_URL/pc_client/sk5_server_api.php"

    // SK5会话 API
    const val SK5_HEARTBEAT_API_URL = "$SK5_LOCAL_BASE_URL/pc_client/sk5_session_heartbeat.php"
    /**
     * The heartbeat and close endpoints share the SK5 base, so sessions are kept alive and closed
     * on the same host that serves nodes and lines.
     */
    const val SK5_SESSION_CLOSE_API_URL = "$SK5_LOCAL_BASE_URL/pc_client/sk5_session_close.php"

    // SK5购买与续费页面
    const val SK5_BUY_URL = "$SK5_LOCAL_BASE_URL/pc_client/sk5_buy.php"
    /**
     * Buy and renew are pages rather than JSON APIs. PRIVACY_POLICY_URL below is built on
     * RENEWAL_URL, not OFFICIAL_WEBSITE_URL, so changing the renewal site also moves the privacy
     * page.
     */
    const val SK5_RENEW_URL = "$SK5_LOCAL_BASE_URL/pc_client/sk5_renew.php"
    
    // 续费页面
    const val RENEWAL_URL = "https://www.homepage.example"
    
    // 官网首页
    const val OFFICIAL_WEBSITE_URL = "https://www.homepage.example"
    
    // 隐私政策页面
    const val PRIVACY_POLICY_URL = "$RENEWAL_URL/privacy.php"
    
    // 应用更新检查 API
    const val UPDATE_CHECK_URL = "https://updates.homepage.example/qqip/android-update.json"
    
    // IP 信息查询 API
    const val IP_INFO_API_URL = "$SERVER_BASE_URL/qqip/index.php"
    
    // 客服页面
    const val CUSTOMER_SERVICE_URL = "https://tb.53kf.com/code/app/YOUR_53KF_APP_ID/3"
    
    // 主要品牌色
    const val COLOR_PRIMARY = "#5177fe"
    
    // 辅助品牌色（强调色，用于按钮等）
    const val COLOR_ACCENT = "#5177fe"
    
    // 文字主要颜色
    const val COLOR_TEXT_PRIMARY = "#000000"
    
    // 文字次要颜色
    const val COLOR_TEXT_SECONDARY = "#888888"
}
