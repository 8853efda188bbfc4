// Written by hand in place of generated view binding for res/layout/activity_register.xml.
package net.ip12345.whalevpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import net.ip12345.whalevpn.R

/**
 * Views for the registration form: five EditTexts for username, password, confirmation, phone and
 * captcha, the captchaImage ImageView, the submit Button and a generic back control. The binding
 * checks no input; it only exposes the widgets.
 */
class ActivityRegisterBinding private constructor(
    val root: ScrollView,
    val registerUsernameInput: EditText,
    val registerPasswordInput: EditText,
    val registerConfirmPasswordInput: EditText,
    val registerPhoneInput: EditText,
    val registerCaptchaInput: EditText,
    val captchaImage: ImageView,
    val registerSubmitButton: Button,
    val backToLoginButton: View
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityRegisterBinding {
            // Inflates activity_register without a parent and casts its top element to ScrollView,
            // which the layout must keep.
            val root = inflater.inflate(R.layout.activity_register, null, false) as ScrollView
            // A missing id throws a NullPointerException from !! before the activity can use any
            // view.
            return ActivityRegisterBinding(
                root,
                root.findViewById<EditText>(R.id.registerUsernameInput)!!,
                root.findViewById<EditText>(R.id.registerPasswordInput)!!,
                root.findViewById<EditText>(R.id.registerConfirmPasswordInput)!!,
                root.findViewById<EditText>(R.id.registerPhoneInput)!!,
                root.findViewById<EditText>(R.id.registerCaptchaInput)!!,
                root.findViewById<ImageView>(R.id.captchaImage)!!,
                root.findViewById<Button>(R.id.registerSubmitButton)!!,
                root.findViewById<View>(R.id.backToLoginButton)!!
            )
        }
    }
}
