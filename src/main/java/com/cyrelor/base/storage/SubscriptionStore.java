/*
 * Records, in the subscription_data SQLite table, which works were added while the user held a
 * valid subscription, and can later remove those works from the local library. The constructor
 * decides once whether the user counts as subscribed; addWork and removeWork do nothing otherwise
 * and run their insert or delete on a new background thread. Ids are stored encoded with
 * StringUtils.encode, and hasWork encodes its argument the same way before matching. syncAll walks
 * the library on another thread, deleting each recorded work and asking removeWork to drop its
 * row.
 */
package com.cyrelor.base.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.util.Log;

import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.StringUtils;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionStore {
    private static final String TAG = "com.cyrelor.base.u.c";

    private WorkContentStore library;
    private List<UserSubscription> subscriptions;
    private boolean subscribed = false;
    private DatabaseHelper helper;

    public SubscriptionStore(List<UserSubscription> subscriptions,
                             Context context) {
        this.subscriptions = subscriptions;
        helper = DatabaseHelper.getInstance(context);
        library = WorkContentStore.getInstance();

        // A valid subscription whose sku equals the configured SKU sets subscribed; when the
        // configuration accepts any subscription, any valid one is enough. With a null list the
        // flag stays false.
        String sub = Application.properties.getSubscriptionSku();
        if (subscriptions != null && sub != null) {
            for (UserSubscription userSub : subscriptions) {
                if (userSub.sku.equals(sub) && userSub.isValid) {
                    subscribed = true;
                    break;
                }
            }
        }

        if (Application.properties.acceptsAnySubscription()) {
            if (subscriptions != null) {
                for (UserSubscription userSub : subscriptions) {
                    if (userSub.isValid) {
                        subscribed = true;
                        break;
                    }
                }
            }
        }
    }

    public List<String> getWorkIds() {
        SQLiteDatabase database = helper.getReadableDatabase();
        String[] cols = new String[] { "_id", "work_id" };
        ArrayList<String> ids = new ArrayList<String>();

        // All rows are read with no ordering clause, so the order is whatever SQLite returns.
        Cursor result = database.query("subscription_data", cols, null, null, null, null, null);

        while (result.moveToNext()) {
            // Values come back exactly as stored, so these are the encoded ids.
            ids.add(result.getString(result.getColumnIndex("work_id")));
        }

        result.close();

        return ids;
    }

    public List<UserSubscription> getSubscriptions() {
        return subscriptions;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    private boolean hasWork(String id) {
        SQLiteDatabase database = helper.getReadableDatabase();
        String[] cols = new String[] { "_id", "work_id" };
        String[] args = new String[] { StringUtils.encode(id) };

        Cursor result = database.query("subscription_data", cols, "work_id = ?", args, null, null, null);

        // moveToFirst is true only when at least one row matched.
        boolean exists = result.moveToFirst();
        result.close();

        return exists;
    }

    /**
     * Adds the work to the database in the background if the user is subscribed.
     *
     * @param work Work to add, must have ID field set.
     */
    public void addWork(Work work) {
        if (subscribed)
            new InsertThread(work).start();
    }

    /**
     * Adds the given subscription to the store.
     *
     * @param subscription the subscription to add
     */
    public void addSubscription(UserSubscription subscription) {
        // The flag is replaced by the new subscription's validity, so adding an invalid one after
        // a valid one turns subscribed off. A null list ignores the call entirely.
        if (subscriptions != null) {
            subscriptions.add(subscription);
            subscribed = subscription.isValid;
        }
    }

    /**
     * Attempts to delete the work from the database, in case that it is in there.
     *
     * @param id ID of the work to be deleted.
     */
    public void removeWork(String id) {
        if (subscribed)
            (new DeleteThread(id)).start();
    }

    /**
     * Queries the number of entries in the store.
     *
     * @return number of entries
     */
    public long countWorks() {
        SQLiteDatabase database = helper.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(database, "subscription_data");
    }

    /**
     * Removes all works from the library that are recorded in this store.
     */
    public void syncAll() {
        (new SyncThread()).start();
    }

    private class SyncThread extends Thread {
        @Override
        public void run() {
            List<Work> works = CollectionUtils.toList(library.getWorks());
            for (Work work : works) {
                // removeWork starts a delete only when subscribed; otherwise the library copy is
                // deleted but the table row stays.
                if(hasWork(work.id)) {
                    library.deleteWork(work.id);
                    removeWork(work.id);
                }
            }
        }
    }

    private class InsertThread extends Thread {
        private Work work;

        public InsertThread(Work work) {
            this.work = work;
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void run() {
            SQLiteDatabase database = helper.getWritableDatabase();

            try {
                database.beginTransaction();

                ContentValues values = new ContentValues();
                values.put("work_id", StringUtils.encode(work.id));
                // insertOrThrow raises SQLException on failure, which is logged; endTransaction
                // then rolls back because the transaction was never marked successful.
                database.insertOrThrow("subscription_data", null, values);
                database.setTransactionSuccessful();
            } catch (SQLException | IllegalStateException e) {
                Log.e(TAG, "Entry could not be inserted" + e.getMessage());
            } finally {
                database.endTransaction();
            }
        }
    }

    private class DeleteThread extends Thread {
        private String workId;

        public DeleteThread(String workId) {
            this.workId = workId;
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void run() {
            SQLiteDatabase database = helper.getReadableDatabase();
            String[] args = { StringUtils.encode(workId) };

            try {
                database.beginTransaction();
                // Any SQLException or IllegalStateException is logged, and endTransaction rolls
                // the delete back.
                database.delete("subscription_data", "work_id LIKE ?", args);
                database.setTransactionSuccessful();
            } catch (SQLException | IllegalStateException e) {
                Log.e(TAG, "Entry could not be deleted" + e.getMessage());
            } finally {
                database.endTransaction();
            }
        }
    }
}
