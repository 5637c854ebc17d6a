/*
 * Runs the screen for writing and posting a new topic: a text box with a live remaining-character
 * count, an anonymous toggle, and an optional picture taken by camera or picked from the gallery,
 * then square-cropped. Picture flow: the picker dialog from showDialog starts a camera or gallery
 * activity, onActivityResult hands the returned Uri to startPhotoZoom, and the crop result is
 * saved, previewed on choose_pic and recorded in the field path. The bottom toolbar is shown or
 * hidden as the soft keyboard opens or closes. onButtonClick dispatches the clicks by view id. On
 * submit, the text, the anonymous flag and path go to ApiTopic.createTopic, and a successful reply
 * returns the created GetTopic to the caller as the activity result.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.net.ApiTopic;
import com.norvozo.high.net.packbean.GetTopic;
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
import java.io.InputStream;

/**
 * 添加话题页面实现
 */

public class AddTopicActivity extends Activity {

    @ViewInject(R.id.bottom_layout)
    private ScrollView bottom_layout; //底部布局
    @ViewInject(R.id.choose_pic)
    private ImageButton choose_pic; //选择图片按钮
    @ViewInject(R.id.close)
    private ImageButton close; //关闭按钮
    @ViewInject(R.id.submit)
    private Button submit;
    @ViewInject(R.id.main_layout)
    private CustomRelativeLayout customRelativeLayout;

    @ViewInject(R.id.reply_layout)
    private RelativeLayout reply_layout;


    @ViewInject(R.id.topic_content)
    private EditText topic_content; //输入框
    @ViewInject(R.id.max_length)
    private TextView max_length;  //剩余字数
    @ViewInject(R.id.niming_state)
    private ImageView niming_state; //匿名状态图标


    private TextView text;
    private ImageView loading;

    /**
     * Request codes are kept distinct so onActivityResult can tell which started activity is
     * answering; its switch relies on these four values.
     */
    private static final int REQUEST_IMAGE_ALBUM = 0; //相册请求码
    private static final int REQUEST_IMAGE_CAPTURE = 1; //拍照请求码
    private static final int REQUEST_IMAGE_SAVE = 2;//保存图片
    /**
     * Requested by startPhotoZoom, whose crop intent asks for the bitmap in the result extras
     * under "data".
     */
    private static final int REQUEST_IMAGE_TAKE_SAVE = 3; //裁剪后保存图片


    /**
     * Set only by the keyboard-state listener in onCreate and the topic_content click case, and
     * read only by that click case.
     */
    private boolean keyboardIsShow = false; //软键盘是否弹出

    private RadiusDialog radiusdialog; //弹出提交框
    private Context mContext;
    private boolean isAnonymous = false; //是否匿名发布
    private Uri photoUri;
    /**
     * Empty means no picture is attached; the choose_pic case uses this to decide whether the
     * dialog offers a delete option, and the value is sent as-is to createTopic.
     */
    private String path = ""; //上传图片地址
    /**
     * Only drives the counter shown in max_length; nothing in this class stops input beyond it.
     */
    private int maxLength = 150; //最多输入字数
    private int textLength = 0;

    private File picFile; //图片对应的文件

    private InputMethodManager manager;

    private String mCurrentPhotoPath;
    private Uri contentUri;

    private View mView; //选择图片或相机的view层
    /**
     * Recomputed on every choose_pic click from whether path is empty, then passed to showDialog.
     */
    private boolean isShowDelLayout = false; //是否弹出删除按钮对应的部分

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged (CharSequence s, int start, int before, int count) {


        }

        // Runs after every edit, including deletions and pastes, so the counter always reflects
        // the full current text.
        @Override
        public void afterTextChanged (Editable s) {
            int len = s.length();
            // For example, with 12 characters typed, 150 - 12 = 138 is shown; past 150 characters
            // the shown value goes negative.
            final int result = maxLength - len;
            max_length.setText(String.valueOf(result));
        }
    };



    /*

    * Android下拉列表或弹窗
    * */
    private TopicDialog dialog = null;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //将当前页面保存到页面堆栈中，便于后续页面跳转时，退出整个页面
        HighApplication.getInstance().addActivity(this);
        //添加界面动画
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
        setContentView(R.layout.fragment_add_topic);

        mContext = this;
        // Fields marked with ViewInject stay null until this call, which needs the layout set by
        // setContentView above, so any use of those views must come after it.
        ViewUtils.inject(this);

        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the toolbar at start when the input method reports being active, matching the
        // focus request on the text box just below.
        if (manager.isActive()) {
            bottom_layout.setVisibility(View.VISIBLE);
        }
        topic_content.requestFocus();
        // When the box gains or loses focus, the toolbar follows the input method's active state,
        // and the keyboard is asked to open when it is active.
        topic_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange (View v, boolean hasFocus) {
                //判断软键盘是否弹出
                if (manager.isActive()) {
                    bottom_layout.setVisibility(View.VISIBLE);
                    showKeyboard();

                } else {
                    bottom_layout.setVisibility(View.GONE);

                }

            }
        });
        //监听输入框中字符变化
        topic_content.addTextChangedListener(textWatcher);

        //监听布局，判断键盘是否打开或关闭
        customRelativeLayout
                .setOnkbdStateListener(new CustomRelativeLayout.onKybdsChangeListener() {
                    @Override
                    public void onKeyBoardStateChange (int state) {
                        switch (state) {
                            case CustomRelativeLayout.KEYBOARD_STATE_SHOW: //软件盘弹起
                                bottom_layout.setVisibility(View.VISIBLE);
                                keyboardIsShow = true;
                                break;
                            case CustomRelativeLayout.KEYBOARD_STATE_HIDE: //软件盘关闭
                                bottom_layout.setVisibility(View.GONE);
                                keyboardIsShow = false;
                                break;
                        }
                    }

                });
        // Tapping the reply area reopens the keyboard and toolbar, for example after the keyboard
        // was dismissed with the back key.
        reply_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                showKeyboard();
                bottom_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard () {

        //判断当前窗口是否隐藏软件盘
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            // A window token is needed to hide the keyboard, so nothing is done when no view has
            // focus.
            if (getCurrentFocus() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }


    }

    /**
     * 显示软键盘
     */
    private void showKeyboard () {
        // Flag 0 is an explicit show request, so the keyboard opens even when the user did not tap
        // the field.
        manager.showSoftInput(topic_content, 0);

    }


    /**
     * 弹出选择图片或相机的dialog
     */
    private void showDialog (boolean isShowDelLayout) {
        // Builds a new dialog on each call and stores it in the field dialog, so later dismiss
        // calls, including those in onActivityResult, act on the latest instance.
        View view = getLayoutInflater().inflate(
                R.layout.item_dialog, null);

        dialog = new TopicDialog(this, R.style.transparentFrameWindowStyle);
        dialog.setOwnerActivity(AddTopicActivity.this);
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        // Offsets the window by the full display height on y and 0 on x, which places the sheet
        // against the bottom edge.
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();

        TextView capture = (TextView) view.findViewById(R.id.capture);
        TextView picture = (TextView) view.findViewById(R.id.picture);
        TextView desc = (TextView) view.findViewById(R.id.desc);
        // The delete row is shown only when a picture is attached; deleting restores the
        // placeholder icon and empties path, so a later submit sends no picture.
        if (isShowDelLayout) {
            LinearLayout del_layout = (LinearLayout) view.findViewById(R.id.del_layout);
            TextView del = (TextView) view.findViewById(R.id.del);
            del_layout.setVisibility(View.VISIBLE);
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    choose_pic.setImageDrawable(null);
                    choose_pic.setImageResource(R.drawable.btn_image);
                    path = "";
                    dialog.dismiss();
                }
            });
        }

        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {

                // The fast-double-click guard stops one tap from launching the camera twice.
                if (!CommonUtils.isFastDoubleClick()) {
                    //这里是调用系统自带的拍照功能
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //存放extra时，输出位置只能是一个Uri对象

                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                        File photoFile = null;
                        try {

                            //首先检查是否存在外部可用存储设备
                            if (!Environment.getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED)) {
                                Toast.makeText(mContext, "存储卡不可用", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            //创建文件存储路径
                            photoFile = FileUtils.createImageFile();
                            mCurrentPhotoPath = photoFile.getAbsolutePath();
                        } catch (IOException e) {
                            Log.e("file-exception", e.toString());
                        }
                        if (photoFile != null) {
                            // Kept in a field because the camera writes the photo to this file,
                            // and onActivityResult crops it from contentUri instead of from the
                            // returned intent.
                            contentUri = Uri.fromFile(photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            //此处的requestCode为表明拍照完成之后应该做的事情
                            AddTopicActivity.this.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }

                    }

                }


            }
        });
        // Gallery pick: requires mounted storage like the camera path, then asks for any image;
        // the chosen Uri arrives as data.getData() under REQUEST_IMAGE_ALBUM.
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                if (!CommonUtils.isFastDoubleClick()) {
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        Toast.makeText(mContext, "存储卡不可用",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
                }
            }
        });
        desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                if (!CommonUtils.isFastDoubleClick()) {
                    dialog.dismiss();
                }
            }
        });


    }


    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely, so path, the preview and the open
        // dialog stay as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case REQUEST_IMAGE_ALBUM:
                    // A gallery result without an intent is dropped; otherwise its Uri goes to
                    // cropping.
                    if (data != null) {
                        startPhotoZoom(data.getData());

                    }
                    break;
                case REQUEST_IMAGE_CAPTURE:
                    // The camera path relies on contentUri set before launch, because the photo
                    // was written to that file.
                    startPhotoZoom(contentUri);
                    break;
                case REQUEST_IMAGE_SAVE:
                    if (data != null) {
                        //判断data中是否存在extra
                        Bundle extras = data.getExtras();
                        if (extras != null) {

                            // Path and preview come from the file at photoUri, which
                            // getCropImageIntent names as its crop output; the extras bundle is
                            // only checked for presence.
                            path = FileUtils.SDCARD_PAHT + "/crop.png";
                            Bitmap bitmap = ConvertUtils.decodeUriAsBitmap(photoUri, mContext);
                            InputStream stream = ConvertUtils.bitmapToInputStream(bitmap);
                            FileUtils.saveFileToLocal(stream, FileUtils.SDCARD_PAHT);
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                            choose_pic.setImageDrawable(bitmapDrawable);
                            bottom_layout.setVisibility(View.VISIBLE);
                            // 重新打开输入框
                            showKeyboard();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                    break;
                case REQUEST_IMAGE_TAKE_SAVE:
                    if (data != null) {
                        //判断data中是否存在extra
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // startPhotoZoom asked for return-data, so the cropped bitmap arrives
                            // inside the extras under "data" rather than in a file.
                            Bitmap photo = extras.getParcelable("data");
                            // path is set to the fixed crop.png name under FileUtils.SDCARD_PAHT,
                            // and the bitmap is written out with saveFileToLocal into that same
                            // directory.
                            path = FileUtils.SDCARD_PAHT + "/crop.png";
                            InputStream stream = ConvertUtils.bitmapToInputStream(photo);
                            FileUtils.saveFileToLocal(stream, FileUtils.SDCARD_PAHT);
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(photo);
                            choose_pic.setImageDrawable(bitmapDrawable);
                            bottom_layout.setVisibility(View.VISIBLE);
                            // 重新打开输入框
                            showKeyboard();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                    break;

            }
        }
    }

    /**
     * 通过Intent的方式进行裁剪
     */
    public Intent getCropImageIntent () {
        // Requests a 1:1 crop scaled to 600 x 600 as PNG, with return-data false and output set to
        // photoUri, so the result is read from that Uri under REQUEST_IMAGE_SAVE rather than from
        // the returned intent.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");// crop=true 有这句才能出来最后的裁剪页面.
        intent.putExtra("aspectX", 1);// 这两项为裁剪框的比例.
        intent.putExtra("aspectY", 1);// x:y=1:1
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("output", photoUri);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.PNG.toString());
        return intent;
    }


    /**
     * 第二种裁剪图片方法
     *
     * @param uri
     */
    public void startPhotoZoom (Uri uri) {
        // Crops an image Uri to a 1:1 square of 320 x 320, with scaling up allowed, and returns
        // the bitmap in the result extras; the result comes back under REQUEST_IMAGE_TAKE_SAVE.
        Intent intent = new Intent("com.android.camera.action.CROP");
        //API 19及以上需转换为文件路径
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // This local path shadows the field path; it only holds the file path resolved from
            // the Uri for the crop intent and does not mark a picture as attached.
            String path = FileUtils.getPath(mContext,uri);
            intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        }else {
            intent.setDataAndType(uri, "image/*");
        }
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_IMAGE_TAKE_SAVE);
    }




    public void onButtonClick (View view) {

        switch (view.getId()) {
            case R.id.close:
                finish();
                // The exit animation matches the entry one set in onCreate; the version test only
                // allows this call above API 4.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
                    overridePendingTransition(R.anim.slide_up_in,
                            R.anim.slide_down_out);
                }
                break;
            case R.id.submit:
                // Order of checks: double-tap guard, then network, then non-empty text; each
                // failure shows a toast where it applies and sends nothing. Text of only spaces
                // passes the length check.
                if (!CommonUtils.isFastDoubleClick()) {
                    if (!HighApplication.getInstance().isNetWorkConnected()) {
                        Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String content = topic_content.getText().toString();
                    String user_id = HighApplication.getInstance().getCurrentUserId();

                    if (content.length() <= 0) {
                        Toast.makeText(
                                mContext,
                                R.string.topic_content_not_null_text, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Uses the static RadiusDialog helper, not this class's AlertDialog method, so
                    // the static closeDialog calls in the callbacks are the matching ones.
                    RadiusDialog.AlertDialog(mContext, (ViewGroup) findViewById(R.id.dialog_linearlayout), "发表中...");
                    ApiTopic.createTopic(content, isAnonymous, path, user_id, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess (ResponseInfo<String> objectResponseInfo) {

                            HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);

                            // On success, the reply's data is parsed as a GetTopic and passed back
                            // under the key "topic" with RESULT_OK, so the calling screen can add
                            // it without reloading; the activity then finishes.
                            if (response.success()) {
                                if (RadiusDialog.text != null) {
                                    RadiusDialog.text.setText("发布成功~");
                                }
                                GetTopic topic = JSON.parseObject(response.getData(), GetTopic.class);
                                Intent resultIntent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("topic", topic);
                                resultIntent.putExtras(bundle);
                                AddTopicActivity.this.setResult(RESULT_OK, resultIntent);
                                RadiusDialog.closeDialog();
                                finish();

                            } else {
                                // On a server-side failure, the HTTP code and message from the
                                // reply are passed to dueDisableToast, and the screen stays open
                                // so the user can retry.
                                CommonUtils.dueDisableToast(response.getHttp_code(),mContext,response.getMessage());
                                RadiusDialog.closeDialog();
                            }

                        }

                        @Override
                        public void onFailure (HttpException e, String s) {
                            // On a network or HTTP failure only the progress dialog is closed; no
                            // message is shown and the text is kept.
                            RadiusDialog.closeDialog();
                        }
                    });

                }
                break;
            case R.id.topic_content:
                // Only shows the toolbar here; the keyboard itself is left to the focus and layout
                // listeners.
                if (!keyboardIsShow) {
                    bottom_layout.setVisibility(View.VISIBLE);
                    keyboardIsShow = true;
                }
                break;
            case R.id.niming:

                // Each tap flips isAnonymous and swaps the icon to match; the flag is read only
                // when submitting.
                if (isAnonymous) {
                    niming_state.setImageResource(R.drawable.btn_anonymous);
                    isAnonymous = false;
                } else {
                    niming_state.setImageResource(R.drawable.btn_anonymous_focuson);
                    isAnonymous = true;
                }
                break;
            case R.id.choose_pic:
                // A non-empty path means a picture is attached, so the dialog adds the delete
                // option.
                if (!path.equals("")) {
                    isShowDelLayout = true;
                } else {
                    isShowDelLayout = false;
                }
                showDialog(isShowDelLayout);
                break;
        }

    }




     /*
        自定义等待提示框
         */

    /**
     * 弹出对话框
     */
    public void AlertDialog () {

        //转换成view
        View relativeLayoutView = View.inflate(mContext, R.layout.loading_alert_dialog, (ViewGroup) findViewById(R.id.dialog_linearlayout));

        //转换view  找控件
        //LinearLayout子控件xml布局
        text = (TextView) relativeLayoutView.findViewById(R.id.dialog_msg);
        // Builds a 200 x 60 dp progress box with the loading image hidden and the text fixed to
        // the posting message; it is not cancelled by outside touches and stays up until
        // closeDialog.
        loading = (ImageView) relativeLayoutView.findViewById(R.id.loading_img);
        text.setText("发表中...");
        loading.setVisibility(View.GONE);

        //转换成dialog窗体显示
        radiusdialog = new RadiusDialog(mContext,
                ConvertUtils.dip2px(mContext, 200.0F), ConvertUtils.dip2px(mContext, 60.0F), relativeLayoutView, R.style.dialog);
        radiusdialog.setCanceledOnTouchOutside(false);
        radiusdialog.show();

    }

    /*
     * 关闭对话框
     *
     */
    public void closeDialog () {
        // Works only after AlertDialog has set radiusdialog; before that the field is still null.
        radiusdialog.dismiss();
    }

}
