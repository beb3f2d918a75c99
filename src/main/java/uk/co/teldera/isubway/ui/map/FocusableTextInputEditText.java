/*
 * A text input field that gives up focus when the back key is released before the input method
 * handles it. It also installs an editor action listener as soon as it is constructed.
 */
package uk.co.teldera.isubway.ui.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

import listeners.EditorActionListener;

public class FocusableTextInputEditText extends TextInputEditText
{
    public static final int DEFAULT_VALUE = 0;

    public FocusableTextInputEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setOnEditorActionListener(new EditorActionListener
                (FocusableTextInputEditText.this, 1));
    }

    @Override
    public final boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Only the key-up of BACK clears focus, so one press clears it once. The event is still
        // passed to super, so this method does not consume it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
        {
            FocusableTextInputEditText.this.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
