/*
 * Static helpers that hand text or an image file to other apps through ACTION_SEND intents, the
 * Facebook share dialog, email or SMS, and that save an image file into the device gallery on a
 * background thread. Share methods that target a package first check that it is installed. They
 * return false when it is not, or when starting the activity throws. With no package they open a
 * system chooser instead. Image sharing turns the file path into a content URI on Android N and
 * later, and into a file URI before that.
 */
package com.pridatra.unity.tools.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareUtils {


    /** 检测是否安装了指定的应用 */
    private static boolean checkAppIsInstalled(Context context, String packageName) {
        // Empty or null names count as not installed; getPackageInfo throws for unknown packages,
        // and the catch turns that into false.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 保存图片 */
    public static void saveImage(Context context, String path) {
        // The gallery title is the current time in milliseconds as a string.
        String fileName = "" + System.currentTimeMillis();
        // Only an Activity context does anything, since the result toast needs runOnUiThread;
        // other contexts return silently.
        if (context instanceof Activity) {
            ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
            cachedThreadPool.execute(() -> {
                boolean succeed = false;
                // Any exception from decoding, inserting or broadcasting is printed and reported
                // as Failed.
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    String insertImageUrl =
                            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                                    bitmap, fileName, "");
                    // The scan broadcast carries the URI string that insertImage returned.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse(insertImageUrl)));
                    succeed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into an effectively final local so the UI-thread lambda can read it.
                boolean finalSucceed = succeed;
                ((Activity) context).runOnUiThread(() -> {
                    Toast.makeText(context, finalSucceed ? "Succeed" : "Failed", Toast.LENGTH_SHORT)
                            .show();
                });
            });
        }
    }

    /**
     * 分享图片到应用
     * @param packageName 应用的包名
     * @param content 分享的内容
     * @param path 要分享的图片路径
     */
    public static boolean shareImageToApp(Context context, String packageName, String content,
            String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Together with the clip data set below, this lets the receiving app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!TextUtils.isEmpty(packageName)) {
            if (!checkAppIsInstalled(context, packageName)) {
                return false;
            }
            intent.setPackage(packageName);
        }
        intent.setType("image/*");
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider",
                    new File(path));
        } else {
            uri = Uri.fromFile(new File(path));
        }
        // The Facebook app package skips the intent and goes to the share dialog, whose result is
        // always true.
        if ("com.facebook.katana".equals(packageName)) {
            return shareImageToFacebook(context, content, uri);
        }
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setClipData(ClipData.newRawUri("", uri));
        try {
            // A named package gets the intent directly; an empty one shows a chooser titled Share.
            if (!TextUtils.isEmpty(packageName)) {
                context.startActivity(intent);
            } else {
                context.startActivity(Intent.createChooser(intent, "Share"));
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Builds a one-photo share with the caption and image URI; the dialog opens only for an
     * Activity context, and true is returned either way.
     */
    public static boolean shareImageToFacebook(Context context, String content, Uri uri) {
        SharePhoto photo = new SharePhoto.Builder().setCaption(content).setImageUrl(uri).build();
        SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();
        if (context instanceof Activity) {
            ShareDialog shareDialog = new ShareDialog((Activity) context);
            shareDialog.show(photoContent);
        }
        return true;
    }

    /**
     * 分享到应用
     * @param packageName 应用的包名
     * @param content 分享的内容
     */
    public static boolean shareToApp(Context context, String packageName, String content) {
        // Uses the same install check and chooser rule as shareImageToApp, but sends plain text
        // with no URI or permission flag.
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (!TextUtils.isEmpty(packageName)) {
            if (!checkAppIsInstalled(context, packageName)) {
                return false;
            }
            intent.setPackage(packageName);
        }
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        try {
            if (!TextUtils.isEmpty(packageName)) {
                context.startActivity(intent);
            } else {
                context.startActivity(Intent.createChooser(intent, "Share"));
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void shareToImageFacebook() {

    }

    /** 邮件分享 */
    public static void shareToEmail(Context context, String content) {
        // There is no chooser, package or catch here, so an exception from startActivity reaches
        // the caller.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("plain/text");
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(shareIntent);
    }

    /** 短信分享 */
    public static void shareToSMS(Context context, String str) {
        // The empty smsto: URI leaves the recipient blank; the body goes in the sms_body extra.
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", str);
        context.startActivity(intent);
    }

    /** 保存图片 */
    public static void saveImage(Context context, String path, ShareCallback callback) {
        // Same save steps as the toast version, but the outcome goes to the callback on the UI
        // thread, and a null callback is not notified.
        String fileName = "" + System.currentTimeMillis();
        if (context instanceof Activity) {
            ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
            cachedThreadPool.execute(() -> {
                boolean succeed = false;
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    String insertImageUrl =
                            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                                    bitmap, fileName, "");
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse(insertImageUrl)));
                    succeed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean finalSucceed = succeed;
                ((Activity) context).runOnUiThread(() -> {
                    if (callback != null) {
                        if (finalSucceed) {
                            callback.succeed();
                        } else {
                            callback.failed();
                        }
                    }
                });
            });
        }
    }
}
