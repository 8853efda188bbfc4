// Stand-in for the native tun2socks engine that, on a phone, forwards packets between the VPN
// interface and the SOCKS5 line. It holds the descriptor and the line and forwards nothing.
package tun2socks

import android.os.ParcelFileDescriptor
import java.net.Socket

class Tun2Socks(val tun: ParcelFileDescriptor, val line: Socket) {
    fun start() {}

    fun stop() {}
}
