/*
 * Receives the statistics calls sent through the protocol's call method and forwards each one to a
 * single shared statistics master. The master exists only after initSdkInMainProcess has run in
 * this process; until then call drops every request. callInner decodes the event from the extras,
 * hands it to the acceptance-testing hook, then dispatches on the method name. The query, insert,
 * update, delete and type operations return null or -1, so only call does any work.
 */
package cn.norvavio.moffice.common.statistics.core;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.TextUtils;

import cn.norvavio.moffice.common.statistics.InitAppParams;
import cn.norvavio.moffice.common.statistics.KStatAgent;
import cn.norvavio.moffice.common.statistics.KStatEvent;

import java.util.Map;

public class KStatProvider extends ContentProvider {
    public static final String TAG = "KStatProvider";
    
    /**
     * Static, so every provider instance in the process uses it; it is created once and then
     * reused by later init calls.
     */
    private static IStatisticsMaster statMaster;
    
    /**
     * Synchronized so that two threads cannot each create a master; every call still runs init
     * with the parameters it is given.
     */
    public static synchronized void initSdkInMainProcess(final Application app, final InitAppParams appParams) {
        if (statMaster == null) {
            statMaster = new KingsoftDWStatMaster();
        }
        statMaster.init(app, appParams);
    }
    
    private void log(final KStatEvent event) {
        KStatAgent.debugLog("event received: " + event);
        if (event == null) {
            return;
        }
        // Each parameter is copied as a string into its own Bundle key for the testing tool.
        Map<String, String> params = event.getParams();
        Bundle paramsBundle = new Bundle();
        for (String key : params.keySet()) {
            paramsBundle.putString(key, params.get(key));
        }
        AcceptanceTesting.sendToDataStatisticsTool(getContext(), event.getName(), paramsBundle);
    }
    
    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        if (statMaster != null) {
            // Any failure while decoding or dispatching, such as a bad parcel in the extras, is
            // caught here and logged; only a BadParcelableException is also counted as a
            // statistics event.
            try {
                callInner(method, arg, extras);
            } catch (final Throwable e) {
                KStatAgent.debugLog("KStatProvider call exception(" + e + ")!");
                if (e instanceof BadParcelableException) {
                    statMaster.eventNormalSimple("dw_stat_badparcelable");
                }
            }
        }
        
        // Always returns null; senders get no result back.
        return null;
    }
    
    public void callInner(final String method, final String arg, final Bundle extras) {
        if (TextUtils.isEmpty(method)) {
            return;
        }

        // Decoded for every method; for the account-id call the extras hold a string rather than
        // an event, so event is null there and log only prints it.
        KStatEvent event = AcrossProtocol.bundle2Event(extras);
        log(event);
        
        // A method name not listed here is logged and then has no further effect.
        switch (method) {
        case AcrossProtocol.Constants.METHOD_EVENT_NORMAL:
            statMaster.eventNormal(event);
            // Runs only after the master has handled the event.
            AcceptanceTesting.throwWokInDebug(this.getContext(), event);
            break;
        case AcrossProtocol.Constants.METHOD_EVENT_ON_RESUME:
            statMaster.eventOnResume(event);
            break;
        case AcrossProtocol.Constants.METHOD_EVENT_ON_PAUSE:
            statMaster.eventOnPause(event);
            break;
        case AcrossProtocol.Constants.METHOD_CUSTOMIZE_APP_ACTIVE:
            statMaster.customizeAppActive();
            break;
        case AcrossProtocol.Constants.METHOD_EVENT_APP_EXIT:
            statMaster.eventAppExit(event);
            break;
        case AcrossProtocol.Constants.METHOD_EVENT_ON_OPEN_RESULT:
            statMaster.eventOpenResult(event);
            break;
        case AcrossProtocol.Constants.METHOD_EVENT_RUNTIME_EXCEPTION:
            statMaster.eventRuntimeException(event);
            break;
        case AcrossProtocol.Constants.METHOD_EVENT_UPDATE_ACCOUNT_ID:
            String accountId = AcrossProtocol.bundle2string(extras);
            // An empty or missing id is ignored, which matches string2Bundle, since it never packs
            // an empty one.
            if (!TextUtils.isEmpty(accountId)) {
                statMaster.updateAccountId(accountId);
            }
            break;
        }
    }
    
    @Override
    public boolean onCreate() {
        KStatAgent.debugLog("KStatProvider onCreate!");
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        return null;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return -1;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return -1;
    }
}
