package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for the outside share SDK's share sheet (no registry serves it): a plain dialog that
 * lists the platforms LibShareSDK customises. The chosen platform's params start from the sheet's
 * title and text, the callback sets them for that platform, and title, text and link go on to
 * Android's own sharing (ACTION_SEND through a chooser).
 */
public class OnekeyShare {

    private static final String[] PLATFORMS = {"Wechat", "WechatMoments", "QQ", "SinaWeibo", "ShortMessage"};

    private String title;
    private String text;
    private ShareContentCustomizeCallback callback;

    /** The sheet is always a dialog here. */
    public void setDialogMode() {
    }

    /** The stand-in has no edit page to skip. */
    public void setSilent(boolean silent) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.callback = callback;
    }

    public void show(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context).setItems(PLATFORMS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(context, new Platform(PLATFORMS[which]));
                    }
                }).show();
            }
        });
    }

    private void share(Context context, Platform platform) {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        if (callback != null) {
            callback.onShare(platform, params);
        }
        String shared = params.getText() == null ? "" : params.getText();
        String link = params.getLink();
        if (link != null && !shared.contains(link)) {
            shared = shared.isEmpty() ? link : shared + " " + link;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, shared);
        context.startActivity(Intent.createChooser(send, platform.getName()));
    }
}
