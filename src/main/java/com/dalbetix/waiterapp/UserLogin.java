/*
 * Builds the login screen in the language MyUtils picks, checks that both fields are filled, then
 * posts them through HttpUitls and acts on the JSON answer in the listener. A state of "1" stores
 * the staff fields in UserInfo and opens CanTingPad or CanTing according to the DIANCANUI setting
 * in SHARE_State. Any other state, an answer that fails to parse, or a network error only shows a
 * message through showInfo, leaving the user on this screen.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyUtils;
import com.dalbetix.Inc.ToastUtils;

import java.net.URLEncoder;

/**
 * Staff login: account and password are posted as go=login. On success the staff member's data is
 * stored in UserInfo and the user goes where Index sends a logged-in user.
 */
public class UserLogin extends Activity {

    private EditText useridET, pwdET;
    private TextView infoTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        int yy = MyUtils.setLanguage(this);
        setContentView(R.layout.user_login);
        // When setLanguage returns 2 the custom font goes on the whole window; FontManager walks
        // the decor view's children, so this has to run after setContentView has filled it.
        if (yy == 2) {
            FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), this);
        }
        useridET = findViewById(R.id.useridET);
        pwdET = findViewById(R.id.pwdET);
        infoTV = findViewById(R.id.infoTV);
        Button postBtn = findViewById(R.id.postBtn);
        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goLogin();
            }
        });
    }

    /**
     * Every message goes to two places, infoTV on the screen and a toast, so the text is still
     * readable after the toast fades.
     */
    private void showInfo(String text) {
        infoTV.setText(text);
        ToastUtils.showToast(text);
    }

    private void goLogin() {
        // Only the account is trimmed; the password is sent exactly as typed, spaces included.
        String uname = useridET.getText().toString().trim();
        String upwd = pwdET.getText().toString();
        if (uname.isEmpty() || upwd.isEmpty()) {
            showInfo(getString(R.string.toast_null));
            return;
        }
        MyUtils.getMeUUID(this);
        HttpUitls task = new HttpUitls();
        // Both values are URL-encoded so characters such as & or = cannot split the form body. The
        // listener is attached after Post, so this order relies on HttpUitls delivering its answer
        // later, not inside Post.
        task.Post(this, "go=login&uname=" + URLEncoder.encode(uname) + "&upwd=" + URLEncoder.encode(upwd));
        task.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {
                try {
                    JSONObject jb = JSON.parseObject(result);
                    // Any state other than the string "1", including a missing one, counts as a
                    // wrong password; an answer that is not JSON throws and lands in the catch
                    // below.
                    if (!"1".equals(jb.getString("state"))) {
                        showInfo(getString(R.string.user_error_pwd));
                        return;
                    }
                    // commit() writes before returning, so the next screen already finds UserID,
                    // DianPuID and the rights list in UserInfo.
                    getSharedPreferences("UserInfo", MODE_MULTI_PROCESS).edit()
                            .putString("UserID", jb.getString("userid"))
                            .putString("DianPuID", jb.getString("dianpuid"))
                            .putString("UserName", jb.getString("uname"))
                            .putString("UserImage", jb.getString("image"))
                            .putString("UserQXList", jb.getString("qx"))
                            .commit();
                    ToastUtils.showToast(getString(R.string.user_login_ok));
                    SharedPreferences pf = getSharedPreferences("SHARE_State", MODE_MULTI_PROCESS);
                    // DIANCANUI defaults to "sj"; only the exact value "pb" picks the tablet
                    // screen.
                    boolean pad = pf.getString("DIANCANUI", "sj").equals("pb");
                    startActivity(new Intent(UserLogin.this, pad ? CanTingPad.class : CanTing.class));
                    // Finishing drops login from the back stack, so Back from the tables does not
                    // return here.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    showInfo(getString(R.string.error));
                }
            }

            @Override
            public void error(String err) {
                // A transport failure keeps the filled fields, so the user can tap again to retry.
                showInfo(getString(R.string.net_error));
            }
        });
    }
}
