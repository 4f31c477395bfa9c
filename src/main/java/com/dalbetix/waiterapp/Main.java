/*
 * Serves as the home menu: it shows the app's version name, and on every resume it asks the server
 * for home data, showing "today" and the user's name and storing the "qx" value as UserQXList for
 * other screens. The public go… methods, each taking the clicked View, open the order, ordering,
 * takeaway, confirmation, payment and settings screens. The ordering screen is CanTingPad when the
 * DIANCANUI preference, read once in onCreate, is "pb", and CanTing otherwise.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyUtils;
import com.dalbetix.Inc.ToastUtils;

import java.net.URLEncoder;

public class Main extends Activity {

    private TextView unameTV,todayTV,bb_info_Text;
    /**
     * The value MyUtils.setLanguage returns; 2 switches fonts and makes getInfo send "UG" instead
     * of "CN".
     */
    private int UIYY;
    /**
     * Read only in onCreate, so a change made in Setting takes effect only once this screen is
     * recreated.
     */
    private String uiType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        this.getWindow().setStatusBarColor(Color.TRANSPARENT);

        UIYY=MyUtils.setLanguage(this);
        setContentView(R.layout.main);

        // Runs after setContentView so the inflated views receive the replaced fonts.
        if(UIYY==2){
            ViewGroup rootView=(ViewGroup) getWindow().getDecorView();
            FontManager.changeFonts(rootView,this);//改变rootView里的字体
        }

        bb_info_Text=findViewById(R.id.bbView);
        todayTV=findViewById(R.id.todayTV);
        unameTV=findViewById(R.id.unameTV);

        // Fills the setting_info format string with the version name from getVersionS.
        bb_info_Text.setText(String.format(getString(R.string.setting_info), getVersionS()));

        todayTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main.this, OrderList.class));
            }
        });

        SharedPreferences pf=getSharedPreferences("SHARE_State",MODE_PRIVATE);
        uiType=pf.getString("DIANCANUI","sj");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requesting in onResume refreshes the header each time the user comes back from another
        // screen.
        getInfo();
    }

    public void goSetting(View v){
        startActivity(new Intent(Main.this, Setting.class));
    }

    public void goDianCan(View v){

        // Any value other than "pb", including the default "sj", opens CanTing.
        if(uiType.equals("pb")){
            startActivity(new Intent(Main.this, CanTingPad.class));
        }else{
            startActivity(new Intent(Main.this, CanTing.class));
        }
    }

    public void goOrderList(View v){
        startActivity(new Intent(Main.this, OrderList.class));
    }

    public void goDabaoDianCan(View v){
        Intent intent=new Intent(Main.this, CanZhuoOrder.class);
        // "db" stands in for a table id, with the dabao_daizou string as its shown name.
        intent.putExtra("canzhuoID","db");
        intent.putExtra("canzhuoName",getString(R.string.dabao_daizou));
        startActivity(intent);
    }

    public void goDaiQueRen(View v){
        startActivity(new Intent(Main.this, OrderQueRen.class));
    }

    public void goKuaiJieSHouKuan(View v){
        startActivity(new Intent(Main.this, ShouKuan.class));
    }

    private void getInfo(){
        String xh = Build.MANUFACTURER+"||"+Build.MODEL+"||"+Build.VERSION.SDK+"||"+Build.VERSION.RELEASE;

        HttpUitls task = new HttpUitls();
        // Sends "go", the language as UG or CN, the version and the same
        // MANUFACTURER||MODEL||SDK||RELEASE device string that Index sends, URL-encoded.
        task.Post(this,"go=home_data&yuyan="+ (UIYY==2?"UG":"CN") +"&ver="+ MyUtils.getVersion(this)+
                "&xh="+ URLEncoder.encode(xh));
        task.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {
                try {
                    Log.e("Main", "==" + result);

                    JSONObject jb = JSON.parseObject(result);

                    todayTV.setText(jb.getString("today"));
                    unameTV.setText("Hello "+ jb.getString("uname"));

                    SharedPreferences sp=getSharedPreferences("UserInfo",MODE_MULTI_PROCESS);
                    // commit writes synchronously, so the value is stored before this callback
                    // returns.
                    sp.edit().putString("UserQXList",jb.getString("qx")).commit();

                }catch (Exception e){
                    // A parse failure shows only the generic error; fields set before the failure
                    // keep their new text.
                    e.printStackTrace();
                    ToastUtils.showToast(getString(R.string.error));
                }
            }

            @Override
            public void error(String err) {
                ToastUtils.showToast(err);
            }
        });
    }

    /**
     * Returns the version name, or an empty string if the package lookup fails.
     */
    public String getVersionS(){
        try{
            PackageManager pm=getPackageManager();
            PackageInfo pii=pm.getPackageInfo(getPackageName(),0);
            return pii.versionName;
        }catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }
}
