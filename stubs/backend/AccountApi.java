// Part of the back end stand-in (see Backend): staff login and logout, the home figures.
package backend;

import com.alibaba.fastjson.JSONObject;

/**
 * Registers four routes. login checks the name and password, starts a session and returns the
 * staff fields. out ends the session, setYuYan stores the language, and home_data totals today's
 * orders.
 */
class AccountApi {

    static void register(Backend b) {
        Store s = b.store;
        b.open("login", r -> {
            JSONObject staff = Store.find(s.staff, "uname", r.get("uname"));
            JSONObject jb = new JSONObject(true);
            if (staff == null || !staff.getString("pwd").equals(r.get("upwd"))) {
                jb.put("state", "0");
                return jb.toJSONString();
            }
            b.startSession(r, staff);
            jb.put("state", "1");
            jb.put("userid", staff.getString("userid"));
            jb.put("dianpuid", s.storeId);
            jb.put("uname", staff.getString("name"));
            jb.put("image", staff.getString("image"));
            jb.put("qx", staff.getString("qx"));
            return jb.toJSONString();
        });
        b.on("out", null, r -> {
            b.endSession(r);
            return "ok";
        });
        b.on("setYuYan", null, r -> {
            r.staff.put("yuyan", r.get("yuyan"));
            return "ok";
        });
        b.on("home_data", null, r -> {
            int count = 0;
            double sum = 0;
            for (int i = 0; i < s.orders.size(); i++) {
                JSONObject o = s.orders.getJSONObject(i);
                if (o.getString("addtime").startsWith(Store.today())) {
                    count++;
                    sum += o.getDoubleValue("yingfu");
                }
            }
            JSONObject jb = new JSONObject(true);
            jb.put("today", String.format("Today: %d orders, %.2f", count, sum));
            jb.put("uname", r.staff.getString("name"));
            jb.put("image", r.staff.getString("image"));
            jb.put("qx", r.staff.getString("qx"));
            return jb.toJSONString();
        });
    }
}
