/*
 * Replacement for the app's backend, a PHP server that can't be had: the in-memory state of the
 * stub server (users, vendors with comments and posts, stories, wallet, invoices, pooyesh, ads),
 * the JSON shapes the app reads for them, and the money rules (debit, invoice, markPaid).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class Store {
    static final ZoneId ZONE = ZoneId.of("Asia/Tehran");

    static final class User {
        int id, invites;
        String phone, name = "", email = "", code, invitedBy, verifierName, fbToken, pendingCode;
        boolean autoCharge, hideAd, verified;
        Integer city, province;
        long wallet;
        final List<Tx> txs = new ArrayList<>();
        final LinkedHashSet<Integer> saved = new LinkedHashSet<>();
    }

    static final class Vendor {
        int id, seen;
        String token, owner, sign = "";
        boolean channel;
        JsonObject fields = new JsonObject();     // the stored VendorModel keys
        JsonArray options = new JsonArray();      // [{key, value, title, icon}]
        final List<Comment> comments = new ArrayList<>();
        final List<Post> posts = new ArrayList<>();

        String str(String key) {
            JsonElement e = fields.get(key);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        boolean bool(String key) {
            JsonElement e = fields.get(key);
            return e != null && e.isJsonPrimitive() && e.getAsBoolean();
        }

        int num(String key) {
            try {
                return fields.get(key).getAsInt();
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }

    static final class Comment {
        int id, rate;
        String user, text;
        long time;
        boolean visible = true, seenByOwner;
    }

    static final class Post {
        int id;
        String text, sign;
        long time;
        final Set<String> seenBy = new HashSet<>();
    }

    static final class Story {
        int id, city, province;
        String user, caption, color, image;
        long time;
        final Set<String> seenBy = new HashSet<>();
    }

    static final class Pooyesh {
        int id, verifierId;
        String user, image;
        JsonObject form = new JsonObject();       // the form fields as sent
        long amount, deposit, totalDeposit, time;
        boolean verified;
    }

    static final class Invoice {
        int id, ref;
        String user, kind, title;
        long amount;
        boolean paid;
    }

    static final class Tx {
        int id, invoice;
        long amount, credit, time;
        String message;
    }

    final String base;
    final Consumer<String> log;
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Vendor> vendors = new ArrayList<>();
    final List<Story> stories = new ArrayList<>();
    final List<Pooyesh> pooyesh = new ArrayList<>();
    final Map<Integer, Invoice> invoices = new LinkedHashMap<>();
    final List<JsonObject> ads = new ArrayList<>(), reports = new ArrayList<>(), crashes = new ArrayList<>();
    final Map<Integer, String> provinceNames = new HashMap<>(), cityNames = new HashMap<>(),
            categoryNames = new HashMap<>(), subcategoryNames = new HashMap<>();
    final Map<Integer, Integer> cityProvince = new HashMap<>();
    JsonArray provinces = new JsonArray(), categories = new JsonArray(), banners = new JsonArray(), adPlans = new JsonArray(),
            feedRows = new JsonArray();
    JsonObject reportSubjects = new JsonObject();
    String terms = "";
    int pageSize = 10, adDays = 7;
    long storyPrice, adBasePrice;
    private int nextId = 1000;

    Store(String base, Consumer<String> log) {
        this.base = base;
        this.log = log;
    }

    int nextId() {
        return ++nextId;
    }

    /** The phone in 09xxxxxxxxx form, or null when it is not a mobile number the app accepts. */
    static String phone(String s) {
        if (s == null || !s.trim().matches("(\\+98|0)?9\\d{9}")) return null;
        s = s.trim();
        return "0" + s.substring(s.length() - 10);
    }

    User user(String phone) {
        return users.computeIfAbsent(phone, p -> {
            User u = new User();
            u.id = users.size() + 1;
            u.phone = p;
            u.code = String.valueOf(1000 + u.id); // digits only, as the app's referral fields take
            return u;
        });
    }

    User userById(int id) {
        return users.values().stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    User userByCode(String code) {
        return users.values().stream().filter(u -> u.code.equalsIgnoreCase(code.trim())).findFirst().orElse(null);
    }

    Vendor vendor(int id) {
        return vendors.stream().filter(v -> v.id == id).findFirst().orElse(null);
    }

    Vendor byToken(String token) {
        return vendors.stream().filter(v -> v.token.equals(token)).findFirst().orElse(null);
    }

    Vendor byAlias(String alias) {
        return vendors.stream().filter(v -> v.str("alias").equalsIgnoreCase(alias)).findFirst().orElse(null);
    }

    Vendor own(User u) {
        return u == null ? null : vendors.stream().filter(v -> v.owner.equals(u.phone)).findFirst().orElse(null);
    }

    String img(String name) {
        return name == null || name.isEmpty() ? "" : base + "img/" + name;
    }

    /** Stores image bytes under a fresh name and answers that name. */
    String saveImage(byte[] data, String fileName) {
        String ext = fileName != null && fileName.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
        String name = "u" + nextId() + ext;
        images.put(name, data);
        log.accept("stored image " + name + " (" + data.length + " bytes)");
        return name;
    }

    <T> List<T> page(List<T> all, int page) {
        int from = Math.max(page, 0) * pageSize;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + pageSize));
    }

    /** The user's contacts: their own vendor first, then saved vendors, newest save first. */
    List<Vendor> contacts(User u) {
        List<Vendor> list = new ArrayList<>();
        Vendor own = own(u);
        if (own != null) list.add(own);
        List<Integer> ids = new ArrayList<>(u.saved);
        for (int i = ids.size() - 1; i >= 0; i--) {
            Vendor v = vendor(ids.get(i));
            if (v != null && v != own) list.add(v);
        }
        return list;
    }

    float rating(Vendor v) {
        return v.comments.isEmpty() ? 0 : (float) v.comments.stream().mapToInt(c -> c.rate).average().orElse(0);
    }

    JsonObject vendorJson(Vendor v, User me) {
        JsonObject o = v.fields.deepCopy();
        o.addProperty("id", v.id);
        o.addProperty("viewType", 5);
        o.addProperty("token", v.token);
        o.addProperty("owner", v.owner);
        o.addProperty("categoryName", categoryNames.getOrDefault(v.num("category"), ""));
        o.addProperty("subcategoryName", subcategoryNames.getOrDefault(v.num("subcategory"), ""));
        o.addProperty("provinceName", provinceNames.getOrDefault(v.num("ostan"), ""));
        o.addProperty("cityName", cityNames.getOrDefault(v.num("shahr"), ""));
        o.addProperty("address", v.str("LocationAddress"));
        o.addProperty("seenCount", v.seen);
        o.addProperty("saveCount", users.values().stream().filter(u -> u.saved.contains(v.id)).count());
        o.addProperty("commentCount", v.comments.stream().filter(c -> c.visible).count());
        o.addProperty("rating", rating(v));
        o.addProperty("isSaved", me != null && me.saved.contains(v.id));
        o.addProperty("notifyCount", me == null || !me.saved.contains(v.id) ? 0
                : v.posts.stream().filter(p -> !p.seenBy.contains(me.phone)).count());
        o.addProperty("hasChannel", v.channel || !v.posts.isEmpty());
        return o;
    }

    JsonObject commentJson(Comment c, boolean editMode) {
        User u = users.get(c.user);
        return obj("id", c.id, "viewType", 13, "name", u == null ? "" : u.name, "image", "", "text", c.text,
                "rate", c.rate, "date", date(c.time), "isVisible", c.visible, "isEditMode", editMode);
    }

    JsonObject postJson(Vendor v, Post p, int subviewType) {
        JsonObject o = obj("id", p.id, "viewType", 12, "vid", v.token, "channelId", v.token, "title", v.str("title"),
                "Ptext", p.text, "sign", p.sign, "ownerName", v.str("title"), "ownerImage", v.str("uniqe_image"),
                "desc", v.str("text"), "date", date(p.time), "time", time(p.time), "seen", p.seenBy.size(),
                "subscription", users.values().stream().filter(u -> u.saved.contains(v.id)).count(), "state", 0);
        if (subviewType > 0) o.addProperty("subviewType", subviewType);
        return o;
    }

    /**
     * StoryView decodes "image" as Base64 bitmap bytes (in the feed's story row and in the story
     * manager alike), so "image" carries the bytes; "Slink", which marks an image story, carries the
     * image's URL.
     */
    JsonObject storyJson(Story s, User me, int viewType) {
        User u = users.get(s.user);
        Vendor v = own(u);
        byte[] bytes = s.image == null ? null : images.get(s.image);
        JsonObject o = obj("id", s.id, "viewType", viewType, "caption", s.caption, "color", s.color,
                "Slink", s.image == null ? "" : img(s.image), "Stext", s.image == null ? s.caption : "",
                "image", bytes == null ? "" : Base64.getEncoder().encodeToString(bytes),
                "name", v != null ? v.str("title") : u == null ? "" : u.name, "profile", v != null ? v.str("uniqe_image") : "",
                "user", u == null ? "" : String.valueOf(u.id), "vendorId", v == null ? 0 : v.id,
                "isVisited", me != null && s.seenBy.contains(me.phone), "date", date(s.time) + " " + time(s.time));
        if (viewType == 23) o.addProperty("status", "منتشر شده - " + s.seenBy.size() + " بازدید");
        return o;
    }

    JsonObject txJson(Tx t) {
        return obj("id", t.id, "viewType", 1001, "transaction_id", t.id, "invoice", t.invoice, "amount", t.amount,
                "credit", t.credit, "message", t.message, "status", 1, "date", date(t.time) + " " + time(t.time));
    }

    JsonObject pooyeshItem(Pooyesh p, int subviewType) {
        JsonObject o = obj("id", p.id, "viewType", 20, "title", p.form.has("desc") ? p.form.get("desc").getAsString() : "",
                "image", img(p.image));
        if (subviewType > 0) o.addProperty("subviewType", subviewType);
        return o;
    }

    Tx tx(User u, long amount, String message, int invoice) {
        Tx t = new Tx();
        t.id = nextId();
        t.amount = amount;
        t.credit = u.wallet;
        t.message = message;
        t.invoice = invoice;
        t.time = System.currentTimeMillis();
        u.txs.add(t);
        return t;
    }

    /** Spends from the wallet; false (and nothing changed) when the balance is short. */
    boolean debit(User u, long amount, String message) {
        if (u.wallet < amount) return false;
        u.wallet -= amount;
        tx(u, -amount, message, 0);
        return true;
    }

    String invoice(User u, String kind, long amount, int ref, String title) {
        Invoice inv = new Invoice();
        inv.id = nextId();
        inv.user = u.phone;
        inv.kind = kind;
        inv.amount = amount;
        inv.ref = ref;
        inv.title = title;
        invoices.put(inv.id, inv);
        return base + "pay/" + inv.id;
    }

    void markPaid(int id) {
        Invoice inv = invoices.get(id);
        if (inv == null || inv.paid) return;
        inv.paid = true;
        if (inv.kind.equals("wallet")) {
            User u = user(inv.user);
            u.wallet += inv.amount;
            tx(u, inv.amount, inv.title, inv.id);
        } else if (inv.kind.equals("pooyesh")) {
            pooyesh.stream().filter(p -> p.id == inv.ref).forEach(p -> p.totalDeposit += inv.amount);
        } else if (inv.kind.equals("ad")) {
            ads.stream().filter(a -> a.get("invoice").getAsInt() == inv.id).forEach(a -> a.addProperty("paid", true));
        }
    }

    String payPage(String id) {
        Invoice inv;
        try {
            inv = invoices.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
        if (inv == null) return null;
        return "<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\"><title>پرداخت</title></head><body>"
                + "<h3>فاکتور شماره " + inv.id + "</h3><p>" + inv.title + "</p><p>مبلغ: " + inv.amount + " تومان</p>"
                + "<p>وضعیت: " + (inv.paid ? "پرداخت شده (paid)" : "پرداخت نشده (unpaid)") + "</p>"
                + "<p>درگاه پرداخت در این محیط در دسترس نیست.</p></body></html>";
    }

    String termsPage() {
        return "<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\"><title>قوانین</title></head><body>"
                + terms.replace("\n", "<br>") + "</body></html>";
    }

    static String date(long millis) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZONE);
        int[] j = jalali(t.getYear(), t.getMonthValue(), t.getDayOfMonth());
        return String.format(Locale.ROOT, "%d/%02d/%02d", j[0], j[1], j[2]);
    }

    static String time(long millis) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZONE);
        return String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
    }

    /** Gregorian to the Persian (Jalali) calendar, by the usual 33-year-cycle arithmetic. */
    static int[] jalali(int gy, int gm, int gd) {
        int[] sum = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + sum[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + (int) (days / 31) : 7 + (int) ((days - 186) / 30);
        int jd = days < 186 ? 1 + (int) (days % 31) : 1 + (int) ((days - 186) % 30);
        return new int[]{(int) jy, jm, jd};
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }
}
