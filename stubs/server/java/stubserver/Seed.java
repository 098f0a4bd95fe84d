/*
 * Replacement for the app's backend, a PHP server that can't be had: loads the stub server's seed
 * data (seed.json and the images in img/ beside it) into a fresh Store.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

final class Seed {
    private Seed() {
    }

    static void load(Store store, Path seedFile) throws IOException {
        Path imgDir = seedFile.toAbsolutePath().getParent().resolve("img");
        if (Files.isDirectory(imgDir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(imgDir)) {
                for (Path f : files) store.images.put(f.getFileName().toString(), Files.readAllBytes(f));
            }
        }
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis(), hour = 3_600_000L;
        store.pageSize = seed.get("pageSize").getAsInt();
        store.storyPrice = seed.get("storyPrice").getAsLong();
        store.adBasePrice = seed.get("adBasePrice").getAsLong();
        store.adDays = seed.get("adDays").getAsInt();
        store.terms = seed.get("terms").getAsString();
        store.reportSubjects = seed.getAsJsonObject("reportSubjects");
        store.provinces = seed.getAsJsonArray("provinces");
        store.categories = seed.getAsJsonArray("categories");
        for (JsonElement e : store.provinces) {
            JsonObject p = e.getAsJsonObject();
            store.provinceNames.put(p.get("id").getAsInt(), p.get("name").getAsString());
            for (JsonElement c : p.getAsJsonArray("cities")) {
                store.cityNames.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject().get("name").getAsString());
                store.cityProvince.put(c.getAsJsonObject().get("id").getAsInt(), p.get("id").getAsInt());
            }
        }
        for (JsonElement e : store.categories) {
            JsonObject c = e.getAsJsonObject();
            store.categoryNames.put(c.get("id").getAsInt(), c.get("title").getAsString());
            for (JsonElement sub : c.getAsJsonArray("subcategories"))
                store.subcategoryNames.put(sub.getAsJsonObject().get("id").getAsInt(), sub.getAsJsonObject().get("title").getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            Store.User u = store.user(o.get("phone").getAsString());
            u.verified = true;
            u.name = str(o, "name");
            u.email = str(o, "email");
            u.verifierName = o.has("verifierName") ? o.get("verifierName").getAsString() : null;
            u.hideAd = o.has("hideAd") && o.get("hideAd").getAsBoolean();
            if (o.has("city")) {
                u.city = o.get("city").getAsInt();
                u.province = store.cityProvince.get(u.city);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("vendors")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            Store.Vendor v = new Store.Vendor();
            v.id = o.remove("id").getAsInt();
            v.token = o.remove("token").getAsString();
            v.owner = o.remove("owner").getAsString();
            v.seen = o.has("seenCount") ? o.remove("seenCount").getAsInt() : 0;
            v.channel = o.has("hasChannel") && o.remove("hasChannel").getAsBoolean();
            v.sign = o.has("sign") ? o.remove("sign").getAsString() : "";
            o.addProperty("uniqe_image", store.img(o.has("image") ? o.remove("image").getAsString() : ""));
            JsonArray options = o.has("options") ? o.remove("options").getAsJsonArray() : new JsonArray();
            for (JsonElement op : options) {
                String title = op.getAsJsonObject().get("title").getAsString();
                v.options.add(Store.obj("key", title, "title", title, "icon", "",
                        "value", op.getAsJsonObject().get("value").getAsString()));
            }
            JsonArray comments = o.has("comments") ? o.remove("comments").getAsJsonArray() : new JsonArray();
            for (JsonElement ce : comments) {
                JsonObject co = ce.getAsJsonObject();
                Store.Comment c = new Store.Comment();
                c.id = store.nextId();
                c.user = co.get("user").getAsString();
                c.rate = co.get("rate").getAsInt();
                c.text = co.get("text").getAsString();
                c.visible = !co.has("visible") || co.get("visible").getAsBoolean();
                c.seenByOwner = true;
                c.time = now - (comments.size() - v.comments.size()) * 5 * hour;
                v.comments.add(c);
            }
            JsonArray posts = o.has("posts") ? o.remove("posts").getAsJsonArray() : new JsonArray();
            for (JsonElement pe : posts) {
                Store.Post p = new Store.Post();
                p.id = store.nextId();
                p.text = pe.getAsString();
                p.sign = v.sign;
                p.time = now - (posts.size() - v.posts.size()) * 3 * hour - v.id * 60_000L;
                v.posts.add(p);
            }
            v.fields = o;
            store.vendors.add(v);
        }
        for (JsonElement e : seed.getAsJsonArray("stories")) {
            JsonObject o = e.getAsJsonObject();
            Store.Story st = new Store.Story();
            st.id = store.nextId();
            st.user = o.get("user").getAsString();
            st.caption = str(o, "caption");
            st.color = o.has("color") ? o.get("color").getAsString() : "#00000000";
            st.image = o.has("image") ? o.get("image").getAsString() : null;
            st.province = o.has("province") ? o.get("province").getAsInt() : 0;
            st.city = o.has("city") ? o.get("city").getAsInt() : 0;
            st.time = now - (store.stories.size() + 1) * hour;
            store.stories.add(st);
        }
        for (JsonElement e : seed.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.addProperty("viewType", 7);
            b.addProperty("adv_slide", store.img(b.remove("image").getAsString()));
            store.banners.add(b);
        }
        for (JsonElement e : seed.getAsJsonArray("feedRows")) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            row.addProperty("id", store.nextId());
            store.feedRows.add(row);
        }
        for (JsonElement e : seed.getAsJsonArray("pooyesh")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            Store.Pooyesh p = new Store.Pooyesh();
            p.id = store.nextId();
            p.user = o.remove("user").getAsString();
            p.image = o.has("image") ? o.remove("image").getAsString() : null;
            p.verifierId = store.user(o.remove("verifier").getAsString()).id;
            p.verified = o.remove("verified").getAsBoolean();
            p.amount = o.remove("amount").getAsLong();
            p.deposit = o.has("deposit") ? o.remove("deposit").getAsLong() : 0;
            p.totalDeposit = o.has("totalDeposit") ? o.remove("totalDeposit").getAsLong() : 0;
            p.time = now - (store.pooyesh.size() + 1) * 24 * hour;
            p.form = o;
            store.pooyesh.add(p);
        }
        for (JsonElement e : seed.getAsJsonArray("adPlans")) {
            JsonObject plan = e.getAsJsonObject().deepCopy();
            plan.addProperty("screenShot", store.img(plan.get("screenShot").getAsString()));
            store.adPlans.add(plan);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
