package me.banter.android.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A BanterActivity with the list calls of a ListActivity: the content view must hold a ListView
 * with the id android.R.id.list, whose item clicks go to onListItemClick.
 */
public abstract class BanterListActivity extends BanterActivity {
    private ListView mListView;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick(mListView, v, position, id);
            }
        });
    }

    public ListView getListView() {
        return mListView;
    }

    public void setListAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    protected abstract void onListItemClick(ListView l, View v, int position, long id);
}
