/*
 * List screen whose adapter and item-click listener may be set before or after its view exists.
 * Each setter stores the value and, once onCreateView has inflated the ListView, also applies it
 * at once. onCreateView applies whatever is stored, so either order ends with the list wired.
 */
package com.evrebex.liblink.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evrebex.liblink.R;

public class SettingsListFragment extends Fragment {

    private ListView listView;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root ListView itself becomes the fragment's
        // view.
        listView = (ListView) inflater.inflate(R.layout.settings_list_layout, null);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        return listView;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
        // listView is null until onCreateView runs; until then the value is only stored and gets
        // applied on creation.
        if (listView != null) {
            listView.setOnItemClickListener(itemClickListener);
        }
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }
}
