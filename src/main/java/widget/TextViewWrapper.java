package widget;

import android.widget.TextView;

/** Holds the TextView a helper works on. */
public class TextViewWrapper {
    public final TextView textView;

    public TextViewWrapper(TextView textView) {
        this.textView = textView;
    }
}
