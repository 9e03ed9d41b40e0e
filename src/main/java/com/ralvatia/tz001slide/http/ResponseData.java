/*
 * Holds a success flag and a positional list of result values, created on the first add or insert.
 * get returns null for missing positions instead of throwing.
 */
package com.ralvatia.tz001slide.http;

import java.util.ArrayList;
import java.util.List;

public class ResponseData{
    protected boolean success=false;

    protected List<Object> items;
    public ResponseData(int code) {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void add(Object object){
        if(items==null){
            items=new ArrayList<>();
        }
        items.add(object);
    }

    /**
     * Shifts later values right and, like List.add(int, Object), rejects positions beyond the
     * current size.
     */
    public void insert(int position,Object object){
        if(items==null){
            items=new ArrayList<>();
        }
        items.add(position,object);
    }

    public Object get(int position){
        if(items!=null&&position<items.size()){
            return items.get(position);
        }
        return null;
    }
}
