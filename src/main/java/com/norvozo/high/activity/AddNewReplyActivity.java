/*
 * Lets the user write a reply to a topic, comment or earlier reply, then posts it and hands the
 * created Reply back to the caller. onCreate reads the target ids and display text from the
 * launching Intent. It shows a remaining-character counter, and keyboard show/hide events decide
 * whether the bottom toolbar is visible. Picking an image chains three activity requests: camera
 * or gallery, then the crop screen, then saving and previewing the cropped bitmap. Submit shows a
 * loading dialog, calls ApiTopic.createReply with the current text and anonymous flag, and on
 * success returns the parsed Reply with RESULT_OK before finishing.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.model.Reply;
import com.norvozo.high.net.ApiTopic;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.utils.ConvertUtils;
import com.norvozo.high.utils.FileUtils;
import com.norvozo.high.widget.CustomRelativeLayout;
import com.norvozo.high.widget.RadiusDialog;
import com.norvozo.high.widget.TopicDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.IOException;

public class AddNewReplyActivity extends Activity {

    /**
     * The request codes passed to startActivityForResult and matched in onActivityResult; both
     * album and capture results lead on to a REQUEST_IMAGE_SAVE crop request.
     */
    private final static int REQUEST_IMAGE_ALBUM = 0; // 相册
    private final static int REQUEST_IMAGE_CAPTURE = 1; // 拍照
    private final static int REQUEST_IMAGE_SAVE = 2; // 剪切

    /**
     * Set by the keyboard-state listener and by onButtonClick; it is read only in the
     * topic_content click case.
     */
    private boolean keyboardIsShow = false;
    /**
     * Sent with the reply; it starts true when onCreate sees the special target name, and the
     * niming button toggles it.
     */
    private boolean isAnonymous = false;
    /**
     * Used only to compute the counter text; afterTextChanged shows maxLength minus the current
     * length.
     */
    private int maxLength = 300;

    /**
     * Taken from the "topicId", "commentId" and "toReplyId" extras and passed unchanged to
     * createReply; any of them is null when its extra is absent.
     */
    private String topic_id;
    private String comment_id;
    private String to_reply_id;


    private Context mContext;
    private InputMethodManager manager;
    private TopicDialog dialog;
    private RadiusDialog radiusdialog;

    @ViewInject(R.id.topic_content)
    private EditText topic_content;
    @ViewInject(R.id.center_content_title)
    private TextView center_content_title;
    @ViewInject(R.id.main_layout)
    private CustomRelativeLayout customRelativeLayout;
    @ViewInject(R.id.reply_layout)
    private RelativeLayout reply_layout;
    @ViewInject(R.id.bottom_layout)
    private ScrollView bottom_layout;
    @ViewInject(R.id.niming_state)
    private ImageView niming_state;
    @ViewInject(R.id.choose_pic)
    private ImageButton choose_pic;
    @ViewInject(R.id.max_length)
    private TextView max_length;    //剩余字数提示文本
    @ViewInject(R.id.close)
    private ImageButton close;
    @ViewInject(R.id.submit)
    private Button submit;

    /**
     * Assigned by AlertDialog; onSuccess writes to text, which works because addNewReply calls
     * AlertDialog before starting the request.
     */
    private TextView text;
    private ImageView loading;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // With 12 characters typed, left is 300 - 12 = 288; past 300 characters the displayed
            // value goes negative.
            int len = s.length();
            int left = maxLength - len;
            max_length.setText(String.valueOf(left));
        }
    };

    //存储路径
    private String mCurrentPhotoPath;
    /**
     * Kept for the capture result, where onActivityResult crops this Uri because the camera writes
     * into the file named by EXTRA_OUTPUT rather than returning it.
     */
    private Uri contentUri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the application object, which keeps a list of activities.
        HighApplication.getInstance().addActivity(this);
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
        setContentView(R.layout.activity_add_new_reply);
        mContext = this;
        // Must run after setContentView so each @ViewInject field can find its view in the
        // inflated layout.
        ViewUtils.inject(this);
        Intent intent = getIntent();
        topic_id = intent.getStringExtra("topicId");
        comment_id = intent.getStringExtra("commentId");
        to_reply_id = intent.getStringExtra("toReplyId");
        String toUserName = intent.getStringExtra("toUserName");
        String topicContent = intent.getStringExtra("topicContent");
        // Builds the header as "@" + toUserName + " " + topicContent, e.g. "@Ann hello".
        center_content_title.setText("@" + toUserName + " " + topicContent);
        // When the target name equals this literal, the reply starts in anonymous mode and the
        // button shows its highlighted image.
        if (toUserName.equals("我")) {
            niming_state.setImageResource(R.drawable.btn_anonymous_focuson);
            isAnonymous = true;
        }
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive() only reports whether the input method is active for some view, so the toolbar
        // may be shown before any keyboard event arrives.
        if (manager.isActive()) {
            bottom_layout.setVisibility(View.VISIBLE);
        }

        topic_content.requestFocus();
        topic_content.addTextChangedListener(textWatcher);
        // On focus changes the toolbar and keyboard follow isActive() rather than hasFocus.
        topic_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (manager.isActive()) {
                    bottom_layout.setVisibility(View.VISIBLE);
                    showKeyboard();
                } else {
                    bottom_layout.setVisibility(View.GONE);
                }
            }
        });

        // CustomRelativeLayout reports keyboard show/hide, so the toolbar is tied to the soft
        // keyboard; states other than SHOW and HIDE change nothing.
        customRelativeLayout.setOnkbdStateListener(new CustomRelativeLayout.onKybdsChangeListener() {
            @Override
            public void onKeyBoardStateChange(int state) {
                switch (state) {
                    case CustomRelativeLayout.KEYBOARD_STATE_SHOW: // 键盘弹出
                        bottom_layout.setVisibility(View.VISIBLE);
                        keyboardIsShow = true;
                        break;
                    case CustomRelativeLayout.KEYBOARD_STATE_HIDE: // 键盘收起
                        bottom_layout.setVisibility(View.GONE);
                        keyboardIsShow = false;
                        break;
                }
            }
        });
    }


    private void hideKeyboard() {
        // Only hides when the window's soft input mode is not SOFT_INPUT_STATE_HIDDEN and some
        // view has focus, because hiding needs that view's window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void showKeyboard() {

        // Flag 0 asks for the keyboard on the reply text field without forcing it.
        manager.showSoftInput(topic_content, 0);
    }

    /**
     * Builds a bottom-sheet style dialog with three choices: take a photo, pick from the gallery,
     * or cancel. The dialog is stored in a field so the crop result can dismiss it later.
     */
    private void showDialog() {
        View view = getLayoutInflater().inflate(R.layout.item_dialog, null);
        dialog = new TopicDialog(this, R.style.transparentFrameWindowStyle);
        dialog.setOwnerActivity(this);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Setting y to the full display height pushes the dialog window to the bottom edge of the
        // screen.
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        TextView capture = (TextView) view.findViewById(R.id.capture);
        TextView picture = (TextView) view.findViewById(R.id.picture);
        TextView desc = (TextView) view.findViewById(R.id.desc);

        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option ignores rapid repeat taps through CommonUtils.isFastDoubleClick.
                if (!CommonUtils.isFastDoubleClick()) {

                    File photoFile = null;
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Only continues when some installed app can handle ACTION_IMAGE_CAPTURE;
                    // otherwise the tap does nothing.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                        try {
                            // The photo file is created only when external storage is mounted; if
                            // it is not, the user sees a toast and no camera is launched.
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                photoFile = FileUtils.createImageFile();
                                AddNewReplyActivity.this.mCurrentPhotoPath = photoFile.getAbsolutePath();
                            } else {
                                Toast.makeText(mContext, "请插入SD卡", Toast.LENGTH_SHORT).show();
                                return;
                            }

                        } catch (IOException e) {
                            // On IOException photoFile stays null, so the null check below skips
                            // launching the camera.
                            Log.e("file-exception", e.toString());
                        }

                        //sd卡已经存在
                        if (photoFile != null) {

                            // Kept in a field because the capture result case in onActivityResult
                            // crops this Uri.
                            contentUri = Uri.fromFile(photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }
                    }
                }
            }

        });
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
                }
            }

        });
        desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isFastDoubleClick()) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE_ALBUM:
                    if (data != null) {

                        // The gallery returns the picked image's Uri in data.getData(), which goes
                        // straight to the crop step.
                        startPhotoZoom(data.getData());
                    }
                    break;
                case REQUEST_IMAGE_CAPTURE:

                    startPhotoZoom(contentUri);

                    break;
                case REQUEST_IMAGE_SAVE:
                    if (data != null) {

                        Bundle extras = data.getExtras();
                        if (extras != null) {

                            // Because the crop intent sets "return-data", the cropped bitmap comes
                            // back in the "data" extra.
                            Bitmap photo = extras.getParcelable("data");

                            // Every crop overwrites the same crop.png file, which is then loaded
                            // back as the choose_pic button image.
                            String path = FileUtils.SDCARD_PAHT + "/crop.png";
                            FileUtils.writeImage(photo, path, 100);
                            choose_pic.setImageDrawable(BitmapDrawable.createFromPath(path));

                            bottom_layout.setVisibility(View.VISIBLE);
                            showKeyboard();

                            // dialog is the picker created in showDialog; this case is reached
                            // only after that picker has launched the camera or gallery.
                            dialog.dismiss();

                        }
                    }
                    break;
            }
        }
    }

    public void startPhotoZoom(Uri uri) {
        // Requests a square 1:1 crop scaled to 320x320 pixels. The bitmap is returned inline, and
        // the result arrives as REQUEST_IMAGE_SAVE.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);  // x值为1 1为正方形 2 2为长方形
        intent.putExtra("aspectY", 1);  // 设置裁剪框的比例
        intent.putExtra("outputX", 320);    //输出图片大小
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_IMAGE_SAVE);

    }


    /**
     * Routes clicks by view id, with fast repeat taps ignored. Ids not listed fall through with no
     * effect.
     */
    public void onButtonClick(View view) {
        if (!CommonUtils.isFastDoubleClick()) {
            switch (view.getId()) {
                case R.id.close:
                    finish();
                    // Uses the same slide animation for closing as onCreate uses for opening.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
                        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
                    }
                    break;
                case R.id.submit:
                    addNewReply(topic_content.getText().toString());
                    // Cleared as soon as the request starts, whether or not the post later
                    // succeeds.
                    keyboardIsShow = false;
                    break;
                case R.id.reply_layout:
                    showKeyboard();
                    bottom_layout.setVisibility(View.VISIBLE);
                    break;
                case R.id.topic_content:
                    // Shows the toolbar only when the flag says the keyboard is not already up,
                    // then records it as shown.
                    if (!keyboardIsShow) {
                        bottom_layout.setVisibility(View.VISIBLE);
                        keyboardIsShow = true;
                    }
                    break;
                case R.id.niming:
                    if (isAnonymous) {
                        niming_state.setImageResource(R.drawable.btn_anonymous);
                        isAnonymous = false;
                    } else {
                        niming_state.setImageResource(R.drawable.btn_anonymous_focuson);
                        isAnonymous = true;
                    }
                    break;
                case R.id.choose_pic:
                    showDialog();
                    break;
            }
        }
    }

    private void addNewReply(String content) {

        // With no network, only a toast is shown; no dialog opens and no request is sent.
        if (!HighApplication.getInstance().isNetWorkConnected()) {
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
        } else {
            //加载对话框
            AlertDialog();

            // Sends the three ids, the raw text, the anonymous flag and the "userid" literal. The
            // callback runs after the loading dialog has been shown.
            ApiTopic.createReply(topic_id, comment_id, to_reply_id, content, isAnonymous, "userid", new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                    // The response body is parsed as a HighResponse envelope; success() decides
                    // between returning the reply and showing a toast.
                    HighResponse response = JSON.parseObject(objectResponseInfo.result,HighResponse.class);
                    if(response.success()){
                        text.setText("发布成功~");
                        // The envelope's data is parsed again as a Reply and returned to the
                        // caller under "replyKey" with RESULT_OK.
                        Reply reply = JSON.parseObject(response.getData(),Reply.class);
                        Intent it = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("replyKey",reply);
                        it.putExtras(bundle);
                        setResult(RESULT_OK, it);
                        closeDialog();
                        finish();
                    }else{
                        //禁用处理
                        CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                        closeDialog();
                    }
                }

                //请求失败的情况
                @Override
                public void onFailure(HttpException e, String s) {
                    // On a network failure the loading dialog is closed and the text is kept, so
                    // the user can submit again.
                    closeDialog();
                }
            });
        }

    }

    public void AlertDialog() {
        // Inflates the loading layout and stores its message and image views in the text and
        // loading fields. It shows the loading text, hides the image, and displays the result in a
        // 200x60 dp RadiusDialog.
        View relativeLayoutView = android.view.View.inflate(this, R.layout.loading_alert_dialog, (ViewGroup) findViewById(R.id.dialog_linearlayout));
        text = (TextView) relativeLayoutView.findViewById(R.id.dialog_msg);
        loading = (ImageView) relativeLayoutView.findViewById(R.id.loading_img);
        text.setText("发表中...");
        loading.setVisibility(View.GONE);

        radiusdialog = new RadiusDialog(mContext, ConvertUtils.dip2px(mContext, 200), ConvertUtils.dip2px(mContext, 60), relativeLayoutView, R.style.dialog);
        // It cannot be dismissed by touching outside, so it stays up until closeDialog runs from a
        // callback.
        radiusdialog.setCanceledOnTouchOutside(false);
        radiusdialog.show();

    }

    public void closeDialog() {
        // Relies on AlertDialog having set radiusdialog first; both callbacks reach here only
        // through addNewReply, which does that.
        radiusdialog.dismiss();
    }
}
