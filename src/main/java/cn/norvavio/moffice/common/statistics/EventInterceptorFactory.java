/*
 * Creates a FirebaseEventHandler whose onAppCreate registers a UserAgreementReceiver with the
 * application before the usual Firebase setup runs.
 */
package cn.norvavio.moffice.common.statistics;

import android.app.Application;

public class EventInterceptorFactory {

   public static BaseEventInterceptor create() {
       return new FirebaseEventHandler() {
           private UserAgreementReceiver receiver;

           @Override
           public void onAppCreate(Application application, String deviceId) {
               // The null check keeps repeated calls on one interceptor from registering a second
               // receiver.
               if (receiver == null) {
                   receiver = new UserAgreementReceiver();
                   receiver.register(application);
               }
               super.onAppCreate(application, deviceId);
           }
       };
   }
}
