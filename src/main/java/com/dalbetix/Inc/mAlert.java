/*
 * Builds and shows a non-cancelable confirmation dialog as soon as it is constructed, with a
 * message, an OK button and an optional cancel button. Callers subclass it, often anonymously, and
 * override onYes or onNo. The click listeners call these hooks only after construction has
 * finished, so the overrides take effect. The stored 'XITONGYUYAN' language code decides whether
 * the layout's fonts are changed before display.
 */
package com.dalbetix.Inc;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbetix.waiterapp.R;

public class mAlert {

    private final Context ctx;
    private final String title;
    private AlertDialog mDialog;
    private final boolean isQX;
    public mAlert(Context ctx, String title, boolean isQX) {
        this.ctx = ctx;
        this.title = title;
        this.isQX = isQX;
        // Runs from the constructor, so ctx must be able to host a dialog at that moment.
        showAlert();
    }


    private void showAlert() {
        View view = LayoutInflater.from(ctx).inflate(R.layout.mdialog,null,false);
        // This reads the same store and key as MyUtils.setLanguage, where 2 selects "ug".
        int XID = ctx.getSharedPreferences("AppSettingInfo",Context.MODE_MULTI_PROCESS).getInt("XITONGYUYAN",0);

        mDialog = new AlertDialog.Builder(ctx).create();

        if(XID == 2){
            FontManager.changeFonts((ViewGroup) view,ctx);
        }

        mDialog.setCancelable(false);
        mDialog.setView(view, 0, 0, 0,0);

        TextView neirongTV = view.findViewById(R.id.neirongTV);
        TextView okBtnTV = view.findViewById(R.id.okBtnTV);
        TextView qxBtnTV = view.findViewById(R.id.qxBtnTV);
        if(isQX)
            qxBtnTV.setVisibility(View.VISIBLE);
        else
            qxBtnTV.setVisibility(View.GONE);
        neirongTV.setText(title);
        okBtnTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK runs onYes before dismissing, while cancel dismisses first and then runs
                // onNo.
                onYes();
                mDialog.dismiss();
            }
        });
        qxBtnTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                onNo();
            }
        });
        mDialog.show();
    }

    public void onYes(){
        Log.d("mAlert","Yes");
    }

    //取消
    public void onNo(){
    }

    /**
     * Dismisses only a dialog that is showing, so it can be called repeatedly or after a button
     * has already closed the dialog.
     */
    public void close(){
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
