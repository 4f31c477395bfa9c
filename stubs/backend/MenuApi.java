// Part of the back end stand-in (see Backend): the menu and saving orders.
//
// A dish of the menu (seed.json) has id, fenlei (its category), name, uyname, price, pic, info,
// jizhong (1 for a weighed dish, priced per kg), dabaofei (packing fee per started unit) and guige
// (specs: id, name, uyname, price). The app orders specs by their gid alone: a dish without specs
// is offered as one spec whose gid is the dish's own id, so spec ids must differ from dish ids.
// Besides the fields of the order model (see Orders), a line that this file writes keeps its spec
// in ggid; a line without ggid is of the dish's own spec.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class MenuApi {
    static final int PAGE = 20;

    static void register(Backend b) {
        Store s = b.store;
        // ids that getcartinfo handed out for orders not saved yet
        Set<String> reserved = new HashSet<>();
        b.on("getfenlei", "diancan", r -> {
            JSONArray fenlei = new JSONArray();
            for (int i = 0; i < s.categories.size(); i++) {
                JSONObject c = s.categories.getJSONObject(i);
                fenlei.add(new JSONObject(true).fluentPut("id", c.getString("id")).fluentPut("name", c.getString("name"))
                        .fluentPut("uyname", c.getString("uyname")).fluentPut("num", 0).fluentPut("ck", false));
            }
            JSONObject jb = new JSONObject(true);
            jb.put("fenlei", fenlei);
            jb.put("beizhu", s.remarks);
            jb.put("bzmall", s.remarks);
            return jb.toJSONString();
        });
        b.on("diancan", "diancan", r -> {
            JSONObject order = Orders.find(s, r.get("orderid"));
            String fenlei = r.get("fenlei");
            String soso = r.get("soso").trim().toLowerCase(Locale.ROOT);
            JSONArray hits = new JSONArray();
            for (int i = 0; i < s.dishes.size(); i++) {
                JSONObject d = s.dishes.getJSONObject(i);
                String names = (d.getString("name") + "\n" + d.getString("uyname")).toLowerCase(Locale.ROOT);
                if ((fenlei.isEmpty() || fenlei.equals(d.getString("fenlei"))) && names.contains(soso)) {
                    hits.add(offer(d, order));
                }
            }
            int from = (int) r.num("page") * PAGE;
            if (from >= hits.size()) return "null";
            return JSON.toJSONString(hits.subList(from, Math.min(hits.size(), from + PAGE)));
        });
        b.on("getcartinfo", "diancan", r -> {
            JSONObject o = Orders.find(s, r.get("orderid"));
            JSONObject jb = new JSONObject(true);
            jb.put("beizhu", s.remarks);
            if (o != null) {
                jb.put("orderid", o.getString("orderid"));
                jb.put("dabao", o.getIntValue("dabao"));
                jb.put("ren", o.getIntValue("renshu"));
            } else {
                String id = reserved.contains(r.get("orderid")) ? r.get("orderid") : newId(s);
                reserved.add(id);
                jb.put("orderid", id);
                jb.put("dabao", 1);
                jb.put("ren", 0);
            }
            return jb.toJSONString();
        });
        b.on("saveOrder", "diancan", r -> {
            JSONArray items;
            try {
                items = JSON.parseArray(r.get("list"));
            } catch (Exception e) {
                items = null;
            }
            if (items == null || items.isEmpty()) return fail("The order has no dishes");
            List<JSONObject> lines = new ArrayList<>();
            double fee = 0;
            for (int i = 0; i < items.size(); i++) {
                JSONObject it = items.getJSONObject(i);
                JSONObject d = Store.find(s.dishes, "id", it.getString("sid"));
                JSONObject g = d == null ? null : spec(d, it.getString("gid"));
                double num = it.getDoubleValue("num");
                if (g == null || num <= 0) return fail("A dish of this order is not on the menu");
                JSONObject line = new JSONObject(true);
                line.put("gid", d.getString("id"));
                line.put("name", d.getString("name"));
                line.put("uyname", d.getString("uyname"));
                line.put("gname", g.getString("name"));
                line.put("uygname", g.getString("uyname"));
                line.put("ggid", g.getString("id"));
                line.put("price", g.getDoubleValue("price"));
                line.put("num", num);
                line.put("isjizhong", d.getIntValue("jizhong"));
                line.put("beizhu", remarks(s, it.getString("bz")));
                lines.add(line);
                fee += Math.ceil(num) * d.getDoubleValue("dabaofei");
            }
            String orderid = r.get("orderid");
            JSONObject o = Orders.find(s, orderid);
            if (o != null) {
                if (!Store.allows(r.staff, "jiacan")) return "007";
                if (o.getIntValue("state") >= 4) return fail("This order is closed");
            } else if (r.get("type").equals("2")) {
                return fail("This order was not found");
            } else {
                String czid = r.get("czid");
                JSONObject table = Store.find(s.tables, "id", czid);
                if (table == null && !czid.equals("db")) return fail("No such table");
                o = Orders.create(s, reserved.remove(orderid) ? orderid : newId(s), czid,
                        table == null ? "Takeaway" : table.getString("name"), 2, r.staff.getString("name"), r.staff.getString("userid"));
                s.orders.add(o);
            }
            JSONArray list = o.getJSONArray("list");
            for (JSONObject line : lines) {
                line.put("id", list.size() + 1);
                list.add(line);
            }
            if (r.get("isdabao").equals("2")) {
                o.put("dabao", "2");
                o.put("dabaofei", Orders.round(o.getDoubleValue("dabaofei") + fee));
            }
            if (r.num("ren") > 0) o.put("renshu", (int) r.num("ren"));
            JSONObject remark = Store.find(s.remarks, "id", r.get("bzid"));
            if (remark != null) o.put("beizhu", remark.getString("name"));
            o.put("yifu", Orders.round(o.getDoubleValue("yifu") + r.num("yishou")));
            Orders.recompute(o);
            b.push("newOrder", o);
            JSONObject jb = new JSONObject(true);
            jb.put("state", 2);
            jb.put("orderid", o.getString("orderid"));
            return jb.toJSONString();
        });
    }

    /** A dish as the ordering screens read it, with what the order already holds of it. */
    static JSONObject offer(JSONObject d, JSONObject order) {
        JSONObject o = new JSONObject(true);
        o.put("id", d.getString("id"));
        o.put("fid", d.getString("fenlei"));
        o.put("name", d.getString("name"));
        o.put("uyname", d.getString("uyname"));
        o.put("info", d.getString("info") == null ? "" : d.getString("info"));
        o.put("pic", d.getString("pic"));
        o.put("isjizhong", d.getIntValue("jizhong"));
        o.put("dbf", d.getDoubleValue("dabaofei"));
        o.put("num", 0);
        JSONArray guige = new JSONArray();
        double ynum = 0;
        for (JSONObject g : specs(d)) {
            double ylnum = 0;
            JSONArray lines = order == null ? new JSONArray() : order.getJSONArray("list");
            for (int i = 0; i < lines.size(); i++) {
                JSONObject line = lines.getJSONObject(i);
                String key = line.containsKey("ggid") ? line.getString("ggid") : line.getString("gid");
                if (key.equals(g.getString("id"))) ylnum += line.getDoubleValue("num");
            }
            ynum += ylnum;
            guige.add(new JSONObject(true).fluentPut("gid", g.getString("id")).fluentPut("name", g.getString("name"))
                    .fluentPut("uyname", g.getString("uyname")).fluentPut("jiage", g.get("price"))
                    .fluentPut("num", 0).fluentPut("ylnum", Orders.round(ylnum)));
        }
        o.put("ynum", Orders.round(ynum));
        o.put("guige", guige);
        return o;
    }

    /** The specs of a dish; a dish without any is one spec of its own id and price. */
    static List<JSONObject> specs(JSONObject d) {
        JSONArray g = d.getJSONArray("guige");
        if (g != null && !g.isEmpty()) return g.toJavaList(JSONObject.class);
        return List.of(new JSONObject(true).fluentPut("id", d.getString("id")).fluentPut("name", "")
                .fluentPut("uyname", "").fluentPut("price", d.get("price")));
    }

    static JSONObject spec(JSONObject d, String gid) {
        for (JSONObject g : specs(d)) {
            if (g.getString("id").equals(gid)) return g;
        }
        return null;
    }

    /** The names of the remarks whose ids a line lists, joined by ", ". */
    static String remarks(Store s, String ids) {
        List<String> names = new ArrayList<>();
        for (String id : (ids == null ? "" : ids).trim().split("\\s+")) {
            JSONObject rm = Store.find(s.remarks, "id", id);
            if (rm != null) names.add(rm.getString("name"));
        }
        return String.join(", ", names);
    }

    /** Order ids are the day and a running number, e.g. 202501311001. */
    static String newId(Store s) {
        return Store.today().replace("-", "") + s.newOrderId();
    }

    static String fail(String text) {
        return new JSONObject(true).fluentPut("state", 0).fluentPut("text", text).toJSONString();
    }
}
