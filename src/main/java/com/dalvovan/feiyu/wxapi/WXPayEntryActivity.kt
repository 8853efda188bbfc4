/*
 * Receives WeChat Pay callbacks. Each incoming intent goes to an SDK handle built with the app id
 * stored in preferences, and the SDK then calls back onResp. For pay responses, onResp relays
 * errCode and errStr as a broadcast on Sk5RenewActivity's result action, and then the activity
 * closes.
 */
package com.dalvovan.feiyu.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import net.ip12345.whalevpn.activity.Sk5RenewActivity

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    companion object {
        const val EXTRA_ERR_CODE = "err_code"
        const val EXTRA_ERR_STR = "err_str"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, getWxAppId()).handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The stored intent is replaced so that later getIntent calls see the newest launch rather
        // than the one that created the activity.
        this.intent = intent
        WXAPIFactory.createWXAPI(this, getWxAppId()).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val broadcast = Intent(Sk5RenewActivity.WX_PAY_RESULT_ACTION)
            // Setting the package limits delivery to receivers inside this app.
            broadcast.setPackage(packageName)
            broadcast.putExtra(EXTRA_ERR_CODE, resp.errCode)
            // A null errStr becomes an empty string, so receivers always find a String extra.
            broadcast.putExtra(EXTRA_ERR_STR, resp.errStr ?: "")
            sendBroadcast(broadcast)
        }
        // This runs for every response, including null and non-pay types, so the activity never
        // stays on screen.
        finish()
    }

    private fun getWxAppId(): String {
        val prefs = getSharedPreferences("pay_prefs", Context.MODE_PRIVATE)
        // A missing key or a stored null both yield an empty app id.
        return prefs.getString("wx_app_id", "") ?: ""
    }
}
