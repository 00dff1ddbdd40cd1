/*
 * Builds the launcher list of audio screens. Each entry of SCREENS serves both as the prefix of a
 * string resource holding its title and as the simple name of the activity class opened when its
 * row is tapped. The list is a plain ListView with the platform's one-line row layout, and this
 * activity is its click listener.
 */
package com.mivorio.dev706481.app746394;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the audio screens by their titles and opens the one tapped. */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    static final String[] SCREENS = { "Audio264163", "Audio264179", "Audio264186", "Audio264190",
            "Audio264193", "Audio264210", "Audio264237", "Audio264250", "Audio264260", "Audio264266" };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++)
            titles[i] = getString(getResources().getIdentifier(SCREENS[i] + "_activity_title", "string", getPackageName()));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Titles keep SCREENS's order, so the row position indexes it directly; e.g. row 0 opens
        // <package>.Audio264163.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
