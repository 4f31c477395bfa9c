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
            return Orders.recompute(o).toJSONString();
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
