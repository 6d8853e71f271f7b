/*
 * Sets the typeface in every constructor. The code-only one uses regular. The XML ones read the
 * fontStyle attribute of the RobotoTextView styleable and map it to a face from Fonts.
 */
package com.ixrero.vkchat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ixrero.vkchat.Fonts;
import com.ixrero.vkchat.R;

/**
 * EditText in a Roboto face, picked by the same XML attribute as RobotoTextView; the default is
 * regular.
 */
public class RobotoEditText extends EditText {

    public RobotoEditText(Context context) {
        super(context);
        setTypeface(Fonts.ROBOTO_REGULAR);
    }

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        processParams(attrs);
    }

    public RobotoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processParams(attrs);
    }

    private void processParams(AttributeSet attrs) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
        String name = arr.getString(R.styleable.RobotoTextView_fontStyle);
        // The TypedArray is recycled as soon as the one string is read, as arrays from
        // obtainStyledAttributes must be.
        arr.recycle();
        // The match is exact and case-sensitive, so "Light" or a missing attribute falls through
        // to regular.
        if ("light".equals(name))
            setTypeface(Fonts.ROBOTO_LIGHT);
        else if ("italic".equals(name))
            setTypeface(Fonts.ROBOTO_ITALIC);
        else if ("lightitalic".equals(name))
            setTypeface(Fonts.ROBOTO_LIGHTITALIC);
        else if ("medium".equals(name))
            setTypeface(Fonts.ROBOTO_MEDIUM);
        else
            setTypeface(Fonts.ROBOTO_REGULAR);
    }
}
