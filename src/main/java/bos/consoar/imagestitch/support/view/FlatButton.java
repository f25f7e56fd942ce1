package bos.consoar.imagestitch.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A plain Button for the doodle tool row; its colours come from the layout or the caller.
 */
public class FlatButton extends Button {

    public FlatButton(Context context) {
        super(context);
    }

    public FlatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
