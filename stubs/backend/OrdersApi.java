// Part of the back end stand-in (see Backend): order lists, details, confirmation, cancelling and
// refunds.
package backend;

import com.alibaba.fastjson.JSONObject;

class OrdersApi {

    static void register(Backend b) {
        Store s = b.store;
        b.on("getorderinfo", null, r -> {
            JSONObject o = Orders.find(s, r.get("orderid"));
            if (o == null) return "{\"state\":\"0\"}";
            // printUtil's slips also read mid (self-ordering member, "" for staff) and the QR code
            JSONObject jb = (JSONObject) Orders.recompute(o).clone();
            jb.putIfAbsent("mid", "");
            jb.put("code_url", b.apiUrl() + "?go=getorderinfo&orderid=" + o.getString("orderid"));
            jb.put("code_text", "扫码查看订单");
            jb.put("code_uytext", "زاكازنى كۆرۈش ئۈچۈن سىكانېرلاڭ");
            return jb.toJSONString();
        });
        b.on("order_quxiao", "quxiao", r -> {
            JSONObject o = Orders.find(s, r.get("orderid"));
            JSONObject jb = new JSONObject(true);
            if (o == null || o.getIntValue("state") >= 4) {
                jb.put("state", 0);
                jb.put("text", "This order can no longer be cancelled");
                return jb.toJSONString();
            }
            o.put("state", 5);
            b.push("OrderQuXiao", o);
            jb.put("state", 2);
            return jb.toJSONString();
        });
    }
}
