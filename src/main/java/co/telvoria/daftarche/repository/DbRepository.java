/*
 * Keeps a local Room cache of vendors and posts and exposes it through callback methods. Each
 * public method builds a query on the DAO from App.getDao(), runs it on the RxJava io scheduler,
 * and delivers the outcome on the Android main thread to a Callback, passing null whenever the
 * query fails. An instance is tied to a LifecycleOwner through create. At ON_DESTROY it disposes
 * the last tracked subscription and removes its observer. The nested entities, DAO and database
 * class define the schema at version 4, and MIGRATION_3_4 moves a version 3 file onto it.
 */
package co.telvoria.daftarche.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.room.ColumnInfo;
import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Entity;
import androidx.room.Insert;
import androidx.room.PrimaryKey;
import androidx.room.Query;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import co.telvoria.daftarche.App;

import com.google.gson.JsonArray;

import app.model.PostModel;
import app.model.VendorModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Load and store a local DB.
 */

public class DbRepository {

    /**
     * Holds only the most recently started subscription, because every onSubscribe below
     * overwrites it. ON_DESTROY can therefore cancel at most that one; earlier subscriptions are
     * not cancelled through it.
     */
    private Disposable disposable;
    /**
     * Moves a version 3 database to version 4. It drops the channel, vendorOption and vendor
     * tables and recreates vendor empty, so cached vendors do not survive the upgrade. The post
     * table is only created when absent, so existing post rows are kept.
     */
    public static final Migration MIGRATION_3_4 = new Migration(3,4){
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("DROP TABLE IF EXISTS channel");
            database.execSQL("DROP TABLE IF EXISTS vendorOption");
            database.execSQL("DROP TABLE IF EXISTS vendor");
            database.execSQL("CREATE TABLE IF NOT EXISTS vendor(vendor_id INTEGER PRIMARY KEY NOT NULL," +
                    "id INTEGER NOT NULL," +
                    "token TEXT DEFAULT NULL," +
                    "alias TEXT DEFAULT NULL," +
                    "object TEXT DEFAULT NULL," +
                    "createdTime INTEGER DEFAULT CURRENT_TIMESTAMP," +
                    "lastModifiedTime INTEGER DEFAULT CURRENT_TIMESTAMP);"
            );
            database.execSQL("CREATE TABLE IF NOT EXISTS post(post_id INTEGER PRIMARY KEY NOT NULL," +
                    "id INTEGER NOT NULL," +
                    "text TEXT DEFAULT NULL," +
                    "createdTime INTEGER DEFAULT CURRENT_TIMESTAMP," +
                    "lastModifiedTime INTEGER DEFAULT CURRENT_TIMESTAMP);"
            );
        }
    };

    /**
     * One cached vendor row. vendorId is the row key, which SQLite assigns when it is left at 0 on
     * insert. id, token and alias are copied from the caller or from the parsed VendorModel.
     * object holds the vendor's whole JSON text when the row comes from insertVendors.
     */
    @Entity(tableName = "vendor")
    public static final class CachedVendor {

        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "vendor_id")
        public int vendorId;

        @ColumnInfo(name = "id")
        public int id;

        @ColumnInfo(name = "token")
        public String token;

        @ColumnInfo(name = "alias")
        public String alias;

        @ColumnInfo(name = "object")
        public String object;

        /**
         * A boxed Long lets the column hold null; the SQL default applies only when an insert
         * leaves the column out.
         */
        @ColumnInfo(name = "createdTime", defaultValue = "CURRENT_TIMESTAMP")
        public Long createdTime;

        @ColumnInfo(name = "lastModifiedTime", defaultValue = "CURRENT_TIMESTAMP")
        public Long lastModifiedTime;

    }

    /**
     * One cached post row. insertPost fills only text, leaving id at 0, and leaves postId at 0 so
     * SQLite assigns the key.
     */
    @Entity(tableName = "post")
    public static class CachedPost{

        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "post_id")
        public int postId;

        @ColumnInfo(name = "id")
        public int id;

        @ColumnInfo(name = "text")
        public String text;

        @ColumnInfo(name = "createdTime", defaultValue = "CURRENT_TIMESTAMP")
        public Long createdTime;

        @ColumnInfo(name = "lastModifiedTime", defaultValue = "CURRENT_TIMESTAMP")
        public Long lastModifiedTime;

    }

    /**
     * Queries behind the repository methods. Room runs each Single or Completable only when it is
     * subscribed, so nothing touches the database until a repository method subscribes.
     */
    @Dao
    public interface VendorDao {
        //Vendor
        @Query("SELECT * FROM vendor ORDER BY vendor_id ASC LIMIT :page * 20, 20")
        Single<List<CachedVendor>> getVendorsPage(int page);

        @Insert
        Completable insertVendor(CachedVendor cachedVendor);

        @Insert
        Completable insertVendors(List<CachedVendor> vendor);

        /**
         * When no row matches, Room's Single signals an error instead of emitting null. When
         * several rows match, only the first row read is returned.
         */
        @Query("SELECT * FROM vendor WHERE id = :id")
        Single<CachedVendor> findVendorById(int id);
        @Query("SELECT * FROM vendor WHERE alias = :alias")
        Single<CachedVendor> findVendorByAlias(String alias);
        @Query("SELECT * FROM vendor WHERE token = :token")
        Single<CachedVendor> findVendorByToken(String token);
        /**
         * EXISTS yields 0 or 1, which Room maps to the Boolean.
         */
        @Query("SELECT EXISTS (SELECT vendor_id FROM vendor WHERE token = :token)")
        Single<Boolean> hasVendor(String token);

        /**
         * Emits the number of rows changed. token has no unique constraint, so every row with that
         * token is updated, and 0 means none matched.
         */
        @Query("UPDATE vendor SET object = :object, alias = :alias WHERE token = :token")
        Single<Integer> updateVendor(String object, String alias, String token);

        /**
         * Emits the number of rows removed; every row sharing the token goes, and 0 means no row
         * had it.
         */
        @Query("DELETE FROM vendor WHERE token = :token")
        Single<Integer> deleteVendorByToken(String token);

        @Query("DELETE FROM vendor")
        Single<Integer> deleteAllVendors();

        //Post
        @Insert
        Completable insertPost(CachedPost cachedPost);

        @Query("SELECT * FROM post ORDER BY post_id DESC")
        Single<List<CachedPost>> getAllPosts();

        @Query("DELETE FROM post")
        Single<Integer> deleteAllPosts();
    }
    /**
     * Room compares this version with the file's version to decide whether migrations run;
     * MIGRATION_3_4 ends at 4.
     */
    @Database(entities = {CachedVendor.class, CachedPost.class}, version = 4)
    public static abstract class AppDatabase extends RoomDatabase {
        public abstract VendorDao getVendorDao();
    }
    private LifecycleObserver lifecycleObserver;
    /**
     * Private, so instances come through create. The observer is kept in a field so that
     * onLifecycleEvent can later remove that same instance. The cast makes LifecycleEventObserver
     * the lambda's target type.
     */
    private DbRepository(LifecycleOwner lifecycleOwner){
        final Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        lifecycleObserver  = (LifecycleEventObserver) (source, event) ->
                onLifecycleEvent(lifecycle, source, event);
        lifecycleOwner.getLifecycle().addObserver(lifecycleObserver);
    }



    public static DbRepository create(LifecycleOwner lifecycleOwner){
        return new DbRepository(lifecycleOwner);
    }

    /**
     * Only ON_DESTROY is acted on. It cancels the tracked subscription if it is still running,
     * then unregisters and drops the observer. Callbacks of other queries that have already
     * started can still arrive afterwards.
     */
    private void onLifecycleEvent(Lifecycle lifecycle, LifecycleOwner source, Lifecycle.Event event){

        if(event == Lifecycle.Event.ON_DESTROY) {
            if(disposable != null && !disposable.isDisposed()){
                disposable.dispose();
            }
            disposable = null;
            lifecycle.removeObserver(lifecycleObserver);
            lifecycleObserver = null;
        }
    }
    /**
     * Receives each result on the main thread. null stands for failure and, for Void callbacks,
     * for success as well.
     */
    public interface Callback<T>{
        void onResult(@Nullable T item);
    }

    /**
     * Deletes every post and passes the deleted count, or null on failure, to callback; the
     * postCount argument plays no part in the result.
     */
    private void notifyCallback(Callback<Integer> callback, Integer postCount){
        deleteAllPosts(integer -> {if(callback != null)callback.onResult(integer);});
    }

    /**
     * Only text is copied, so id stays 0 and postId 0 lets SQLite pick the key. Completion and
     * error both call back with null, so the callback reports only that the insert has ended.
     */
    public void insertPost(PostModel postModel, Callback<Void> callback) {
        CachedPost newPost = new CachedPost();
        newPost.text = postModel.getText();
        // Insert the generated post to cache
        App.getDao().insertPost(newPost)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onComplete() {
                        if(callback != null)callback.onResult(null);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null)callback.onResult(null);
                    }
                });
    }

    /**
     * Inserts a new row on each call without looking for an existing token, so saving the same
     * token twice gives two rows. As with insertPost, the callback gets null whether or not the
     * insert worked.
     */
    public void saveVendor(int id, String token, String alias, String object, Callback<Void> callback){
        CachedVendor cachedVendor = new CachedVendor();
        cachedVendor.id = id;
        cachedVendor.token = token;
        cachedVendor.alias = alias;
        cachedVendor.object = object;

        App.getDao().insertVendor(cachedVendor)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onComplete() {
                        if(callback != null)callback.onResult(null);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null)callback.onResult(null);
                    }
                });
    }
    /**
     * Turns each JSON element into a row and inserts the whole list in one call. App.parseJson
     * supplies id, token and alias through VendorModel, while object keeps the element's full JSON
     * text. For example, an array of three objects adds three rows with fresh vendor_id values. An
     * element that is not a JSON object makes the loop throw on the calling thread, so nothing
     * from that call is inserted.
     */
    public void insertVendors(JsonArray vendors, Callback<Void> callback){

        ArrayList<CachedVendor> cachedVendors = new ArrayList<>();
        for (int i = 0; i < vendors.size(); i++) {
            VendorModel vendorModel = App.parseJson(vendors.get(i), VendorModel.class);
            CachedVendor cachedVendor = new CachedVendor();
            cachedVendor.id = vendorModel.getId();
            cachedVendor.token = vendorModel.getToken();
            cachedVendor.alias = vendorModel.getAlias();
            cachedVendor.object = vendors.get(i).getAsJsonObject().toString();
            cachedVendors.add(cachedVendor);
        }

        App.getDao().insertVendors(cachedVendors)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onComplete() {
                        if(callback != null)callback.onResult(null);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null)callback.onResult(null);
                    }
                });
    }

    /**
     * Callback gets the number of rows removed, 0 when no vendor has the token, or null if the
     * delete fails.
     */
    public void deleteVendorByToken(String token, Callback<Integer> callback){
        App.getDao().deleteVendorByToken(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new SingleObserver<Integer>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(@NonNull Integer integer) {
                        if(callback != null)callback.onResult(integer);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null)callback.onResult(null);
                    }
                });
    }
    /**
     * Deletes vendors first and only then posts. The posts step runs even when the vendor step
     * failed. Callback receives only the posts count, or null, and never the vendor count: with 5
     * vendors and 3 posts it gets 3.
     */
    public void deleteAll(Callback<Integer> callback){
        deleteAllVendors((vendorCount) -> {deleteAllPosts((postCount) -> {
            if(callback != null)callback.onResult(postCount);
        });});
    }
    /**
     * Callback gets the number of posts removed, 0 on an empty table, or null on failure;
     * deleteAll and notifyCallback both end here.
     */
    public void deleteAllPosts(Callback<Integer> callback){
        App.getDao().deleteAllPosts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new SingleObserver<Integer>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(@NonNull Integer integer) {
                        if(callback != null)callback.onResult(integer);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null)callback.onResult(null);
                    }
                });
    }
    /**
     * Callback gets the number of vendor rows removed, or null on failure; deleteAll starts its
     * posts step from this callback.
     */
    public void deleteAllVendors(Callback<Integer> callback){
        App.getDao().deleteAllVendors()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new SingleObserver<Integer>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(@NonNull Integer integer) {
                        if(callback != null)callback.onResult(integer);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null)callback.onResult(null);
                    }
                });
    }

    /**
     * Callback gets every post, highest post_id first, an empty list when none are stored, or null
     * on failure.
     */
    public void getPosts(Callback<List<CachedPost>> callback){

        App.getDao().getAllPosts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new SingleObserver<List<CachedPost>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(@NonNull List<CachedPost> posts) {
                        if(callback != null)callback.onResult(posts);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null)callback.onResult(null);
                    }
                });
    }
    /**
     * Picks the lookup by the by code. An unknown code answers null at once on the calling thread
     * and runs no query. For by 1 the query must be a decimal integer, because Integer.parseInt
     * throws NumberFormatException before anything is subscribed; for example, getVendor("42", 1,
     * cb) looks up id 42. No match and any query error both reach onError, so callback gets null
     * either way.
     */
    public void getVendor(String query, int by, Callback<CachedVendor> callback){
        Single<CachedVendor> source;
        // by: 1 = id, 2 = token, 3 = alias
        switch (by){
            case 1:
                source = App.getDao().findVendorById(Integer.parseInt(query));
                break;

            case 2:
                source = App.getDao().findVendorByToken(query);
                break;

            case 3:
                source = App.getDao().findVendorByAlias(query);
                break;

            default:
                if(callback != null)callback.onResult(null);
                return;
        }
        source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new SingleObserver<CachedVendor>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(@NonNull CachedVendor vendor) {
                        if(callback != null)callback.onResult(vendor);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null)callback.onResult(null);
                    }
                });
    }

    /**
     * Reads one page of 20 rows in ascending vendor_id order, using the DAO's LIMIT offset, count
     * form with offset page * 20. Page 0 gives the first 20 rows; page 2 skips 40 and gives the
     * 41st to 60th. A page past the end yields an empty list, and a failure yields null.
     */
    public void getVendors(int page, Callback<List<CachedVendor>> callback){
        App.getDao().getVendorsPage(page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new SingleObserver<List<CachedVendor>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                         disposable = d;
                    }

                    @Override
                    public void onSuccess(@NonNull List<CachedVendor> cachedVendors) {
                        if(callback != null)callback.onResult(cachedVendors);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null)callback.onResult(null);
                    }
                });
    }

    /**
     * Callback gets true or false from the EXISTS query, or null on failure. The zero-second delay
     * moves the emission onto RxJava's computation scheduler before observeOn hands it to the main
     * thread.
     */
    public void hasVendor(String token, Callback<Boolean> callback){
        App.getDao().hasVendor(token)
                .delay(0L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(@NonNull Boolean aBoolean) {
                        if(callback != null)callback.onResult(aBoolean);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null)callback.onResult(null);
                    }
                });
    }

    /**
     * Rewrites object and alias on every row with this token and passes the changed-row count. 0
     * means no row had the token, and null means the update failed. id and the timestamp columns
     * keep their values.
     */
    public void updateVendor(String object, String alias, String token, Callback<Integer> callback){
        App.getDao().updateVendor(object, alias, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new SingleObserver<Integer>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(@NonNull Integer i) {
                        if(callback != null)callback.onResult(i);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if(callback != null)callback.onResult(null);
                    }
                });
    }
}
