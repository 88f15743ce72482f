package se.av.buller;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button with a two-state label and background: red while on, green while off.
 */
public class OnOffButton extends AppCompatButton {

    private boolean on = false;

    private String onText;
    private String offText;

    public OnOffButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.OnOffButton);
        // The initial state is on if unset.
        boolean on = a.getBoolean(R.styleable.OnOffButton_onState, true);
        this.onText = a.getString(R.styleable.OnOffButton_onText);
        this.offText = a.getString(R.styleable.OnOffButton_offText);
        setOn(on);
        // The values have been read, so the TypedArray can be returned to the pool.
        a.recycle();
    }

    /************************************************************************
     * Toggels the state between on and off for the button. The button class
     * contains the variables <em>onText</em> and <em>offText</em>.
     *
     * @param on boolean, true for <b>on</b>, false for <b>off</b>
     ************************************************************************/
    public void setOn(boolean on) {
        this.on = on;
        this.setText(on ? onText : offText);
        setBackgroundColor();
    }


    public boolean isOn() {
        return on;
    }

    public boolean isOff() {
        return !on;
    }


    private void setBackgroundColor() {
        int resource = on ? R.drawable.red_button_small : R.drawable.green_button_small;
        this.setBackgroundResource(resource);
    }

}
