// Written by hand in place of generated view binding for res/layout/activity_login.xml.
package net.ip12345.whalevpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import net.ip12345.whalevpn.R

/**
 * Views of the login screen: username and password fields, the btnTogglePassword ImageView, two
 * remember checkboxes, the login Button, and generic View references for register and privacy
 * policy.
 */
class ActivityLoginBinding private constructor(
    val root: ScrollView,
    val versionText: TextView,
    val usernameInput: EditText,
    val passwordInput: EditText,
    val btnTogglePassword: ImageView,
    val rememberAccountCheck: CheckBox,
    val rememberPasswordCheck: CheckBox,
    val loginButton: Button,
    val registerButton: View,
    val tvPrivacyPolicy: View
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityLoginBinding {
            // The login layout's root must be a ScrollView; any other top element makes this cast
            // throw ClassCastException.
            val root = inflater.inflate(R.layout.activity_login, null, false) as ScrollView
            // Because registerButton and tvPrivacyPolicy are typed only as View, the layout may
            // use any widget for them, but each id must still exist or !! throws.
            return ActivityLoginBinding(
                root,
                root.findViewById<TextView>(R.id.versionText)!!,
                root.findViewById<EditText>(R.id.usernameInput)!!,
                root.findViewById<EditText>(R.id.passwordInput)!!,
                root.findViewById<ImageView>(R.id.btnTogglePassword)!!,
                root.findViewById<CheckBox>(R.id.rememberAccountCheck)!!,
                root.findViewById<CheckBox>(R.id.rememberPasswordCheck)!!,
                root.findViewById<Button>(R.id.loginButton)!!,
                root.findViewById<View>(R.id.registerButton)!!,
                root.findViewById<View>(R.id.tvPrivacyPolicy)!!
            )
        }
    }
}
