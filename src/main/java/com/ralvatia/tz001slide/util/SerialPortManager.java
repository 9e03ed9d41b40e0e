/*
 * Opens every serial device found by SerialPortFinder at 115200 baud, but only when an su binary
 * exists, and starts a read loop per port on TaskExecutor. Each loop reads up to 64 bytes at a
 * time, logs them as text and hands them to the listener field while holding its lock. The
 * serialPort field is overwritten for each device, so after openAllPorts it refers to the last
 * port that opened.
 */
package com.ralvatia.tz001slide.util;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import com.ralvatia.tz001slide.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public enum  SerialPortManager {

    INSTANCE;

    private String tag = SerialPortManager.class.getSimpleName();
    private SerialPort serialPort;
    private SerialPortFinder portFinder ;
    private DataListener listener;
    public void openAllPorts() {

        // Without su at either path, no port is opened at all.
        if(!isRooted()){
            return;
        }
        LogUtil.info(tag, "initSerialPort");
        portFinder = new SerialPortFinder();

        for(String path : portFinder.getAllDevicesPath()){

            serialPort = null;
            try {
                // A device that fails to open is logged and skipped, and the remaining paths are
                // still tried.
                serialPort = new SerialPort(new File(path), 115200, 0);
            }catch (Exception e){
                e.printStackTrace();
            }

            if(serialPort == null ){
                continue;
            }

            if(openPort(serialPort)){
                LogUtil.info(tag, "打开---》" + serialPort.getPath()+  "成功");
            }
        }

    }

    public boolean isRooted(){
        boolean rooted = true;
        try {
            if((!new File("/system/bin/su").exists())&& (!new File("/system/xbin/su").exists())){
                LogUtil.info(tag, "未root");
                rooted = false;
            }else{
                LogUtil.info(tag, "已root");
            }
        }catch (Exception e){
            rooted = false;
        }

        return rooted;
    }


    /**
     * True means the read task was submitted, not that data will arrive. The thread is named after
     * sp.getPath().
     */
    public boolean openPort(SerialPort sp){

        try{
            LogUtil.info(tag, "打开---》" + sp.getPath());
            Thread readThread = new ReadThread(sp);
            readThread.setName(sp.getPath());
            TaskExecutor.INS.execute(readThread);
            return true;

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }

    //--------------------IO Data--------------------- -----
    private class ReadThread extends Thread {

        private SerialPort port;
        private InputStream input;

        public ReadThread(SerialPort port){
            this.port = port;
            input = port.getInputStream();
        }
        @Override
        public void run() {
            super.run();
            while(!isInterrupted()) {
                try {

                    // A fresh 64-byte buffer for each read means the listener may keep the array
                    // it was given; size tells how many leading bytes are valid.
                    byte[] buffer = new byte[64];

                    if (input == null){
                        return;
                    }
                    LogUtil.info(tag, port.getPath() +"读取中 。。。。");

                    // The read blocks until data arrives; an IOException ends the loop, and the
                    // port is not reopened.
                    int size = input.read(buffer);
                    if (size > 0) {
                        LogUtil.info(tag, port.getPath() + new String(buffer, 0, size));
                        if (listener != null) {
                            // Locking on the listener keeps loops for different ports from running
                            // onData at the same time.
                            synchronized (listener) {
                                listener.onData(buffer, size);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    public static  interface DataListener{
        void onData(byte [] data, int size);
    }
}
