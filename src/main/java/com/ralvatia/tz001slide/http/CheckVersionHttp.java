/*
 * Asks a fixed update URL for version information through h.a, passing an s built from this object
 * and given app info by applyCommonParams, and hands results to a ResultListener as ResponseData.
 * The String override parses the body into positional slots, the (int, String) override sends the
 * code and the message, and the no-argument override calls onResponse with null data.
 */
package com.ralvatia.tz001slide.http;

import c.a.a.h;
import c.a.a.s;
import c.a.a.u;

import com.ralvatia.tz001slide.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/* 检查更新 */
public class CheckVersionHttp extends HttpBase {
    private final int checkVersionCode=ResultCode.CODE_CHECK_VERSION;  //回调code

    public void checkVersion(final ResultListener listener) {
        String url = "https://update.example/server/update/app/proxyUpdate.do";

        h.a(url,applyCommonParams(new s(this), true),new u(){
            @Override
            protected void a(String content) {
                super.a(content);
                LogUtil.warn("CheckVersionHttp",content);
                if(listener==null){
                    return;
                } 
                // Slots are fixed by position: 0 holds status, 1 the old-version flag, and 2 the
                // update URL only when present, so get(2) may return null.
                final ResponseData data=new ResponseData(checkVersionCode);
                try {
                    JSONObject jo=new JSONObject(content);
                    data.insert(0,jo.getInt("status"));  //status
                    // Stays true when oldIsOK is absent or numeric 0 and becomes false for any
                    // other number. A non-numeric value is read as a boolean, and if that also
                    // fails, the outer catch marks the whole parse unsuccessful.
                    boolean isOldOk=true;
                    if(jo.has("oldIsOK")){
                        try{
                            int old=jo.getInt("oldIsOK"); //oldIsOK 也可能是布尔值
                            if(old!=0){
                                isOldOk=false;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            isOldOk=jo.getBoolean("oldIsOK");

                        }

                    }

                    data.insert(1,isOldOk);

                    if(jo.has("update_url")){  //下载url
                        data.insert(2,jo.getString("update_url"));
						
                    }
                    data.setSuccess(true);
                    listener.onError(checkVersionCode,data);

                }catch (JSONException e){
                    data.setSuccess(false);
                    e.printStackTrace();
                    listener.onError(checkVersionCode,data);
                }

            }

            @Override
            public void a(int code, String msg) {
                super.a(code, msg);
                LogUtil.warn("CheckVersionHttp", "CheckVersionHttp-onFailure: "+msg);

                final ResponseData data=new ResponseData(checkVersionCode);
                if(listener==null){
                    return;
                }
                data.setSuccess(false);
                data.add(code);
                data.add(msg);

                listener.onError(checkVersionCode,data);

            }

            @Override
            public void a() {
                super.a();
                LogUtil.warn("CheckVersionHttp","CheckVersionHttp-onFinish ");
                if(listener==null){
                    return;
                }
                listener.onResponse(checkVersionCode,null);
            }
        });


    }
}
