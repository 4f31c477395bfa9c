/*
 * Shows a cart passed in as JSON through the "orderData" extra, lets the waiter set covers,
 * packing, a remark and print switches, and sends the order to the server with a "saveOrder"
 * request. onCreate parses the cart into the list and totals, and each onResume calls getInfo,
 * which loads the remark choices, fills in a missing order id and may turn on packing or set the
 * guest count. Both submit buttons go through a confirmation in goPostDialog to goPost, which
 * builds the item list with getPostData. On a success state the screen opens either the checkout
 * or the order view, broadcasts ORDERPOSTOK and closes.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class DianCanBuy extends Activity {

    private ImageLoader imageLoader; //加载图片对象
    private RecyclerView listView;  // 列表框
    private MyAdapter mAdapter;
    private JSONArray mListData;

    private TextView titleTV;

    /**
     * Table id from the cart JSON; the value "db" starts the order packed, and the id is sent as
     * canzhuoid and czid.
     */
    private String canzhuoID;
    /**
     * Order id from the "orderID" extra, or empty for a new order until getInfo stores the id the
     * server returns.
     */
    private String orderID;
    /**
     * 1 when no "orderID" extra was given, 2 otherwise; sent unchanged as the type parameter, even
     * after getInfo fills in orderID.
     */
    private int orderType;

    /**
     * Its checked state decides isdabao (2 when checked, 1 otherwise) and whether the packing fee
     * is added to the amount due.
     */
    private CheckBox dabaoCK;

    /**
     * These switches mirror the "qiantaiPrint" and "houtangPrint" booleans in the SettingInfo
     * preferences.
     */
    private Switch qiantaiP,houtangP;
    /**
     * jineTV shows the cart total, dabaofeiTV the fee currently applied while its tag keeps the
     * fee itself, and yingshouTV the sum of both.
     */
    private TextView jineTV,dabaofeiTV,yingshouTV;
    private EditText yishouET,renshuET;
    private TextView beizhuTV;

    private Button postBtn,postJJBtn;
    /**
     * Value returned by MyUtils.setLanguage; when it is 2 the fonts are changed and remark names
     * come from "uyname" instead of "name".
     */
    private int UIYY;
    private DecimalFormat moneyFormat;      //金额单位格式
    /**
     * Cart total from the "heji" field; it must stay non-null because the packing listener adds to
     * it.
     */
    private Double orderHeJi;

    /**
     * Remark choices from getInfo's "beizhu" array; null until the first response arrives, which
     * showBeiZhuDialog treats as having none.
     */
    private JSONArray beizhuList;
    private AlertDialog bzDialog;
    /**
     * Id of the remark picked in the dialog, sent as bzid; 0 until a pick is made.
     */
    private int bzID=0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Leaves before any layout is set when the cart extra is absent or empty, so the rest of
        // onCreate can rely on it.
        if (getIntent().getExtras()==null||getIntent().getExtras().getString("orderData")==null||
                getIntent().getExtras().getString("orderData").equals("")){
            ToastUtils.showToast(getString(R.string.data_err));
            this.finish();
            return;
        }
        //沉浸式全面屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later the content draws behind the system bars and the navigation
            // bar is hidden.
            getWindow().setDecorFitsSystemWindows(false);
            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }
        // Two fixed decimals, so 12.5 becomes "12.50" in every amount shown.
        moneyFormat = new DecimalFormat("0.00");
        UIYY = MyUtils.setLanguage(this);//判断语言版本
        setContentView(R.layout.diancai_buy);
        if (UIYY == 2) {
            FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), this);
        }
        titleTV=findViewById(R.id.titleTV);
        // The presence of this extra alone decides between a new and an existing order.
        orderID=getIntent().getExtras().getString("orderID");
        if (orderID==null){
            orderID="";
            orderType=1;//新单
        }else {
            orderType=2;//老单
        }
        dabaoCK=findViewById(R.id.dabaoCK);
        qiantaiP=findViewById(R.id.qiantaiP);
        houtangP=findViewById(R.id.houtangP);

        jineTV=findViewById(R.id.jineTV);
        dabaofeiTV=findViewById(R.id.dabaofeiTV);
        yingshouTV=findViewById(R.id.yingshouTV);
        yishouET=findViewById(R.id.yishouET);
        beizhuTV=findViewById(R.id.beizhuTV);
        postBtn=findViewById(R.id.postBtn);
        postJJBtn=findViewById(R.id.postJJBtn);
        renshuET=findViewById(R.id.renshuET);

        //初始化图片加载
        ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
        // The loader singleton is initialised here before the adapter uses it to show item
        // pictures.
        imageLoader = ImageLoader.getInstance();

        listView = findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        mListData = new JSONArray();
        mAdapter = new MyAdapter();
        listView.setAdapter(mAdapter);

        // The tag holds the fee as text such as "3.50"; appending "0" gives "3.500", which parses
        // to 3.5, and with a cart total of 20.00 the amount due becomes "￥23.50". This reads
        // orderHeJi, which is set to 0.00 before the cart is parsed so an early toggle has a
        // number to add to.
        dabaoCK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Double dabaofei=Double.parseDouble(dabaofeiTV.getTag()+"0");
                if (isChecked){
                    dabaofeiTV.setText("￥" + dabaofei);
                    yingshouTV.setText("￥" + moneyFormat.format(orderHeJi + dabaofei));
                }else {
                    dabaofeiTV.setText("￥0.00");
                    yingshouTV.setText("￥" + moneyFormat.format(orderHeJi));
                }
            }
        });
        // Each switch change is committed at once, so the print choices carry over to the next
        // order.
        SharedPreferences share=getSharedPreferences("SettingInfo", Context.MODE_MULTI_PROCESS);
        qiantaiP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                share.edit().putBoolean("qiantaiPrint",isChecked).commit();
            }
        });
        houtangP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                share.edit().putBoolean("houtangPrint",isChecked).commit();
            }
        });

        //默认无效
        orderHeJi=0.00;
        // Restoring the saved values after the listeners are attached writes them back once; both
        // default to off.
        qiantaiP.setChecked(share.getBoolean("qiantaiPrint",false));
        houtangP.setChecked(share.getBoolean("houtangPrint",false));

        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPostDialog(false);
            }
        });
        postJJBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPostDialog(true);
            }
        });
        beizhuTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBeiZhuDialog();
            }
        });

        try {
            // A parse error here is only logged, leaving an empty list and the totals at their
            // defaults.
            JSONObject jsonObj=JSON.parseObject(getIntent().getExtras().getString("orderData"));
            canzhuoID=jsonObj.getString("canzhuoID");
            orderHeJi=jsonObj.getDouble("heji");
            // A total of zero or less closes the screen before anything is shown.
            if (orderHeJi<=0){//判断合计
                ToastUtils.showToast(getString(R.string.pay_post_not));
                this.finish();
                return;
            }
            jineTV.setText("￥" +moneyFormat.format(orderHeJi));
            dabaofeiTV.setText("￥0.00");
            // The fee is kept formatted in the tag rather than shown; it only reaches the screen
            // when packing is checked.
            dabaofeiTV.setTag(moneyFormat.format(jsonObj.getDouble("dabaofei")));
            yingshouTV.setText("￥" + moneyFormat.format(orderHeJi));

            mListData = jsonObj.getJSONArray("list");
            mAdapter.notifyDataSetChanged();

            // Checking the box here fires its listener, which is why the fee tag and orderHeJi are
            // set first; a "db" table starts with the fee already added.
            if (canzhuoID.equals("db")){
                dabaoCK.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so remark choices and the server's packing and guest
        // settings are reloaded each time.
        getInfo();
    }

    //设置人数
    public void setRenShu(View view){
        // Called with the tapped view; its tag text, such as "4", replaces the guest count.
        renshuET.setText(view.getTag().toString());
    }
    public void goFanhui(View view) {
        finish();
    }

    //获取附加信息
    protected void getInfo(){
        HttpUitls mHttpUitls = new HttpUitls(); //网络对象
        // Sends the table and the current order id, which is empty for a new order.
        mHttpUitls.Post(this,"go=getcartinfo"+
                "&canzhuoid="+ canzhuoID +
                "&orderid="+ orderID);
        mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String response) {
                try {
                    JSONObject obj=JSON.parseObject(response);
                    beizhuList=obj.getJSONArray("beizhu");
                    // Only an empty id is replaced, so a new order takes the id the server assigns
                    // and goPost later sends that id.
                    if (orderID==null||orderID.equals("")){
                        orderID=obj.getString("orderid");
                    }
                    // A dabao value of 2 ticks the box and so adds the packing fee through its
                    // listener; other values leave the box as it is.
                    if (obj.getIntValue("dabao")==2){
                        dabaoCK.setChecked(true);
                    }
                    // A count of 0 or below keeps whatever is already in the field.
                    if (obj.getIntValue("ren")>0){
                        renshuET.setText(""+obj.getIntValue("ren"));
                    }
                } catch (Exception e) {
                    ToastUtils.showToast(getString(R.string.error));
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String error) {
                ToastUtils.showToast(error);
            }
        });
    }

    //**************************取单备注显示*********************************
    private void showBeiZhuDialog() {
        // Also covers the time before getInfo has answered.
        if (beizhuList==null||beizhuList.size()==0){
            ToastUtils.showToast(getString(R.string.not_beizhu));
            return;
        }
        // 备注名称
        final String[] arrayDW = new String[beizhuList.size()];
        // After the loop zhi is the last index, so with three remarks the third is shown as
        // selected when the dialog opens.
        int zhi = 0;
        for (int i = 0; i < beizhuList.size(); i++) {
            // 获取每个对象
            JSONObject jsonObject = beizhuList.getJSONObject(i);
            // 从对象里面取值。
            if (UIYY == 2) {
                arrayDW[i] = jsonObject.getString("uyname");
            } else {
                arrayDW[i] = jsonObject.getString("name");
            }
            zhi = i;
        }
        bzDialog=new AlertDialog.Builder(this).setTitle(R.string.beizhu_name)
                .setSingleChoiceItems(arrayDW, zhi, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        beizhuTV.setText(arrayDW[which]);
                        // The picked position indexes both the names and beizhuList, which were
                        // filled in the same order; the id goes out as bzid while the shown name
                        // is sent as beizhu.
                        bzID=beizhuList.getJSONObject(which).getIntValue("id");
                        // bzDialog is assigned from show() before any tap can reach this handler,
                        // so it is set when this runs.
                        bzDialog.dismiss();
                    }

                }).show();
    }

    //************************点餐下单****************************
    private void goPostDialog(final boolean isJieZhang){
        // Nothing is sent unless the confirmation's onYes runs; isJieZhang picks the screen opened
        // after a successful save.
        new mAlert(this, getString(R.string.dc_post_tishi),true){
            @Override
            public void onYes() {
                goPost(isJieZhang);
            }
        };
    }
    //*********************列表数据******************************
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @Override
        public int getItemCount() {
            // Null or empty data both give zero rows.
            if (mListData == null || mListData.size()<=0) {
                return 0;
            }
            return mListData.size();
        }

        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(DianCanBuy.this).inflate(R.layout.order_show_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final MyAdapter.MyViewHolder holder, int position) {
            //语言版本
            if (UIYY == 2) {
                // Fonts are applied per row because rows are inflated after onCreate changed the
                // fonts of the decor view.
                FontManager.changeFonts((ViewGroup) holder.itemView, DianCanBuy.this);
            }
            JSONObject obj = mListData.getJSONObject(position);
            holder.gname.setText(obj.getString("gname"));
            holder.name.setText(obj.getString("name"));
            holder.num.setText("x"+ obj.getString("num"));
            // heji shows the unit price and stateTV the line total, e.g. jiage 12.5 and num 2 show
            // "￥12.50" and "￥25.00".
            holder.heji.setText("￥" + moneyFormat.format(obj.getDouble("jiage")));
            holder.stateTV.setText("￥" + moneyFormat.format(obj.getDouble("jiage") * obj.getDoubleValue("num")));

            // Pictures load through the shared loader with display options built by MyConfig.
            imageLoader.displayImage("" + obj.getString("pic"), holder.image, MyConfig.MyDisplayImageOptions(10));

            // The title comes from the "canzhuoName" extra and is set again on each bind.
            titleTV.setText(getIntent().getExtras().getString("canzhuoName"));
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public TextView name,gname, num,stateTV,heji;

            public MyViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.picIMG);
                name = itemView.findViewById(R.id.nameTV);
                gname=itemView.findViewById(R.id.gnameTV);
                num = itemView.findViewById(R.id.numTV);
                stateTV = itemView.findViewById(R.id.stateTV);
                heji = itemView.findViewById(R.id.hejiTV);
            }
        }
    }

    //订单数据拼装
    private String getPostData(){
        // Rebuilds each cart item with only the fields sent to the server: gid, sid, num, jiage
        // and bz.
        try {
            JSONArray shuzu = new JSONArray();
            for (int i = 0; i < mListData.size(); i++) {
                JSONObject cartItem = mListData.getJSONObject(i);
                JSONArray listBZ=cartItem.getJSONArray("bz");
                String bz="";
                // Remark ids are joined with spaces and trimmed, so bz entries with ids 3 and 7
                // become "3 7" and an empty bz array gives "".
                for (int b=0;b<listBZ.size();b++){
                    bz+=listBZ.getJSONObject(b).getString("id")+ " ";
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
        }
        // Any failure, such as an item without a bz array, ends in a null return.
        return null;
    }
    //提交
    private void goPost(final boolean isJieZhang){
        // The progress dialog is dismissed on each exit path: success, error and the catch below.
        final mProgressDialog progressDialog = mProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.crop__saving));
        try{
            HttpUitls mHttpUitls = new HttpUitls(); //网络对象
            // 2 means packed, 1 not packed.
            int isdabao=1;
            if (dabaoCK.isChecked()){
                isdabao=2;
            }
            String data=getPostData();
            String renshu=renshuET.getText().toString();
            // The free-text fields (guest count, amount received, remark text) are URL-encoded as
            // UTF-8 before being joined into the request.
            mHttpUitls.Post(this,"go=saveOrder" +
                    "&orderid=" + this.orderID +
                    "&ren="+URLEncoder.encode(renshu, "UTF-8")+
                    "&isdabao="+ isdabao +
                    "&bzid=" + this.bzID +
                    "&czid=" + canzhuoID +
                    "&yishou=" + URLEncoder.encode(yishouET.getText().toString(), "UTF-8") +
                    "&beizhu=" + URLEncoder.encode(beizhuTV.getText().toString(), "UTF-8") +
                    "&type=" + orderType +
                    "&list=" + data );
            mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String response) {
                    Log.e("订单保存", response);
                    if (progressDialog != null) progressDialog.dismiss();
                    try {
                        JSONObject obj = JSON.parseObject(response);
                        // Only a state of 2 counts as saved; any other state shows the server's
                        // "text" message and keeps the screen open.
                        if(obj.getInteger("state")==2){

                            Intent intent;
                            // Checkout starts with zero paid and zero payable; both targets get
                            // the order id from the response rather than the local one.
                            if (isJieZhang){
                                intent= new Intent(DianCanBuy.this, OrderJieZhang.class);
                                intent.putExtra("orderYiFu", 0.00);
                                intent.putExtra("orderYingFu", 0.00);
                            }else{
                                intent= new Intent(DianCanBuy.this, OrderShow.class);
                            }
                            intent.putExtra("orderID", obj.getString("orderid"));
                            intent.putExtra("pushType","newOrder");
                            startActivity(intent);

                            //广播下单完成
                            Intent intentG = new Intent();
                            // The ORDERPOSTOK broadcast goes out before this screen closes, so any
                            // registered receiver learns the order was placed.
                            intentG.setAction("ORDERPOSTOK");
                            DianCanBuy.this.sendBroadcast(intentG);
                            Log.e("Main","==点餐结束，广播已发送");
                            finish();
                        }else{
                            ToastUtils.showToast(obj.getString("text"));
                        }
                    } catch (Exception e) {
                        // An answer that is not JSON or has no state shows the error toast.
                        ToastUtils.showToast(getString(R.string.error));
                    }
                }
                @Override
                public void error(String error) {
                    if (progressDialog != null) progressDialog.dismiss();
                    // A "permissions" error shows an alert whose confirmation closes this screen;
                    // other errors only show a toast.
                    if (error.equals("permissions")) {      //无权限
                        new mAlert(DianCanBuy.this,getString(R.string.not_permissions),false){
                            @Override
                            public void onYes() { DianCanBuy.this.finish(); }
                        };
                    } else {
                        ToastUtils.showToast("" + error);
                    }
                }
            });
        }catch (Exception e){
            if (progressDialog != null) progressDialog.dismiss();
            ToastUtils.showToast(getString(R.string.error));
        }
    }
}
