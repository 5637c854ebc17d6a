/*
 * Lets the user edit nickname, gender and avatar, then submits all three in one request. The
 * avatar goes through a chain of activity results: a bottom dialog starts the camera or a gallery
 * picker, and either result is handed to a crop activity. The cropped bitmap comes back inline, is
 * written to a local file whose path is kept in path, and is shown rounded at once. Submitting
 * requires a non-blank nickname and sends the trimmed nickname, the checked gender and path. The
 * static instance is set in onCreate and cleared in onDestroy only while it still points at this
 * activity.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.fragment.UserCenterFragment;
import com.norvozo.high.model.Self;
import com.norvozo.high.model.UserGender;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.utils.FileUtils;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.norvozo.high.widget.TopicDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;

/**
 * 修改个人资料：昵称、性别、头像。保存成功后更新本地用户信息，
 * 并由 UserCenterFragment.displayUserInfo 刷新个人中心并关闭本页面（通过 instance）。
 */
public class UpdateProfileActivity extends Activity {

    /**
     * Holds the most recently created editor; if a second one is created before the first is
     * destroyed, the older one's onDestroy leaves the field alone.
     */
    public static UpdateProfileActivity instance = null;

    private Context mContext;

    /**
     * Request codes that onActivityResult uses to tell the album, camera and crop results apart.
     */
    private static final int REQUEST_IMAGE_ALBUM = 0;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_SAVE = 2;
    /**
     * File URI the camera writes its photo to; it is read back when the capture result arrives, so
     * it must survive the round trip.
     */
    private Uri contentUri;

    @ViewInject(R.id.avatar)
    private ImageView avatar;
    @ViewInject(R.id.nickname)
    private EditText nickname;
    @ViewInject(R.id.sex_group)
    private RadioGroup sex_group;

    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private TopicDialog dialog;
    /**
     * 新头像的本地路径；为空时不上传头像，保留原头像。
     */
    private String path = "";

    private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        setContentView(R.layout.activity_update_profile);
        // Fills the @ViewInject fields; avatar, nickname and sex_group are null before this call.
        ViewUtils.inject(this);
        instance = this;
        mContext = this;

        initImageLoader();
        // Shows the stored avatar and nickname; the gender group is left as the layout sets it.
        imageLoader.displayImage(HighApplication.getInstance().getAvatarUrl(), avatar, options, imageLoadingListener);
        nickname.setText(HighApplication.getInstance().getCurrentNickName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    private void initImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        // Rebuilt on each call; the 600 radius matches the one used for the cropped preview, so
        // both render alike.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.place_holder)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(600))
                .build();
    }

    /**
     * Shared click handler; a tap inside CommonUtils' fast-click window is ignored entirely.
     */
    public void onClick(View view) {
        //防止重复点击
        if (!CommonUtils.isFastDoubleClick()) {
            switch (view.getId()) {
                case R.id.return_btn:
                    finish();
                    break;
                // Tapping the background hides the soft keyboard for whichever view holds focus.
                case R.id.relativelayout:
                    //点击空白取消键盘
                    if (getCurrentFocus() != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    break;
                case R.id.choose_avatar:
                    //选择照片
                    showDialog();
                    break;
                case R.id.submit:
                    // A nickname of only spaces counts as empty, and no request is sent.
                    if (nickname.getText().toString().trim().length() <= 0) {
                        Toast.makeText(mContext, "请输入昵称", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    updateProfile();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null when neither button is checked, and that null goes straight into the request.
     */
    private UserGender getChosenGender() {
        switch (sex_group.getCheckedRadioButtonId()) {
            case R.id.sex_male:
                return UserGender.UserGenderMale;
            case R.id.sex_female:
                return UserGender.UserGenderFemale;
            default:
                return null;
        }
    }

    private void updateProfile() {
        // Runs asynchronously; the callback decides whether this screen closes.
        ApiSelf.updateMyInfo(nickname.getText().toString().trim(), getChosenGender(), path, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                // The body is parsed as a HighResponse envelope; on success, its data string is
                // parsed again as a Self and stored as the local user.
                HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                if (response.success()) {
                    Self self = JSON.parseObject(response.getData(), Self.class);
                    HighApplication.getInstance().storageSelfInfo(self);
                    Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
                    // When the user center fragment exists, closing is left to its
                    // displayUserInfo; otherwise this screen finishes itself.
                    if (UserCenterFragment.userCenterFragment != null) {
                        // 刷新个人中心，并关闭本页面
                        UserCenterFragment.userCenterFragment.displayUserInfo(true, self);
                    } else {
                        finish();
                    }
                } else {
                    // A rejected save shows the server's message, and the screen stays open for
                    // another attempt.
                    CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A transport failure leaves the form and path as they were, so Submit can simply
                // be pressed again.
                Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 底部弹出拍照、相册、取消的选择框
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
                if (!CommonUtils.isFastDoubleClick()) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Continues only if some app can handle the capture intent; otherwise the tap
                    // does nothing.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        File photoFile = null;
                        try {
                            //先判断是否插入SD卡
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                // Creates the target file before launching the camera; an
                                // IOException is logged and leaves photoFile null, so no camera
                                // starts.
                                photoFile = FileUtils.createImageFile();
                            } else {
                                Toast.makeText(mContext, "请插入SD卡", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (IOException ex) {
                            Log.e("file-exception", ex.toString());
                        }
                        if (photoFile != null) {
                            // Kept in the field because the capture result is read back from this
                            // URI, not from the result intent.
                            contentUri = Uri.fromFile(photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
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
                    // The picked item's URI arrives as the result intent's data.
                    startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
                }
            }
        });

        desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the sheet; after the camera or album choice, the sheet stays
                // open until a crop is saved.
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //如果没选择照片就不进行以下操作
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            //相册
            case REQUEST_IMAGE_ALBUM:
                if (data != null) {
                    startPhotoZoom(data.getData());
                }
                break;
            //相机
            case REQUEST_IMAGE_CAPTURE:
                // Uses the saved file URI rather than data, because the camera wrote to that file.
                startPhotoZoom(contentUri);
                break;
            //保存裁剪照片
            case REQUEST_IMAGE_SAVE:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The crop activity returns the image inline under "data" because
                        // return-data was requested.
                        Bitmap photo = extras.getParcelable("data");
                        // Each crop overwrites the same crop.png, and setting path makes the next
                        // submit upload it.
                        path = FileUtils.SDCARD_PAHT + "/crop.png";
                        FileUtils.writeImage(photo, path, 100);
                        // Shows the new avatar at once, before any upload.
                        avatar.setImageDrawable(new BitmapDrawable(CommonUtils.toRoundCorner(photo, 600)));
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 剪裁图片
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // From KitKat, the URI is first resolved to a file path by FileUtils.getPath and passed as
        // a file URI; earlier versions pass the URI unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String url = FileUtils.getPath(mContext, uri);
            intent.setDataAndType(Uri.fromFile(new File(url)), "image/*");
        } else {
            intent.setDataAndType(uri, "image/*");
        }
        // Requests a square 320 by 320 crop, returned as bitmap data in the result.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_IMAGE_SAVE);
    }
}
