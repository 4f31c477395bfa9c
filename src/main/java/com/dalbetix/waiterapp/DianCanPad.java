/*
 * Runs a landscape ordering screen for one table. It loads a product grid from the server, lets
 * staff change cart quantities through taps, a spec picker, a weighing dialog and a quantity
 * dialog, and then posts the cart as an order. Product rows in mListData and cart lines in
 * cartList are kept in step by goAddCart, which every quantity change goes through. getHeJi then
 * recomputes the total and the dabaofei sum from cartList. Loading runs as a chain: onResume calls
 * getfenlei, getfenlei's reply calls getData, and getData's reply calls getHeJi. goSave_ posts the
 * order, opens the next screen and broadcasts ORDERPOSTOK, which the receiver turns into finish().
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyConfig;
import com.dalbetix.Inc.MyUtils;
import com.dalbetix.Inc.ToastUtils;
import com.dalbetix.Inc.mAlert;
import com.dalbetix.Inc.mProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Objects;

/**
 * All screen state lives in fields that the listeners and inner adapters share. The adapters read
 * mListData, flListData and cartList directly, so the views only catch up after a change when the
 * matching adapter is notified. The dialogs also write into shared fields such as
 * guigeListPosition and cartListPosition, which their buttons read back later.
 */
public class DianCanPad extends Activity {
    /**
     * Order-wide remark choices, taken from the beizhu field of the getfenlei reply.
     * showBeiZhuDialog lists them, and the picked entry's id goes into bzID, which goSave_ sends
     * as bzid.
     */
    private JSONArray beizhuList;
    private TextView beizhuTV;
    private AlertDialog bzDialog;
    private cartAdapter cAdapter;
    private String canzhuoID;
    private String canzhuoName;
    /**
     * Holds one JSON object per cart line, built in goAddCart with gid, sid, name, gname, jiage,
     * fid, bz, isjizhong, num, dabaofei and pic. getPostData, getHeJi and cartAdapter all read
     * this list, and only goAddCart adds or removes lines.
     */
    private JSONArray cartList;
    private RecyclerView cartListView;
    private CheckBox dabaoCK;
    private TextView dabaofeiTV;
    /**
     * Empty until setFenLei picks an entry from flListData, then that entry's id as decimal text.
     * getData sends it as the fenlei parameter.
     */
    private String fenleiID;
    private RecyclerView fenleiList;
    private fenleiAdapter flAdapter;
    private int flIndex;
    private JSONArray flListData;
    private TextView guigeListJiageTV;
    private LinearLayout guigeListJiajianLayout;
    private Button guigeListNewjiaBtn;
    private TextView guigeListNumTV;
    private TextView hejiTV;
    private ImageLoader imageLoader;
    private RecyclerView listView;
    private MyAdapter mAdapter;
    /**
     * Product objects from the last getData reply. Each holds a guige array whose items carry gid,
     * jiage, name and num, plus a product-level num. goAddCart and getData move that product-level
     * num up and down together with the guige counts.
     */
    private JSONArray mListData;
    private LinearLayout notDataView;
    /**
     * orderDBF and orderHeJi below are written only by getHeJi. orderHeJi gates both post buttons,
     * and both values feed hejiTV when dabaoCK is toggled.
     */
    private Double orderDBF = 0.0d;
    private Double orderHeJi = 0.0d;
    private String orderID;
    /**
     * Sent as the page parameter, and set back to 0 before each reload from a pull, a search or a
     * new fenleiID.
     */
    private int page;
    private Button postBtn;
    private Button postBtn2;
    private EditText renshuET;
    private EditText soET;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Per-line remark choices from the bzmall field of the getfenlei reply, or an empty array when
     * that field is absent. showInputNum sets a ck flag on each entry before handing the array to
     * MyBeiZhuAdapter.
     */
    private JSONArray mallBZList = null;
    /**
     * Lets getHeJi add cart quantities into the flListData badges only once. It turns true at the
     * end of the first getHeJi that does not throw, and later calls skip the badge pass.
     */
    private boolean flDataIsInt = false;
    private DecimalFormat moneyFormat = null;
    /**
     * Index of the selected item in the open spec dialog. MyGuiGeAdapter sets it on tap, showGuiGe
     * resets it to 0, and the plus, minus and first-add buttons read it.
     */
    private int guigeListPosition = 0;
    /**
     * Index of the cart line whose remarks MyBeiZhuAdapter edits. showInputNum sets it before it
     * builds that adapter.
     */
    private int cartListPosition = 0;
    /**
     * Id of the order-wide remark. It stays 0 until an entry is chosen in showBeiZhuDialog, and
     * goSave_ sends it as bzid.
     */
    private int bzID = 0;
    private MyHandler myHandler = new MyHandler();
    /**
     * Value returned by MyUtils.setLanguage. A value of 2 switches labels to the uyname fields and
     * runs FontManager.changeFonts over each inflated view.
     */
    private int UIYY = 0;
    /**
     * goSave_ broadcasts ORDERPOSTOK after the server confirms an order, so every instance of this
     * screen that has registered this receiver closes.
     */
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ORDERPOSTOK")) {
                DianCanPad.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard stays closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Content draws under the transparent status bar set next.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // When MyUtils.checkQX returns true for diancan, the screen shows the not_permissions
        // toast and closes before any view, adapter or receiver is set up.
        if (MyUtils.checkQX(this, "diancan")) {
            ToastUtils.showToast(getString(R.string.not_permissions));
            finish();
        } else if (getIntent().getExtras() == null || getIntent().getExtras().getString("canzhuoID") == null || getIntent().getExtras().getString("canzhuoID").equals("")) {
            ToastUtils.showToast(getString(R.string.data_err));
            finish();
        } else {
            // Formats money and weights with two fixed decimals, so 12.5 shows as 12.50 and 0.35
            // as 0.35.
            this.moneyFormat = new DecimalFormat("0.00");
            // UIYY is read before the layout is inflated, so the font switch just below can run
            // over the fresh view tree.
            this.UIYY = MyUtils.setLanguage(this);
            setContentView(R.layout.diancan_land);
            if (this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), this);
            }
            this.flIndex = 0;
            this.flDataIsInt = false;
            this.cartList = new JSONArray();
            // orderID may be absent and then stays null. String concatenation then sends it as the
            // text null in getData and goSave_, and goSave_ picks type 1 for it.
            this.orderID = getIntent().getExtras().getString("orderID");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ORDERPOSTOK");
            // On API 33 and up the three-argument form takes an export flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(this.mRefreshBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(this.mRefreshBroadcastReceiver, intentFilter);
            }
            this.fenleiID = "";
            this.canzhuoID = getIntent().getExtras().getString("canzhuoID");
            this.canzhuoName = getIntent().getExtras().getString("canzhuoName");
            // The shared ImageLoader is set up with MyConfig's settings here, before MyAdapter
            // asks it to display any picture.
            ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
            this.imageLoader = ImageLoader.getInstance();
            this.listView = findViewById(R.id.listView);
            this.cartListView = findViewById(R.id.cartList);
            this.fenleiList = findViewById(R.id.fenleiList);
            TextView canzhuoNameTV = findViewById(R.id.canzhuoNameTV);
            this.dabaofeiTV = findViewById(R.id.dabaofeiTV);
            this.dabaoCK = findViewById(R.id.isDaBaoBox);
            this.beizhuTV = findViewById(R.id.beizhuTV);
            this.soET = findViewById(R.id.soET);
            this.hejiTV = findViewById(R.id.hejiTV);
            this.postBtn = findViewById(R.id.postBtn);
            this.postBtn2 = findViewById(R.id.postBtn2);
            this.renshuET = findViewById(R.id.renshuET);
            this.notDataView = findViewById(R.id.notDataLayout);
            // The product grid's column count comes from the MallRowNum preference and is 3 when
            // the preference is unset. A stored 4, for example, gives a four-column grid.
            String mallRowNum = getSharedPreferences("SHARE_State", Context.MODE_PRIVATE).getString("MallRowNum", "3");
            this.listView.setLayoutManager(new GridLayoutManager(this, Integer.parseInt(mallRowNum)));
            this.mListData = new JSONArray();
            this.mAdapter = new MyAdapter();
            this.listView.setAdapter(this.mAdapter);
            this.flAdapter = new fenleiAdapter();
            // Categories scroll sideways.
            this.fenleiList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            this.flListData = new JSONArray();
            this.fenleiList.setAdapter(this.flAdapter);
            this.cartListView.setLayoutManager(new LinearLayoutManager(this));
            // A canzhuoID of db starts with dabaoCK checked, so getHeJi shows the dabaofei sum and
            // goSave_ sends isdabao=2. This runs before the checked-change listener is attached,
            // so that listener does not fire here.
            if (this.canzhuoID.equals("db")) {
                this.dabaoCK.setChecked(true);
            }
            this.cAdapter = new cartAdapter();
            this.cartListView.setAdapter(this.cAdapter);
            this.page = 0;
            canzhuoNameTV.setText(this.canzhuoName);
            this.swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
            this.swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
            this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull clears the grid at once and reloads from page 0 with the current
                    // fenleiID and search text. getData's callbacks then turn the spinner off.
                    DianCanPad.this.mListData.clear();
                    DianCanPad.this.mAdapter.notifyDataSetChanged();
                    DianCanPad.this.page = 0;
                    DianCanPad.this.getData();
                }
            });
            this.beizhuTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DianCanPad.this.showBeiZhuDialog();
                }
            });
            this.postBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getPostData runs before the total check, and the check reads orderHeJi as
                    // the last getHeJi left it. An empty cart or a zero total stops here with a
                    // toast. data is fixed at tap time and goes unchanged to goSave_ when the
                    // confirm dialog's onYes runs.
                    final String data = DianCanPad.this.getPostData();
                    Log.e("DianCan", data);
                    if (DianCanPad.this.orderHeJi <= 0.0d) {
                        ToastUtils.showToast(DianCanPad.this.getString(R.string.pay_post_not));
                        return;
                    }
                    new mAlert(DianCanPad.this, DianCanPad.this.getString(R.string.order_post_ts), true) {
                        @Override
                        public void onYes() {
                            DianCanPad.this.goSave_(data, false);
                        }
                    };
                }
            });
            this.postBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Works the same way as postBtn, but goSave_ gets true, so after a saved order
                    // the checkout screen OrderJieZhang opens instead of OrderShow.
                    final String data = DianCanPad.this.getPostData();
                    if (DianCanPad.this.orderHeJi <= 0.0d) {
                        ToastUtils.showToast(DianCanPad.this.getString(R.string.pay_post_not));
                        return;
                    }
                    new mAlert(DianCanPad.this, DianCanPad.this.getString(R.string.order_post_ts), true) {
                        @Override
                        public void onYes() {
                            DianCanPad.this.goSave_(data, true);
                        }
                    };
                }
            });
            this.dabaoCK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Checking adds orderDBF to orderHeJi for hejiTV, so 25.0 plus 2.0 shows
                    // 27.00. Unchecking shows orderHeJi alone and a zero fee. Both values come
                    // from the last getHeJi.
                    if (isChecked) {
                        DianCanPad.this.dabaofeiTV.setText("￥" + DianCanPad.this.orderDBF);
                        DianCanPad.this.hejiTV.setText("" + DianCanPad.this.moneyFormat.format(DianCanPad.this.orderHeJi.doubleValue() + DianCanPad.this.orderDBF.doubleValue()));
                        return;
                    }
                    DianCanPad.this.dabaofeiTV.setText("￥0.00");
                    DianCanPad.this.hejiTV.setText("" + DianCanPad.this.moneyFormat.format(DianCanPad.this.orderHeJi));
                }
            });
            this.soET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Other editor actions pass through untouched. Returning false after a search
                    // also leaves the default handling in place.
                    if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                        return false;
                    }
                    // A search clears the grid and reloads page 0, with soET's text sent as soso
                    // and the current fenleiID kept.
                    DianCanPad.this.mListData.clear();
                    DianCanPad.this.mAdapter.notifyDataSetChanged();
                    DianCanPad.this.page = 0;
                    DianCanPad.this.getData();
                    return false;
                }
            });
        }
    }

    /**
     * A what of 0 redraws the product grid, and other codes do nothing. The handler is created
     * with the activity, so it uses the thread that built the activity.
     */
    private class MyHandler extends Handler {
        private MyHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                DianCanPad.this.mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns cartList into the list parameter: one object per line with gid, sid, num, jiage and
     * bz. Here bz is the line's remark ids joined by single spaces, so remarks 3 and 7 give "3 7"
     * and no remarks give an empty string. Any exception while building it returns null.
     */
    private String getPostData() {
        try {
            JSONArray shuzu = new JSONArray();
            for (int i = 0; i < this.cartList.size(); i++) {
                JSONObject cartItem = this.cartList.getJSONObject(i);
                JSONArray listBZ = cartItem.getJSONArray("bz");
                String bz = "";
                for (int i2 = 0; i2 < listBZ.size(); i2++) {
                    bz = bz + listBZ.getJSONObject(i2).getString("id") + " ";
                }
                JSONObject postItem = new JSONObject();
                postItem.put("gid", cartItem.getString("gid"));
                postItem.put("sid", cartItem.getString("sid"));
                postItem.put("num", cartItem.getString("num"));
                postItem.put("bz", bz.trim());
                postItem.put("jiage", cartItem.getString("jiage"));
                shuzu.add(postItem);
            }
            return JSON.toJSONString(shuzu);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void goSave_(String data, boolean isJieZhang) {
        // isdabao is 2 when dabaoCK is checked and 1 otherwise. type is 2 only for an orderID
        // longer than 10 characters, so a null id or a short id gives type 1.
        int isdabao = this.dabaoCK.isChecked() ? 2 : 1;
        int orderType = (this.orderID == null || this.orderID.length() <= 10) ? 1 : 2;
        String renshu = this.renshuET.getText().toString();
        // Every save sends yishou=0. renshu is URL-encoded before it is appended, and the rest of
        // the values are appended as they are.
        String params = "go=saveOrder&orderid=" + this.orderID + "&ren=" + URLEncoder.encode(renshu) + "&isdabao=" + isdabao + "&bzid=" + this.bzID + "&czid=" + this.canzhuoID + "&yishou=0&type=" + orderType + "&list=" + data;
        // The progress dialog opens before the request. Each exit below closes it: success, error
        // and an exception thrown while the request is set up.
        final mProgressDialog progressDialog = mProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.crop__saving));
        try {
            HttpUitls httpUitls = new HttpUitls();
            httpUitls.Post(this, params);
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {
                    Intent intent;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        // A body that is not JSON or has no state shows the error toast. The
                        // progress dialog is already closed by then.
                        JSONObject json = JSON.parseObject(result);
                        // A state of 2 counts as saved. The reply's orderid, not this.orderID,
                        // goes to the next screen, so a new order carries the id that the server
                        // issued.
                        if (json.getInteger("state").intValue() == 2) {
                            if (isJieZhang) {
                                intent = new Intent(DianCanPad.this, OrderJieZhang.class);
                                // The checkout path also passes zero for orderYiFu and orderYingFu
                                // along with the id.
                                intent.putExtra("orderYiFu", 0.0d);
                                intent.putExtra("orderYingFu", 0.0d);
                            } else {
                                intent = new Intent(DianCanPad.this, OrderShow.class);
                            }
                            intent.putExtra("orderID", json.getString("orderid"));
                            intent.putExtra("pushType", "newOrder");
                            DianCanPad.this.startActivity(intent);
                            // The broadcast closes every registered instance of this screen, and
                            // finish() then makes sure this one closes too.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("ORDERPOSTOK");
                            DianCanPad.this.sendBroadcast(broadcastIntent);
                            DianCanPad.this.finish();
                            return;
                        }
                        // Any other state leaves the screen open and toasts the reply's text
                        // field, so the cart can be changed and posted again.
                        ToastUtils.showToast(json.getString("text"));
                    } catch (Exception e) {
                        ToastUtils.showToast(DianCanPad.this.getString(R.string.error));
                    }
                }

                @Override
                public void error(String msg) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // An error message of permissions shows a one-button alert whose confirm
                    // closes the screen. Any other message is toasted as given.
                    if (msg.equals("permissions")) {
                        new mAlert(DianCanPad.this, DianCanPad.this.getString(R.string.not_permissions), false) {
                            @Override
                            public void onYes() {
                                DianCanPad.this.finish();
                            }
                        };
                        return;
                    }
                    ToastUtils.showToast("" + msg);
                }
            });
        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    public void setRenShu(View view) {
        // Copies the tapped view's tag text into renshuET, so a view tagged 4 sets the field to 4.
        // The tag must be set, because toString is called on it.
        this.renshuET.setText(view.getTag().toString());
    }

    private void showBeiZhuDialog() {
        // With no beizhu entries, a toast is shown and no dialog opens, so bzID keeps its value.
        if (this.beizhuList == null || this.beizhuList.size() == 0) {
            ToastUtils.showToast(getString(R.string.not_beizhu));
            return;
        }
        final String[] bzNames = new String[this.beizhuList.size()];
        int checkedItem = 0;
        for (int i = 0; i < this.beizhuList.size(); i++) {
            JSONObject beizhu = this.beizhuList.getJSONObject(i);
            // Entries are listed by uyname when UIYY is 2 and by name otherwise, in beizhuList
            // order, so a tapped index maps straight back to beizhuList.
            if (this.UIYY == 2) {
                bzNames[i] = beizhu.getString("uyname");
            } else {
                bzNames[i] = beizhu.getString("name");
            }
            // checkedItem ends at the last index, so the last remark shows as preselected. With four
            // remarks, index 3 is preselected.
            checkedItem = i;
        }
        // bzDialog is kept in a field so the item listener can close it. A tap shows the chosen
        // name in beizhuTV and stores its id in bzID. Closing the dialog without a tap changes
        // nothing.
        this.bzDialog = new AlertDialog.Builder(this).setTitle(R.string.beizhu_name).setSingleChoiceItems(bzNames, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DianCanPad.this.beizhuTV.setText(bzNames[which]);
                DianCanPad.this.bzID = DianCanPad.this.beizhuList.getJSONObject(which).getIntValue("id");
                DianCanPad.this.bzDialog.dismiss();
            }
        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting the call lets the spinner start after the current layout pass. getData's success
        // and error handling turns it off again.
        this.swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                DianCanPad.this.swipeRefreshLayout.setRefreshing(true);
            }
        });
        // Every resume reloads remarks (and categories until some are loaded), and getfenlei then
        // reloads the products.
        getfenlei();
    }

    @Override
    public void onDestroy() {
        // The call is wrapped because a screen closed early in onCreate never registered the
        // receiver, and unregisterReceiver throws IllegalArgumentException for a receiver that was
        // never registered.
        try {
            if (this.mRefreshBroadcastReceiver != null) {
                unregisterReceiver(this.mRefreshBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void goFanhui(View view) {
        // Closes the screen without saving. Cart contents exist only in this activity, so they are
        // lost.
        finish();
    }

    private void getData() {
        // The request carries canzhuoid, page, fenlei, orderid and soso, with the search text
        // appended as typed. The reply is handled in three cases: shorter than two characters, the
        // text null, or a JSON array of products.
        String soso = this.soET.getText().toString();
        // The empty view comes back only for an empty result with no category selected.
        this.notDataView.setVisibility(View.GONE);
        // mListData is emptied before the request goes out. The grid is notified only in the
        // success branches below.
        this.mListData.clear();
        HttpUitls httpUitls = new HttpUitls();
        httpUitls.Post(this, "go=diancan&canzhuoid=" + this.canzhuoID + "&page=" + this.page + "&fenlei=" + this.fenleiID + "&orderid=" + this.orderID + "&soso=" + soso);
        httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void error(String msg) {
                if (DianCanPad.this.swipeRefreshLayout != null && DianCanPad.this.swipeRefreshLayout.isRefreshing()) {
                    DianCanPad.this.swipeRefreshLayout.setRefreshing(false);
                }
                if (msg.equals("permissions")) {
                    new mAlert(DianCanPad.this, DianCanPad.this.getString(R.string.not_permissions), false) {
                        @Override
                        public void onYes() {
                            DianCanPad.this.finish();
                        }
                    };
                    return;
                }
                ToastUtils.showToast(msg);
            }

            @Override
            public void success(String result) {
                // A null body or a one-character body is treated as a failure: an error toast, a
                // grid redraw and the spinner turned off.
                if (result == null || result.length() < 2) {
                    ToastUtils.showToast(DianCanPad.this.getString(R.string.error));
                    DianCanPad.this.mAdapter.notifyDataSetChanged();
                    if (DianCanPad.this.swipeRefreshLayout != null && DianCanPad.this.swipeRefreshLayout.isRefreshing()) {
                        DianCanPad.this.swipeRefreshLayout.setRefreshing(false);
                    }
                } else if (result.equals("null")) {
                    // The literal text null marks an empty result. The list was already cleared
                    // before the request, and page 0 clears it once more here.
                    if (DianCanPad.this.page == 0) {
                        DianCanPad.this.mListData.clear();
                    }
                    DianCanPad.this.mAdapter.notifyDataSetChanged();
                    if (DianCanPad.this.swipeRefreshLayout != null && DianCanPad.this.swipeRefreshLayout.isRefreshing()) {
                        DianCanPad.this.swipeRefreshLayout.setRefreshing(false);
                    }
                    if (DianCanPad.this.fenleiID.equals("")) {
                        DianCanPad.this.notDataView.setVisibility(View.VISIBLE);
                    }
                    ToastUtils.showToast(DianCanPad.this.getString(R.string.not_data));
                } else {
                    try {
                        JSONArray list = JSON.parseArray(result);
                        // The reply replaces the list, so a second load still under way is not
                        // added twice.
                        DianCanPad.this.mListData.clear();
                        for (int i = 0; i < list.size(); i++) {
                            JSONObject bean = (JSONObject) list.get(i);
                            if (DianCanPad.this.cartList.size() > 0) {
                                // carry quantities already in the cart over to the freshly loaded items
                                JSONArray guige = bean.getJSONArray("guige");
                                for (int i2 = 0; i2 < guige.size(); i2++) {
                                    JSONObject guigeItem = (JSONObject) guige.get(i2);
                                    for (int i3 = 0; i3 < DianCanPad.this.cartList.size(); i3++) {
                                        JSONObject cartItem = (JSONObject) DianCanPad.this.cartList.get(i3);
                                        // Cart lines match on the int value of gid only. The
                                        // product-level num adds up its specs in the cart.
                                        if (cartItem.getIntValue("gid") == guigeItem.getIntValue("gid")) {
                                            // For example, with gid 5 at 2 and gid 6 at 1 in the
                                            // cart, and both being specs of one product, those
                                            // specs get num 2 and 1 and the product num rises by
                                            // 3.
                                            guigeItem.fluentPut("num", cartItem.getDoubleValue("num"));
                                            bean.fluentPut("num", bean.getDoubleValue("num") + cartItem.getDoubleValue("num"));
                                        }
                                    }
                                }
                            }
                            DianCanPad.this.mListData.add(bean);
                        }
                        DianCanPad.this.mAdapter.notifyDataSetChanged();
                        if (DianCanPad.this.swipeRefreshLayout != null && DianCanPad.this.swipeRefreshLayout.isRefreshing()) {
                            DianCanPad.this.swipeRefreshLayout.setRefreshing(false);
                        }
                        // getHeJi runs after every parsed list, so hejiTV, orderHeJi, orderDBF and
                        // the dabaofei label match cartList again.
                        DianCanPad.this.getHeJi();
                    } catch (Exception e) {
                        // A reply that is not a JSON array, or a product without a guige array
                        // while the cart is not empty, lands here. The list then holds whatever
                        // was added before the failure.
                        if (DianCanPad.this.swipeRefreshLayout != null && DianCanPad.this.swipeRefreshLayout.isRefreshing()) {
                            DianCanPad.this.swipeRefreshLayout.setRefreshing(false);
                        }
                        DianCanPad.this.mAdapter.notifyDataSetChanged();
                        ToastUtils.showToast(DianCanPad.this.getString(R.string.error));
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
    }

    private void getHeJi() {
        try {
            // heji sums num times jiage over all lines. dabaofei sums the rounded-up num times the
            // line's dabaofei. A weighed line of 0.35 at a fee of 1.0 therefore adds 1.0 to the
            // fee.
            Double heji = Double.valueOf(0.0d);
            Double dabaofei = Double.valueOf(0.0d);
            for (int i = 0; i < this.cartList.size(); i++) {
                JSONObject cartItem = this.cartList.getJSONObject(i);
                String fid = cartItem.getString("fid");
                Double num = Double.valueOf(cartItem.getDoubleValue("num"));
                Double jiage = Double.valueOf(cartItem.getDouble("jiage").doubleValue());
                Double dbf = Double.valueOf(cartItem.getDouble("dabaofei").doubleValue());
                heji = Double.valueOf(heji.doubleValue() + (num.doubleValue() * jiage.doubleValue()));
                dabaofei = Double.valueOf(dabaofei.doubleValue() + (Math.ceil(num.doubleValue()) * dbf.doubleValue()));
                // sortNum truncates toward zero, so a 0.35 line adds nothing to its badge and a
                // 2.0 line adds 2.
                int sortNum = (int) (0.0d + num.doubleValue());
                if (!this.flDataIsInt) {
                    // On the first pass only, each line's truncated num is added to the flListData
                    // entry whose id equals the line's fid. Later badge changes come from
                    // goAddCart.
                    for (int i3 = 0; i3 < this.flListData.size(); i3++) {
                        JSONObject fl = this.flListData.getJSONObject(i3);
                        if (fl.getString("id").equals(fid)) {
                            this.flListData.getJSONObject(i3).put("num", Double.valueOf(fl.getDoubleValue("num") + sortNum));
                        }
                    }
                }
            }
            // hejiTV gets heji without the fee. The dabaoCK listener adds orderDBF only when the
            // box is toggled.
            this.hejiTV.setText("" + this.moneyFormat.format(heji));
            this.orderHeJi = heji;
            this.orderDBF = dabaofei;
            if (!this.flDataIsInt) {
                this.flAdapter.notifyDataSetChanged();
            }
            this.flDataIsInt = true;
            // dabaofeiTV shows the formatted sum only while dabaoCK is checked, and shows a zero
            // fee otherwise.
            if (this.dabaoCK.isChecked()) {
                this.dabaofeiTV.setText("￥" + this.moneyFormat.format(dabaofei));
                return;
            }
            this.dabaofeiTV.setText("￥0.00");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A non-negative setNum sets the quantity directly; otherwise the quantity goes up or down by one.
    private void goAddCart(String sid, String gid, String fid, boolean isJia, double setNum) {
        // cartIndex is the cart index for the gid, or -1 if it is not there. oldNum is that line's
        // current quantity and bzList its remarks. The cart search below sets all three.
        int cartIndex;
        double oldNum;
        JSONArray bzList;
        try {
            Double flNum = Double.valueOf(0.0d);
            // Walks every loaded product and each of its guige items. Only the item whose product
            // id equals sid and whose gid equals gid is changed, while the badge sum below runs
            // for every product.
            for (int i2 = 0; i2 < this.mListData.size(); i2++) {
                JSONObject bean = this.mListData.getJSONObject(i2);
                JSONArray guige = bean.getJSONArray("guige");
                for (int i4 = 0; i4 < guige.size(); i4++) {
                    JSONObject guigeItem = guige.getJSONObject(i4);
                    if (bean.getString("id").equals(sid) && guigeItem.getString("gid").equals(gid)) {
                        int i5 = 0;
                        // Cart lines are keyed by gid alone. The first line with that gid supplies
                        // the old quantity and its remarks. If there is none, cartIndex is -1 and the old
                        // quantity is 0.
                        while (true) {
                            if (i5 >= this.cartList.size()) {
                                bzList = null;
                                cartIndex = -1;
                                oldNum = 0.0d;
                                break;
                            }
                            JSONObject cartItem = this.cartList.getJSONObject(i5);
                            if (cartItem.getString("gid").equals(gid)) {
                                oldNum = cartItem.getDouble("num").doubleValue();
                                bzList = cartItem.getJSONArray("bz");
                                cartIndex = i5;
                                break;
                            }
                            i5++;
                        }
                        // newCart is rebuilt from the loaded product rather than copied from the
                        // old line. Name, price, fid and isjizhong therefore come from mListData,
                        // while the bz array is the old line's own object when one exists.
                        JSONObject newCart = new JSONObject();
                        newCart.put("gid", Integer.valueOf(guigeItem.getIntValue("gid")));
                        newCart.put("sid", Integer.valueOf(bean.getIntValue("id")));
                        String dname = bean.getString("name");
                        String gname = guigeItem.getString("name");
                        // When UIYY is 2, each non-empty uyname replaces the matching name stored
                        // in the cart line. An empty uyname keeps the plain name.
                        if (this.UIYY == 2) {
                            if (!bean.getString("uyname").equals("")) {
                                dname = bean.getString("uyname");
                            }
                            if (!guigeItem.getString("uyname").equals("")) {
                                gname = guigeItem.getString("uyname");
                            }
                        }
                        if (bzList == null) {
                            bzList = new JSONArray();
                        }
                        newCart.put("name", dname);
                        newCart.put("gname", gname);
                        newCart.put("jiage", guigeItem.getDouble("jiage"));
                        newCart.put("fid", bean.getString("fid"));
                        newCart.put("bz", bzList);
                        newCart.put("isjizhong", Integer.valueOf(bean.getIntValue("isjizhong")));
                        // For example, oldNum 2 gives 3 with isJia and 1 without. Any setNum of 0
                        // or more, such as 0.35 from the weighing dialog, replaces that result.
                        double newNum = isJia ? oldNum + 1.0d : oldNum - 1.0d;
                        if (setNum >= 0.0d) {
                            newNum = setNum;
                        }
                        // The spec's num in mListData is updated before the cart, so the grid and
                        // the spec dialog show the new count. The product-level num, which the grid
                        // and the category badge read, changes by as much.
                        bean.fluentPut("num", bean.getDoubleValue("num") + newNum - guigeItem.getDoubleValue("num"));
                        guigeItem.fluentPut("num", newNum);
                        // A quantity of 0 or less removes the line at cartIndex instead of storing
                        // it. That is how minus on a count of 1, and a typed 0, take a line out of
                        // the cart.
                        if (newNum <= 0.0d) {
                            this.cartList.remove(cartIndex);
                            this.cAdapter.notifyDataSetChanged();
                        } else {
                            newCart.put("num", Double.valueOf(newNum));
                            // The line's dabaofei is copied from the product's dbf field, so
                            // getHeJi can compute the fee from cartList alone.
                            newCart.put("dabaofei", bean.getDouble("dbf"));
                            newCart.put("pic", bean.getString("pic"));
                            // An updated line keeps its position in cartList, and a new line goes
                            // to the end, so cart rows do not move while they are edited.
                            if (cartIndex >= 0) {
                                this.cartList.fluentSet(cartIndex, newCart);
                            } else {
                                this.cartList.add(newCart);
                            }
                        }
                    }
                }
                // This is a running sum of product-level num, read after this product's change,
                // over loaded products with this fid. After the loop the category badge holds the
                // full sum, and products outside the current list are not counted; a category with
                // none of its products loaded keeps its badge.
                if (bean.getString("fid").equals(fid)) {
                    flNum = Double.valueOf(flNum.doubleValue() + bean.getDoubleValue("num"));
                }
                for (int i3 = 0; i3 < this.flListData.size(); i3++) {
                    JSONObject fl = this.flListData.getJSONObject(i3);
                    if (fl.getString("id").equals(fid) && bean.getString("fid").equals(fid)) {
                        this.flListData.getJSONObject(i3).put("num", flNum);
                    }
                }
            }
            // The grid and the category strip show the new counts.
            this.mAdapter.notifyDataSetChanged();
            this.flAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the weighing dialog. name is the display name, and jiage the price per kilogram as
     * text.
     */
    private void showChengzhong(final String name, final String sid, final String gid, final String fid, final String jiage) {
        View view = LayoutInflater.from(this).inflate(R.layout.diancai_chengzhong_dialog, null, false);
        final AlertDialog mDialog = new AlertDialog.Builder(this).create();
        if (this.UIYY == 2) {
            FontManager.changeFonts((ViewGroup) view, this);
        }
        // kgNum is a one-element array so the TextWatcher can write to it. It stays 0 until a
        // number that parses is typed.
        final double[] kgNum = {0.0d};
        mDialog.setView(view, 0, 0, 0, 0);
        Button okBtn = view.findViewById(R.id.okBtn);
        Button closeBtn = view.findViewById(R.id.closeBtn);
        TextView danjiaTV = view.findViewById(R.id.danjiaTV);
        TextView nameTV = view.findViewById(R.id.nameTV);
        final TextView kgTV = view.findViewById(R.id.kgTV);
        final EditText keshuET = view.findViewById(R.id.keshuET);
        danjiaTV.setText(jiage);
        nameTV.setText(name);
        mDialog.setCancelable(false);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK passes kgNum as setNum, so the cart line is set to the typed weight rather
                // than increased by it. A weight of 0 removes a line that is already in the cart.
                DianCanPad.this.goAddCart(sid, gid, fid, true, kgNum[0]);
                DianCanPad.this.getHeJi();
                DianCanPad.this.cAdapter.notifyDataSetChanged();
                mDialog.dismiss();
            }
        });
        keshuET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // input is in grams; price and quantity are per kilogram
                    double keshu = Double.valueOf(editable.toString()).doubleValue();
                    // For example, 350 typed at a jiage of 40 gives kg 0.35 and price 14.00 in
                    // kgTV.
                    double price = (Double.valueOf(jiage).doubleValue() * keshu) / 1000.0d;
                    double kg = keshu / 1000.0d;
                    kgNum[0] = kg;
                    kgTV.setText(String.format(DianCanPad.this.getString(R.string.diancan_chengzhong_text), DianCanPad.this.moneyFormat.format(kg), DianCanPad.this.moneyFormat.format(price)));
                } catch (Exception e) {
                    // Text that does not parse, including an empty field, leaves kgNum and kgTV at
                    // their last values.
                    e.printStackTrace();
                }
            }
        });
        mDialog.show();
    }

    /**
     * Edits cart line position: its quantity and its per-line remarks from mallBZList.
     */
    private void showInputNum(int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.diancai_numinput_dialog, null, false);
        final AlertDialog mDialog = new AlertDialog.Builder(this).create();
        if (this.UIYY == 2) {
            FontManager.changeFonts((ViewGroup) view, this);
        }
        // cartListPosition tells MyBeiZhuAdapter which line's bz array to edit while this dialog
        // is open.
        this.cartListPosition = position;
        final JSONObject cartItem = this.cartList.getJSONObject(position);
        mDialog.setView(view, 0, 0, 0, 0);
        Button okBtn = view.findViewById(R.id.okBtn);
        Button closeBtn = view.findViewById(R.id.closeBtn);
        TextView nameTV = view.findViewById(R.id.nameTV);
        final EditText numET = view.findViewById(R.id.numET);
        final RecyclerView bzListView = view.findViewById(R.id.listView);
        bzListView.setLayoutManager(new GridLayoutManager(this, 3));
        JSONArray bzList = cartItem.getJSONArray("bz");
        if (this.mallBZList != null) {
            // Every ck flag is reset first, so marks left by an earlier cart line do not carry
            // over into this dialog.
            for (int i = 0; i < this.mallBZList.size(); i++) {
                this.mallBZList.getJSONObject(i).fluentPut("ck", 0);
            }
        }
        // mark the remarks already attached to this cart item
        for (int i3 = 0; i3 < bzList.size(); i3++) {
            JSONObject bz = bzList.getJSONObject(i3);
            for (int i4 = 0; i4 < this.mallBZList.size(); i4++) {
                JSONObject mallBz = this.mallBZList.getJSONObject(i4);
                if (mallBz.getIntValue("id") == bz.getIntValue("id")) {
                    this.mallBZList.getJSONObject(i4).fluentPut("ck", 1);
                    break;
                }
            }
        }
        bzListView.setAdapter(new MyBeiZhuAdapter(this.mallBZList));
        nameTV.setText(cartItem.getString("name"));
        // The start value is the line's num read as an int, so 2.0 becomes 2. The field shows the
        // same integer.
        final double[] mNum = {cartItem.getIntValue("num")};
        numET.setText("" + cartItem.getIntValue("num"));
        mDialog.setCancelable(false);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative entry is clamped to 0, and setNum 0 makes goAddCart remove the line.
                if (mNum[0] < 0.0d) {
                    mNum[0] = 0.0d;
                }
                cartItem.fluentPut("num", mNum[0]);
                // goAddCart rebuilds the line from mListData around the same bz array object, so
                // remark changes made in this dialog stay on the line.
                DianCanPad.this.goAddCart(cartItem.getString("sid"), cartItem.getString("gid"), cartItem.getString("fid"), true, mNum[0]);
                DianCanPad.this.getHeJi();
                DianCanPad.this.cAdapter.notifyItemChanged(position);
                mDialog.dismiss();
            }
        });
        numET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // An empty field counts as 0. Text that does not parse keeps the previous
                    // value.
                    if (editable.toString().equals("")) {
                        mNum[0] = 0.0d;
                    } else {
                        mNum[0] = Double.valueOf(editable.toString()).doubleValue();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mDialog.show();
    }

    /**
     * Spec picker for product position. The first spec always starts selected.
     */
    private void showGuiGe(int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.diancai_guige_dialog, null, false);
        final AlertDialog mDialog = new AlertDialog.Builder(this).create();
        if (this.UIYY == 2) {
            FontManager.changeFonts((ViewGroup) view, this);
        }
        mDialog.setView(view, 0, 0, 0, 0);
        RecyclerView guigeListView = view.findViewById(R.id.listView);
        guigeListView.setLayoutManager(new GridLayoutManager(this, 2));
        this.guigeListNumTV = view.findViewById(R.id.numTV);
        TextView nameTV = view.findViewById(R.id.nameTV);
        this.guigeListJiageTV = view.findViewById(R.id.jiageTV);
        Button jianBtn = view.findViewById(R.id.jianBtn);
        Button jiaBtn = view.findViewById(R.id.jiaBtn);
        this.guigeListNewjiaBtn = view.findViewById(R.id.newjiaBtn);
        this.guigeListJiajianLayout = view.findViewById(R.id.jiajianLayout);
        Button closeBtn = view.findViewById(R.id.button21);
        mDialog.setCancelable(false);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        final JSONObject bean = this.mListData.getJSONObject(position);
        if (this.UIYY == 2) {
            nameTV.setText(bean.getString("uyname"));
        } else {
            nameTV.setText(bean.getString("name"));
        }
        JSONArray guige = bean.getJSONArray("guige");
        // The price and count labels start from the first guige item, which is also the item given
        // ck 1 below.
        String jiageText = guige.getJSONObject(0).getString("jiage");
        String numText = guige.getJSONObject(0).getString("num");
        for (int i = 0; i < guige.size(); i++) {
            if (i == 0) {
                guige.getJSONObject(i).fluentPut("ck", 1);
            } else {
                guige.getJSONObject(i).fluentPut("ck", 0);
            }
        }
        this.guigeListPosition = 0;
        this.guigeListJiageTV.setText(String.format(getString(R.string.dc_guige_jiage), jiageText));
        this.guigeListNumTV.setText("" + numText);
        final MyGuiGeAdapter myGuiGeAdapter = new MyGuiGeAdapter(guige);
        guigeListView.setAdapter(myGuiGeAdapter);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        // The first item's num is compared as text. Only an exact "0" shows the single add button,
        // and any other text shows the plus and minus pair. MyGuiGeAdapter's bind then sets the
        // same visibility from the numeric value of the selected item.
        if (numText.equals("0")) {
            this.guigeListNewjiaBtn.setVisibility(View.VISIBLE);
            this.guigeListJiajianLayout.setVisibility(View.GONE);
        } else {
            this.guigeListNewjiaBtn.setVisibility(View.GONE);
            this.guigeListJiajianLayout.setVisibility(View.VISIBLE);
        }
        jianBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Minus does nothing at a count of 0. Otherwise it shows the count less one,
                // lowers the selected item through goAddCart, and redraws the cart and the guige
                // grid.
                int num = bean.getJSONArray("guige").getJSONObject(DianCanPad.this.guigeListPosition).getIntValue("num");
                if (num <= 0) {
                    return;
                }
                DianCanPad.this.guigeListNumTV.setText("" + (num - 1));
                DianCanPad.this.goAddCart(bean.getString("id"), bean.getJSONArray("guige").getJSONObject(DianCanPad.this.guigeListPosition).getString("gid"), bean.getString("fid"), false, -1.0d);
                DianCanPad.this.getHeJi();
                DianCanPad.this.cAdapter.notifyDataSetChanged();
                myGuiGeAdapter.notifyDataSetChanged();
            }
        });
        this.guigeListNewjiaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first add sets the selected item to 1. The grid's rebind then swaps this
                // button for the plus and minus pair.
                DianCanPad.this.guigeListNumTV.setText("1");
                DianCanPad.this.goAddCart(bean.getString("id"), bean.getJSONArray("guige").getJSONObject(DianCanPad.this.guigeListPosition).getString("gid"), bean.getString("fid"), true, -1.0d);
                DianCanPad.this.cAdapter.notifyDataSetChanged();
                myGuiGeAdapter.notifyDataSetChanged();
                DianCanPad.this.getHeJi();
            }
        });
        jiaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label shows the stored count plus one before goAddCart applies the same
                // change. cAdapter and the guige grid are notified before goAddCart runs.
                int num = bean.getJSONArray("guige").getJSONObject(DianCanPad.this.guigeListPosition).getIntValue("num") + 1;
                DianCanPad.this.guigeListNumTV.setText("" + num);
                DianCanPad.this.cAdapter.notifyDataSetChanged();
                myGuiGeAdapter.notifyDataSetChanged();
                DianCanPad.this.goAddCart(bean.getString("id"), bean.getJSONArray("guige").getJSONObject(DianCanPad.this.guigeListPosition).getString("gid"), bean.getString("fid"), true, -1.0d);
                DianCanPad.this.getHeJi();
            }
        });
        mDialog.show();
    }

    private Object getGuiGeAllNum(int position) {
        // Adds the guige counts and truncates after each step, so 1.5 and 2 give 1 and then 3. The
        // sum is returned boxed as an Integer.
        JSONArray guige = this.mListData.getJSONObject(position).getJSONArray("guige");
        int num = 0;
        for (int i = 0; i < guige.size(); i++) {
            num = (int) (num + guige.getJSONObject(i).getDoubleValue("num"));
        }
        return Integer.valueOf(num);
    }

    public void getfenlei() {
        HttpUitls httpUitls = new HttpUitls();
        // One request returns fenlei, beizhu and bzmall. A reply that parses and a reply that
        // throws both go on to getData, so products still load when this reply cannot be used.
        httpUitls.Post(this, "go=getfenlei&type=1&laizi=pad");
        httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void error(String msg) {
                if (msg.equals("permissions")) {
                    new mAlert(DianCanPad.this, DianCanPad.this.getString(R.string.not_permissions), false) {
                        @Override
                        public void onYes() {
                            DianCanPad.this.finish();
                        }
                    };
                    return;
                }
                ToastUtils.showToast(msg);
            }

            @Override
            public void success(String result) {
                try {
                    JSONObject json = JSON.parseObject(result);
                    // The categories are taken once: on a later resume, fresh ones would drop the
                    // badge counts and the selected category.
                    if (DianCanPad.this.flListData == null || DianCanPad.this.flListData.isEmpty()) {
                        DianCanPad.this.flListData = json.getJSONArray("fenlei");
                    }
                    // beizhu and bzmall are replaced on every call, unlike flListData.
                    DianCanPad.this.beizhuList = json.getJSONArray("beizhu");
                    DianCanPad.this.mallBZList = json.getJSONArray("bzmall") == null ? new JSONArray() : json.getJSONArray("bzmall");
                    DianCanPad.this.flAdapter.notifyDataSetChanged();
                    DianCanPad.this.getData();
                } catch (Exception e) {
                    DianCanPad.this.getData();
                    e.printStackTrace();
                    ToastUtils.showToast(DianCanPad.this.getString(R.string.error));
                }
            }
        });
    }

    /**
     * Selects category position alone through ck, then reloads products from page 0 for it.
     */
    public void setFenLei(int position) {
        // Clearing every ck before setting one keeps exactly one entry highlighted in the strip.
        for (int i = 0; i < this.flListData.size(); i++) {
            this.flListData.getJSONObject(i).fluentPut("ck", false);
        }
        JSONObject fl = this.flListData.getJSONObject(position);
        this.flListData.getJSONObject(position).fluentPut("ck", true);
        this.flAdapter.notifyDataSetChanged();
        // fenleiID becomes the id as decimal text, so an id of 12 gives "12". mListData is cleared
        // only when getData runs.
        this.fenleiID = "" + fl.getInteger("id");
        this.flIndex = position;
        this.page = 0;
        getData();
    }

    /**
     * Draws mListData as the product grid. A tap routes by product type: isjizhong 1 opens the
     * weighing dialog, a single guige item adds one at once, and more items open the guige picker.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private static final int TYPE_FOOT = 1;
        private static final int TYPE_NORMAL = 0;

        MyAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the end of mListData map to TYPE_FOOT. onCreateViewHolder inflates
            // load_more for that type, and onBindViewHolder leaves it unbound.
            return position >= DianCanPad.this.mListData.size() ? TYPE_FOOT : TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            if (DianCanPad.this.mListData == null || DianCanPad.this.mListData.size() <= 0) {
                return 0;
            }
            return DianCanPad.this.mListData.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOT) {
                return new MyViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.load_more, parent, false));
            }
            return new MyViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.diancan_pad_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            if (DianCanPad.this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) holder.itemView, DianCanPad.this);
            }
            if (holder.getItemViewType() != TYPE_NORMAL) {
                return;
            }
            final JSONObject bean = DianCanPad.this.mListData.getJSONObject(position);
            final String name = DianCanPad.this.UIYY == 2 ? bean.getString("uyname") : bean.getString("name");
            holder.nameTV.setText(name);
            // The count is shown from a Double, so 2 displays as 2.0.
            final Double num = Double.valueOf(bean.getDoubleValue("num"));
            final int isjizhong = bean.getIntValue("isjizhong");
            final JSONArray guige = bean.getJSONArray("guige");
            holder.numTV.setText("" + num);
            holder.jiageTV.setText("￥" + guige.getJSONObject(0).getString("jiage"));
            if (bean.getString("info").equals("")) {
                holder.infoTV.setVisibility(View.GONE);
            } else {
                holder.infoTV.setText(bean.getString("info"));
                holder.infoTV.setVisibility(View.VISIBLE);
            }
            // A non-zero ynum makes yuanlaiTV visible. Once num is above 0 it also shows the sum,
            // so ynum 2 and num 1 give 2 and 3.0.
            if (bean.getDoubleValue("ynum") == 0.0d) {
                holder.yuanlaiTV.setVisibility(View.GONE);
            } else {
                if (num.doubleValue() > 0.0d) {
                    holder.yuanlaiTV.setText(String.format(DianCanPad.this.getString(R.string.dc_yixuan_text2), bean.getString("ynum"), Double.valueOf(num.doubleValue() + bean.getDoubleValue("ynum"))));
                } else {
                    holder.yuanlaiTV.setText(String.format(DianCanPad.this.getString(R.string.dc_yixuan_text), bean.getString("ynum")));
                }
                holder.yuanlaiTV.setVisibility(View.VISIBLE);
            }
            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The weighing and direct-add paths take their price and gid from the first
                    // guige item.
                    JSONObject fgBean = guige.getJSONObject(0);
                    if (isjizhong == 1) {
                        DianCanPad.this.showChengzhong(name, bean.getString("id"), fgBean.getString("gid"), bean.getString("fid"), fgBean.getString("jiage"));
                    } else if (guige.size() == 1) {
                        DianCanPad.this.goAddCart(bean.getString("id"), fgBean.getString("gid"), bean.getString("fid"), true, -1.0d);
                        DianCanPad.this.getHeJi();
                    } else {
                        DianCanPad.this.showGuiGe(position);
                    }
                    // cAdapter is redrawn on every tap, including taps that only open a dialog.
                    DianCanPad.this.cAdapter.notifyDataSetChanged();
                }
            });
            // The picture URL comes from the product's pic field, and the shared ImageLoader fills
            // the cell's ImageView.
            DianCanPad.this.imageLoader.displayImage(bean.getString("pic"), holder.image);
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout mLayout;
            public TextView yuanlaiTV;
            public ImageView image = null;
            public TextView nameTV = null;
            public TextView numTV = null;
            public TextView jiageTV = null;
            public TextView infoTV = null;

            public MyViewHolder(View view) {
                super(view);
                this.image = view.findViewById(R.id.picIMG);
                this.nameTV = view.findViewById(R.id.nameTV);
                this.numTV = view.findViewById(R.id.numTV);
                this.jiageTV = view.findViewById(R.id.jiageTV);
                this.infoTV = view.findViewById(R.id.infoTV);
                this.yuanlaiTV = view.findViewById(R.id.yuanlaiTV);
                this.mLayout = view.findViewById(R.id.mLayout);
            }
        }
    }

    /**
     * Draws flListData as the horizontal strip. The badge is shown only for a non-zero num, the
     * entry with ck true gets the white background, and a tap calls setFenLei with that position.
     */
    class fenleiAdapter extends RecyclerView.Adapter<fenleiAdapter.fenleiViewHolder> {
        fenleiAdapter() {
        }

        @Override
        public int getItemCount() {
            if (DianCanPad.this.flListData == null) {
                return 0;
            }
            return DianCanPad.this.flListData.size();
        }

        @Override
        public fenleiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new fenleiViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.diancan_pad_fenlei_item, parent, false));
        }

        @Override
        public void onBindViewHolder(fenleiViewHolder holder, final int position) {
            JSONObject fl = DianCanPad.this.flListData.getJSONObject(position);
            if (DianCanPad.this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) holder.itemView, DianCanPad.this);
                holder.nameTV.setText(fl.getString("uyname"));
            } else {
                holder.nameTV.setText(fl.getString("name"));
            }
            // num is shown from a Double, so a badge of 3 reads 3.0, and a badge of 0 is hidden.
            Double num = Double.valueOf(fl.getDoubleValue("num"));
            if (num.doubleValue() == 0.0d) {
                holder.numTV.setVisibility(View.GONE);
            } else {
                holder.numTV.setText("" + num);
                holder.numTV.setVisibility(View.VISIBLE);
            }
            if (fl.getBoolean("ck")) {
                holder.mLayout.setBackgroundColor(Color.WHITE);
                holder.nameTV.setTextColor(0xFF333333);
            } else {
                holder.mLayout.setBackgroundColor(0xFF00A86B);
                holder.nameTV.setTextColor(Color.WHITE);
            }
            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DianCanPad.this.setFenLei(position);
                }
            });
        }

        class fenleiViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mLayout;
            public TextView nameTV;
            public TextView numTV;

            public fenleiViewHolder(View view) {
                super(view);
                this.nameTV = view.findViewById(R.id.nameTV);
                this.numTV = view.findViewById(R.id.numTV);
                this.mLayout = view.findViewById(R.id.mLayout);
            }
        }
    }

    /**
     * Draws cartList. Lines with isjizhong 1 show their weight in kilograms in place of the plus
     * and minus buttons.
     */
    class cartAdapter extends RecyclerView.Adapter<cartAdapter.cartViewHolder> {
        cartAdapter() {
        }

        @Override
        public int getItemCount() {
            if (DianCanPad.this.cartList == null) {
                return 0;
            }
            return DianCanPad.this.cartList.size();
        }

        @Override
        public cartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new cartViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.diancan_pad_cart_item, parent, false));
        }

        @Override
        public void onBindViewHolder(cartViewHolder holder, final int position) {
            final JSONObject cartItem = DianCanPad.this.cartList.getJSONObject(position);
            if (DianCanPad.this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) holder.itemView, DianCanPad.this);
            }
            holder.nameTV.setText(cartItem.getString("name"));
            holder.gnameTV.setText(cartItem.getString("gname"));
            final int isjizhong = cartItem.getIntValue("isjizhong");
            // The count is shown as an int, so a weighed 0.35 displays 0 here, while kgTV shows
            // 0.35Kg.
            holder.numTV.setText("" + cartItem.getIntValue("num"));
            holder.jiageTV.setText("￥" + cartItem.getString("jiage"));
            if (isjizhong == 1) {
                Double kg = Double.valueOf(cartItem.getDoubleValue("num"));
                holder.btnlayout.setVisibility(View.GONE);
                holder.kgTV.setVisibility(View.VISIBLE);
                holder.kgTV.setText(DianCanPad.this.moneyFormat.format(kg) + "Kg");
            } else {
                holder.btnlayout.setVisibility(View.VISIBLE);
                holder.kgTV.setVisibility(View.GONE);
            }
            holder.jianBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position and cartItem are captured at bind time. Minus and plus go through
                    // goAddCart and getHeJi, and then this row is redrawn.
                    DianCanPad.this.goAddCart(cartItem.getString("sid"), cartItem.getString("gid"), cartItem.getString("fid"), false, -1.0d);
                    DianCanPad.this.getHeJi();
                    DianCanPad.this.cAdapter.notifyItemChanged(position);
                }
            });
            holder.jiaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DianCanPad.this.goAddCart(cartItem.getString("sid"), cartItem.getString("gid"), cartItem.getString("fid"), true, -1.0d);
                    DianCanPad.this.getHeJi();
                    DianCanPad.this.cAdapter.notifyItemChanged(position);
                }
            });
            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on a weighed line reopens the weighing dialog with the line's name and
                    // price. Other lines open showInputNum for this position.
                    if (isjizhong == 1) {
                        DianCanPad.this.showChengzhong(cartItem.getString("name"), cartItem.getString("sid"), cartItem.getString("gid"), cartItem.getString("fid"), cartItem.getString("jiage"));
                    } else {
                        DianCanPad.this.showInputNum(position);
                    }
                }
            });
        }

        class cartViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout btnlayout;
            public Button jiaBtn;
            public TextView jiageTV;
            public Button jianBtn;
            public TextView kgTV;
            public LinearLayout mLayout;
            public TextView nameTV = null;
            public TextView gnameTV = null;
            public TextView numTV = null;
            public Button newJiaBtn = null;

            public cartViewHolder(View view) {
                super(view);
                this.nameTV = view.findViewById(R.id.nameTV);
                this.gnameTV = view.findViewById(R.id.gnameTV);
                this.numTV = view.findViewById(R.id.numTV);
                this.kgTV = view.findViewById(R.id.kgTV);
                this.jiageTV = view.findViewById(R.id.jiageTV);
                this.jiaBtn = view.findViewById(R.id.jiaBtn);
                this.jianBtn = view.findViewById(R.id.jianBtn);
                this.btnlayout = view.findViewById(R.id.jiajianLayout);
                this.mLayout = view.findViewById(R.id.mLayout);
            }
        }
    }

    /**
     * Shows one product's guige array in the spec dialog. It edits that array in place, so ck and
     * num changes are also visible through mListData.
     */
    class MyGuiGeAdapter extends RecyclerView.Adapter<MyGuiGeAdapter.MyViewHolder> {
        private JSONArray gList;

        public MyGuiGeAdapter(JSONArray guige) {
            this.gList = guige;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.diancan_item_guige_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final JSONObject bean = this.gList.getJSONObject(position);
            if (DianCanPad.this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) holder.itemView, DianCanPad.this);
            }
            // A non-zero num is appended to the name in full-width brackets, such as a name
            // followed by （2.0）.
            if (bean.getDoubleValue("num") == 0.0d) {
                if (DianCanPad.this.UIYY == 2) {
                    holder.nameTV.setText(bean.getString("uyname"));
                } else {
                    holder.nameTV.setText(bean.getString("name"));
                }
            } else if (DianCanPad.this.UIYY == 2) {
                holder.nameTV.setText(bean.getString("uyname") + "（" + bean.getDoubleValue("num") + "）");
            } else {
                holder.nameTV.setText(bean.getString("name") + "（" + bean.getDoubleValue("num") + "）");
            }
            // A positive ylnum shows yuanlaiTV, with the sum once num is above 0: ylnum 1 and num
            // 2 show 1 and 3.0.
            if (bean.getDoubleValue("ylnum") > 0.0d) {
                holder.yuanlaiTV.setVisibility(View.VISIBLE);
                if (bean.getDoubleValue("num") > 0.0d) {
                    holder.yuanlaiTV.setText(String.format(DianCanPad.this.getString(R.string.dc_yixuan_text2), bean.getString("ylnum"), Double.valueOf(bean.getDoubleValue("ylnum") + bean.getDoubleValue("num"))));
                } else {
                    holder.yuanlaiTV.setText(String.format(DianCanPad.this.getString(R.string.dc_yixuan_text), bean.getString("ylnum")));
                }
            } else {
                holder.yuanlaiTV.setVisibility(View.GONE);
            }
            if (bean.getDoubleValue("ck") == 1.0d) {
                holder.mLayout.setBackgroundResource(R.drawable.guige_border_shape);
            } else {
                holder.mLayout.setBackgroundResource(R.drawable.border_shape);
            }
            // Only the selected row's bind toggles the dialog's shared buttons, so each
            // notifyDataSetChanged brings them back in line with that item's num.
            if (position == DianCanPad.this.guigeListPosition) {
                if (bean.getDoubleValue("num") == 0.0d) {
                    DianCanPad.this.guigeListNewjiaBtn.setVisibility(View.VISIBLE);
                    DianCanPad.this.guigeListJiajianLayout.setVisibility(View.GONE);
                } else {
                    DianCanPad.this.guigeListNewjiaBtn.setVisibility(View.GONE);
                    DianCanPad.this.guigeListJiajianLayout.setVisibility(View.VISIBLE);
                }
            }
            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped item becomes the only one with ck 1. Its price, count and index
                    // go into the dialog's shared fields, which the plus and minus buttons read.
                    for (int i = 0; i < MyGuiGeAdapter.this.gList.size(); i++) {
                        MyGuiGeAdapter.this.gList.getJSONObject(i).fluentPut("ck", 0);
                    }
                    MyGuiGeAdapter.this.gList.getJSONObject(position).fluentPut("ck", 1);
                    DianCanPad.this.guigeListJiageTV.setText(String.format(DianCanPad.this.getString(R.string.dc_jiage), bean.getString("jiage")));
                    DianCanPad.this.guigeListJiageTV.setTag(bean.getString("jiage"));
                    DianCanPad.this.guigeListNumTV.setText("" + bean.getDoubleValue("num"));
                    DianCanPad.this.guigeListPosition = position;
                    MyGuiGeAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.gList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mLayout;
            public TextView nameTV;
            public TextView yuanlaiTV;

            public MyViewHolder(View view) {
                super(view);
                this.yuanlaiTV = view.findViewById(R.id.yuanlaiTV);
                this.nameTV = view.findViewById(R.id.nameTV);
                this.mLayout = view.findViewById(R.id.mLayout);
            }
        }
    }

    /**
     * Lists mallBZList in the quantity dialog. ck 1 marks a remark attached to the line at
     * cartListPosition, and a tap attaches or detaches it.
     */
    class MyBeiZhuAdapter extends RecyclerView.Adapter<MyBeiZhuAdapter.MyViewHolder> {
        private JSONArray bList;

        public MyBeiZhuAdapter(JSONArray bzlist) {
            this.bList = bzlist;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.diancan_item_guige_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final JSONObject bz = this.bList.getJSONObject(position);
            if (DianCanPad.this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) holder.itemView, DianCanPad.this);
            }
            if (DianCanPad.this.UIYY == 2) {
                holder.nameTV.setText(bz.getString("uyname"));
            } else {
                holder.nameTV.setText(bz.getString("name"));
            }
            // yuanlaiTV is hidden because this adapter reuses the guige item layout.
            holder.yuanlaiTV.setVisibility(View.GONE);
            if (bz.getIntValue("ck") == 1) {
                holder.mLayout.setBackgroundResource(R.drawable.guige_border_shape);
            } else {
                holder.mLayout.setBackgroundResource(R.drawable.border_shape);
            }
            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject cartItem = DianCanPad.this.cartList.getJSONObject(DianCanPad.this.cartListPosition);
                    JSONArray bzJsonArray = cartItem.getJSONArray("bz");
                    int bznum = bzJsonArray.size();
                    // Adding appends an object that holds only the id. Removing drops the first bz
                    // entry equal to such an object.
                    if (MyBeiZhuAdapter.this.bList.getJSONObject(position).getIntValue("ck") != 1) {
                        // at most two remarks per cart item
                        if (bznum >= 2) {
                            ToastUtils.showToast(DianCanPad.this.getString(R.string.order_beizhu_duole));
                            return;
                        }
                        MyBeiZhuAdapter.this.bList.getJSONObject(position).fluentPut("ck", 1);
                        JSONObject addItem = new JSONObject();
                        addItem.put("id", Integer.valueOf(MyBeiZhuAdapter.this.bList.getJSONObject(position).getIntValue("id")));
                        bzJsonArray.add(addItem);
                    } else {
                        MyBeiZhuAdapter.this.bList.getJSONObject(position).fluentPut("ck", 0);
                        JSONObject delItem = new JSONObject();
                        delItem.put("id", Integer.valueOf(MyBeiZhuAdapter.this.bList.getJSONObject(position).getIntValue("id")));
                        bzJsonArray.remove(delItem);
                    }
                    // The array is already the line's own bz object, so putting it back keeps the
                    // line pointing at the same array that getPostData later reads.
                    cartItem.fluentPut("bz", bzJsonArray);
                    MyBeiZhuAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.bList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mLayout;
            public TextView nameTV;
            public TextView yuanlaiTV;

            public MyViewHolder(View view) {
                super(view);
                this.yuanlaiTV = view.findViewById(R.id.yuanlaiTV);
                this.nameTV = view.findViewById(R.id.nameTV);
                this.mLayout = view.findViewById(R.id.mLayout);
            }
        }
    }
}
