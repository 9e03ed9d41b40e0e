/*
 * Hands out request codes from a counter in declaration order, so CODE_CHECK_VERSION is 0 and
 * CODE_LOCATION_UPLOAD is 1.
 */
package com.ralvatia.tz001slide.http;

/**
 *  http的返回code定义
 */
public class ResultCode {

    private static int nextCode=0;


    /* 请求的code */
    public static int CODE_CHECK_VERSION = nextCode++;  //检查更新
    public static int CODE_LOCATION_UPLOAD = nextCode++;  //上传位置
}
