/*
 * Builds the browser's main menu from a string array, a parallel icon table and per-entry enabled
 * flags, and forwards every tap to the Handler as a message with what 522 whose obj is the tapped
 * view's tag. Row 0 is a compound row that puts the prev and next buttons (tags -2 and -1) above
 * the first menu entry. From there on, list position p uses icon and flag index p + 2, so the flag
 * array must hold at least getCount() + 2 values. Every row is inflated anew, and the recycled
 * convertView is never reused.
 */
package com.zenrarex.xkbrowser.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrarex.xkguard.R;

public class Layout_Main_Menu extends ArrayAdapter<String> implements View.OnClickListener  {

    /**
     * Indexed like enabledFlags: entries 0 and 1 belong to prev and next, and entry p of the
     * string array uses index p + 2.
     */
    int[] iconResIds = {
            R.xml.sb_icon_prev_menu,
            R.xml.sb_icon_next_menu,
            R.drawable.sb_icon_mainmenu03_newtab,
            R.drawable.sb_icon_mainmenu04_bookmark,
            R.drawable.sb_icon_mainmenu05_openpage,
            R.xml.sb_icon_share_menu,
            R.xml.sb_icon_addhome_menu,
            R.xml.sb_icon_desktop_menu,
            R.drawable.sb_icon_mainmenu09_setup
    };

    Context context = null;
    /**
     * Indexed like iconResIds. A false value disables the matching views, except on the row at
     * position 5, where only the icon follows it.
     */
    boolean[] enabledFlags = null;
    Handler handler = null;

    public Layout_Main_Menu(Context context, String[] mainListItem, boolean[] flags, Handler handler) {
        super(context, 0, mainListItem);
        this.context = context;
        this.enabledFlags = flags;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public String getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        PointerView pv = null;
        if (position == 0) {
            // Row 0 uses the dual layout, which holds the left, right and bottom sections that the
            // other rows lack.
            view = LayoutInflater.from(context).inflate(R.layout.sb_listitem_menu_dual, null);
            pv = new PointerView(view);
        } else {
            // A position at or beyond the item count gets no row.
            if (getCount() <= position) {
                return null;
            }
            view = LayoutInflater.from(context).inflate(R.layout.sb_listitem_menu, null);
            pv = new PointerView(view);
        }

        if (position == 0) {
            // first row holds prev/next buttons above the first menu item
            pv.GetLeftIcon().setImageResource(iconResIds[position]);
            pv.GetLeftTitle().setText(context.getString(R.string.SB_Menu_Prev));
            pv.GetRightIcon().setImageResource(iconResIds[position + 1]);
            pv.GetRightTitle().setText(context.getString(R.string.SB_Menu_Next));
            pv.GetIcon().setImageResource(iconResIds[position + 2]);
            pv.GetTitle().setText(getItem(position));

            // Row 0 reads three flags: enabledFlags[0] for prev, [1] for next and [2] for the
            // first menu entry below them.
            boolean leftF = enabledFlags[position];
            View leftV = pv.GetLeftView();
            // Negative tags let the click handler tell prev (-2) and next (-1) apart from menu
            // positions, which are 0 or more.
            leftV.setTag(-2);
            leftV.setOnClickListener(this);
            leftV.setEnabled(leftF);
            pv.GetLeftTitle().setEnabled(leftF);
            pv.GetLeftIcon().setEnabled(leftF);

            boolean rightF = enabledFlags[position + 1];
            View rightV = pv.GetRightView();
            rightV.setTag(-1);
            rightV.setOnClickListener(this);
            rightV.setEnabled(rightF);
            pv.GetRightTitle().setEnabled(rightF);
            pv.GetRightIcon().setEnabled(rightF);

            boolean centerF = enabledFlags[position + 2];
            View centerV = pv.GetBotView();
            // The first entry's section carries tag 0, the same value its position would give on
            // an ordinary row.
            centerV.setTag(position);
            centerV.setOnClickListener(this);
            centerV.setEnabled(centerF);
            pv.GetTitle().setEnabled(centerF);
            pv.GetIcon().setEnabled(centerF);
        } else {
            // For example, position 3 shows iconResIds[5] and reads enabledFlags[5].
            pv.GetIcon().setImageResource(iconResIds[position + 2]);
            pv.GetTitle().setText(getItem(position));

            view.setTag(position);
            view.setOnClickListener(this);
            boolean flag = enabledFlags[position + 2];
            // Position 5 maps to index 7, the desktop icon. The row itself is never disabled, so
            // its click still posts.
            if (position == 5) {
                // desktop mode item stays clickable; its title switches to mobile mode
                pv.GetIcon().setEnabled(flag);

                // When the flag is true, the label from the string array stays in place.
                if (!flag) {
                    pv.GetTitle().setText( context.getString(R.string.SB_Menu_MobileMode) );
                }

            } else {
                // A disabled row view does not fire the click listener set above, so an off entry
                // posts nothing.
                view.setEnabled(flag);
                pv.GetTitle().setEnabled(flag);
                pv.GetIcon().setEnabled(flag);
            }
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // obj carries the tag exactly as getView set it: -2, -1 or a list position, boxed as an
        // Integer.
        Message m = handler.obtainMessage();
        m.obj = view.getTag();
        m.what = 522;
        handler.sendMessage(m);
    }

    /**
     * Caches lookups of a row's child views. Each getter calls findViewById until it gets a view,
     * then returns the stored one. On the single-entry layout, only the icon and title getters are
     * used.
     */
    private class PointerView {
        private View rootView = null;

        private LinearLayout leftView = null;
        private LinearLayout rightView = null;
        private LinearLayout botView = null;

        private ImageView icon = null;
        private TextView title = null;

        private ImageView rightIcon = null;
        private TextView rightTitle = null;
        private ImageView leftIcon = null;
        private TextView leftTitle = null;

        public PointerView(View view) { rootView = view; }
        public ImageView GetIcon() {
            if (icon == null) {
                icon =
                        (ImageView) rootView.findViewById(R.id.iv_icon);
            }
            return icon;
        }
        public TextView GetTitle() {
            if (title == null) {
                title =
                        (TextView) rootView.findViewById(R.id.tv_title);
            }
            return title;
        }
        public TextView GetRightTitle() {
            if (rightTitle == null) {
                rightTitle =
                        (TextView) rootView.findViewById(R.id.tv_right_title);
            }
            return rightTitle;
        }
        public ImageView GetRightIcon() {
            if (rightIcon == null) {
                rightIcon =
                        (ImageView) rootView.findViewById(R.id.iv_right_icon);
            }
            return rightIcon;
        }
        public TextView GetLeftTitle() {
            if (leftTitle == null) {
                leftTitle =
                        (TextView) rootView.findViewById(R.id.tv_left_title);
            }
            return leftTitle;
        }
        public ImageView GetLeftIcon() {
            if (leftIcon == null) {
                leftIcon =
                        (ImageView) rootView.findViewById(R.id.iv_left_icon);
            }
            return leftIcon;
        }

        public View GetLeftView() {
            if (leftView == null) {
                leftView =
                        (LinearLayout) rootView.findViewById(R.id.ll_leftView);
            }
            return leftView;
        }
        public View GetRightView() {
            if (rightView == null) {
                rightView =
                        (LinearLayout) rootView.findViewById(R.id.ll_rightView);
            }
            return rightView;
        }
        public View GetBotView() {
            if (botView == null) {
                botView =
                        (LinearLayout) rootView.findViewById(R.id.ll_botView);
            }
            return botView;
        }
    }
}
