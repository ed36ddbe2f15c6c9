/*
 * Defines the format for statistics calls made through a content provider in the app's own
 * package. Each call names a method string, and its Bundle carries either a parcelable KStatEvent
 * or a plain string, each under its own key. Senders wrap data with event2Bundle or string2Bundle
 * and pass it to call, which builds the package-specific URI. The receiving side unwraps it with
 * bundle2Event or bundle2string, so both ends must use these same keys and method names.
 */
package cn.norvavio.moffice.common.statistics.core;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.norvavio.moffice.common.statistics.KStatEvent;

public class AcrossProtocol {

    public static class Constants {
        static final String AUTHORITIES = "content://%s.ksostat";

        public static final String KEY_ARG_EVENT = "arg_event";
        public static final String KEY_ARG_STRING = "arg_string";

        /**
         * Method names sent as the first argument of ContentResolver.call; the receiver switches
         * on these exact strings and ignores any it does not list, so a name changed on one side
         * only makes those calls do nothing.
         */
        public static final String METHOD_EVENT_ON_OPEN_RESULT = "eventOpenResult";
        public static final String METHOD_EVENT_NORMAL = "eventNormal";
        public static final String METHOD_CUSTOMIZE_APP_ACTIVE = "customizeAppActive";
        public static final String METHOD_EVENT_ON_RESUME = "eventOnResume";
        public static final String METHOD_EVENT_ON_PAUSE = "eventOnPause";
        public static final String METHOD_EVENT_APP_EXIT = "eventAppExit";
        public static final String METHOD_EVENT_RUNTIME_EXCEPTION = "eventRuntimeException";

        public static final String METHOD_EVENT_UPDATE_ACCOUNT_ID = "updateAccountId";
    }
    
    public static Uri getUri(final Context context) {
        return Uri.parse(String.format(Constants.AUTHORITIES, context.getPackageName()));
    }
    
    /**
     * Returns null for a null event, which then reaches the provider as null extras. The class
     * loader is set so that the parcelable can be rebuilt with a loader that knows KStatEvent.
     */
    public static Bundle event2Bundle(final KStatEvent event) {
        if (event == null) {
            return null;
        }
        
        final Bundle bundle = new Bundle();
        bundle.setClassLoader(AcrossProtocol.class.getClassLoader());
        bundle.putParcelable(Constants.KEY_ARG_EVENT, event);
        return bundle;
    }

    public static KStatEvent bundle2Event(final Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // Set before reading because the event is unparcelled on access and needs a loader that
        // can find KStatEvent.
        bundle.setClassLoader(AcrossProtocol.class.getClassLoader());
        return bundle.getParcelable(Constants.KEY_ARG_EVENT);
    }
    
    public static Bundle string2Bundle(final String value) {
        // Empty and null strings both give null, so no empty string is ever packed this way.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        final Bundle bundle = new Bundle();
        bundle.setClassLoader(AcrossProtocol.class.getClassLoader());
        bundle.putString(Constants.KEY_ARG_STRING, value);
        return bundle;
    }
    
    /**
     * A Bundle without the string key, such as one built by event2Bundle, yields null here.
     */
    public static String bundle2string(final Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        bundle.setClassLoader(AcrossProtocol.class.getClassLoader());
        return bundle.getString(Constants.KEY_ARG_STRING);
    }
    
    /**
     * Sends one call to this package's own ksostat provider. A call that throws, for example for
     * an unreachable provider, is dropped: another attempt would throw the same way and keep the
     * caller's thread here.
     */
    public static void call(final Context context, final String method, final String arg, final Bundle extras) {
        try {
            context.getContentResolver().call(getUri(context), method, arg, extras);
        } catch (Throwable e) {
        }
    }
}
