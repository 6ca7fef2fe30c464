// Stand-in for the Google+ +1 button: a plain button that keeps its URL and shows a word.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {
    public String a;
    public int b_3;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    public void a(Context context) {
        setEnabled(a != null);
    }
}
