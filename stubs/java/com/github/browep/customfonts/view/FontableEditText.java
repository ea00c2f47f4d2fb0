// Stand-in for the custom-fonts library's FontableEditText, which no registry serves: a plain
// EditText without the custom font.
package com.github.browep.customfonts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FontableEditText extends EditText {

    public FontableEditText(Context context) {
        super(context);
    }

    /**
     * The attributes go to EditText unread here, so a font named in the layout has no effect; the
     * library's class reads it to set the typeface.
     */
    public FontableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
