/*
 * A plain SimpleAdapter: each row map's values under the from keys fill the views with the to ids
 * in the row layout.
 */
package com.rentadex.sdk.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

// The rows of the saved-accounts drop-down.
public class HXLoginUserAdapter extends SimpleAdapter {
    public HXLoginUserAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to, boolean flag) {
        super(context, data, resource, from, to);
    }
}
