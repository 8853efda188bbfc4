// Written by hand in place of generated view binding for res/layout/activity_account_info.xml.
package net.ip12345.whalevpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import net.ip12345.whalevpn.R

/**
 * Holds direct references to the account info screen's views so an activity can use them without
 * repeated lookups; root is the view to pass to setContentView.
 */
class ActivityAccountInfoBinding private constructor(
    val root: LinearLayout,
    val btnBack: View,
    val btnRefresh: Button,
    val progressBar: ProgressBar,
    val tvStatus: TextView,
    val tvUsername: TextView,
    val tvDeviceCount: TextView,
    val tvExpireAt: TextView,
    val tvRemainTime: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityAccountInfoBinding {
            // Inflating with a null parent and attachToRoot false returns the layout's own top
            // element, so this cast requires that element to be a LinearLayout or it throws
            // ClassCastException.
            val root = inflater.inflate(R.layout.activity_account_info, null, false) as LinearLayout
            // Each lookup is forced with !!, so a missing id fails here with a
            // NullPointerException instead of later when the view is used.
            return ActivityAccountInfoBinding(
                root,
                root.findViewById<View>(R.id.btnBack)!!,
                root.findViewById<Button>(R.id.btnRefresh)!!,
                root.findViewById<ProgressBar>(R.id.progressBar)!!,
                root.findViewById<TextView>(R.id.tvStatus)!!,
                root.findViewById<TextView>(R.id.tvUsername)!!,
                root.findViewById<TextView>(R.id.tvDeviceCount)!!,
                root.findViewById<TextView>(R.id.tvExpireAt)!!,
                root.findViewById<TextView>(R.id.tvRemainTime)!!
            )
        }
    }
}
