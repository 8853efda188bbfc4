// Written by hand in place of generated view binding for res/layout/activity_connection.xml.
package net.ip12345.whalevpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import net.ip12345.whalevpn.R

/**
 * Holds the connection screen's views in one object: status text and dot, IP info, area picker,
 * connect and disconnect controls, account and renewal sections, and the reconnect switch with its
 * two number fields. Only the widgets typed as Button, LinearLayout, SwitchCompat, EditText,
 * ImageView or TextView expose their specific methods; the rest are plain View and offer only
 * generic ones such as click listeners and visibility.
 */
class ActivityConnectionBinding private constructor(
    val root: ScrollView,
    val logoImage: ImageView,
    val versionText: TextView,
    val tvConnectionStatus: TextView,
    val statusDot: View,
    val tvIpInfo: TextView,
    val layoutSelectArea: View,
    val tvSelectedArea: TextView,
    val btnConnect: Button,
    val btnDisconnect: View,
    val btnLogout: View,
    val btnCustomerService: View,
    val layoutAccountInfo: View,
    val layoutRenewal: LinearLayout,
    val switchReconnect: SwitchCompat,
    val etReconnectCount: EditText,
    val etReconnectSeconds: EditText
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityConnectionBinding {
            // Unlike most screens here, the connection layout's top element is a ScrollView, and
            // this cast must match it.
            val root = inflater.inflate(R.layout.activity_connection, null, false) as ScrollView
            // All sixteen child lookups are forced with !!, so inflate either returns a fully
            // populated binding or throws NullPointerException at the first missing id.
            return ActivityConnectionBinding(
                root,
                root.findViewById<ImageView>(R.id.logoImage)!!,
                root.findViewById<TextView>(R.id.versionText)!!,
                root.findViewById<TextView>(R.id.tvConnectionStatus)!!,
                root.findViewById<View>(R.id.statusDot)!!,
                root.findViewById<TextView>(R.id.tvIpInfo)!!,
                root.findViewById<View>(R.id.layoutSelectArea)!!,
                root.findViewById<TextView>(R.id.tvSelectedArea)!!,
                root.findViewById<Button>(R.id.btnConnect)!!,
                root.findViewById<View>(R.id.btnDisconnect)!!,
                root.findViewById<View>(R.id.btnLogout)!!,
                root.findViewById<View>(R.id.btnCustomerService)!!,
                root.findViewById<View>(R.id.layoutAccountInfo)!!,
                root.findViewById<LinearLayout>(R.id.layoutRenewal)!!,
                root.findViewById<SwitchCompat>(R.id.switchReconnect)!!,
                root.findViewById<EditText>(R.id.etReconnectCount)!!,
                root.findViewById<EditText>(R.id.etReconnectSeconds)!!
            )
        }
    }
}
