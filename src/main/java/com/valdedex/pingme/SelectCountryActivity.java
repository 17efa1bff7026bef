/*
 * Shows a list of countries built from three string resources (names, country codes, phone codes)
 * and hands the tapped one back to the caller as an activity result. onCreate binds the adapter to
 * the list. The click listener reads the three values for the tapped position, packs them with the
 * position into an Intent, sets RESULT_OK and finishes.
 */
package com.valdedex.pingme;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdedex.pingme.adapters.SelectCountryAdapter;

public class SelectCountryActivity extends CommonActivity {
    /**
     * Kept as a field so the click listener can look up the tapped row; the three arrays go to the
     * adapter in the order names, country codes, phone codes.
     */
    private SelectCountryAdapter countriesAdapter;

    /**
     * Left empty: this screen reacts to no handler messages.
     */
    @Override
    protected void handleMessageActivity(Message msg) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_country);
        setTitleText(R.string.select_country);

        countriesAdapter = new SelectCountryAdapter(this, getResources().getStringArray(R.array.countries_array), getResources().getStringArray(R.array.country_codes), getResources().getStringArray(R.array.phone_codes));

        ListView countriesList = (ListView) findViewById(R.id.list_countries);
        countriesList.setAdapter(countriesAdapter);
        countriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("country_name", countriesAdapter.getCountryNameAtPosition(position));
                intent.putExtra("country_code", countriesAdapter.getCountryCodeAtPosition(position));
                intent.putExtra("call_code", countriesAdapter.getCallCodeAtPosition(position));
                intent.putExtra("position", position);
                // The result is set before finish() so the caller gets the extras when this screen
                // closes.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
