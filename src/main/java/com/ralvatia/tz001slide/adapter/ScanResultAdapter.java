/*
 * Lists scanned beacon records in item_data rows, showing a running number, the address, the
 * signal strength and the distance text. The list is capped: a batch that would push it past 800
 * first drops the oldest 100 rows, and removedCount keeps the running numbers continuous across
 * those drops.
 */
package com.ralvatia.tz001slide.adapter;

import android.content.Context;

import com.ralvatia.tz001slide.beacon.BeaconRecord;
import com.isentech.tz001.R;

import java.util.List;

/**
 * 扫描结果适配器
 */
public class ScanResultAdapter extends HeaderFooterAdapter<BeaconRecord> {
    private int removedCount;

    public ScanResultAdapter(Context context) {
        super(context);
    }

    /*清空*/
    public void clearItems() {
        items.clear();
        removedCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(List<BeaconRecord> list) {
        if(list==null||list.size()==0){
            return;
        }
        // Only 100 rows are dropped per batch: 790 items plus a batch of 30 becomes 690 + 30 =
        // 720.
        if(items.size()+list.size()>800){  //大于800时，清理100.
            removedCount+=100;
            for (int i=0;i<100;++i){
                items.remove(0);  //移除前100
            }
        }
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_data;
    }

    @Override
    public void bindItem(CommonViewHolder holder, int position, BeaconRecord beaconRecord) {
        if (beaconRecord == null) return;

        // After 100 rows are dropped, the row at position 0 shows 100, continuing the count from
        // before the drop.
        holder.setText(R.id.num, String.valueOf(removedCount + position));
        holder.setText(R.id.mac, beaconRecord.address);
        holder.setText(R.id.signal, String.valueOf(beaconRecord.rssi));
        holder.setText(R.id.dis, beaconRecord.distanceText);

    }
}
