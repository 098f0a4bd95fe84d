/*
 * Replacement for the app's backend, a PHP server that can't be had: one method per path of
 * ApiRepository.Api (under /api/v2.1.0/), each computing its answer from the Store and the request.
 * The user is the Uid header (a phone); errors are in-band, as the app reads them.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import static stubserver.Store.arr;
import static stubserver.Store.obj;

final class Api {
    private static final int DOCTORS = 14;
    private static final Set<String> PUBLIC = Set.of("login.php", "changeUserCity.php", "cities.php", "detailVendor.php",
            "categories.php", "filterData.php", "crash.php", "updateFbToken.php");
    private static final List<String> EDITABLE = List.of("title", "isPrivate", "alias", "codeNezamPezeshki", "text",
            "category", "subcategory", "uniqe_image", "LocationAddress", "quickAccess", "telegram", "twitter", "wapp",
            "fb", "linkedin", "instagram", "phone", "email", "web", "monshi", "ostan", "shahr", "lat", "lng", "description");

    private final Store store;
    private final SecureRandom random = new SecureRandom();

    Api(Store store) {
        this.store = store;
    }

    /** Answers the path (relative to /api/v2.1.0/), or null for a path the app does not call. */
    JsonElement handle(String path, StubServer.Req r) {
        String phone = Store.phone(r.uid);
        Store.User me = phone == null ? null : store.user(phone);
        if (me == null && !PUBLIC.contains(path)) return err("ابتدا وارد حساب کاربری شوید.");
        switch (path) {
            case "login.php": return login(r);
            case "changeUserCity.php": return changeCity(r, me);
            case "cities.php": return pickerRows(store.provinces, "name", "cities");
            case "categories.php": return pickerRows(store.categories, "title", "subcategories");
            case "filterData.php": return obj("provinces", store.provinces, "categories", store.categories);
            case "search.php": return search(r, me);
            case "suggestion.php": return suggestion(r.num("page", 0), me);
            case "contacts.php":
            case "updateContacts.php":
                return arr(store.page(store.contacts(me), r.num("page", 0)).stream().map(v -> store.vendorJson(v, me)).collect(Collectors.toList()));
            case "detailVendor.php": return detailVendor(r, me);
            case "save.php": return save(r, me);
            case "rating.php": return rating(r, me);
            case "comment.php": return comments(r, me);
            case "commentManager.php": return commentManager(r, me);
            case "report.php":
            case "report/add-report.php":
                JsonObject report = obj("user", me.phone, "path", path, "time", System.currentTimeMillis());
                r.params.forEach(report::addProperty);
                store.reports.add(report);
                return obj("message", "گزارش شما ثبت شد.");
            case "report/get-form-report.php":
                JsonArray subjects = store.reportSubjects.getAsJsonArray(String.valueOf(r.num("key", 0)));
                return obj("subjectList", subjects == null ? new JsonArray() : subjects);
            case "channelPost.php": return channelPosts(r, me);
            case "post.php": return post(r, me);
            case "postSign.php": return postSign(r, me);
            case "addStory.php": return addStory(r, me);
            case "story/get-list-story.php": return listStories(r, me);
            case "story/delete-story.php": return deleteStory(r, me);
            case "story/add-seen-story.php": return seenStory(r, me);
            case "my.php": return my(me);
            case "userSettings.php": return userSettings(r, me);
            case "invitation/get-form-invitation.php": return inviteForm(me);
            case "invitation/execute-code-invitation.php":
                String error = applyInvite(me, r.get("invitationCode", ""));
                return error != null ? obj("errorMessage", error) : obj("message", "کد معرف با موفقیت ثبت شد.");
            case "wallet/get-wallet.php":
                return notMine(r, me) ? err("دسترسی به این کیف پول ممکن نیست.") : obj("wallet", me.wallet);
            case "wallet/get-list-transaction-wallet.php": return transactions(r, me);
            case "wallet/increase-wallet.php":
                long amount = r.num("amount", 0);
                return amount <= 0 ? err("مبلغ نامعتبر است.") : obj("url", store.invoice(me, "wallet", amount, 0, "افزایش موجودی کیف پول"));
            case "charge/get-charge.php": return charge(r, me);
            case "vendorManager.php": return vendorManager(r, me);
            case "upload.php": return upload(r);
            case "pooyesh/get-form-pooyesh.php":
                return obj("verifierList", arr(store.users.values().stream().filter(u -> u.verifierName != null)
                        .map(u -> obj("id", u.id, "name", u.verifierName)).collect(Collectors.toList())));
            case "pooyesh/add-pooyesh.php": return addPooyesh(r, me);
            case "pooyesh/get-pooyesh.php": return pooyeshDetail(r);
            case "pooyesh/get-list-pooyesh.php": return pooyeshList(r, me);
            case "pooyesh/verify-pooyesh.php": return verifyPooyesh(r, me);
            case "pooyesh/pay-pooyesh.php": return payPooyesh(r, me);
            case "ad/get-form-ad.php": return adForm(me);
            case "ad/get-amount-ad.php": return adAmount(r);
            case "ad/add-ad.php": return addAd(r, me);
            case "updateFbToken.php":
                if (me != null) me.fbToken = r.get("token", "");
                return obj("message", "ok");
            case "crash.php":
                store.crashes.add(obj("cK", r.get("cK", ""), "cV", r.get("cV", ""), "user", me == null ? null : me.phone));
                return obj("message", "ok");
            default: return null;
        }
    }

    private static JsonObject err(String message) {
        return obj("errMessage", message);
    }

    /** True when an "id" parameter names another user than the caller (-1 or empty means mine). */
    private static boolean notMine(StubServer.Req r, Store.User me) {
        String id = r.get("id", "-1").trim();
        return !id.isEmpty() && !id.equals("-1") && !me.phone.equals(Store.phone(id));
    }

    /** The app sends images as Base64 of gzip of a JPEG: the JPEG bytes, empty for "", null when malformed. */
    private static byte[] gunzip(String base64) {
        if (base64.isBlank()) return new byte[0];
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64.trim())))) {
            return in.readAllBytes();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static long digits(String s) {
        String d = s == null ? "" : s.replaceAll("[^0-9]", "");
        return d.isEmpty() || d.length() > 15 ? 0 : Long.parseLong(d);
    }

    // ---- login, city, account ----

    private JsonObject login(StubServer.Req r) {
        String phone = Store.phone(r.get("phoneNumber", ""));
        if (phone == null) return err("شماره موبایل نامعتبر است.");
        Store.User u = store.user(phone);
        String code = r.get("activationCode", "").trim();
        if (code.isEmpty()) {
            u.pendingCode = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
            store.log.accept("SMS to " + phone + ": code " + u.pendingCode);
            return obj("message", "کد فعال‌سازی برای " + phone + " ارسال شد.");
        }
        if (u.pendingCode == null || !u.pendingCode.equals(code)) return err("کد فعال‌سازی اشتباه است.");
        u.pendingCode = null;
        u.verified = true;
        String invite = r.get("invitationCode", "").trim();
        String inviteError = invite.isEmpty() ? null : applyInvite(u, invite);
        String message = "خوش آمدید." + (invite.isEmpty() ? "" : inviteError == null ? " کد معرف ثبت شد." : " " + inviteError);
        return obj("message", message, "user_city", u.city);
    }

    private JsonObject changeCity(StubServer.Req r, Store.User me) {
        String phone = Store.phone(r.get("phoneNumber", ""));
        Store.User u = phone != null ? store.users.get(phone) : me;
        if (u == null || !u.verified) return err("ابتدا وارد حساب کاربری شوید.");
        int city = r.num("cityId", 0);
        if (!store.cityNames.containsKey(city)) return err("شهر انتخاب شده نامعتبر است.");
        u.city = city;
        u.province = store.cityProvince.get(city);
        return obj("message", "شهر شما " + store.cityNames.get(city) + " ثبت شد.");
    }

    /** A picker's list: each parent as a header, then its children, titled by the key given. */
    private static JsonArray pickerRows(JsonArray parents, String titleKey, String childrenKey) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : parents) {
            JsonObject p = e.getAsJsonObject();
            String title = p.get(titleKey).getAsString();
            rows.add(obj("id", p.get("id"), "viewType", 2, "parentId", 0, "title", title, "preTitle", "", "hasChild", true, "isItem", false));
            for (JsonElement c : p.getAsJsonArray(childrenKey)) {
                rows.add(obj("id", c.getAsJsonObject().get("id"), "viewType", 2, "parentId", p.get("id"),
                        "title", c.getAsJsonObject().get(titleKey), "preTitle", title, "hasChild", false, "isItem", true));
            }
        }
        return rows;
    }

    private JsonObject my(Store.User me) {
        Store.Vendor v = store.own(me);
        JsonObject header = obj("image", v == null ? "" : v.str("uniqe_image"), "title", me.name,
                "subtitle", v == null ? me.phone : v.str("title"), "email", me.email, "mobile", me.phone,
                "newComments", v == null ? 0 : v.comments.stream().filter(c -> !c.seenByOwner).count(),
                "contactCount", store.contacts(me).size(), "postCount", v == null ? 0 : v.posts.size(),
                "commentCount", v == null ? 0 : v.comments.size(), "rating", v == null ? 0 : store.rating(v),
                "wallet", me.wallet, "isActiveAutoCharge", me.autoCharge);
        return obj("user", obj("id", me.id, "verifierName", me.verifierName, "hideAd", me.hideAd),
                "accountHeader", header, "hasVendor", v != null);
    }

    private JsonObject userSettings(StubServer.Req r, Store.User me) {
        String name = r.get("name", "").trim(), email = r.get("email", "").trim();
        if (name.isEmpty()) return err("لطفا یک نام انتخاب کنید.");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("ایمیل نامعتبر است.");
        me.name = name;
        me.email = email;
        me.autoCharge = Boolean.parseBoolean(r.get("isActiveAutoCharge", "false"));
        return obj("message", "تغییرات ثبت شد.");
    }

    // ---- invitation ----

    /** Records code as the user's inviter; answers the error text, or null when it was recorded. */
    private String applyInvite(Store.User me, String code) {
        if (code.trim().isEmpty()) return "کد معرف را وارد کنید.";
        Store.User inviter = store.userByCode(code);
        if (inviter == null) return "کد معرف نامعتبر است.";
        if (inviter == me) return "نمی‌توانید کد معرف خودتان را وارد کنید.";
        if (me.invitedBy != null) return "شما قبلا کد معرف ثبت کرده‌اید.";
        me.invitedBy = inviter.phone;
        inviter.invites++;
        return null;
    }

    private JsonObject inviteForm(Store.User me) {
        List<JsonObject> top = store.users.values().stream().filter(u -> u.invites > 0)
                .sorted(Comparator.comparingInt((Store.User u) -> -u.invites)).limit(10)
                .map(u -> obj("name", u.name.isEmpty() ? u.phone.substring(0, 4) + "***" + u.phone.substring(8) : u.name,
                        "invitationCount", u.invites))
                .collect(Collectors.toList());
        return obj("invitationCode", me.code, "topInviters", arr(top));
    }

    // ---- vendors: search, feed, detail, save, rating, comments ----

    private JsonArray search(StubServer.Req r, Store.User me) {
        String q = r.get("searchQuery", "").trim().toLowerCase();
        boolean doctors = Boolean.parseBoolean(r.get("isPezeshkan", "false"));
        int province = r.num("filterProvince", -1), city = r.num("filterCity", -1);
        int category = r.num("filterCategory", -1), sub = r.num("filterSubcategory", -1);
        List<Store.Vendor> found = store.vendors.stream().filter(v -> !v.bool("isPrivate"))
                .filter(v -> !doctors || v.num("category") == DOCTORS)
                .filter(v -> province <= 0 || v.num("ostan") == province)
                .filter(v -> city <= 0 || v.num("shahr") == city)
                .filter(v -> category <= 0 || v.num("category") == category)
                .filter(v -> sub <= 0 || v.num("subcategory") == sub)
                .filter(v -> q.isEmpty() || (v.str("title") + " " + v.str("text") + " " + store.categoryNames.getOrDefault(v.num("category"), "")
                        + " " + store.subcategoryNames.getOrDefault(v.num("subcategory"), "")).toLowerCase().contains(q))
                .sorted(Comparator.comparing((Store.Vendor v) -> !v.bool("isvip")))
                .collect(Collectors.toList());
        return arr(store.page(found, r.num("page", 0)).stream().map(v -> store.vendorJson(v, me)).collect(Collectors.toList()));
    }

    private static JsonObject list(int subviewType, List<JsonObject> items) {
        return obj("viewType", 4, "subviewType", subviewType, "list", arr(items));
    }

    /** Page 0: stories, banners, a title, vendors, posts, the service buttons, pooyesh; later pages: more vendors and posts. */
    private JsonArray suggestion(int page, Store.User me) {
        List<Store.Vendor> vendors = store.vendors.stream().filter(v -> !v.bool("isPrivate"))
                .sorted(Comparator.comparing((Store.Vendor v) -> me.city == null || v.num("shahr") != me.city))
                .collect(Collectors.toList());
        List<Map.Entry<Store.Vendor, Store.Post>> posts = new ArrayList<>();
        store.vendors.forEach(v -> v.posts.forEach(p -> posts.add(Map.entry(v, p))));
        posts.sort(Comparator.comparing((Map.Entry<Store.Vendor, Store.Post> e) -> -e.getValue().time));
        List<JsonObject> vendorItems = store.page(vendors, page).stream().map(v -> {
            JsonObject o = store.vendorJson(v, me);
            o.addProperty("subviewType", 14);
            return o;
        }).collect(Collectors.toList());
        if (page == 0) {
            // The seed's feed rows of vendors, which the app reads by token or tag: the vendor's web address as a
            // link, opened on a tap, or (tagged) its quick-access number, called on a tap.
            for (JsonElement e : store.feedRows) {
                JsonObject row = e.getAsJsonObject();
                Store.Vendor v = store.vendor(row.get("vendor").getAsInt());
                JsonObject o = obj("id", row.get("id"), "viewType", 5, "subviewType", 14, "title", v.str("title"), "uniqe_image", v.str("uniqe_image"));
                if (row.has("tag")) {
                    o.add("tag", row.get("tag"));
                    o.addProperty("quickAccess", v.str("quickAccess"));
                } else {
                    o.addProperty("token", "http://" + v.str("web"));
                }
                vendorItems.add(o);
            }
        }
        List<JsonObject> postItems = store.page(posts, page).stream().map(e -> store.postJson(e.getKey(), e.getValue(), 17))
                .collect(Collectors.toList());
        JsonArray out = new JsonArray();
        if (page == 0) {
            List<JsonObject> stories = new ArrayList<>();
            stories.add(obj("id", 0, "viewType", 18, "subviewType", 10001));
            store.stories.stream().filter(st -> st.province <= 0 || me.province == null
                            || st.province == me.province && (st.city <= 0 || me.city == null || st.city == me.city))
                    .sorted(Comparator.comparing((Store.Story st) -> st.seenBy.contains(me.phone)).thenComparing(st -> -st.time))
                    .forEach(st -> stories.add(store.storyJson(st, me, 18)));
            out.add(list(18, stories));
            List<JsonObject> banners = new ArrayList<>();
            store.banners.forEach(b -> banners.add(b.getAsJsonObject()));
            out.add(list(7, banners));
            out.add(obj("viewType", 6, "title", "پیشنهادهای ویژه", "subTitle",
                    me.city == null ? "کسب و کارهای برگزیده" : "کسب و کارهای " + store.cityNames.get(me.city), "moreId", "", "icon", ""));
        }
        if (!vendorItems.isEmpty()) out.add(list(5, vendorItems));
        if (!postItems.isEmpty()) out.add(list(12, postItems));
        if (page == 0) {
            // Shortcuts to the doctors' specialities ("Cate"): the app searches its doctors' tab for the token.
            List<JsonObject> specialities = new ArrayList<>();
            for (JsonElement c : store.categories) {
                if (c.getAsJsonObject().get("id").getAsInt() != DOCTORS) continue;
                for (JsonElement sub : c.getAsJsonObject().getAsJsonArray("subcategories")) {
                    JsonObject o = sub.getAsJsonObject();
                    specialities.add(obj("id", o.get("id"), "viewType", 5, "subviewType", 14, "tag", "Cate",
                            "title", o.get("title"), "token", o.get("title"), "uniqe_image", ""));
                }
            }
            out.add(list(5, specialities));
            out.add(obj("id", 0, "viewType", 19, "title", "خدمات"));
            out.add(list(20, store.pooyesh.stream().filter(p -> p.verified).sorted(Comparator.comparing((Store.Pooyesh p) -> -p.time))
                    .map(p -> store.pooyeshItem(p, 0)).collect(Collectors.toList())));
        }
        return out;
    }

    private Store.Vendor find(String key, int by) {
        if (key == null) return null;
        switch (by) {
            case 1:
                try {
                    return store.vendor(Integer.parseInt(key.trim()));
                } catch (NumberFormatException e) {
                    return null;
                }
            case 2: return store.byToken(key);
            case 3: return store.byAlias(key.startsWith("@") ? key.substring(1) : key);
            default: return null;
        }
    }

    private JsonObject detailVendor(StubServer.Req r, Store.User me) {
        Store.Vendor v = find(r.get("id", null), r.num("by", 2));
        if (v == null) return err("کسب و کار مورد نظر پیدا نشد.");
        v.seen++;
        JsonObject o = store.vendorJson(v, me);
        o.add("options", v.options.deepCopy());
        // Without comments the key is left out: the app hides its comment block only then.
        if (!visibleComments(v).isEmpty())
            o.add("comments", arr(visibleComments(v).stream().limit(3).map(c -> store.commentJson(c, false)).collect(Collectors.toList())));
        return o;
    }

    private static List<Store.Comment> visibleComments(Store.Vendor v) {
        return v.comments.stream().filter(c -> c.visible).sorted(Comparator.comparing((Store.Comment c) -> -c.time))
                .collect(Collectors.toList());
    }

    private JsonObject save(StubServer.Req r, Store.User me) {
        Store.Vendor v = store.byToken(r.get("id", ""));
        if (v == null) return err("کسب و کار مورد نظر پیدا نشد.");
        boolean saved = !me.saved.remove(v.id);
        if (saved) me.saved.add(v.id);
        return obj("isSaved", saved, "message", saved ? "به مخاطبین اضافه شد." : "از مخاطبین حذف شد.");
    }

    private JsonObject rating(StubServer.Req r, Store.User me) {
        Store.Vendor v = store.byToken(r.get("id", ""));
        if (v == null) return err("کسب و کار مورد نظر پیدا نشد.");
        if (me.name.isEmpty()) return err("برای ثبت نظر ابتدا نام خود را ثبت کنید.");
        int rate = r.num("rating", 0);
        if (rate < 1 || rate > 5) return err("امتیاز باید بین ۱ تا ۵ باشد.");
        Store.Comment c = v.comments.stream().filter(x -> x.user.equals(me.phone)).findFirst().orElse(null);
        if (c == null) {
            c = new Store.Comment();
            c.id = store.nextId();
            c.user = me.phone;
            v.comments.add(c);
        }
        c.rate = rate;
        c.text = r.get("text", "").trim();
        c.time = System.currentTimeMillis();
        c.seenByOwner = me.phone.equals(v.owner);
        return obj("message", "نظر شما ثبت شد.", "rating", store.rating(v));
    }

    private JsonArray comments(StubServer.Req r, Store.User me) {
        String id = r.get("id", "");
        boolean mine = id.equals("-1");
        Store.Vendor v = mine ? store.own(me) : store.byToken(id);
        if (v == null) return new JsonArray();
        List<Store.Comment> list = mine ? v.comments.stream().sorted(Comparator.comparing((Store.Comment c) -> -c.time))
                .collect(Collectors.toList()) : visibleComments(v);
        List<Store.Comment> page = store.page(list, r.num("page", 0));
        JsonArray out = arr(page.stream().map(c -> store.commentJson(c, mine)).collect(Collectors.toList()));
        if (mine) page.forEach(c -> c.seenByOwner = true);
        return out;
    }

    private JsonObject commentManager(StubServer.Req r, Store.User me) {
        Store.Vendor v = store.own(me);
        int id = r.num("id", 0);
        Store.Comment c = v == null ? null : v.comments.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (c == null) return err("این نظر متعلق به صفحه شما نیست.");
        c.visible = !c.visible;
        return obj("isVisible", c.visible);
    }

    // ---- channel posts ----

    private JsonArray channelPosts(StubServer.Req r, Store.User me) {
        String id = r.get("id", "");
        Store.Vendor v = id.equals("-1") ? store.own(me) : store.byToken(id);
        if (v == null) return new JsonArray();
        int postId = r.num("postId", -1);
        List<Store.Post> newestFirst = new ArrayList<>(v.posts);
        newestFirst.sort(Comparator.comparing((Store.Post p) -> -p.time).thenComparing(p -> -p.id));
        if (postId != -1) newestFirst.removeIf(p -> p.id > postId);
        // Newest first: the app inserts each element at the top, so a page shows oldest at the top.
        List<Store.Post> page = store.page(newestFirst, postId != -1 ? 0 : r.num("page", 0));
        if (!me.phone.equals(v.owner)) page.forEach(p -> p.seenBy.add(me.phone));
        return arr(page.stream().map(p -> store.postJson(v, p, 0)).collect(Collectors.toList()));
    }

    private JsonObject post(StubServer.Req r, Store.User me) {
        Store.Vendor v = store.own(me);
        if (v == null) return err("ابتدا صفحه کسب و کار خود را بسازید.");
        int type = r.num("type", 0), postId = r.num("post_id", -1);
        String text = r.get("text", "").trim();
        if (type == 0) {
            if (text.isEmpty()) return err("متن پست خالی است.");
            Store.Post p = new Store.Post();
            p.id = store.nextId();
            p.text = text;
            p.sign = v.sign;
            p.time = System.currentTimeMillis();
            v.posts.add(p);
            return obj("id", p.id, "date", Store.date(p.time), "time", Store.time(p.time));
        }
        Store.Post p = v.posts.stream().filter(x -> x.id == postId).findFirst().orElse(null);
        if (p == null) return err("پست مورد نظر پیدا نشد.");
        if (type == 1) {
            if (text.isEmpty()) return err("متن پست خالی است.");
            p.text = text;
            return obj("id", p.id, "message", "پست ویرایش شد.");
        }
        if (type == 2) {
            v.posts.remove(p);
            return obj("id", p.id, "message", "پست حذف شد.");
        }
        return err("نوع درخواست نامعتبر است.");
    }

    private JsonObject postSign(StubServer.Req r, Store.User me) {
        Store.Vendor v = store.own(me);
        if (!r.params.containsKey("sign")) return obj("sign", v == null ? "" : v.sign);
        if (v == null) return err("ابتدا صفحه کسب و کار خود را بسازید.");
        v.sign = r.get("sign", "").trim();
        return obj("message", "امضای پست ثبت شد.", "sign", v.sign);
    }

    // ---- stories ----

    private JsonObject addStory(StubServer.Req r, Store.User me) {
        byte[] image = r.files.get("image");
        String caption = r.get("caption", "").trim();
        if ((image == null || image.length == 0) && caption.isEmpty()) return err("متن استوری خالی است.");
        if (!store.debit(me, store.storyPrice, "انتشار استوری")) {
            return obj("errMessage", "برای انتشار استوری " + store.storyPrice + " تومان موجودی لازم است.", "errCode", 303,
                    "wallet", String.valueOf(me.wallet));
        }
        Store.Story st = new Store.Story();
        st.id = store.nextId();
        st.user = me.phone;
        st.caption = caption;
        st.color = r.get("color", "#00000000");
        st.city = r.num("city", 0);
        st.province = r.num("province", 0);
        st.image = image == null || image.length == 0 ? null : store.saveImage(image, r.fileNames.get("image"));
        st.time = System.currentTimeMillis();
        store.stories.add(st);
        return obj("id", st.id, "message", "استوری شما منتشر شد.");
    }

    private JsonArray listStories(StubServer.Req r, Store.User me) {
        if (notMine(r, me)) return new JsonArray();
        List<Store.Story> mine = store.stories.stream().filter(st -> st.user.equals(me.phone))
                .sorted(Comparator.comparing((Store.Story st) -> -st.time)).collect(Collectors.toList());
        return arr(store.page(mine, r.num("page", 0)).stream().map(st -> store.storyJson(st, me, 23)).collect(Collectors.toList()));
    }

    private Store.Story story(StubServer.Req r) {
        int id = r.num("story_id", 0);
        return store.stories.stream().filter(st -> st.id == id).findFirst().orElse(null);
    }

    private JsonObject deleteStory(StubServer.Req r, Store.User me) {
        Store.Story st = story(r);
        if (st == null || !st.user.equals(me.phone)) return err("استوری مورد نظر پیدا نشد.");
        store.stories.remove(st);
        return obj("message", "استوری حذف شد.");
    }

    private JsonObject seenStory(StubServer.Req r, Store.User me) {
        Store.Story st = story(r);
        if (st == null) return err("استوری مورد نظر پیدا نشد.");
        st.seenBy.add(me.phone);
        return obj("seen", st.seenBy.size());
    }

    // ---- wallet and SIM charge ----

    private JsonArray transactions(StubServer.Req r, Store.User me) {
        if (notMine(r, me)) return new JsonArray();
        List<Store.Tx> newestFirst = new ArrayList<>(me.txs);
        Collections.reverse(newestFirst);
        return arr(store.page(newestFirst, r.num("page", 0)).stream().map(store::txJson).collect(Collectors.toList()));
    }

    private JsonObject charge(StubServer.Req r, Store.User me) {
        String operator = r.get("operator", "").trim(), mobile = Store.phone(r.get("mobile", ""));
        long amount = digits(r.get("amount", ""));
        if (operator.isEmpty()) return obj("code", 0, "msg", "اپراتور را انتخاب کنید.");
        if (mobile == null) return obj("code", 0, "msg", "شماره موبایل نامعتبر است.");
        if (amount <= 0) return obj("code", 0, "msg", "مبلغ شارژ نامعتبر است.");
        String title = "خرید شارژ " + operator + " " + amount + " تومان برای " + mobile;
        switch (r.get("payType", "")) {
            case "online":
                return obj("code", 1, "msg", "به درگاه پرداخت منتقل می‌شوید.", "url", store.invoice(me, "charge", amount, 0, title));
            case "credit":
                if (!store.debit(me, amount, title)) return obj("code", 0, "msg", "موجودی کیف پول کافی نیست. موجودی: " + me.wallet + " تومان");
                return obj("code", 1, "msg", "شارژ با موفقیت خریداری شد.");
            default:
                return obj("code", 0, "msg", "روش پرداخت نامعتبر است.");
        }
    }

    // ---- vendor manager and upload ----

    private JsonObject vendorManager(StubServer.Req r, Store.User me) {
        Store.Vendor v = store.own(me);
        String text = r.params.get("vendor");
        if (text == null) {
            JsonObject o = v == null ? new JsonObject() : store.vendorJson(v, me);
            JsonArray options = new JsonArray();
            if (v != null) for (JsonElement e : v.options) {
                JsonObject op = e.getAsJsonObject().deepCopy();
                op.addProperty("id", options.size());
                options.add(op);
            }
            o.add("options", options);
            return o;
        }
        JsonObject in;
        try {
            in = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return err("اطلاعات ارسال شده نامعتبر است.");
        }
        int step = in.has("step") ? in.get("step").getAsInt() : 1;
        String title = in.has("title") && !in.get("title").isJsonNull() ? in.get("title").getAsString().trim() : v == null ? "" : v.str("title");
        if (title.isEmpty()) return err("نام کسب و کار را وارد کنید.");
        String alias = in.has("alias") && !in.get("alias").isJsonNull() ? in.get("alias").getAsString().trim() : "";
        Store.Vendor other = alias.isEmpty() ? null : store.byAlias(alias);
        if (other != null && other != v) return err("این نام کاربری قبلا ثبت شده است.");
        if (v == null) {
            v = new Store.Vendor();
            v.id = store.nextId();
            v.token = String.valueOf(100_000_000_000_000L + (long) (random.nextDouble() * 899_999_999_999_999L));
            v.owner = me.phone;
            v.fields.addProperty("created_at", Store.date(System.currentTimeMillis()));
            store.vendors.add(v);
        }
        for (String key : EDITABLE) {
            if (in.has(key) && !in.get(key).isJsonNull()) v.fields.add(key, in.get(key));
        }
        v.fields.addProperty("step", Math.max(step, v.num("step")));
        if (in.has("optionList") && !in.get("optionList").isJsonNull()) {
            JsonArray options = new JsonArray();
            for (JsonElement e : JsonParser.parseString(in.get("optionList").getAsString()).getAsJsonArray()) {
                JsonObject row = e.getAsJsonObject();
                String key = row.has("key") && !row.get("key").isJsonNull() ? row.get("key").getAsString().trim() : "";
                String value = row.has("value") && !row.get("value").isJsonNull() ? row.get("value").getAsString().trim() : "";
                if (!key.isEmpty() && !value.isEmpty()) {
                    options.add(obj("key", key, "value", value, "title", key,
                            "icon", row.has("icon") && !row.get("icon").isJsonNull() ? row.get("icon").getAsString() : ""));
                }
            }
            v.options = options;
        }
        return obj("message", "اطلاعات ثبت شد.", "id", v.id, "token", v.token);
    }

    private JsonObject upload(StubServer.Req r) {
        byte[] image = r.files.get("image");
        if (image == null || image.length == 0) return err("تصویری ارسال نشد.");
        return obj("path", store.img(store.saveImage(image, r.fileNames.get("image"))));
    }

    // ---- pooyesh ----

    private JsonObject addPooyesh(StubServer.Req r, Store.User me) {
        List<Store.User> verifiers = store.users.values().stream().filter(u -> u.verifierName != null).collect(Collectors.toList());
        if (verifiers.isEmpty()) return err("تایید کننده‌ای در دسترس نیست.");
        Store.Pooyesh p = new Store.Pooyesh();
        p.id = store.nextId();
        p.user = me.phone;
        for (String key : List.of("callNumber", "applicant", "province", "city", "address", "desc", "cardNumber",
                "shaba", "cardOwner", "expirationDate")) {
            p.form.addProperty(key, r.get(key, ""));
        }
        p.amount = digits(r.get("amount", ""));
        p.deposit = digits(r.get("deposit", ""));
        p.verifierId = verifiers.get(store.pooyesh.size() % verifiers.size()).id;
        p.time = System.currentTimeMillis();
        byte[] image = gunzip(r.get("image", ""));
        if (image == null) return err("تصویر ارسال شده نامعتبر است.");
        if (image.length > 0) p.image = store.saveImage(image, "pooyesh.jpg");
        store.pooyesh.add(p);
        return obj("id", p.id, "message", "درخواست پویش ثبت شد و پس از تایید نمایش داده می‌شود.");
    }

    private Store.Pooyesh pooyesh(int id) {
        return store.pooyesh.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    private JsonObject pooyeshDetail(StubServer.Req r) {
        Store.Pooyesh p = pooyesh(r.num("id", 0));
        if (p == null) return err("پویش مورد نظر پیدا نشد.");
        Store.User verifier = store.userById(p.verifierId);
        return obj("desc", p.form.get("desc"), "verifierName", verifier == null ? "" : verifier.verifierName,
                "verifier", verifier == null ? "" : verifier.phone, "amount", String.valueOf(p.amount),
                "totalDeposit", String.valueOf(p.totalDeposit), "remaining", String.valueOf(Math.max(0, p.amount - p.totalDeposit)),
                "deposit", String.valueOf(p.deposit), "province", p.form.get("province"), "city", p.form.get("city"),
                "image", store.img(p.image), "verified", p.verified);
    }

    private JsonArray pooyeshList(StubServer.Req r, Store.User me) {
        if (r.num("verifierId", 0) != me.id || me.verifierName == null) return new JsonArray();
        List<Store.Pooyesh> pending = store.pooyesh.stream().filter(p -> !p.verified && p.verifierId == me.id)
                .sorted(Comparator.comparing((Store.Pooyesh p) -> p.time)).collect(Collectors.toList());
        return arr(store.page(pending, r.num("page", 0)).stream().map(p -> store.pooyeshItem(p, 21)).collect(Collectors.toList()));
    }

    private JsonObject verifyPooyesh(StubServer.Req r, Store.User me) {
        Store.Pooyesh p = pooyesh(r.num("pooyesh_id", 0));
        if (p == null || p.verifierId != me.id || me.verifierName == null) return err("این پویش به شما ارجاع نشده است.");
        p.verified = true;
        return obj("message", "پویش تایید شد.");
    }

    private JsonObject payPooyesh(StubServer.Req r, Store.User me) {
        Store.Pooyesh p = pooyesh(r.num("pooyeshId", 0));
        long amount = r.num("amount", 0);
        if (p == null || !p.verified) return err("پویش مورد نظر پیدا نشد.");
        if (amount <= 0) return err("مبلغ نامعتبر است.");
        return obj("url", store.invoice(me, "pooyesh", amount, p.id, "کمک به پویش: " + p.form.get("desc").getAsString()));
    }

    // ---- ads ----

    private JsonObject adForm(Store.User me) {
        Store.Vendor v = store.own(me);
        JsonArray dates = new JsonArray();
        LocalDate day = LocalDate.now(Store.ZONE);
        for (int i = 1; i <= store.adDays; i++) {
            dates.add(obj("title", Store.date(day.plusDays(i).atStartOfDay(Store.ZONE).toInstant().toEpochMilli())));
        }
        JsonArray categories = new JsonArray();
        for (JsonElement e : store.categories) {
            JsonObject c = e.getAsJsonObject();
            categories.add(obj("id", c.get("id"), "title", c.get("title"), "child", c.get("subcategories")));
        }
        return obj("adIn", store.adPlans, "date", dates, "category", categories, "hasVendor", v != null,
                "vendorName", v == null ? "" : v.str("title"));
    }

    private JsonObject plan(String key, String value) {
        for (JsonElement e : store.adPlans) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static List<String> dates(String joined) {
        List<String> out = new ArrayList<>();
        for (String d : joined.split("-")) if (!d.isBlank()) out.add(d.trim());
        return out;
    }

    /** Plan price share × area share (country 100%, province 50%, city 25%) × days. */
    private long adPrice(JsonObject plan, int province, int city, int days) {
        int area = city > 0 ? 25 : province > 0 ? 50 : 100;
        return store.adBasePrice * plan.get("percentage").getAsLong() / 100 * area / 100 * days;
    }

    private JsonObject adAmount(StubServer.Req r) {
        JsonObject plan = plan("plan_id", r.get("planId", ""));
        if (plan == null) plan = plan("title", r.get("planTitle", ""));
        if (plan == null) return obj("amount", 0, "status", "طرح تبلیغاتی را انتخاب کنید.");
        List<String> dates = dates(r.get("date", ""));
        if (dates.isEmpty()) return obj("amount", 0, "status", "تاریخ نمایش را انتخاب کنید.");
        List<String> full = fullDates(plan, dates);
        long amount = adPrice(plan, r.num("province", -1), r.num("city", -1), dates.size());
        return obj("amount", amount, "status", full.isEmpty() ? "ظرفیت تبلیغ برای تاریخ‌های انتخاب شده موجود است."
                : "ظرفیت این تاریخ‌ها تکمیل است: " + String.join("، ", full));
    }

    /** The chosen dates on which the plan already has as many reserved ads as its capacity. */
    private List<String> fullDates(JsonObject plan, List<String> dates) {
        String title = plan.get("title").getAsString();
        return dates.stream().filter(d -> store.ads.stream().filter(a -> a.get("adIn").getAsString().equals(title)
                && dates(a.get("date").getAsString()).contains(d)).count() >= plan.get("capacity").getAsInt()).collect(Collectors.toList());
    }

    private JsonObject addAd(StubServer.Req r, Store.User me) {
        JsonObject plan = plan("title", r.get("adIn", ""));
        if (plan == null) return err("طرح تبلیغاتی نامعتبر است.");
        List<String> dates = dates(r.get("date", ""));
        if (dates.isEmpty()) return err("تاریخ نمایش را انتخاب کنید.");
        if (!fullDates(plan, dates).isEmpty()) return err("ظرفیت این تاریخ‌ها تکمیل است: " + String.join("، ", fullDates(plan, dates)));
        long amount = adPrice(plan, r.num("province", -1), r.num("city", -1), dates.size());
        JsonObject ad = obj("user", me.phone, "amount", amount, "paid", false);
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!e.getKey().equals("amount") && !e.getKey().equals("imageDate")) ad.addProperty(e.getKey(), e.getValue());
        }
        byte[] image = gunzip(r.get("imageDate", ""));
        if (image == null) return err("تصویر ارسال شده نامعتبر است.");
        if (image.length > 0) ad.addProperty("image", store.img(store.saveImage(image, "ad.jpg")));
        String url = store.invoice(me, "ad", amount, 0, "رزرو تبلیغ: " + plan.get("title").getAsString());
        ad.addProperty("invoice", Integer.parseInt(url.substring(url.lastIndexOf('/') + 1)));
        store.ads.add(ad);
        store.log.accept("ad reserved: " + ad);
        return obj("url", url, "amount", amount);
    }
}
