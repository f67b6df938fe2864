package com.fenbelio.adwell;

import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An action bar activity that serves a list as ListActivity does: its layout holds a ListView
 * with the id android.R.id.list, and a tap on an item reaches onListItemClick.
 */
public abstract class ActionBarListActivity extends ActionBarActivity {

    public ListView getListView() {
        ListView list = (ListView) findViewById(android.R.id.list);
        if (list != null && list.getOnItemClickListener() == null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
        }
        return list;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
