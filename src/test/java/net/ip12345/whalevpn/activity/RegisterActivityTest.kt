/*
 * Tests RegisterActivity under Robolectric against StubBackend, from opening it via LoginActivity
 * through input validation, captcha reloads and closing mid-request. open waits until the captcha
 * bitmap has loaded. fill writes the given values into the form fields in order, and submit clicks
 * and waits for the resulting dialog. The captcha code to type comes from StubBackend.lastCaptcha,
 * and newName gives a fresh user name each run so registrations do not collide. A successful
 * registration returns its result to LoginActivity, which must fill in the new account and log in
 * with it.
 */
package net.ip12345.whalevpn.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    @Before
    fun start() = StubBackend.start()

    /**
     * The name is u plus the last nine digits of nanoTime; for example, 123456789012345 gives
     * u789012345.
     */
    private fun newName() = "u" + System.nanoTime() % 1_000_000_000

    /**
     * Every submission needs the captcha code, so open returns only once an image has loaded.
     */
    private fun open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), RegisterActivity::class.java)) =
        Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
            .also { r -> waitUntil { captcha(r) != null } }

    /**
     * Null until a BitmapDrawable has been set on the image view.
     */
    private fun captcha(r: RegisterActivity) = (r.findViewById<ImageView>(R.id.captchaImage).drawable as? BitmapDrawable)?.bitmap

    /** Fills the form and returns its submit button. */
    private fun fill(r: RegisterActivity, vararg fields: String): Button {
        val ids = listOf(R.id.registerUsernameInput, R.id.registerPasswordInput, R.id.registerConfirmPasswordInput,
            R.id.registerPhoneInput, R.id.registerCaptchaInput)
        // zip stops at the shorter list, so fill(r, "a", "b") sets only the user name and password
        // and leaves the other fields as they were.
        ids.zip(fields).forEach { (id, value) -> r.findViewById<EditText>(id).setText(value) }
        return r.findViewById(R.id.registerSubmitButton)
    }

    /** Fills the form and submits it; returns the dialog it leads to. */
    private fun submit(r: RegisterActivity, vararg fields: String): Dialog {
        val button = fill(r, *fields)
        button.performClick()
        // Both the re-enabled button and a showing dialog are awaited so the submission has
        // finished.
        waitUntil { button.isEnabled && ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Null for dialogs without a dialogMessage view, such as the success AlertDialog.
     */
    private fun Dialog.message() = findViewById<TextView>(R.id.dialogMessage)?.text?.toString()

    @Test
    fun registeredUserIsFilledIntoLoginAndLogsIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.registerButton).performClick()
        // The register button starts RegisterActivity for a result; that same intent is reused to
        // open it.
        val request = shadowOf(login).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, request.component!!.className)

        val register = open(request)
        val name = newName()
        // lastCaptcha gives the code that StubBackend issued for the most recent image.
        val done = submit(register, name, "pw123456", "pw123456", "13912345678", StubBackend.lastCaptcha()!!)
        assertNull(done.message())
        (done as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { register.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)

        // Hands the result back to the login screen as the framework would.
        shadowOf(login).receiveResult(request, shadowOf(register).resultCode, shadowOf(register).resultIntent)
        assertEquals(name, login.findViewById<EditText>(R.id.usernameInput).text.toString())
        assertEquals("pw123456", login.findViewById<EditText>(R.id.passwordInput).text.toString())
        // The new account arrives with remember-account already ticked.
        assertTrue(login.findViewById<CheckBox>(R.id.rememberAccountCheck).isChecked)
        login.findViewById<Button>(R.id.loginButton).performClick()
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(name, shadowOf(login).nextStartedActivity.getStringExtra("extra_account"))
    }

    @Test
    fun closingWhileRegisteringShowsNoError() {
        val controller = Robolectric.buildActivity(RegisterActivity::class.java).setup()
        val register = controller.get()
        waitUntil { captcha(register) != null }
        val button = fill(register, newName(), "pw123456", "pw123456", "13912345678", StubBackend.lastCaptcha()!!)
        // Replies are held so the destroy happens while registration is still in flight; the
        // finally always releases them.
        val release = StubBackend.holdReplies()
        try {
            button.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            controller.pause().stop().destroy()
        } finally {
            release()
        }
        // The button turning enabled shows the late reply was handled, and it must not raise a
        // dialog on the closed screen.
        waitUntil { button.isEnabled }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun inputRulesGiveTheirMessages() {
        val register = open()
        // These values pass every rule, and each case replaces a leading part of them.
        val ok = arrayOf("user_01", "pw1", "pw1", "13812345678", "AB23")
        val cases = listOf(
            arrayOf("  ") to "用户名不能为空",
            arrayOf("abc") to "用户名长度必须在4-20个字符之间",
            arrayOf("a".repeat(21)) to "用户名长度必须在4-20个字符之间",
            arrayOf("user-01") to "用户名只能包含字母、数字和下划线",
            arrayOf("用户名称") to "用户名只能包含字母、数字和下划线",
            arrayOf("Admin") to "该用户名已被系统保留",
            arrayOf("user_01", "") to "密码不能为空",
            arrayOf("user_01", "pw1", "pw2") to "两次密码输入不一致",
            arrayOf("user_01", "pw1", "pw1", "12812345678") to "手机号格式不正确",
            arrayOf("user_01", "pw1", "pw1", "1381234567") to "手机号格式不正确",
            arrayOf("user_01", "pw1", "pw1", "13812345678", " ") to "请输入图形验证码"
        )
        for ((given, expected) in cases) {
            // given + ok.drop(given.size) keeps the case's fields and fills the rest from ok; for
            // example, ("user_01", "") gives user_01, an empty password, pw1, 13812345678 and
            // AB23.
            val dialog = submit(register, *(given + ok.drop(given.size)))
            // The joined inputs label any case that fails.
            assertEquals(given.joinToString(), expected, dialog.message())
            // Dismissed so that the next submit waits for a new dialog rather than ending on this
            // one.
            dialog.dismiss()
        }
    }

    @Test
    fun wrongCodeReloadsCaptchaForTheSameSession() {
        val register = open()
        val first = captcha(register)
        val failed = submit(register, newName(), "pw123456", "pw123456", "13912345678", "0000")
        // A different bitmap object, not merely a non-null one, shows the captcha was reloaded.
        waitUntil { captcha(register).let { it != null && it !== first } }
        assertEquals("验证码错误", failed.message())
        // The captcha field is cleared for the new code.
        assertEquals("", register.findViewById<EditText>(R.id.registerCaptchaInput).text.toString())
        failed.dismiss()

        // The code of the reloaded image goes through in the same session.
        val done = submit(register, newName(), "pw123456", "pw123456", "13912345678", StubBackend.lastCaptcha()!!)
        assertNull(done.message())
    }
}
