/*
 * Action-bar view that inflates its own title and subtitle layout into itself and exposes setters
 * for the two texts.
 */
package com.ixrero.vkchat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrero.vkchat.R;

public class DialogActionbarWidget extends RelativeLayout{
    private TextView titleView;
    private TextView subTitleView;
    private ImageView avatar;

    /**
     * Each constructor inflates the layout and binds the views; avatar is never assigned.
     */
    public DialogActionbarWidget(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this widget and
        // findViewById below finds them.
        inflater.inflate(R.layout.dialog_ab_layout, this, true);
        titleView = (TextView)findViewById(R.id.dialog_ab_title);
        subTitleView = (TextView) findViewById(R.id.dialog_ab_subtitle);
    }

    public DialogActionbarWidget(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so both XML constructors share the inflation in the
        // three-argument one.
        this(context, attrs, 0);
    }

    public DialogActionbarWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_ab_layout, this, true);
        titleView = (TextView)findViewById(R.id.dialog_ab_title);
        subTitleView = (TextView) findViewById(R.id.dialog_ab_subtitle);
    }

    /**
     * Works only once a constructor has bound titleView, which each of them does.
     */
    public void setTitleText(String title){
        titleView.setText(title);
    }

    public void setSubTitleText(String subTitle){ subTitleView.setText(subTitle); }




}
