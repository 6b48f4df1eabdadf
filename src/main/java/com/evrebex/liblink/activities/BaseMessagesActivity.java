/*
 * Shows the messages MessageManager reports in a two-line list and opens a subclass-supplied
 * detail screen for the tapped one. onCreate builds the adapter, registers this screen as a
 * MessageManager listener and then asks for a load. Each onMessagesChanged callback replaces the
 * adapter's whole contents, and onDestroy unregisters the listener. Clicks read the message back
 * from the same adapter, so a position always refers to the last list delivered.
 */
package com.evrebex.liblink.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.message2.MessageManager;

import java.util.List;

/**
 * The message list: each message's title and read state. A tap opens the app's detail page.
 */
public abstract class BaseMessagesActivity extends ActivityBase
        implements MessageManager.Listener, AdapterView.OnItemClickListener {

    /**
     * Holds the latest list from onMessagesChanged; onItemClick reads a message from it by
     * position.
     */
    private ArrayAdapter<MessageManager.Message> adapter;

    /** The page that shows one message; the list adds the message's extras. */
    protected abstract Intent createDetailIntent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_messages);
        findViewById(R.id.link_messages_back).setOnClickListener(v -> finish());
        adapter = new ArrayAdapter<MessageManager.Message>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter writes the item's toString into text1, and the second line is
                // then set to the read or unread label.
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).isRead()
                        ? R.string.link_message_read : R.string.link_message_unread);
                return view;
            }
        };
        ListView list = findViewById(R.id.link_messages_list);
        list.setEmptyView(findViewById(R.id.link_messages_empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // The listener is added before the load is requested, so changes reported in answer to
        // that load can reach the list.
        MessageManager.getInstance().addListener(this);
        MessageManager.getInstance().loadMessages(0L);
    }

    @Override
    protected void onDestroy() {
        // The manager is reached through getInstance, so without this removal it would keep a
        // reference to this screen and keep calling it after it is destroyed.
        MessageManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onMessagesChanged(List<MessageManager.Message> messages, int unreadCount) {
        // Notification is switched off so that clear and addAll do not each redraw the list; the
        // single notifyDataSetChanged shows the new contents and turns notification back on.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(messages);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageManager.Message message = adapter.getItem(position);
        Intent intent = createDetailIntent();
        // The detail screen gets the message's id, url and title under the WEB_LOAD_ keys, the
        // same keys BrowserActivity reads for its page and title.
        intent.putExtra("WEB_LOAD_ID", message.id);
        intent.putExtra("WEB_LOAD_URL", message.url);
        intent.putExtra("WEB_LOAD_TITLE", message.title);
        startActivity(intent);
    }
}
