package com.ralvatia.tz001slide.beacon;

import com.ralvatia.tz001slide.util.DistanceUtil;

/**
 * One parsed beacon line. The address is upper-cased, and rssi falls back to 0 when it is missing
 * or not a number.
 */
public class BeaconRecord {
    public String address;
    public int rssi;
    public double distance;
    public String distanceText;

    public BeaconRecord(String[] record) {

        String mac1 = record[0] == null ? "" : record[0].toUpperCase();
        String mac2 = record[1] == null ? "" : record[1].toUpperCase();
        String mac3 = record[2] == null ? "" : record[2].toUpperCase();
        // A 17-character third field marks the layout where the address is the second field.
        // Otherwise the first field is the address, and a line of fewer than 6 fields gets rssi "0".
        if (mac3.length() != 17) {
            //third field is not a MAC address
            parseFields(mac1, mac2, record.length < 6 ? "0" : record[5]);

        } else {
            //rssi in end
            String rssi = "";

            // Lines of length 5 carry rssi at index 3, and longer than 6 at index 6. A 6-field
            // line leaves it empty, which parses to 0.
            if (record.length == 5) {
                rssi = record[3];
            } else if (record.length > 6) {
                rssi = record[6];
            }
            parseFields(mac2, mac3, rssi);
        }

        // An rssi of 0 gives distance 0 and text "0.0".
        distance = DistanceUtil.rssiToDistance(rssi);
        distanceText = DistanceUtil.formatDistance(distance);

    }


    private void parseFields(String field1, String field2, String rssiStr) {
        address = field1;
        rssi = 0;

        try {
            rssi = Integer.valueOf(rssiStr);
        } catch (Exception e) {
            e.printStackTrace();
            rssi = 0;
        }

    }
}
