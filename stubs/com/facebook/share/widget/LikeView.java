// Stand-in for the Facebook Like button: a plain button that keeps the page it likes.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LikeView extends Button {
    public enum AuxiliaryViewPosition { BOTTOM, INLINE, TOP }

    public enum ObjectType { UNKNOWN, OPEN_GRAPH, PAGE }

    public String objectId;
    public ObjectType objectType;
    public AuxiliaryViewPosition auxiliaryViewPosition;

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Like");
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition position) {
        auxiliaryViewPosition = position;
    }

    /**
     * Only stores both values, whereas the real LikeView also loads the like state of that object.
     */
    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }
}
