/*
 * Holds the envelope of every reply. Callers test success() and then parse getData() themselves
 * into whichever object or list type they expect.
 */
package com.norvozo.high.net.packbean;

/**
 * 每个接口返回的外层结构：{"http_code":…, "message":…, "data":…}
 * data 保存 "data" 的原始 JSON 文本（对象或数组），由调用方再解析
 */
public class HighResponse {

    private int http_code;
    private String message;
    private String data;

    public int getHttp_code() {
        return http_code;
    }

    public void setHttp_code(int http_code) {
        this.http_code = http_code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** 服务器以 200 表示成功 */
    public boolean success() {
        // Any other code counts as failure, including other 2xx values such as 201.
        return http_code == 200;
    }
}
