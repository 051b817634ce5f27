/*
 * Builds full-screen custom dialogs from app layouts: confirmation, alert and delete prompts, a
 * loading indicator and a share sheet. The confirm, alert and delete overloads only choose flag
 * combinations, and all of them end in createDialog. createDialog inflates one of two layouts,
 * wires the cancel, confirm and background views, and shows the dialog. createLoadingDialog
 * returns its dialog unshown, while createShareDialog sends a web page to a WeChat chat or the
 * timeline, or opens ShareFriendDialog. Every builder uses the common_dialog style with a
 * match-parent window and stretches lay_preview to the display size when the context is an
 * Activity.
 */
package com.dormevio.zhiyue.android.view.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ImageWorker;
import com.dormevio.zhiyue.android.view.activity.vip.ShareFriendDialog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class CuttDialog {

    /**
     * Receives the view that was clicked; used for both confirm and cancel actions.
     */
    public interface ConfirmCallback {
        void onClick(View view);
    }

    /**
     * 创建确认对话框
     *
     * @param context          上下文
     * @param inflater         LayoutInflater
     * @param title            标题
     * @param text             文本
     * @param confirmText      确定文本
     * @param cancelText       取消文本
     * @param keyBack          是否不允许返回键取消
     * @param confirmCallback  确认按钮回调
     * @param cancelableCallback 所有可以关闭对话框的按钮/关闭的回调，不触发确认按钮回调
     */
    public static void createConfirmDialog(Context context, LayoutInflater inflater, String title, String text, String confirmText, String cancelText,boolean keyBack,
                                           ConfirmCallback confirmCallback, ConfirmCallback cancelableCallback) {
        // Confirm style: the confirm text keeps its default color, an outside tap does not
        // dismiss, and both buttons are visible.
        createDialog(context, inflater, title, text, confirmText, false,0, cancelText, false, confirmCallback, cancelableCallback, false,keyBack);
    }

    /**
     * 创建确认对话框
     *
     * @param context          上下文
     * @param inflater         LayoutInflater
     * @param title            标题
     * @param text             文本
     * @param confirmText      确定文本
     * @param confirmCallback  确认按钮回调
     * @param cancelableCallback 所有可以关闭对话框的按钮/关闭的回调，不触发确认按钮回调
     */
    public static void createConfirmDialog(Context context, LayoutInflater inflater, String title, String text, String confirmText,
                                           ConfirmCallback confirmCallback, ConfirmCallback cancelableCallback) {
        // An empty cancelText keeps the cancel label from the layout, because createDialog sets it
        // only when non-blank.
        createDialog(context, inflater, title, text, confirmText, false, 0, "", false, confirmCallback, cancelableCallback, false,false);
    }

    /**
     * 创建确认对话框
     *
     * @param context          上下文
     * @param inflater         LayoutInflater
     * @param title            标题
     * @param text             文本
     * @param confirmText      确定文本
     * @param cancelableOutside 点击外面是否取消
     * @param confirmCallback  确认按钮回调
     */
    public static void createConfirmDialog(Context context, LayoutInflater inflater, String title, String text, String confirmText,
                                           boolean cancelableOutside, ConfirmCallback confirmCallback) {
        // With no cancelableCallback, cancelableOutside alone decides whether a tap on the
        // background closes the dialog.
        createDialog(context, inflater, title, text, confirmText,false, 0, "", cancelableOutside, confirmCallback, null, false,false);
    }

    /**
     * 创建警告对话框
     *
     * @param context          上下文
     * @param inflater         LayoutInflater
     * @param title            标题
     * @param text             文本
     * @param alertText        提示文本
     * @param keyBack          是否不允许返回键取消
     * @param cancelableOutside 点击外面是否取消
     * @param alertCallback    提示按钮回调
     */
    public static void createAlertDialog(Context context, LayoutInflater inflater, String title, String text, String alertText, boolean keyBack, boolean cancelableOutside,
                                         ConfirmCallback alertCallback) {
        // Alert style: isOnlyAlert hides the confirm button, so the only button is the cancel view
        // labelled with alertText, and alertCallback runs there. Passing a null confirmCallback
        // works because no confirm listener is installed.
        createDialog(context, inflater, title, text, "", false,0, alertText, cancelableOutside, null, alertCallback,true, keyBack);
    }

    /**
     * 创建删除对话框
     *
     * @param context          上下文
     * @param inflater         LayoutInflater
     * @param title            标题
     * @param text             文本
     * @param confirmText      删除文本
     * @param confirmCallback  删除按钮回调
     */
    public static void createDeleteDialog(Context context, LayoutInflater inflater, String title, String text, String confirmText, ConfirmCallback confirmCallback) {
        // Delete style: isConfirmRed colors the confirm text with Color.rgb(231, 76, 60), and an
        // outside tap may dismiss because no cancel callback is set.
        createDialog(context, inflater, title, text, confirmText, true, Color.rgb(231, 76, 60), "", true, confirmCallback, null,false, false);
    }

    /**
     * 创建删除对话框
     *
     * @param context          上下文
     * @param inflater         LayoutInflater
     * @param title            标题
     * @param text             文本
     * @param confirmText      删除文本
     * @param cancelText	  取消文本
     * @param confirmCallback  删除按钮回调
     */
    public static void createDeleteDialog(Context context, LayoutInflater inflater, String title, String text, String confirmText, String cancelText, ConfirmCallback confirmCallback) {
        // Same as above, with a caller-chosen cancel label.
        createDialog(context, inflater, title, text, confirmText, true, Color.rgb(231, 76, 60), cancelText, true, confirmCallback, null,false, false);
    }

    /**
     * 创建删除对话框, 默认删除文本
     *
     * @param context          上下文
     * @param inflater         LayoutInflater
     * @param title            标题
     * @param text             文本
     * @param confirmCallback  删除按钮回调
     */
    public static void createDeleteDialog(Context context, LayoutInflater inflater, String title, String text, ConfirmCallback confirmCallback) {
        // Uses the btn_delete string resource as the confirm label.
        createDeleteDialog(context, inflater, title, text, context.getString(R.string.btn_delete), confirmCallback);
    }

    /**
     * Shared builder behind all prompt variants. Both layouts must contain title, text_delete,
     * text_cancel, cancel, delete and lay_preview, since these ids are looked up without null
     * checks.
     */
    public static void createDialog(Context context, LayoutInflater inflater, String title, String text, String confirmText, boolean isConfirmRed, int color,
                  String cancelText, boolean cancelableOutside,
                                     ConfirmCallback confirmCallback, final ConfirmCallback cancelableCallback,boolean isOnlyAlert, boolean keyBack) {
        final Dialog dialog = new Dialog(context, R.style.common_dialog);
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        View view = null;
        // Blank text picks the layout without body text; only the other layout gets its text view
        // filled.
        if (StringUtils.isBlank(text)) {
            view = inflater.inflate(R.layout.dialog_cutt_style_notitle, null);

        } else {
            view = inflater.inflate(R.layout.dialog_cutt_style, null);
            ((TextView) view.findViewById(R.id.text)).setText(text);
        }

        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.text_delete)).setText(confirmText);
        if(StringUtils.isNotBlank(cancelText)){
            ((TextView) view.findViewById(R.id.text_cancel)).setText(cancelText);
        }
        // color is applied only when isConfirmRed is true, so callers pass 0 otherwise.
        if (isConfirmRed) {
            ((TextView) view.findViewById(R.id.text_delete)).setTextColor(color);
        }
        // The dialog is dismissed before cancelableCallback runs, so the callback sees it already
        // closed.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelableCallback != null) {
                    cancelableCallback.onClick(v);
                }
            }
        });

        // confirmCallback is invoked without a null check, so it must be non-null whenever
        // isOnlyAlert is false; it runs before dismiss().
        if(!isOnlyAlert){
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmCallback.onClick(v);
                    dialog.dismiss();
                }
            });
        }else{
            view.findViewById(R.id.delete).setVisibility(View.GONE);
        }
        // lay_preview is the full-screen background. A tap on it closes the dialog only if there
        // is no cancelableCallback and cancelableOutside is true, so a dialog that expects a
        // cancel callback cannot be closed here without that callback running.
        view.findViewById(R.id.lay_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableCallback == null && cancelableOutside) {
                    dialog.dismiss();
                }
            }
        });
        // Stretching lay_preview to the display's width and height makes the background cover the
        // screen; with a non-Activity context it keeps its layout size.
        if(context instanceof Activity){
            WindowManager m = ((Activity) context).getWindowManager();
            Display d = m.getDefaultDisplay();
            ((LinearLayout)view.findViewById(R.id.lay_preview)).setMinimumHeight(d.getHeight());
            ((LinearLayout)view.findViewById(R.id.lay_preview)).setMinimumWidth(d.getWidth());
        }
        dialog.setContentView(view);
        // setCanceledOnTouchOutside and the lay_preview listener both follow cancelableOutside.
        dialog.setCanceledOnTouchOutside(cancelableOutside);
        // With keyBack true, the back key's ACTION_DOWN is consumed, so back cannot cancel, while
        // every other key event returns false and keeps default handling. With keyBack false, back
        // cancels the dialog; no cancel listener is set, so cancelableCallback does not run in
        // that case.
        if(keyBack){
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        dialog.show();
    }

    /**
     * 创建等待进度对话框
     *
     * @param context          上下文
     * @param inflater         LayoutInflater
     * @param loading_text     加载提示文本的资源id
     */
    public static Dialog createLoadingDialog(Context context, LayoutInflater inflater, int loading_text) {
        // Returned without show(), so the caller shows it and later dismisses it. Outside taps do
        // not close it.
        final Dialog dialog = new Dialog(context, R.style.common_dialog);
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);

        // loading_text is a string resource id, so setText(int) resolves it.
        View view = inflater.inflate(R.layout.dialog_cutt_style_loading, null);
        ((TextView)view.findViewById(R.id.text_loading)).setText(loading_text);

        if(context instanceof Activity){
            WindowManager m = ((Activity) context).getWindowManager();
            Display d = m.getDefaultDisplay();
            ((LinearLayout)view.findViewById(R.id.lay_preview)).setMinimumHeight(d.getHeight());
            ((LinearLayout)view.findViewById(R.id.lay_preview)).setMinimumWidth(d.getWidth());
        }
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The chat and timeline buttons build the same web-page message from shareUrl and bitmap, but
     * they form the title and description differently. Each button dismisses the dialog after
     * acting.
     */
    public static void createShareDialog(final ZhiyueApplication application, final Context context, LayoutInflater inflater, String dialogTitle, final String shareText, final String shareDesc, final String shareName,final String shareCode,final String shareUrl, final Bitmap bitmap) {
        final Dialog dialog = new Dialog(context, R.style.common_dialog);
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);

        View view = inflater.inflate(R.layout.dialog_cutt_share, null);

        ((TextView) view.findViewById(R.id.title_share_text)).setText(dialogTitle);

        final String wxKey = application.getWxKey();
        // One IWXAPI instance is created per dialog and shared by both WeChat buttons.
        final IWXAPI api = WXAPIFactory.createWXAPI(context, wxKey, true);
        view.findViewById(R.id.lay_share_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = shareUrl;
                final WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = shareName;
                // Chat share: the title is shareName as given, and the description is shareText
                // followed by shareDesc when shareDesc is non-blank. Neither is trimmed.
                if(StringUtils.isNotBlank(shareDesc)){
                    msg.description = shareText + shareDesc;
                }else{
                    msg.description = shareText;
                }
                msg.thumbData = ImageWorker.bmpToByteArray(bitmap, true);

                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds tags the request as its transaction id.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                // When sendReq returns false, the text_notice_share_wx notice is shown; the dialog
                // is dismissed either way.
                boolean success = api.sendReq(req);
                if (!success) {
                    Notice.longNotice(context, context.getString(R.string.text_notice_share_wx));
                }
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.lay_share_wxzone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = shareUrl;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                // Timeline share: when shareText is non-blank it is put in front of shareName as
                // the title, trimmed to 512 bytes, and the description is trimmed to 1024 bytes.
                if(StringUtils.isNotBlank(shareText)){
                    msg.title = trimWxString(shareText+shareName, 512);
                }else{
                    msg.title = trimWxString(shareName, 512);
                }
                if(StringUtils.isNotBlank(shareDesc)){
                    msg.description = trimWxString(shareText + shareDesc, 1024);
                }else{
                    msg.description = trimWxString(shareText, 1024);
                }
                msg.thumbData = ImageWorker.bmpToByteArray(bitmap, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.message = msg;
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                boolean success = api.sendReq(req);
                if (!success) {
                    Notice.longNotice(context, context.getString(R.string.text_notice_share_wx));
                }
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.lay_share_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands shareCode, shareName and shareUrl to ShareFriendDialog and closes this
                // sheet.
                ShareFriendDialog shareFriendDialog = new ShareFriendDialog(context);
                shareFriendDialog.show(application,shareCode,shareName,shareUrl);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if(context instanceof Activity){
            WindowManager m = ((Activity) context).getWindowManager();
            Display d = m.getDefaultDisplay();
            ((LinearLayout)view.findViewById(R.id.lay_preview)).setMinimumHeight(d.getHeight());
            ((LinearLayout)view.findViewById(R.id.lay_preview)).setMinimumWidth(d.getWidth());
        }
        dialog.setContentView(view);
        // Outside taps never close the share sheet; the cancel button or the back key does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // 按字节长度截短字符串，直到小于微信的限制
    private static String trimWxString(String valOld, int limited){
        // Null becomes an empty string. A string whose byte length is at or above limited is cut
        // to min(limited / 3, length - 1) characters and checked again. For example, 200
        // three-byte characters with limited 512 give 600 bytes; they are cut to 170 characters,
        // which is 510 bytes, and returned. The limited / 3 step leaves room for up to three bytes
        // per character, and length - 1 makes each pass shrink the string.
        String value = valOld;
        if(value == null) value = "";
        else{
            // getBytes() uses the platform default charset, UTF-8 on Android, so a 600-character
            // ASCII string is also cut, to 170 characters.
            int bytesLen = value.getBytes().length;
            if (bytesLen >= limited) {
                int newLen = Math.min(limited / 3, value.length() - 1);
                value = trimWxString(value.substring(0, newLen), limited);
            }
        }
        return value;
    }
}
