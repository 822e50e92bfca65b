package com.sonyericsson.advancedwidget.weather.wide;

import android.content.Context;

import com.sonyericsson.advancedwidget.weather.utils.Elements;
import com.sonyericsson.uicomponents.Button;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Rectangle;

/**
 * Highlights the {@link Rectangle} of the button when it is pressed and notifies the subclasses of
 * that event.
 */
public abstract class HighlightButton extends Rectangle {

    private final Button mButton;

    private final Component mRepresentation;

    /**
     * Creates a new rectangle that can be clicked.
     *
     * @param context The context.
     */
    public HighlightButton(Context context) {
        this(null, context, null);
    }

    /**
     * Creates a new component with transparent background color and the specified context.
     *
     * @param id The component id, if any.
     * @param context The context.
     */
    public HighlightButton(String id, Context context) {
        this(id, context, null);
    }

    /**
     * Creates a new component. If a representation is given, it gets a highlight color filter
     * while the button is pressed instead of the rectangle changing color.
     *
     * @param id The component id, if any.
     * @param context The context.
     * @param representation The component to highlight on press, or {@code null}.
     */
    public HighlightButton(String id, Context context, Component representation) {
        super(id);
        mRepresentation = representation;
        // Starts fully transparent, so the rectangle is invisible until pressed.
        setColor(0);
        mButton = createButton(context);
        addChild(mButton);
    }

    /**
     * Used internally to handle press on the button.
     *
     * @param x The x coordinate of the event.
     * @param y The y coordinate of the event.
     */
    public void onPress(float x, float y) {
        // Only sets the color of the Rectangle to change color on push.
        if (mRepresentation != null) {
            // When there is a representation, the highlight is applied to it as a color filter and
            // the rectangle itself stays transparent.
            mRepresentation.getPaint().setColorFilter(Elements.getHighlightFilter());
        } else {
            // A translucent white overlay of about 31 percent alpha.
            setColor(0x4FFFFFFF);
        }
        invalidate();
    }

    /**
     * Used internally to handle release on the button.
     *
     * @param x The x coordinate of the event.
     * @param y The y coordinate of the event.
     */
    public void onRelease(float x, float y) {
        // Only sets the color of the Rectangle to change color on release.
        if (mRepresentation != null) {
            // Removing the filter restores the representation's normal look.
            mRepresentation.getPaint().setColorFilter(null);
        } else {
            setColor(0);
        }
        invalidate();
    }

    /**
     * Get the Button of this Rectangle
     *
     * @return The Button
     */
    public Button getButton() {
        return mButton;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // The super constructor may call setSize before mButton has been assigned, so a null check
        // is needed here.
        if (mButton != null) {
            mButton.setSize(width, height);
        }
    }

    /**
     * Creates a button that overrides {@code onPress}, {@code onRelease} and {@code onClick}.
     *
     * @param context The current context.
     * @return The created button.
     */
    protected Button createButton(Context context) {
        // The button is created at the current size, which may still be zero; setSize keeps it in
        // step afterwards.
        return new Button(context, getWidth(), getHeight()) {
            @Override
            public void onPress(float x, float y) {
                HighlightButton.this.onPress(x, y);
            }

            @Override
            public void onRelease(float x, float y) {
                HighlightButton.this.onRelease(x, y);
            }

            @Override
            public void onClick(float x, float y) {
                HighlightButton.this.onClick(x, y);
            }
        };
    }

    /**
     * Handles click event from the {@link Button} of this component.
     *
     * @param x The x position in the component where the click occurred.
     * @param y The y position in the component where the click occurred.
     */
    public abstract void onClick(float x, float y);
}
