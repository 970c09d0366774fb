package com.fentenex.core.utility;

import android.content.Context;
import android.util.AttributeSet;

import com.linkedin.android.spyglass.ui.MentionsEditText;

/**
 * The chat composer's text box: an edit text that turns "@" and "#" tokens into queries and
 * picked suggestions into mention spans, through the tokenizer and receivers set on it.
 */
public class FentenexEditText extends MentionsEditText {

    public FentenexEditText(Context context) {
        super(context);
    }

    public FentenexEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FentenexEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
