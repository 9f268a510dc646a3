/*
 * Builds its screen in code. The names are copied out of the serialized Item list into a string
 * list, which an ArrayAdapter shows in a ListView set as the whole content view, using the
 * child_category_name row layout and its tv_category_name text view.
 */
package com.rallerel.apktime;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rallerel.apktime.model.Item;

import java.util.ArrayList;

/**
 * The items screen: the names of the items handed over in the "items" extra, one row each.
 */
public class CategoryItemsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Item> items = (ArrayList<Item>) getIntent().getSerializableExtra("items");
        // A missing extra leaves the name list empty, giving an empty screen rather than a
        // failure.
        if (items != null) {
            for (Item item : items) {
                names.add(item.getName());
            }
        }
        ListView lvItems = new ListView(this);
        lvItems.setAdapter(new ArrayAdapter<>(this, R.layout.child_category_name, R.id.tv_category_name, names));
        setContentView(lvItems);
    }
}
