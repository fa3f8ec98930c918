/*
 * Keeps a push client connected in the background and turns each message it delivers into a
 * notification. onCreate starts the client on a worker thread and arms a repeating alarm. Client
 * callbacks record the highest private and public message ids and post each message body to
 * m_handler, whose thread builds the notification. When the connection closes, a MSG_START_PUSH
 * message 10 seconds later resets the existing client with the recorded ids and starts it again.
 */
package com.drarivik.everydayhalf.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.activity.MainActivity;
import com.drarivik.everydayhalf.activity.WebviewActivity;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.PushUploader;
import com.drarivik.utils.JSONUtils;
import com.ks.gopush.cli.ClientMessage;
import com.ks.gopush.cli.GoPushCli;
import com.ks.gopush.cli.GoPushListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Keeps one GoPush connection open, turns each received message into a notification, and schedules
 * the repeating V5 alarm broadcast to PushReceiver.
 */
@SuppressLint("NewApi")
public class PushMsgService extends Service {
    /**
     * Handler "what" code for a reconnect; messages left at the default what of 0 carry a JSON
     * body to notify.
     */
    private static final int MSG_START_PUSH = 100;
    /**
     * 1000 * 60 * 60 * 2 = 7,200,000 ms between alarm broadcasts.
     */
    private final int ALARM_TIME_INTERVAL = 1000 * 60 * 60 * 2;// 2小时

    private String HOST = "push.example";
    private int PORT = 80;
    private final int EXPIRE_HEART_TIME = 60;

    /**
     * Created on the first startPush and reused afterwards; it stays null until the worker thread
     * assigns it.
     */
    private GoPushCli mGoPushCli = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Each onCreate, including the one after a sticky restart, opens a new client and re-arms
        // the alarm.
        startPush();
        startAlarm(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client and a pending reconnect end with the service; a sticky restart makes new ones.
        m_handler.removeMessages(MSG_START_PUSH);
        if (null != mGoPushCli) {
            mGoPushCli.destroy();
        }
    }

    private void startPush() {
        // Creation and start run on a fresh thread instead of the caller's, which is the main
        // thread both from onCreate and from MsgHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (null == mGoPushCli) {
                    String uid = ConfigManager.getUid(getApplicationContext());
                    // A first connection passes -1 for both message ids, where a reconnect passes
                    // the highest ids seen so far.
                    mGoPushCli = new GoPushCli(HOST, PORT, "bestprice_" + uid, EXPIRE_HEART_TIME, -1L, -1L, mPushListener);
                } else {
                    // mPrivateMid,mPublicMid 在 parseMsgId 中更新
                    mGoPushCli.resetClient(EXPIRE_HEART_TIME, mPrivateMid, mPublicMid);
                }

                mGoPushCli.start(true);
            }
        }).start();

    }

    /**
     * Highest private and public message ids received; written from the listener callbacks and
     * read by startPush on reconnect.
     */
    private long mPrivateMid = 0, mPublicMid = 0;

    /**
     * Callbacks run on whatever thread the client uses, so notification work is handed to
     * m_handler instead of being done here.
     */
    GoPushListener mPushListener = new GoPushListener() {

        @Override
        public void onOpen() {
            System.out.println("GoPushListener_onOpen-------------");
        }

        @Override
        public void onOnlineMessage(ClientMessage message) {
            System.out.println("GoPushListener_onOnlineMessage-------------");
            // The id is recorded before the body is checked, so a message with an empty body still
            // advances the resume point.
            parseMsgId(message);

            String msgJson = message.getMsg();
            if (!TextUtils.isEmpty(msgJson)) {
                Message msg = new Message();
                msg.obj = msgJson;
                m_handler.sendMessage(msg);
            }
            System.out.println("msg===" + msgJson);

            System.out.println("mid===" + mPrivateMid);
            System.out.println("gid===" + mPublicMid);
        }

        @Override
        public void onOfflineMessage(ArrayList<ClientMessage> messages) {
            System.out.println("GoPushListener_onOfflineMessage-------------");

            // Each offline message is posted without an empty check; an empty body makes the JSON
            // parse in showNotify throw, which is caught, so no notification appears.
            for (int i = 0; i < messages.size(); i++) {
                ClientMessage item = messages.get(i);
                parseMsgId(item);

                Message msg = new Message();
                msg.obj = item.getMsg();
                m_handler.sendMessage(msg);
            }
        }

        @Override
        public void onError(Throwable e, int error_code) {
            System.out.println("GoPushListener_error_code====" + error_code);
        }

        @Override
        public void onClose() {
            System.out.println("GoPushListener_onClose-----------------------------------");
            // Retry after 10,000 ms; because mGoPushCli already exists, startPush takes the
            // resetClient path.
            m_handler.sendEmptyMessageDelayed(MSG_START_PUSH, 10000);
        }

        // Math.max keeps each id from going backwards: private ids arriving as 7 then 5 leave
        // mPrivateMid at 7.
        private void parseMsgId(ClientMessage message) {
            long tempId = message.getMid();
            if (message.isPrivate()) {
                mPrivateMid = Math.max(tempId, mPrivateMid);
            } else {
                mPublicMid = Math.max(tempId, mPublicMid);
            }
        }
    };

    private NotificationManager mNotificationManager = null;

    /**
     * Expects a JSON object with title, content, an optional url and an integer taskid; a missing
     * taskid or a malformed body throws, is caught, and neither the arrival report nor the
     * notification happens.
     */
    private void showNotify(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            // A missing title or content shows the literal text "NULL".
            String title = JSONUtils.getString(json, "title", "NULL");
            String content = JSONUtils.getString(json, "content", "NULL");
            String url = JSONUtils.getString(json, "url");
            // The taskid serves as notification id, PendingIntent request code and feedback id.
            int notifId = json.getInt("taskid");

            // 统计消息到达上报
            PushUploader.getInstance().uploadPushFeedback(getApplicationContext(), notifId, PushUploader.PUSH_ACTION_RECEIVE);

            if (null == mNotificationManager) {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // 无url时启动MainActivity,附带参数from_notification=true;否则启动WebviewActivity
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // NEW_TASK is required because PushReceiver starts this intent from a receiver
            // context, not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (TextUtils.isEmpty(url)) {
                intent.setClass(this, MainActivity.class);
                bundle.putBoolean(Constants.KEY_NOTIFICATION, true);
            } else {
                intent.setClass(this, WebviewActivity.class);
                bundle.putString(Constants.KEY_URL, url);
                bundle.putString(Constants.KEY_TITLE, title);
            }
            intent.putExtras(bundle);

            // The click goes to PushReceiver instead of straight to the activity, so the receiver
            // can record the flag and report the click before starting realIntent.
            Intent i = new Intent(this, PushReceiver.class);
            i.setAction(Constants.ACTION_RECEIVER_NOTIFICATION_CLICK);
            i.putExtra("realIntent", intent);
            i.putExtra("taskid", notifId);
            // The taskid as request code gives each notification its own PendingIntent, so an
            // earlier notification still showing keeps its own extras (a repeated taskid updates them).
            PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, notifId, i, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification.Builder(this).setContentTitle(title).setContentText(content)
                    .setTicker(title).setSmallIcon(R.drawable.ic_launcher).setDefaults(Notification.DEFAULT_SOUND)
                    .setContentIntent(mPendingIntent).setAutoCancel(true).build();

            // A second message with the same taskid replaces the notification already shown under
            // that id.
            mNotificationManager.notify(notifId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first broadcast fires 30,000 ms (30 s) after now, then every two hours, waking the
     * device. A fixed request code of 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent on
     * each call, so re-arming replaces the earlier alarm instead of adding one.
     */
    private void startAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent v5Intent = new Intent(getApplicationContext(), PushReceiver.class).setAction(Constants.ACTION_RECEIVER_V5_ALARM);
        PendingIntent v5Pending = PendingIntent.getBroadcast(getApplicationContext(), 0, v5Intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, ALARM_TIME_INTERVAL,
                v5Pending);
    }

    /**
     * Built while the service is constructed, so its messages run on that thread's looper, the
     * main thread.
     */
    MsgHandler m_handler = new MsgHandler(this);

    /**
     * Static, holding the service only through a WeakReference, so queued messages do not keep a
     * strong reference to the service.
     */
    static class MsgHandler extends Handler {
        WeakReference<PushMsgService> mService;

        MsgHandler(PushMsgService service) {
            mService = new WeakReference<PushMsgService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PushMsgService theService = mService.get();
            // Reconnect requests restart the client; every other message is treated as a JSON body
            // to notify.
            if (MSG_START_PUSH == msg.what) {
                theService.startPush();
            } else {
                theService.showNotify((String) msg.obj);
            }
        }
    }
}
