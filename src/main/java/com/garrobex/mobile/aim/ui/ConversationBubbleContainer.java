/*
 * A LinearLayout that supplies its ConversationBubble to Android's context menu handling:
 * setBubble stores the bubble in a ConversationBubbleContextMenuInfo, and getContextMenuInfo
 * returns that object when a context menu is built for this view.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.LinearLayout;

import com.garrobex.mobile.aim.ui.data.ConversationBubble;

public class ConversationBubbleContainer extends LinearLayout
{
    public ConversationBubbleContainer(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);        
    }
    
    public ConversationBubbleContainer(Context context)
    {
        super(context);
    }

    private ConversationBubbleContextMenuInfo mContextMenuInfo;
    
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo()
    {
        // Null until setBubble has been called at least once.
        return mContextMenuInfo;
    }

    public void setBubble(ConversationBubble bubble)
    {
        // Each container keeps one info object and only swaps the bubble in it on later calls.
        if (mContextMenuInfo != null)
        {
            mContextMenuInfo.bubble = bubble;
        }
        else
        {
            mContextMenuInfo = new ConversationBubbleContextMenuInfo(bubble);
        }
    }

    public static class ConversationBubbleContextMenuInfo implements ContextMenu.ContextMenuInfo
    {
        public ConversationBubbleContextMenuInfo(ConversationBubble bubble)
        {
            this.bubble = bubble;
        }
        
        public ConversationBubble bubble;
    }    
}
