/*
 * Lists countryNames one row each and, on the first tap, sets RESULT_OK and finishes; backing out
 * sets no result, so the caller gets the platform's default cancel result.
 */
package com.jalvedex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Picks a country for a page: the result has the index into dialingCodes and countryNames as
 * "CountryIndex", and gives back the "action" it was started with.
 */
public class CountryCodeActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Parallel to countryNames: entry i of each names the same country, e.g. index 9 pairs "86"
     * with "China", so both arrays must keep the same length and order.
     */
    public static String[] dialingCodes = { "1", "44", "49", "33", "39", "34", "7", "81", "82", "86", "852", "886", "91", "61", "55", "52" };
    public static String[] countryNames = { "United States", "United Kingdom", "Germany", "France", "Italy", "Spain", "Russia",
            "Japan", "Korea", "China", "Hong Kong", "Taiwan", "India", "Australia", "Brazil", "Mexico" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, countryNames));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // The row position is the array index because the adapter shows countryNames in order with
        // no header rows.
        data.putExtra("CountryIndex", position);
        data.putExtra("action", getIntent().getStringExtra("action"));
        setResult(RESULT_OK, data);
        finish();
    }
}
