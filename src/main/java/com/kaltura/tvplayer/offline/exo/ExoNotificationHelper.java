/*
 * Builds download notifications from a single reused NotificationCompat.Builder: an ongoing
 * progress notification that summarises a list of downloads, and dismissible completed or failed
 * notifications. buildProgressNotification reduces the downloads to a title and a progress bar,
 * while the listener from getDownloadManagerListener turns terminal state changes into end-state
 * notifications and posts them under one fixed ID. Every path ends in buildNotification, which
 * sets each builder field it uses, so those fields never carry over from an earlier notification.
 */
package com.kaltura.tvplayer.offline.exo;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.kaltura.android.exoplayer2.offline.Download;
import com.kaltura.android.exoplayer2.offline.DownloadManager;
import com.kaltura.android.exoplayer2.scheduler.Requirements;
import com.kaltura.android.exoplayer2.util.NotificationUtil;
import com.kaltura.playkit.utils.Consts;
import com.kaltura.tvplayer.R;

import java.util.List;

class ExoNotificationHelper {

    /**
     * Marks "no title"; buildNotification turns it into a null content title, since 0 is never a
     * valid Android resource ID.
     */
    private static final int NULL_STRING_ID = 0;
    // value reported by Download.getPercentDownloaded() when the percentage is unknown
    private static final float PERCENTAGE_UNSET = -1f;
    /**
     * Fixed ID shared by every end-state notification, so each new one replaces the one shown
     * before.
     */
    private final int NOTIFICATION_ID = 56324;

    /**
     * Shared by every build call; each call overwrites the fields it uses before building.
     */
    private final NotificationCompat.Builder notificationBuilder;

    public ExoNotificationHelper(Context context) {
        // The application context keeps the long-lived builder from holding on to a shorter-lived
        // context such as an activity.
        notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), getDownloadChannelId());
    }

    public String getDownloadChannelId() {
        return Consts.EXO_DOWNLOAD_CHANNEL_ID;
    }

    public Notification buildProgressNotification(
            Context context,
            int smallIcon,
            PendingIntent contentIntent,
            String message,
            List<Download> downloads,
            int notMetRequirements) {
        boolean downloading = false;
        boolean waitingForRequirements = false;
        boolean isIndeterminate = true;
        boolean haveDownloadedBytes = false;
        boolean isRemoving = false;
        int titleStringId = NULL_STRING_ID;
        float progressPercentage = 0;
        int progressCount = 0;

        // One pass collects flags and a percentage sum; restarting downloads count as downloading.
        for (int i = 0; i < downloads.size(); i++) {
            Download download = downloads.get(i);
            switch (download.state) {
                case Download.STATE_QUEUED:
                    waitingForRequirements = true;
                    break;
                case Download.STATE_RESTARTING:
                case Download.STATE_DOWNLOADING:
                    downloading = true;
                    float downloadPercentage = download.getPercentDownloaded();
                    // An unknown percentage adds nothing to the sum but still counts below, so 80
                    // and unset give (80 + 0) / 2 = 40.
                    if (downloadPercentage != PERCENTAGE_UNSET) {
                        isIndeterminate = false;
                        progressPercentage += downloadPercentage;
                    }
                    haveDownloadedBytes |= download.getBytesDownloaded() > 0;
                    progressCount++;
                    break;
                case Download.STATE_REMOVING:
                    isRemoving = true;
                    break;
                default:
                    // Do nothing.
            }
        }

        boolean showProgress = true;
        // Title priority is downloading, then paused for unmet requirements, then removing;
        // otherwise the title stays empty.
        if (downloading) {
            titleStringId = R.string.exo_download_downloading;
        } else if (waitingForRequirements && notMetRequirements != 0) {
            // A paused notification shows no progress bar, since progressMax stays 0.
            showProgress = false;
            // The unmetered-network bit is checked before the plain network bit, so a mask with
            // both gives the paused-for-wifi title; any other unmet bits give the generic paused
            // title.
            titleStringId =
                    ((notMetRequirements & Requirements.NETWORK_UNMETERED) != 0)
                            ? R.string.exo_download_paused_for_wifi
                            : (notMetRequirements & Requirements.NETWORK) != 0
                            ? R.string.exo_download_paused_for_network
                            : R.string.exo_download_paused;
        } else if (isRemoving) {
            titleStringId = R.string.exo_download_removing;
        }

        boolean indeterminate = false;
        int progressMax = 0;
        int currentProgress = 0;
        if (showProgress) {
            progressMax = 100;
            if (downloading) {
                // The bar is indeterminate only when no download reported a percentage yet some
                // bytes arrived; with no percentage and no bytes it shows 0 of 100.
                indeterminate = isIndeterminate && haveDownloadedBytes;
                // Averages over downloading items, for example 40 and 80 give 120 / 2 = 60;
                // progressCount is at least 1 whenever downloading is true, so this never divides
                // by zero.
                currentProgress = (int) (progressPercentage / progressCount);
            } else {
                // Removing, or queued with every requirement met, shows an indeterminate bar.
                indeterminate = true;
            }
        }

        return buildNotification(
                context,
                smallIcon,
                contentIntent,
                message,
                titleStringId,
                progressMax,
                currentProgress,
                indeterminate,
                /* ongoing= */ true,
                /* showWhen= */ false);
    }

    protected DownloadManager.Listener getDownloadManagerListener(Context context) {
        return new DownloadManager.Listener() {

            @Override
            public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
                Notification notification;
                // A download stopped with the prefetch-done reason is treated as completed.
                if (download.state == Download.STATE_COMPLETED
                        || (download.state == Download.STATE_STOPPED && download.stopReason == StopReason.prefetchDone.toExoCode())) {
                    notification =
                            buildDownloadCompletedNotification(
                                    context,
                                    R.drawable.ic_cloud_done_black_24dp,
                                    /* contentIntent= */ null,
                                    /* message= */ null);
                } else if (download.state == Download.STATE_FAILED) {
                    notification =
                            buildDownloadFailedNotification(
                                    context,
                                    R.drawable.ic_cloud_done_black_24dp,
                                    /* contentIntent= */ null,
                                    download.failureReason == Download.FAILURE_REASON_NONE
                                            ? context.getString(R.string.download_failure_none)
                                            : context.getString(R.string.download_failure_unknown));
                } else {
                    // Any other state leaves the current notification as it is.
                    return;
                }
                NotificationUtil.setNotification(context, NOTIFICATION_ID, notification);
            }
        };
    }

    public Notification buildDownloadCompletedNotification(Context context, int smallIcon, PendingIntent contentIntent, String message) {
        return buildEndStateNotification(context, smallIcon, contentIntent, message, R.string.exo_download_completed);
    }

    public Notification buildDownloadFailedNotification(Context context, int smallIcon, PendingIntent contentIntent, String message) {
        return buildEndStateNotification(context, smallIcon, contentIntent, message, R.string.exo_download_failed);
    }

    /**
     * End-state notifications have no progress bar, can be dismissed because they are not ongoing,
     * and show their time.
     */
    private Notification buildEndStateNotification(Context context, int smallIcon, PendingIntent contentIntent, String message, int titleStringId) {
        return buildNotification(
                context,
                smallIcon,
                contentIntent,
                message,
                titleStringId,
                /* progressMax= */ 0,
                /* currentProgress= */ 0,
                /* indeterminateProgress= */ false,
                /* ongoing= */ false,
                /* showWhen= */ true);
    }

    private Notification buildNotification(
            Context context,
            int smallIcon,
            PendingIntent contentIntent,
            String message,
            int stringId,
            int maxProgress,
            int currentProgress,
            boolean indeterminateProgress,
            boolean ongoing,
            boolean showWhen) {
        notificationBuilder.setSmallIcon(smallIcon);
        // NULL_STRING_ID clears the title instead of looking up a string.
        notificationBuilder.setContentTitle(stringId == NULL_STRING_ID ? null : context.getResources().getString(stringId));
        notificationBuilder.setContentIntent(contentIntent);
        // Passing a null style clears any big-text style left on the shared builder by an earlier
        // notification.
        notificationBuilder.setStyle(message != null ? new NotificationCompat.BigTextStyle().bigText(message) : null);
        notificationBuilder.setProgress(maxProgress, currentProgress, indeterminateProgress);
        notificationBuilder.setOngoing(ongoing);
        notificationBuilder.setShowWhen(showWhen);
        return notificationBuilder.build();
    }
}
