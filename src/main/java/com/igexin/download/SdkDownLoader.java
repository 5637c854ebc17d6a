package com.igexin.download;

public class SdkDownLoader {
    /** How many downloads may run (status 192) at once. */
    public static int maxRunningDownloads = 3;
}
