/*
 * Builds and sends the account-related HTTP calls: guest login, SMS codes, mobile, Weibo and
 * WeChat login and registration, logout, reading and updating the profile, following users,
 * favorites and crash-log upload. Each method takes the same three steps. It gets an HttpUtils and
 * a RequestParams from ApiManager, adds form body fields, and POSTs them with send. It returns the
 * framework's request handle, and the result reaches the caller's RequestCallBack. Before login,
 * several calls send the device ID from the HighApplication singleton as guest_token; after login,
 * getCurrentToken supplies user_token. The registration and profile-update calls can also attach
 * an avatar image, opened as a stream from a local file path.
 */
package com.norvozo.high.net;

import com.norvozo.high.HighApplication;
import com.norvozo.high.model.UserGender;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 用户个人信息操作相关，包括登陆注册等功能
 */
public class ApiSelf {

    /**
     * 通过设备ID登陆，获得guest token
     * @param handler 回调
     * @return HTTP框架请求句柄
     */
    public static <T> HttpHandler<T> guestLogin(RequestCallBack<T> handler) {
        // No body fields are added here, so the request carries only what
        // ApiManager.createRequestParams put into it.
        HttpUtils httpUtils = ApiManager.createHttpUtils();
        RequestParams requestParams = ApiManager.createRequestParams();

        return httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.service.example/api/guest/login",
                requestParams, handler);
    }

    /**
     * 使用手机号注册新用户
     * @param mobile 手机号
     * @param smsCode 验证码
     * @param nickname 昵称
     * @param pathOfLogo logo图片的路径
     * @param isStraightMen 是否是直男
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> registerUseMobile(String mobile, String smsCode,
            String nickname, String pathOfLogo, boolean isStraightMen,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // The device ID is sent as the guest token, so registration can run before any user token
        // exists.
        requestParams.addBodyParameter("guest_token",
                HighApplication.getInstance().getDeviceID());
        requestParams.addBodyParameter("mobile", mobile);
        requestParams.addBodyParameter("code", smsCode);
        requestParams.addBodyParameter("nickname", nickname);

        // The man field is added only when the flag is true, so the false case is signalled by the
        // field being absent, not by another value.
        if (isStraightMen) {
            requestParams.addBodyParameter("man", "man");
        }

        // The File object is used only for its length, and the stream is opened separately from
        // the same path. A null pathOfLogo makes new File throw before anything is sent. A path
        // that does not exist makes FileInputStream throw; the trace is printed, inputStream stays
        // null, File.length() returns 0, and the avatar part is still added.
        File file = new File(pathOfLogo);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(pathOfLogo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The stream is handed to RequestParams and is not closed in this method.
        requestParams.addBodyParameter("avatar", inputStream, file.length());

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/mobilereg", requestParams, handler);
    }

    /**
     * 获得手机验证码
     * @param mobile 手机号
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> askSmsCode(String mobile,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("guest_token",
                HighApplication.getInstance().getDeviceID());
        // The SMS code sent to this number is what loginUseMobile and registerUseMobile later pass
        // as their code field.
        requestParams.addBodyParameter("mobile", mobile);

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/sms/send", requestParams, handler);
    }

    /**
     * 手机登陆
     * @param mobile 手机号
     * @param smsCode 验证码
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> loginUseMobile(String mobile, String smsCode,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("guest_token",
                HighApplication.getInstance().getDeviceID());
        requestParams.addBodyParameter("mobile", mobile);
        // This body matches registerUseMobile's first four fields, with no nickname, flag or
        // avatar.
        requestParams.addBodyParameter("code", smsCode);

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/mobilelogin", requestParams, handler);
    }

    /**
     * 微博登陆
     * @param openId 微博openId
     * @param accessToken 微博accessToken
     * @param expireDate 微博授权过期日期
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> loginUseWeibo(String openId,
            String accessToken, String expireDate, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // The value sina selects Weibo on the OAuth login endpoint, which loginUseWechat also
        // posts to with weixin. Unlike the WeChat call, this one sends no guest_token; it
        // identifies the account by openid, access_token and expire_date.
        requestParams.addBodyParameter("type", "sina");
        requestParams.addBodyParameter("openid", openId);
        requestParams.addBodyParameter("access_token", accessToken);
        requestParams.addBodyParameter("expire_date", expireDate);

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/oauthlogin", requestParams, handler);
    }

    /**
     * 微信登陆
     * @param wechatAuthCode 微信授权code
     * @param guestToken guest token
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> loginUseWechat(String guestToken,
            String wechatAuthCode, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // The caller passes guestToken in directly instead of the device ID being read here. The
        // WeChat authorization code replaces the openid and access_token pair used for Weibo.
        requestParams.addBodyParameter("type", "weixin");
        requestParams.addBodyParameter("weixin_code", wechatAuthCode);
        requestParams.addBodyParameter("guest_token", guestToken);

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/oauthlogin", requestParams, handler);
    }

    /**
     * 微博注册
     * @param openId 微博openId
     * @param accessToken 微博accessToken
     * @param expireDate 微博授权过期日期
     * @param nickName 用户昵称
     * @param isStraightMen 是否是直男
     * @param pathOfLogo logo图片的路径
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> registerUseWeibo(String openId,
            String accessToken, String expireDate, String nickName,
            boolean isStraightMen, String pathOfLogo, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // These are the same four Weibo credential fields as loginUseWeibo, plus profile fields.
        // The request goes to the OAuth registration endpoint, which registerUseWechat shares.
        requestParams.addBodyParameter("type", "sina");
        requestParams.addBodyParameter("openid", openId);
        requestParams.addBodyParameter("access_token", accessToken);
        requestParams.addBodyParameter("expire_date", expireDate);

        if (isStraightMen) {
            requestParams.addBodyParameter("man", "man");
        }
        requestParams.addBodyParameter("nickname", nickName);

        // Avatar handling matches registerUseMobile. A null path throws; a missing file leaves a
        // null stream with length 0, and the request is still sent.
        File file = new File(pathOfLogo);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(pathOfLogo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        requestParams.addBodyParameter("avatar", inputStream, file.length());

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/oauthreg", requestParams, handler);
    }

    /**
     * 微信注册
     * @param nickName 用户名
     * @param isStraightMen 是否是直男
     * @param pathOfLogo logo圖片路径
     * @param handler 回调
     * @return HTTP框架的请求句柄
     */
    public static <T> HttpHandler<T> registerUseWechat(String guestToken, String expireDate,
            String nickName,
            boolean isStraightMen, String pathOfLogo, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("type", "weixin");
        // WeChat registration names the pending account only through the guest token, with type
        // weixin and no OAuth credentials in the body.
        requestParams.addBodyParameter("guest_token", guestToken);

        if (isStraightMen) {
            requestParams.addBodyParameter("man", "man");
        }
        requestParams.addBodyParameter("nickname", nickName);

        // This is the same always-attached avatar step as the other registration methods, so
        // pathOfLogo must be non-null.
        File file = new File(pathOfLogo);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(pathOfLogo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        requestParams.addBodyParameter("avatar", inputStream, file.length());

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/oauthreg", requestParams, handler);
    }

    /**
     * 登出
     */
    public static <T> HttpHandler<T> logout(RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // The token is read when the method runs, so the request reflects whatever session
        // HighApplication holds at that moment.
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/logout", requestParams, handler);
    }

    /**
     * 获得个人信息
     */
    public static <T> HttpHandler<T> getMyInfo(RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // The body is the same token-only body as logout; only the endpoint differs.
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/myinfo", requestParams, handler);
    }

    /**
     * 更新个人信息
     */
    public static <T> HttpHandler<T> updateMyInfo(String nickname, UserGender userGender,
            String avatar, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());
        // The nickname is always sent, even when it is null or unchanged.
        requestParams.addBodyParameter("nickname", nickname);

        // A null gender leaves the sex field out. Otherwise its numeric index is sent as text, so
        // an index of 1 becomes "1".
        if (userGender != null) {
            requestParams.addBodyParameter("sex", String.valueOf(userGender.getIndex()));
        }

        // avatar must be non-null because equals is called on it. An empty string means no new
        // image and skips the file part, unlike the registration methods, which always attach one.
        // A non-empty path that does not exist still adds the part, with a null stream and length
        // 0.
        if (!avatar.equals("")) {
            File file = new File(avatar);
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(avatar);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            requestParams.addBodyParameter("avatar", inputStream, file.length());
        }

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/user/update", requestParams, handler);
    }

    /**
     * Follows the user with the given ID for the current token. unfollowUser builds an identical
     * body, so the two calls differ only in their endpoint.
     */
    public static <T> HttpHandler<T> followUser(String userId, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());
        requestParams.addBodyParameter("follow_user_id", userId);

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/follow/follow", requestParams, handler);
    }

    /**
     * The body is the same as followUser's, with user_token and follow_user_id; only the target
     * endpoint makes this an unfollow.
     */
    public static <T> HttpHandler<T> unfollowUser(String userId, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());
        requestParams.addBodyParameter("follow_user_id", userId);

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/follow/unfollow", requestParams, handler);
    }

    /**
     * 添加指定 topic 到收藏列表
     * @param topicId 树洞 id
     * @param handler 回调
     * @return HTTP 框架请求句柄
     */
    public static <T> HttpHandler<T> addFavoriteTopic(String topicId, RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());
        // The topic ID is passed through unchanged as a string, together with the current user
        // token.
        requestParams.addBodyParameter("topic_id", topicId);

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/favorite/add", requestParams, handler);
    }

    /**
     * 从收藏清单中删除指定树洞
     * @param topicId 树洞 id
     * @param handler 回调
     * @return HTTP 框架请求句柄
     */
    public static <T> HttpHandler<T> removeFavoriteTopic(String topicId,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        requestParams.addBodyParameter("user_token",
                HighApplication.getInstance().getCurrentToken());
        // The body is identical to addFavoriteTopic's; only the endpoint separates cancelling from
        // adding.
        requestParams.addBodyParameter("topic_id", topicId);

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/favorite/cancel", requestParams, handler);
    }

    /**
     * 上传错误日志
     * @param jsonString 日志文件中获得的 JSON 文本
     * @param errorUrl 出错的 API 地址
     * @param handler 回调
     * @return HTTP 框架请求句柄
     */
    public static <T> HttpHandler<T> logUpload(String jsonString, String errorUrl,
            RequestCallBack<T> handler) {
        HttpUtils httpUtils = ApiManager.createHttpUtils();

        RequestParams requestParams = ApiManager.createRequestParams();
        // The failing API address is sent as key and the JSON text as data. No user or guest token
        // is attached, so uploads do not depend on login state.
        requestParams.addBodyParameter("key", errorUrl);
        requestParams.addBodyParameter("data", jsonString);

        return httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://api.service.example/api/crash/log", requestParams, handler);
    }
}
