/*
 * Builds a fixed "app stopped" block view by inflating the activity_block layout into this
 * LinearLayout. It hides the layout's content area, close area and close button, leaving only the
 * block image and its message image.
 */
package com.zenrarex.xkguard.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrarex.xkguard.R;

public class Layout_PopupBlock extends LinearLayout
{
    LinearLayout messageLayout = null;
    LinearLayout contentLayout = null;
    LinearLayout closeArea = null;
    ImageView blockImage = null;
    Button closeButton = null;
    ImageView blockMessageImage = null;

    public Layout_PopupBlock(Context _context)
    {
        super(_context);

        LayoutInflater layoutInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.activity_block, this, false);
        addView(view);

        contentLayout = (LinearLayout)findViewById(R.id.ll_blockContent);
        contentLayout.setVisibility(GONE);

        // A zero height with weight 7 makes the message area take its weighted share of the
        // parent's leftover height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        params.weight = 7.0f;
        messageLayout = (LinearLayout)findViewById(R.id.ll_Block_Msg);
        messageLayout.setLayoutParams(params);

        closeArea = (LinearLayout)findViewById(R.id.ll_closeArea);
        closeArea.setVisibility(GONE);

        blockImage = (ImageView)findViewById(R.id.imgBlock);
        blockImage.setImageResource(R.drawable.img_blockpage_stopapp);

        blockMessageImage = (ImageView)findViewById(R.id.imgBlockMsg);
        blockMessageImage.setImageResource(R.drawable.text_blockpage_stopapp);

        closeButton = (Button)findViewById(R.id.btnClose);
        closeButton.setVisibility(GONE);
    }
}
