/*
 * Converts between RSSI and distance with a log-distance model using exponent 3 and offset 19.5,
 * and formats distances to one decimal place.
 */
package com.ralvatia.tz001slide.util;

public class DistanceUtil {

    // 对数距离路径损耗模型
    public static double rssiToDistance(int rssi){

        if(rssi >= -1){
            return 0;
        }
        double r0 = 1.0;
        // For rssi -70, l is 89.5, 10^(89.5/30) is about 962, and dividing by 100 gives about
        // 9.62; any rssi of -1 or higher yields 0.
        double l = 19.5 - rssi;

        double n = 3.0;

        double distance = 0;

        try {
            distance = Math.pow(10, l / (10.0 * n));

        } catch (Exception e){
            e.printStackTrace();
            return rssi ;
        }
        return distance * r0 / 100.0;

    }

    public static int distanceToRssi(double distance){

        double l = Math.log(distance/1.0*100.0) / Math.log(10);
        double n = 3.0;
        double rssi = 19.5 - l * 10 * n;

        int irssi = (int) rssi;

        return rssi - irssi > -0.5 ? irssi : irssi - 1;
    }

    //截取保留一位小数的距离字符串
    public static String formatDistance(double distance){

        String distanceStr = String.valueOf(distance);
        int pointAt = distanceStr.indexOf(".");
        // Truncates rather than rounds: 9.62 becomes "9.6".
        distanceStr = distanceStr.substring(0, pointAt + 2);

        return distanceStr;
    }
}
