package com.evrebex.liblink.hint;

import com.evrebex.liblink.message2.MessageManager;
import com.evrebex.liblink.util.PrefsUtil;
import com.evrebex.liblink.view.BadgeView;

import java.util.List;

/**
 * Keeps a badge on the unread messages: their count, or a dot while only the "exist_unread_info"
 * flag tells of unread ones.
 */
public class HintCountUpdater implements MessageManager.Listener {

    private final BadgeView badgeView;

    public HintCountUpdater(BadgeView badgeView) {
        this.badgeView = badgeView;
        MessageManager.getInstance().addListener(this);
    }

    public void refresh() {
        int count = MessageManager.getInstance().getUnreadCount();
        if (count == 0 && PrefsUtil.getBoolean("exist_unread_info", false)) {
            count = -1;
        }
        badgeView.setHintCount(count);
    }

    @Override
    public void onMessagesChanged(List<MessageManager.Message> messages, int unreadCount) {
        refresh();
    }
}
