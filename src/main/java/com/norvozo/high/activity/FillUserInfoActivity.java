/*
 * Collects a nickname and an avatar picture, then registers the account with the server through
 * the mobile, Weibo or WeChat path given in the incoming LoginParams. For Weibo and WeChat logins
 * the screen is prefilled from the third-party profile, and the remote avatar is downloaded so an
 * avatar path exists without the user picking one. Otherwise the avatar comes from a chain of
 * activity results: camera or gallery, then the system crop screen, then saving the cropped bitmap
 * to a file. The field path is shared state: submit refuses to register until either the download
 * or the crop has set it. On a successful registration the login screens are finished and a fresh
 * MainActivity is opened.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvozo.high.HighApplication;
import com.norvozo.high.MainActivity;
import com.norvozo.high.R;
import com.norvozo.high.model.LoginParams;
import com.norvozo.high.model.Self;
import com.norvozo.high.net.ApiSelf;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.utils.FileUtils;
import com.norvozo.high.widget.AnimateFirstDisplayListener;
import com.norvozo.high.widget.TopicDialog;
import com.lidroid.xutils.HttpUtils;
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

public class FillUserInfoActivity extends Activity {
    private Context mContext;

    /**
     * Request codes for the picture chain: gallery (0) and camera (1) results are both sent to the
     * crop screen, whose result returns under REQUEST_IMAGE_SAVE (2).
     */
    private static final int REQUEST_IMAGE_ALBUM = 0;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_SAVE = 2;
    private String mCurrentPhotoPath;
    /**
     * Holds the camera output file URI between launching the camera and its result, because the
     * capture case in onActivityResult reads this field rather than the result intent.
     */
    private Uri contentUri;

    @ViewInject(R.id.avatar)
    private ImageView avatar;
    @ViewInject(R.id.nickname)
    private EditText nickname;
    @ViewInject(R.id.relativelayout)
    private RelativeLayout relativelayout;
    @ViewInject(R.id.choose_avatar)
    private RelativeLayout choose_avatar;

    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private LoginParams params;
    private TopicDialog dialog;
    //图片本地路径
    private String avatarPath = "";
    /**
     * Local avatar file that is sent with registration; it stays empty until downloadImage
     * succeeds or a cropped photo is saved, and submit checks this emptiness.
     */
    private String path = "";

    /**
     * Copied from the login params in onCreate and passed unchanged into whichever register call
     * runs.
     */
    private boolean isStraightMen = false;

    private ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        setContentView(R.layout.activity_fill_userinfo);
        ViewUtils.inject(this);

        mContext = this;

        initImageLoader();

        Intent intent = getIntent();
        if (intent.hasExtra("loginParams")) {
            params = (LoginParams) intent.getSerializableExtra("loginParams");
        }
        // params is read here unconditionally, so every caller is expected to supply the
        // loginParams extra.
        isStraightMen = params.isStraightMen();
        // Only Weibo and WeChat logins prefill the avatar and nickname; a mobile login starts
        // empty and must pick an avatar through the dialog.
        if (params.getLoginType().equals("weibo") || params.getLoginType().equals("weixin")) {
            imageLoader.displayImage(params.getAvatar(), avatar, options, imageLoadingListener);
            nickname.setText(params.getNickname());
            //保存头像本地路径
            downloadImage(params.getAvatar());
        }
    }

    private void initImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        // Avatar display settings: placeholder while loading, memory and disk caching, RGB_565 to
        // halve bitmap memory, and a 600-pixel corner radius for the rounded look.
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
     * Dispatches taps by view id for the background, the avatar picker and submit; the
     * fast-double-click guard drops a quick second tap, so one tap on submit sends at most one
     * registration request.
     */
    public void onClick(View view) {
        //防止重复点击
        if (!CommonUtils.isFastDoubleClick()) {
            switch (view.getId()) {
                case R.id.relativelayout:
                    //点击空白取消键盘
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    break;
                case R.id.choose_avatar:
                    //选择照片
                    showDialog();
                    break;
                case R.id.submit:
                    //验证信息，提交
                    int nicknameLength = nickname.getText().length();
                    // Only a zero-length nickname is rejected; the text is not trimmed, so a
                    // nickname of spaces passes.
                    if (nicknameLength <= 0) {
                        Toast.makeText(mContext, "请输入昵称", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // For Weibo and WeChat logins this also fires if the avatar download has not
                    // finished yet, because path is only set in its onSuccess.
                    if (path.equals("")) {
                        Toast.makeText(mContext, "请选择你的头像", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    //首先请求注册接口，成功后跳转到MainActivity，销毁前面的Activity
                    if (params.getLoginType().equals("weibo")) {
                        registerUseWeibo(params.getOpenId(), params.getAccessToken(), params.getExpireDate(), nickname.getText().toString(), isStraightMen, path);
                    } else if (params.getLoginType().equals("mobile")) {
                        registerUseMobile();
                    } else if (params.getLoginType().equals("weixin")) {
                        registerUseWeiXin(HighApplication.getInstance().getDeviceID(), params.getExpireDate(), nickname.getText().toString(), isStraightMen, path);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 注册成功后，销毁前面的Activity
     */
    private void finishRegisterActivity() {
        if (LoginMobileActivity.instance != null) {
            LoginMobileActivity.instance.finish();
        }
        if (LoginOptionsActivity.instance != null) {
            LoginOptionsActivity.instance.finish();
        }
        if (LoginValueTestActivity.instance != null) {
            LoginValueTestActivity.instance.finish();
        }
        if (MainActivity.instance != null) {
            MainActivity.instance.finish();
        }
        finish();
    }

    /**
     * Builds a new picker dialog on every call and stores it in dialog, which onActivityResult
     * dismisses once a cropped photo is saved.
     */
    private void showDialog() {
        View view = getLayoutInflater().inflate(R.layout.item_dialog, null);
        dialog = new TopicDialog(this, R.style.transparentFrameWindowStyle);
        dialog.setOwnerActivity(this);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Offsets the window by the full display height, which moves the dialog down to the bottom
        // of the screen.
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
                    // With no camera app able to handle the intent, the tap does nothing.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            //先判断是否插入SD卡
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                photoFile = FileUtils.createImageFile();
                                mCurrentPhotoPath = photoFile.getAbsolutePath();
                            } else {
                                Toast.makeText(mContext, "请插入SD卡", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (IOException ex) {
                            // Error occurred while creating the File

                            Log.e("file-exception", ex.toString());
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // contentUri must be stored here because the capture result is handled
                            // later in onActivityResult, which has only this field to find the
                            // photo.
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
                    // ACTION_GET_CONTENT with an image MIME type lets any picker app return an
                    // image URI, which arrives as data.getData() under REQUEST_IMAGE_ALBUM.
                    Intent intent = new Intent();
                    // 开启Pictures画面Type设定为image
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // 利用startActivityForResult方法开启
                    startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
                }
            }
        });

        desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //如果没选择照片就不进行以下操作
        if (resultCode != Activity.RESULT_OK)
            return;
        // Cancelled results have already returned above; album and camera results both go to
        // startPhotoZoom, and only the crop result updates path and the avatar view.
        switch (requestCode) {
            //相册
            case REQUEST_IMAGE_ALBUM:
                if (data != null) {
                    startPhotoZoom(data.getData());
                }
                break;
            //相机
            case REQUEST_IMAGE_CAPTURE:
                startPhotoZoom(contentUri);
                break;
            //保存裁剪照片
            case REQUEST_IMAGE_SAVE:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        // Each crop overwrites the same crop.png and replaces any downloaded
                        // avatar path, so the last picture chosen is the one submitted.
                        path = FileUtils.SDCARD_PAHT + "/crop.png";
                        FileUtils.writeImage(photo, path, 100);
                        // Rounds the cropped bitmap with the same 600 radius the image loader
                        // uses, so a picked avatar looks like a downloaded one.
                        BitmapDrawable avatarDrawable = new BitmapDrawable(CommonUtils.toRoundCorner(photo, 600));
                        avatar.setImageDrawable(avatarDrawable);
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
     *
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {
        // Launches the system crop screen for the given image and returns its result under
        // REQUEST_IMAGE_SAVE.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // From KitKat on, the URI is turned into a file path through FileUtils.getPath and wrapped
        // again as a file URI before being passed to the crop screen; older versions pass the URI
        // as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String url = FileUtils.getPath(mContext, uri);
            intent.setDataAndType(Uri.fromFile(new File(url)), "image/*");
        } else {
            intent.setDataAndType(uri, "image/*");
        }
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX,aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        // return-data makes the crop screen put the bitmap itself in the result extras under
        // "data", which is what the REQUEST_IMAGE_SAVE case reads.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_IMAGE_SAVE);
    }

    /**
     * The three register methods share one success path: store the user, clear the sex value,
     * close the login screens and open MainActivity. Server errors go to dueDisableToast, and
     * onFailure shows a toast; either way the user stays on this screen.
     */
    private void registerUseMobile() {
        // Mobile registration reads the mobile number and code from params; the nickname and
        // avatar path come from this screen.
        ApiSelf.registerUseMobile(params.getMobile(), params.getCode(), nickname.getText().toString(), path, isStraightMen, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                if (response.success()) {
                    //成功
                    Self self = JSON.parseObject(response.getData(), Self.class);
                    HighApplication.getInstance().storageSelfInfo(self);
                    HighApplication.getInstance().cleanSex();
                    finishRegisterActivity();
                    startActivity(new Intent(mContext, MainActivity.class));
                } else {
                    CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unlike the mobile variant, takes every value as an argument; avatar here is the local file
     * path, not the remote URL.
     */
    private void registerUseWeibo(String openId, String accessToken, String expireDate, String nickname, boolean isStraightMen, String avatar) {
        ApiSelf.registerUseWeibo(openId, accessToken, expireDate, nickname, isStraightMen, avatar, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                if (response.success()) {
                    //成功
                    Self self = JSON.parseObject(response.getData(), Self.class);
                    HighApplication.getInstance().storageSelfInfo(self);
                    HighApplication.getInstance().cleanSex();
                    finishRegisterActivity();
                    startActivity(new Intent(mContext, MainActivity.class));
                } else {
                    CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * guestToken is the device ID supplied by onClick.
     */
    private void registerUseWeiXin(String guestToken, String expireDate, String nickname, boolean isStraightMen, String avatar) {
        ApiSelf.registerUseWechat(guestToken, expireDate, nickname, isStraightMen, avatar, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                HighResponse response = JSON.parseObject(objectResponseInfo.result, HighResponse.class);
                if (response.success()) {
                    //成功
                    Self self = JSON.parseObject(response.getData(), Self.class);
                    HighApplication.getInstance().storageSelfInfo(self);
                    HighApplication.getInstance().cleanSex();
                    finishRegisterActivity();
                    startActivity(new Intent(mContext, MainActivity.class));
                } else {
                    CommonUtils.dueDisableToast(response.getHttp_code(), mContext, response.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Saves the third-party avatar to a local file so it can be sent as the registration avatar;
     * on failure path stays empty and submit asks the user to choose one.
     */
    private void downloadImage(String url) {
        final String avatarLocal = FileUtils.SDCARD_PAHT + "/avatar.jpg";
        // Removes the previous download first so an old avatar file is never mistaken for this
        // one.
        FileUtils.deleteFile(avatarLocal);
        HttpUtils http = new HttpUtils();
        // The two true flags are xUtils' autoResume and autoRename; with renaming allowed the
        // saved name may differ from avatarLocal, so onSuccess takes the real path from the result
        // file.
        http.download(url, avatarLocal, true, true, new RequestCallBack<File>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                FillUserInfoActivity.this.path = responseInfo.result.getPath();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }
}
