/*
 * Handles the two broadcasts PushMsgService sends. A notification click carries the activity
 * intent to open under "realIntent" plus a "taskid". It is only started if it names MainActivity
 * or WebviewActivity in this app; the URI grant flags are cleared, a notification flag is saved
 * when present, and the click is reported. The alarm action posts a V5 statistic, and any other
 * action is only logged.
 */
package com.drarivik.everydayhalf.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drarivik.everydayhalf.activity.MainActivity;
import com.drarivik.everydayhalf.activity.WebviewActivity;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.PushUploader;
import com.drarivik.everydayhalf.data.V5Uploader;
import com.drarivik.utils.DataSharedPreferences;
import com.drarivik.utils.LogUtils;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Constants.ACTION_RECEIVER_NOTIFICATION_CLICK.equals(action)) {// 点击了notification
            // May be null when the extra is absent; isNotificationTarget returns false for null.
            Intent realIntent = intent.getParcelableExtra("realIntent");
            // Anything other than the two activities of this package is dropped without starting
            // or reporting it.
            if (!isNotificationTarget(context, realIntent)) {
                return;
            }
            // Only the two grant bits are cleared; other flags, such as NEW_TASK set by
            // showNotify, are kept.
            realIntent.setFlags(realIntent.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            // 从realIntent中获取bundle,如果包含 "from_notification",则保存
            Bundle bundle = realIntent.getExtras();
            // Only the MainActivity form carries this key; its value is stored in shared
            // preferences for later reads.
            if (null != bundle && bundle.containsKey(Constants.KEY_NOTIFICATION)) {
                DataSharedPreferences share = new DataSharedPreferences(context);
                share.putBoolean(Constants.KEY_NOTIFICATION, bundle.getBoolean(Constants.KEY_NOTIFICATION));
            }

            context.startActivity(realIntent);

            // 统计消息点击上报
            int taskId = intent.getIntExtra("taskid", -1);
            if (-1 != taskId) {
                PushUploader.getInstance().uploadPushFeedback(context, taskId, PushUploader.PUSH_ACTION_CLICK);
            }
        } else if (Constants.ACTION_RECEIVER_V5_ALARM.equals(action)) {// 进行V5统计
            LogUtils.e("alarm_post____v5_____");
            // Fired by the repeating alarm that PushMsgService.startAlarm arms.
            V5Uploader.getInstance().postV5(context, Constants.V5_ACTION_OPEN_SERVICE);
        } else {
            // other action
            LogUtils.e("action _____++++++++other");
        }

    }

    /**
     * Requires an explicit component whose package equals this app's package name and whose class
     * is one of the two activity names.
     */
    private boolean isNotificationTarget(Context context, Intent target) {
        ComponentName component = target == null ? null : target.getComponent();
        if (component == null || !context.getPackageName().equals(component.getPackageName())) {
            return false;
        }
        String className = component.getClassName();
        return MainActivity.class.getName().equals(className) || WebviewActivity.class.getName().equals(className);
    }

}
