/*
 * Runs the system ping command on a new background thread. It reports through PingResultListener
 * whether output was produced, together with the exit status and the first output or error line.
 * ping returns the command string at once, before any result arrives, and the listener is called
 * on the background thread.
 */
package com.ralvatia.tz001slide.http;

import android.text.TextUtils;

import com.ralvatia.tz001slide.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PingUtil {
    
    private boolean logEnabled=true;

    /**
     * 测试网络连通性
     */
    public String ping(final String host, final int pkgNum, final PingResultListener listener){

        // For host example.org and pkgNum 3 the command is "ping -c3  -i 1  -s 1 example.org":
        // three packets one second apart, each with a 1-byte payload.
        final String command="ping -c"+pkgNum+"  -i 1  -s 1 "+host;
        new Thread() {
            @Override
            public void run() {
                Process process = null;
                int status=-1;

                BufferedReader opReader=null;
                BufferedReader errorReader=null;

                try{
                    LogUtil.warn("NetWorkUtil","ping : "+command);
                    process = Runtime.getRuntime().exec(command);
                    // The exit status is read before any output, and success is then judged by
                    // whether the first stdout line is non-empty, not by the status.
                    status=process.waitFor();  //等待指令执行结束

                    opReader=new BufferedReader(new InputStreamReader(process.getInputStream()));
                    errorReader=new BufferedReader(new InputStreamReader(process.getErrorStream()));

                    String opLine=opReader.readLine();
                    String errorLine=errorReader.readLine();

                    boolean isOk=!TextUtils.isEmpty(opLine);

                    notifyResult(listener, isOk,status,isOk?opLine:errorLine);

                } catch (InterruptedException e) {
                    // Exceptions are reported with reserved statuses, MAX_VALUE - 1 for an
                    // interruption and MAX_VALUE - 2 for I/O errors, so they can be told apart
                    // from real exit codes.
                    notifyResult(listener, false,Integer.MAX_VALUE - 1,"InterruptedException:"+e.getMessage());

                    e.printStackTrace();
                } catch (IOException e) {
                    notifyResult(listener, false,Integer.MAX_VALUE - 2,"IOException:"+e.getMessage());

                    e.printStackTrace();
                } finally {

                    try {
                        if(opReader!=null)
                            opReader.close();
                        if(errorReader!=null)
                            errorReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The process is destroyed whenever it was started, even after it has exited,
                    // releasing its resources.
                    if (process != null) {
                        process.destroy();
                    }

                }

            }
        }.start();
        return command;
    }

    private void notifyResult(PingResultListener listener, boolean connectSuccess,int status,String line){
        if(logEnabled){
            LogUtil.warn("NetWorkUtil","status="+status+" ; "+line);
        }

        if(listener==null)	return;

        listener.onResult(connectSuccess, status, line);
    }


    public interface PingResultListener{
        /**
         * @param connectSuccess 是否连接成功
         * @param status  0 means success;
         * @param pingInformation 如果success=true，则是ping的信息；如果success=false，则是错误信息
         */
        void onResult(boolean connectSuccess, int status, String pingInformation);
    }


}
