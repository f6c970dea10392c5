/*
 * Grid menu whose items are added in code through addButton, each under the id it is given, so
 * getItemById and setVisibility can find it later. A click hides the whole menu first and then
 * reports the id to the single listener, if one is set.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

/** The game screen's menu: a grid of buttons, each an icon over its text. A click closes the menu. */
public class MenuView extends GridLayout {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int id);
    }

    public static class Item extends TextView {
        public Item(Context context) {
            super(context);
        }

        public void setImageRes(int res) {
            // The icon goes in the top drawable slot, above the text.
            setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
        }
    }

    private OnMenuItemClickListener listener;

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public void addButton(final int id, int textRes, int iconRes) {
        Item item = new Item(getContext());
        item.setId(id);
        item.setText(textRes);
        item.setImageRes(iconRes);
        item.setGravity(Gravity.CENTER);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                if (listener != null) {
                    listener.onMenuItemClick(id);
                }
            }
        });
        // A column weight of 1 with width 0 makes every column take an equal share of the grid's
        // width.
        LayoutParams params = new LayoutParams(spec(UNDEFINED), spec(UNDEFINED, 1.0f));
        params.width = 0;
        addView(item, params);
    }

    public void setVisibility(int id, boolean visible) {
        // The id must be one given to addButton; otherwise findViewById returns null.
        getItemById(id).setVisibility(visible ? VISIBLE : GONE);
    }

    public Item getItemById(int id) {
        return findViewById(id);
    }
}
