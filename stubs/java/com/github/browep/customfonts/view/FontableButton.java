// Stand-in for the custom-fonts library's FontableButton, which no registry serves: a plain
// Button without the custom font.
package com.github.browep.customfonts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FontableButton extends Button {

    public FontableButton(Context context) {
        super(context);
    }

    /**
     * The attributes go to Button unread here, so a font named in the layout has no effect; the
     * library's class reads it to set the typeface.
     */
    public FontableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
