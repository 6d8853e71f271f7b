/*
 * Text view that applies a Roboto typeface chosen by an XML fontStyle attribute, defaulting to the
 * regular face.
 */
package com.ixrero.vkchat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixrero.vkchat.Fonts;
import com.ixrero.vkchat.R;

public class RobotoTextView extends TextView{

    private Typeface fontStyle = Fonts.ROBOTO_REGULAR;
    private String fontStyleString = "regular";

    public RobotoTextView(Context context) {
        super(context);
        init();
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processParams(attrs);
        init();
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processParams(attrs);
        init();
    }
    /**
     * Only sets the field; the constructors apply the face by calling init right after.
     */
    public void processParams(AttributeSet attrs){
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
        CharSequence fontStyle = arr.getString(R.styleable.RobotoTextView_fontStyle);
        if (fontStyle != null)
            processTypeFace(fontStyle.toString());
        arr.recycle();
    }

    private void init(){
        setTypeface(fontStyle);
    }

    /**
     * Does not call setTypeface, so the face already applied to this view stays as it is.
     */
    public void setFontStyle(Typeface typeface){
        fontStyle = typeface;
    }
    public Typeface getFontStyle() {
        return fontStyle;
    }

    /**
     * Matches regular, light, italic, lightitalic and medium exactly as written; any other name,
     * or a case difference, keeps the current face.
     */
    private void processTypeFace(String name){
        if("regular".equals(name))
            fontStyle = Fonts.ROBOTO_REGULAR;
        else if("light".equals(name))
            fontStyle = Fonts.ROBOTO_LIGHT;
        else if("italic".equals(name))
            fontStyle = Fonts.ROBOTO_ITALIC;
        else if("lightitalic".equals(name))
            fontStyle = Fonts.ROBOTO_LIGHTITALIC;
        else if("medium".equals(name))
            fontStyle = Fonts.ROBOTO_MEDIUM;
    }
}
