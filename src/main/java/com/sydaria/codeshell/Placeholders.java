package com.sydaria.codeshell;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

/** 安全模式/救援进程里顶替桌面代码组件的空实现。 */
public final class Placeholders {

    /** 顶替桌面的服务：一启动就停掉自己。 */
    public static final class IdleService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // stopSelf(startId) stops only if no newer start has arrived, and START_NOT_STICKY
            // keeps the system from recreating the service after it is killed.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            // A null binder means binding clients get no interface.
            return null;
        }
    }

    /** 顶替桌面的广播接收器：忽略广播。 */
    public static final class SafeModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(CodeShell.TAG, "安全模式，忽略广播 " + intent.getAction());
        }
    }

    /** 顶替桌面的 ContentProvider：什么都没有。 */
    public static final class EmptyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            // Always an empty cursor: the requested columns with no rows, or no columns at all
            // when projection is null.
            return new MatrixCursor(projection != null ? projection : new String[0]);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update all report that nothing was written: a null URI and zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Placeholders() {
    }
}
