/*
 * Runs a notification backup as a service. Each start command brings the service to the foreground
 * on Android 8 and later, then starts a BackupTask on the thread pool executor. The task loads
 * every stored notification from the database and writes them as JSON, piece by piece, into a
 * plain file. It copies that content into an encrypted file through a second BackupManager,
 * deletes the plain file and trims the backup directory. Progress and completion are posted under
 * one notification id and broadcast with the BACKUP_STATUS_UPDATER action. onPostExecute then
 * stops the service with its task's start id.
 */
package com.ixdevex.notificationhistorylog.views.backup

import backup.BackupManager
import logging.AppLogger
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.IBinder
import android.widget.Toast
import androidx.core.app.NotificationCompat
import app.message.NotificationHelper
import com.ixdevex.notificationhistorylog.AppController
import com.ixdevex.notificationhistorylog.R
import com.ixdevex.notificationhistorylog.utils.CommonUtils
import constants.Constants
import java.io.File
import java.io.FileFilter
import java.lang.ref.WeakReference
import java.util.Calendar
import notification.database.NotificationDbHelper
import org.json.JSONException
import org.json.JSONObject
import model.NotificationInfo2
import model.NotificationItem

class BackupService : Service() {

    val tag = "Backup Service"
    /**
     * Holds only the most recent task; each start command replaces it, and earlier tasks are not
     * cancelled, so they keep running until they finish.
     */
    private var backupTask: BackupTask? = null

    // only plain files count as backups
    private val fileFilter = FileFilter { file -> !file.isDirectory }

    /**
     * The thread pool executor lets tasks from repeated start commands run side by side instead of
     * queueing on AsyncTask's serial default executor.
     */
    private fun startBackupTask(startId: Int) {
        backupTask = BackupTask(applicationContext, startId)
        backupTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        AppLogger.log("Service onCreate")
    }

    /**
     * Every call starts a fresh backup, including a sticky restart with a null intent;
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.log("Service onStartCommand")
        // The daily job starts the service from the background, where from Android 8 only a
        // foreground service may run; the notification goes when the service stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(34433, NotificationCompat.Builder(this, AppController.mediaCheckChannelId)
                .setSmallIcon(R.drawable.ic_notification_tab_backup).build())
        }
        startBackupTask(startId)
        return Service.START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.log("Service Destroyed")
    }

    /**
     * Being an inner class lets it call the service's sendBroadcast and stopSelf and use tag and
     * fileFilter.
     */
    private inner class BackupTask constructor(context: Context, private val startId: Int) :
        AsyncTask<Int?, Int?, String>() {

        /**
         * A !! on a cleared reference throws NullPointerException, a RuntimeException, which
         * inside doInBackground is caught by the catch block there.
         */
        private val context = WeakReference(context)
        /**
         * showStartNotification, onProgressUpdate and onPostExecute all post through this helper
         * under id 34432, so one notification is updated in place and ends as the done message.
         */
        private val notifier = NotificationHelper()

        override fun onPreExecute() {
        }

        /**
         * Returns the text that onPostExecute shows: the NO_NOTIFICATIONS_TO_BACKUP constant for
         * an empty database, otherwise the success or failure string depending on
         * writeNotifications, and the failure string for any RuntimeException thrown while loading
         * or writing.
         */
        override fun doInBackground(vararg params: Int?): String {
            try {
                val backupManager = BackupManager(context.get())
                val notificationDatabase = NotificationDbHelper.getInstance(context.get())
                val notifications = notificationDatabase.getAllNotifications(context.get())

                return if (notifications.isEmpty()) {
                    // A toast needs the main thread; made here it would throw and be swallowed below
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            context.get(),
                            context.get()!!.resources.getString(R.string.msg_no_notifications_to_backup),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    Constants.NO_NOTIFICATIONS_TO_BACKUP
                } else {
                    // Only a non-empty database gets the start notification.
                    showStartNotification(context.get())
                    val written = writeNotifications(notifications, backupManager)
                    // Runs whatever writeNotifications returned, so a failed backup still trims
                    // the directory.
                    deleteOldestBackup(backupManager)

                    context.get()!!.resources.getString(if (written) R.string.msg_backup_successful else R.string.msg_backup_failed)
                }
            } catch (e: RuntimeException) {
                return context.get()!!.resources.getString(R.string.msg_backup_failed)
            }
        }

        /**
         * Runs on the main thread with the message returned by doInBackground.
         */
        override fun onPostExecute(result: String) {
            val builder = notifier.builder
            if (builder != null) {
                builder.setContentTitle(context.get()!!.resources.getString(R.string.backup_status_done))
                builder.setProgress(0, 0, false)
                builder.setContentText(result)
                builder.setAutoCancel(true)
                builder.setOngoing(false)
                // Sound, vibration and lights use the defaults.
                builder.setDefaults(Notification.DEFAULT_ALL)
                builder.setWhen(System.currentTimeMillis())
                notifier.postNotificationWithId(34432, builder)
            }

            // Sent in the empty and failure cases as well, so listeners always learn that the task
            // has ended.
            val intent = Intent("com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER")
            intent.putExtra(
                "com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER_ACTION",
                "com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER_ACTION_ON_COMPLETED"
            )
            sendBroadcast(intent)
            // The service stops only after the completion broadcast has been sent, and only when no
            // later start has launched another task.
            stopSelf(startId)
        }

        /**
         * values holds the zero-based item index and the total item count, as passed in by
         * writeNotifications.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            val current = values[0]!!
            // Only indices divisible by 99 update: with 250 items this happens at 0, 99 and 198,
            // so the bar shows 1, 100 and 199 of 250, while the text reads "0 / 250", "99 / 250"
            // and "198 / 250".
            if (current % 99 == 0) {
                val total = values[1]!!
                val builder = notifier.builder
                builder!!.setProgress(total, current + 1, false)
                builder.setContentTitle(context.get()?.resources?.getString(R.string.backup_status_running))
                builder.setContentText("$current / $total")
                // A low priority keeps the frequent progress posts less intrusive.
                builder.setPriority(NotificationCompat.PRIORITY_LOW)
                notifier.postNotificationWithId(34432, builder)

                val intent = Intent("com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER")
                intent.putExtra(
                    "com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER_ACTION",
                    "com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER_ACTION_ON_PROGRESS"
                )
                // Current and total are sent as int extras so a listener can draw its own
                // progress.
                intent.putExtra("com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER_ACTION_PROGRESS_CURRENT", current)
                intent.putExtra("com.ixdevex.notificationhistorylog.BACKUP_STATUS_UPDATER_ACTION_PROGRESS_TOTAL", total)
                sendBroadcast(intent)
            }
        }

        /**
         * Returns true only when the header was written and the encrypted copy was written; JSON
         * errors on single items do not change the result.
         */
        private fun writeNotifications(
            notifications: List<NotificationItem>,
            backupManager: BackupManager
        ): Boolean {
            val notificationsSize = notifications.size

            // The text has three parts: this header, one object per item separated by commas, and
            // a closing part, so two items give
            // {"notifications":[{...},{...}],"notifications_size":2}.
            val header = "{" + "\"" + "notifications" + "\"" + ":" + "[" + ""
            // For 12 items the name becomes backup_<millis>#12.nhl in the backup directory.
            val backupFile =
                (CommonUtils.getBackupDirectory(backupManager) + "backup_" + Calendar.getInstance().timeInMillis
                        + "#" + notificationsSize + ".nhl")

            var status = false
            try {
                // An OutOfMemoryError here leaves status false, which skips the whole loop, and
                // the method returns false.
                status = backupManager.writeFile(backupFile, header)
            } catch (memoryError: OutOfMemoryError) {
                memoryError.printStackTrace()
            }

            if (status) {
                var i = 0
                while (i < notificationsSize) {
                    try {
                        val notificationItem = notifications[i]
                        val notificationJSONObj = JSONObject()
                        notificationJSONObj.put("id", notificationItem.id)
                        notificationJSONObj.put(
                            "notification_package_name",
                            notificationItem.packageName
                        )
                        notificationJSONObj.put(
                            "notification_small_icon",
                            notificationItem.smallIcon
                        )
                        notificationJSONObj.put(
                            "notification_title",
                            notificationItem.title
                        )
                        notificationJSONObj.put(
                            "notification_description",
                            notificationItem.description
                        )
                        notificationJSONObj.put(
                            "notification_time_stamp",
                            notificationItem.timeStamp
                        )
                        notificationJSONObj.put("notification_id", notificationItem.notificationId)
                        notificationJSONObj.put(
                            "notification_seen_status",
                            notificationItem.seenStatus
                        )

                        // The last item gets no trailing comma, so the closing bracket follows an
                        // object directly.
                        if (i == (notificationsSize - 1)) {
                            backupManager.appendToFile(backupFile, notificationJSONObj.toString())
                        } else {
                            backupManager.appendToFile(backupFile, notificationJSONObj.toString() + ",")
                        }

                        onProgressUpdate(i, notificationsSize)
                    } catch (e: JSONException) {
                        // A failing item is logged and left out, and the loop moves on to the next
                        // index.
                        CommonUtils.logEvent(tag, "Error", "Backup not created " + e.message)
                    }
                    i++
                } // notifications write loop ends here...
                // Closes the array and records the item count, the same number that is in the file
                // name.
                val endString = "]" + "," + "\"" + "notifications_size" + "\"" + ":" + notificationsSize + "}"
                backupManager.appendToFile(backupFile, endString)

                // encrypting original backup file
                val encryptingManager = BackupManager(context.get())
                // Only this second manager gets the crypto config; backupManager writes and reads
                // the plain file without one.
                encryptingManager.setCryptoConfig(CommonUtils.createDefaultCryptoConfig())
                // The final backup uses the "backup__" prefix (two underscores) and is written
                // through a crypto config from the content of the plain "backup_" file, which is
                // read here before it is deleted below. Its result is the backup's result.
                status = encryptingManager.writeFile(
                    (CommonUtils.getBackupDirectory(backupManager) + "backup__"
                            + Calendar.getInstance().timeInMillis + "#" + notificationsSize + ".nhl"),
                    backupManager.readFile(backupFile)
                )

                // The plain file is removed whether or not the encrypted write succeeded.
                backupManager.deleteFile(backupFile)
            }
            return status
        }

        /**
         * Deletes at most one file per run: with 31 plain files the one with the smallest
         * lastModified goes, leaving 30, and with 32 it leaves 31 until the next run.
         */
        private fun deleteOldestBackup(backupManager: BackupManager) {
            // delete the oldest backup when there are more than 30
            val backupDirectory = File(CommonUtils.getBackupDirectory(backupManager))
            if (backupDirectory.exists() && backupDirectory.isDirectory) {
                val filesList: Array<File> = backupDirectory.listFiles(fileFilter)

                val length = filesList.size
                if (length != 0) {
                    var oldest = filesList[0]
                    // Linear scan for the earliest lastModified; on a tie, the file found first in
                    // listing order is kept as the oldest.
                    for (i in 1 until length) {
                        if (oldest.lastModified() > filesList[i].lastModified()) {
                            oldest = filesList[i]
                        }
                    }

                    if (filesList.size > 30) {
                        oldest.delete()
                        CommonUtils.logEvent(tag, "Message", "Extra backup file deleted")
                    }
                }
            }
        }

        /**
         * Prepares and posts the starting notification under id 34432; tapping it opens
         * BackupAndRestoreActivity with these three extras.
         */
        private fun showStartNotification(context: Context?) {
            notifier.setBackupMode(true)

            val intent = Intent(context, BackupAndRestoreActivity::class.java)
                .putExtra("incoming_source", "incoming_source_notification")
                .putExtra("notification", true)
                .putExtra("show_relaunch", true)
            // The title comes from the task's stored context, while the other texts use the
            // parameter and are null when it is null.
            val contentTitle = this.context.get()!!.resources.getString(R.string.backup_status_waiting)
            val ticker = context?.resources?.getString(R.string.backup_title)
            val channelDescription = context?.resources?.getString(R.string.backup_title)
            val message = context?.resources?.getString(R.string.backup_title)
            val summaryText = context?.resources?.getString(R.string.backup_title)
            val postedTime = System.currentTimeMillis()

            notifier.prepareNotification(
                NotificationInfo2(
                    "Backup",
                    context, intent, contentTitle, ticker, channelDescription, message, summaryText,
                    R.drawable.ic_notification_tab_backup, false,
                    postedTime, 34432
                ), this.context.get()
            )
            notifier.postNotification()
        }
    }
}
