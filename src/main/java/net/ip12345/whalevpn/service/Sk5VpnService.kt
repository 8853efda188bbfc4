package net.ip12345.whalevpn.service

import android.net.VpnService

const val ACTION_VPN_CONNECT = "net.ip12345.whalevpn.action.VPN_CONNECT"
const val ACTION_VPN_DISCONNECT = "net.ip12345.whalevpn.action.VPN_DISCONNECT"

class Sk5VpnService : VpnService()
