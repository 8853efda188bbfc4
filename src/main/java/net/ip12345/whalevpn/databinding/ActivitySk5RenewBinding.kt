// Written by hand in place of generated view binding for res/layout/activity_sk5_renew.xml.
package net.ip12345.whalevpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import net.ip12345.whalevpn.R

/**
 * Views of the renewal page: back and close controls, a title, a ProgressBar and a WebView.
 */
class ActivitySk5RenewBinding private constructor(
    val root: LinearLayout,
    val btnBack: View,
    val btnClose: View,
    val tvTitle: TextView,
    val progressBar: ProgressBar,
    val webView: WebView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySk5RenewBinding {
            // The top element of activity_sk5_renew must be a LinearLayout for this cast to
            // succeed.
            val root = inflater.inflate(R.layout.activity_sk5_renew, null, false) as LinearLayout
            // The WebView is created during inflation, so building this binding already
            // instantiates it; each !! fails fast on a missing id.
            return ActivitySk5RenewBinding(
                root,
                root.findViewById<View>(R.id.btnBack)!!,
                root.findViewById<View>(R.id.btnClose)!!,
                root.findViewById<TextView>(R.id.tvTitle)!!,
                root.findViewById<ProgressBar>(R.id.progressBar)!!,
                root.findViewById<WebView>(R.id.webView)!!
            )
        }
    }
}
