/*
 * Holds one notification's title, text, id, optional image path and launch PendingIntent, and
 * offers helpers that fill a Notification.Builder from them. Callers get a builder from
 * createBuilder and then apply the setters they need. Where the notification has no title or
 * usable image of its own, the value comes from the ConfigModel instead. The PendingIntent is
 * built once, in the constructor, and is tied to the notification id.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

class NotifierUtility {

    final private Context mContext;
    @NonNull final private String mTitle;
    final private String mText;
    final private int mNotificationId;
    final private String mImagePath;
    final private PendingIntent mLaunchIntent;

    NotifierUtility(@NonNull Context context,
                    @NonNull String title,
                    @NonNull String text,
                    int nId,
                    @Nullable String imagePath,
                    @NonNull Intent intent) {
        this.mContext = context;
        this.mTitle = title;
        this.mText = text;
        this.mImagePath = imagePath;
        this.mNotificationId = nId;
        // Using the notification id as the request code gives each id its own PendingIntent.
        // FLAG_CANCEL_CURRENT drops an earlier matching one, so the newest intent extras take
        // effect. From API 31 a mutability flag is required, so FLAG_IMMUTABLE is added there.
        mLaunchIntent = PendingIntent.getActivity(
                context,
                nId,
                intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                            PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @NonNull
    Notification.Builder createBuilder(@NonNull String channelId) {
        // Channels exist only from API 26; older versions build without one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, channelId) : new Notification.Builder(mContext);
    }

    void setDefaults(@NonNull ConfigModel config, @NonNull Notification.Builder builder) {
        // do nothing
    }

    /**
     * Prefers the image file: it is decoded and scaled to the platform large-icon size. If the
     * path is empty, the file is missing or decoding returns null, the icon resource from the
     * config is used instead.
     */
    void setLargeIcon(@NonNull ConfigModel config, @NonNull Notification.Builder builder) {
        if (!TextUtils.isEmpty(mImagePath)) {
            File imageFile = new File(mImagePath);
            if (imageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(mImagePath);
                if (bitmap != null) {
                    // Scaling uses filtering. The return that follows skips the config fallback.
                    bitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                            mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                            true);
                    builder.setLargeIcon(bitmap);
                    return;
                }
            }
        }

        int resourceId = config.getNotificationLargeIcon();
        Icon icon = Icon.createWithResource(mContext, resourceId);
        builder.setLargeIcon(icon);
    }

    void setContentIntent(@NonNull Notification.Builder builder) {
        if (mLaunchIntent != null) {
            builder.setContentIntent(mLaunchIntent);
        }
    }

    void setBigTextStyle(@NonNull Notification.Builder builder) {
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.bigText(mText);
        builder.setStyle(bigTextStyle);
    }

    /**
     * A null bitmap leaves any style set earlier, such as the big text style, in place. A non-null
     * bitmap replaces that style and shows the message text as the summary.
     */
    void setBigPictureStyle(@NonNull Notification.Builder builder, @Nullable Bitmap bitmap) {
        if (bitmap != null) {
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
            bigPictureStyle.bigPicture(bitmap);
            bigPictureStyle.setSummaryText(getMessageText());
            builder.setStyle(bigPictureStyle);
        }
    }

    void setMessageTitle(@NonNull ConfigModel config, @NonNull Notification.Builder builder) {
        // The title may be empty though it is never null, and an empty title falls back to the
        // configured notification title.
        if (TextUtils.isEmpty(mTitle)) {
            builder.setContentTitle(config.getNotificationTitle());
        } else {
            builder.setContentTitle(mTitle);
        }
    }

    @NonNull
    NotificationManager getManager() {
        // The lookup by class needs API 23 or later.
        return (NotificationManager)
                mContext.getSystemService(NotificationManager.class);
    }

    @NonNull
    String getMessageText() {
        return mText;
    }

    int getNotificationId() {
        return mNotificationId;
    }
}
