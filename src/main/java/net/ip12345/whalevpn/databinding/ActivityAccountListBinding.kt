// Written by hand in place of generated view binding for res/layout/activity_account_list.xml.
package net.ip12345.whalevpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import net.ip12345.whalevpn.R

/**
 * Bundles the account list screen's views; accountContainer is typed as a LinearLayout, so callers
 * get its child-view methods directly, while btnLogout and btnRefresh expose only generic View
 * methods.
 */
class ActivityAccountListBinding private constructor(
    val root: LinearLayout,
    val versionText: TextView,
    val tvSubtitle: TextView,
    val searchInput: EditText,
    val btnLogout: View,
    val btnRefresh: View,
    val tvRefreshText: TextView,
    val accountContainer: LinearLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityAccountListBinding {
            // The top element of activity_account_list must be a LinearLayout or the cast fails;
            // with no parent given, that element's own layout params are not applied.
            val root = inflater.inflate(R.layout.activity_account_list, null, false) as LinearLayout
            // tvRefreshText is looked up separately from btnRefresh, and every id must exist in
            // the layout or the !! throws.
            return ActivityAccountListBinding(
                root,
                root.findViewById<TextView>(R.id.versionText)!!,
                root.findViewById<TextView>(R.id.tvSubtitle)!!,
                root.findViewById<EditText>(R.id.searchInput)!!,
                root.findViewById<View>(R.id.btnLogout)!!,
                root.findViewById<View>(R.id.btnRefresh)!!,
                root.findViewById<TextView>(R.id.tvRefreshText)!!,
                root.findViewById<LinearLayout>(R.id.accountContainer)!!
            )
        }
    }
}
