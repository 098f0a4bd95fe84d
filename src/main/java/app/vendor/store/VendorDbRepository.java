/*
 * Reads and writes two SQLite tables, vendor and post, through Room, and exposes each operation as
 * an RxJava Single or Completable whose work runs only on subscription, on whatever scheduler the
 * caller subscribes on. Inserts go through EntityInsertionAdapter instances, and updates and
 * deletes go through shared statements; all of these are built once in the constructor from the
 * RoomDatabase this object holds. Each write opens a database transaction around its statement, so
 * a thrown error rolls it back. Reads acquire a pooled RoomSQLiteQuery, bind it, map cursor rows
 * by column name and then release both. Lookups that must yield a row fail with
 * EmptyResultSetException when nothing matches.
 */
package app.vendor.store;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import co.telvoria.daftarche.repository.DbRepository;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Room DAO of DbRepository.VendorDao, written against room-runtime. Each method runs its
 * statement when the returned Single or Completable is subscribed.
 */
public final class VendorDbRepository implements DbRepository.VendorDao {
    private final RoomDatabase db;
    /**
     * Insert helpers that bind one vendor or post entity per row; they are only used inside
     * inTransaction.
     */
    private final EntityInsertionAdapter<DbRepository.CachedVendor> insertionAdapterOfVendor;
    private final EntityInsertionAdapter<DbRepository.CachedPost> insertionAdapterOfPost;
    /**
     * Reusable UPDATE and DELETE statements. executeUpdateDelete acquires each one, binds all its
     * placeholders as strings in order, and releases it.
     */
    private final SharedSQLiteStatement updateVendorStatement;
    private final SharedSQLiteStatement deleteVendorByTokenStatement;
    private final SharedSQLiteStatement deleteAllVendorsStatement;
    private final SharedSQLiteStatement deleteAllPostsStatement;

    public VendorDbRepository(RoomDatabase db) {
        this.db = db;
        insertionAdapterOfVendor = new EntityInsertionAdapter<DbRepository.CachedVendor>(db) {
            @Override
            protected String createQuery() {
                // INSERT OR ABORT makes a constraint conflict throw rather than replace the row.
                // nullif sends a vendorId of 0 as NULL, so an unset id is never stored as 0.
                return "INSERT OR ABORT INTO `vendor` (`vendor_id`,`id`,`token`,`alias`,`object`,`createdTime`,`lastModifiedTime`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DbRepository.CachedVendor value) {
                // Binding order follows the column list above. Strings and Long times that are
                // null go in as NULL through the helpers.
                stmt.bindLong(1, value.vendorId);
                stmt.bindLong(2, value.id);
                bindString(stmt, 3, value.token);
                bindString(stmt, 4, value.alias);
                bindString(stmt, 5, value.object);
                bindLong(stmt, 6, value.createdTime);
                bindLong(stmt, 7, value.lastModifiedTime);
            }
        };
        insertionAdapterOfPost = new EntityInsertionAdapter<DbRepository.CachedPost>(db) {
            @Override
            protected String createQuery() {
                // Same pattern as the vendor insert: a postId of 0 is sent as NULL, and a conflict
                // aborts.
                return "INSERT OR ABORT INTO `post` (`post_id`,`id`,`text`,`createdTime`,`lastModifiedTime`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DbRepository.CachedPost value) {
                stmt.bindLong(1, value.postId);
                stmt.bindLong(2, value.id);
                bindString(stmt, 3, value.text);
                bindLong(stmt, 4, value.createdTime);
                bindLong(stmt, 5, value.lastModifiedTime);
            }
        };
        updateVendorStatement = statement(db, "UPDATE vendor SET object = ?, alias = ? WHERE token = ?");
        deleteVendorByTokenStatement = statement(db, "DELETE FROM vendor WHERE token = ?");
        deleteAllVendorsStatement = statement(db, "DELETE FROM vendor");
        deleteAllPostsStatement = statement(db, "DELETE FROM post");
    }

    /**
     * This DAO uses no type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Single<List<DbRepository.CachedVendor>> getVendorsPage(int page) {
        return Single.fromCallable(() -> {
            // SQLite reads LIMIT a, b as skip a rows and return b, giving pages of 20 in vendor_id
            // order. Page 0 returns rows 1 to 20; page 2 skips 40 rows and returns rows 41 to 60.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM vendor ORDER BY vendor_id ASC LIMIT ? * 20, 20", 1);
            query.bindLong(1, page);
            return readVendors(query);
        });
    }

    @Override
    public Completable insertVendor(DbRepository.CachedVendor cachedVendor) {
        // Because of the transaction, a thrown conflict leaves nothing written, and the
        // Completable fails with that error.
        return Completable.fromAction(() -> inTransaction(() -> insertionAdapterOfVendor.insert(cachedVendor)));
    }

    @Override
    public Completable insertVendors(List<DbRepository.CachedVendor> vendor) {
        // All vendors go in one transaction. If any row aborts, the rows before it are rolled back
        // too; an empty list writes nothing.
        return Completable.fromAction(() -> inTransaction(() -> insertionAdapterOfVendor.insert(vendor)));
    }

    @Override
    public Single<DbRepository.CachedVendor> findVendorById(int id) {
        // When no row matches, the Single fails with EmptyResultSetException, since a Single
        // cannot emit null.
        return Single.fromCallable(() -> {
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM vendor WHERE id = ?", 1);
            query.bindLong(1, id);
            return readOneVendor(query);
        });
    }

    @Override
    public Single<DbRepository.CachedVendor> findVendorByAlias(String alias) {
        return Single.fromCallable(() -> {
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM vendor WHERE alias = ?", 1);
            // A null alias is bound as NULL. Because alias = NULL matches no row in SQL, the
            // Single then fails with EmptyResultSetException.
            bindString(query, 1, alias);
            return readOneVendor(query);
        });
    }

    @Override
    public Single<DbRepository.CachedVendor> findVendorByToken(String token) {
        return Single.fromCallable(() -> {
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM vendor WHERE token = ?", 1);
            bindString(query, 1, token);
            return readOneVendor(query);
        });
    }

    @Override
    public Single<Boolean> hasVendor(String token) {
        return Single.fromCallable(() -> {
            // EXISTS yields one row holding 0 or 1, so the Single emits false instead of failing
            // when no vendor has the token.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT EXISTS (SELECT vendor_id FROM vendor WHERE token = ?)", 1);
            bindString(query, 1, token);
            Cursor cursor = DBUtil.query(db, query, false, null);
            try {
                if (!cursor.moveToFirst() || cursor.isNull(0))
                    throw new EmptyResultSetException(query.getSql());
                return cursor.getInt(0) != 0;
            } finally {
                cursor.close();
                query.release();
            }
        });
    }

    @Override
    public Single<Integer> updateVendor(String object, String alias, String token) {
        // Arguments bind in placeholder order: object, alias, then token. The Single emits the
        // number of rows changed, which is 0 when no row has the token, including a null token.
        return Single.fromCallable(() -> executeUpdateDelete(updateVendorStatement, object, alias, token));
    }

    @Override
    public Single<Integer> deleteVendorByToken(String token) {
        return Single.fromCallable(() -> executeUpdateDelete(deleteVendorByTokenStatement, token));
    }

    @Override
    public Single<Integer> deleteAllVendors() {
        return Single.fromCallable(() -> executeUpdateDelete(deleteAllVendorsStatement));
    }

    @Override
    public Completable insertPost(DbRepository.CachedPost cachedPost) {
        // One post per transaction; a conflict fails the Completable and leaves the table
        // unchanged.
        return Completable.fromAction(() -> inTransaction(() -> insertionAdapterOfPost.insert(cachedPost)));
    }

    @Override
    public Single<List<DbRepository.CachedPost>> getAllPosts() {
        return Single.fromCallable(() -> {
            // Rows come ordered by post_id from highest to lowest. The query has no bind
            // arguments, hence the count 0.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM post ORDER BY post_id DESC", 0);
            Cursor cursor = DBUtil.query(db, query, false, null);
            try {
                int postId = CursorUtil.getColumnIndexOrThrow(cursor, "post_id");
                int id = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                int text = CursorUtil.getColumnIndexOrThrow(cursor, "text");
                int createdTime = CursorUtil.getColumnIndexOrThrow(cursor, "createdTime");
                int lastModifiedTime = CursorUtil.getColumnIndexOrThrow(cursor, "lastModifiedTime");
                // The row count only sizes the list up front; the loop still reads until
                // moveToNext returns false.
                List<DbRepository.CachedPost> posts = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    DbRepository.CachedPost post = new DbRepository.CachedPost();
                    post.postId = cursor.getInt(postId);
                    post.id = cursor.getInt(id);
                    post.text = cursor.isNull(text) ? null : cursor.getString(text);
                    // Null time columns stay null in the entity rather than becoming 0.
                    post.createdTime = cursor.isNull(createdTime) ? null : cursor.getLong(createdTime);
                    post.lastModifiedTime = cursor.isNull(lastModifiedTime) ? null : cursor.getLong(lastModifiedTime);
                    posts.add(post);
                }
                return posts;
            } finally {
                cursor.close();
                query.release();
            }
        });
    }

    @Override
    public Single<Integer> deleteAllPosts() {
        return Single.fromCallable(() -> executeUpdateDelete(deleteAllPostsStatement));
    }

    /**
     * setTransactionSuccessful is reached only if the work returns. endTransaction therefore
     * commits on success and rolls back when the work throws, and the exception still propagates
     * to the caller.
     */
    private void inTransaction(Runnable work) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            work.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Binds every argument as a string at positions 1 to n, runs the statement in its own
     * transaction and returns the number of rows changed. The statement is released in finally
     * after the transaction ends, so it is handed back whether or not execution throws.
     */
    private int executeUpdateDelete(SharedSQLiteStatement shared, String... args) {
        db.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = shared.acquire();
        for (int i = 0; i < args.length; i++)
            bindString(stmt, i + 1, args[i]);
        db.beginTransaction();
        try {
            int count = stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
            shared.release(stmt);
        }
    }

    /**
     * With several matching rows, the first one read is returned; with none, the Single fails.
     */
    private DbRepository.CachedVendor readOneVendor(RoomSQLiteQuery query) {
        List<DbRepository.CachedVendor> vendors = readVendors(query);
        if (vendors.isEmpty())
            throw new EmptyResultSetException(query.getSql());
        return vendors.get(0);
    }

    /**
     * Reads every row of the query and releases it.
     */
    private List<DbRepository.CachedVendor> readVendors(RoomSQLiteQuery query) {
        // The cursor is closed and the query released in finally, on success and on a thrown error
        // alike.
        Cursor cursor = DBUtil.query(db, query, false, null);
        try {
            // Column indexes are looked up by name once, so the column order of SELECT * does not
            // matter. A missing column throws IllegalArgumentException.
            int vendorId = CursorUtil.getColumnIndexOrThrow(cursor, "vendor_id");
            int id = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int token = CursorUtil.getColumnIndexOrThrow(cursor, "token");
            int alias = CursorUtil.getColumnIndexOrThrow(cursor, "alias");
            int object = CursorUtil.getColumnIndexOrThrow(cursor, "object");
            int createdTime = CursorUtil.getColumnIndexOrThrow(cursor, "createdTime");
            int lastModifiedTime = CursorUtil.getColumnIndexOrThrow(cursor, "lastModifiedTime");
            List<DbRepository.CachedVendor> vendors = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                DbRepository.CachedVendor vendor = new DbRepository.CachedVendor();
                vendor.vendorId = cursor.getInt(vendorId);
                vendor.id = cursor.getInt(id);
                vendor.token = cursor.isNull(token) ? null : cursor.getString(token);
                vendor.alias = cursor.isNull(alias) ? null : cursor.getString(alias);
                vendor.object = cursor.isNull(object) ? null : cursor.getString(object);
                vendor.createdTime = cursor.isNull(createdTime) ? null : cursor.getLong(createdTime);
                vendor.lastModifiedTime = cursor.isNull(lastModifiedTime) ? null : cursor.getLong(lastModifiedTime);
                vendors.add(vendor);
            }
            return vendors;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Wraps fixed SQL in a SharedSQLiteStatement, which Room can reuse across acquire and release
     * calls.
     */
    private static SharedSQLiteStatement statement(RoomDatabase db, String sql) {
        return new SharedSQLiteStatement(db) {
            @Override
            protected String createQuery() {
                return sql;
            }
        };
    }

    /**
     * Takes SupportSQLiteProgram, so the same helper binds both compiled statements and
     * RoomSQLiteQuery arguments. A null goes in as SQL NULL instead of reaching bindString.
     */
    private static void bindString(androidx.sqlite.db.SupportSQLiteProgram program, int index, String value) {
        if (value == null)
            program.bindNull(index);
        else
            program.bindString(index, value);
    }

    /**
     * Same for nullable Long timestamps; without the check, unboxing a null would throw.
     */
    private static void bindLong(androidx.sqlite.db.SupportSQLiteProgram program, int index, Long value) {
        if (value == null)
            program.bindNull(index);
        else
            program.bindLong(index, value);
    }

    /**
     * Fails a Single whose query found no row.
     */
    public static class EmptyResultSetException extends RuntimeException {
        /**
         * The message carries the SQL text of the query that found nothing.
         */
        public EmptyResultSetException(String sql) {
            super("Query returned empty result set: " + sql);
        }
    }
}
