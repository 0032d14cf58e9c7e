/*
 * Draws outlined text by painting each frame twice: first a thick, stroked, bold pass in the outer
 * color, then a thin pass in the inner color on top. Only the three-argument constructor sets the
 * colors; the others leave both at 0, which is fully transparent.
 */
package com.ellevel.localnotification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.lang.reflect.Field;

public class NotificationTextView extends AppCompatTextView {
    int mInnerColor;
    int mOuterColor;
    /**
     * The TextView's own paint, so changes made here affect what super.onDraw draws.
     */
    private TextPaint m_TextPaint = getPaint();

    public NotificationTextView(Context context, int outerColor, int innerColor) {
        super(context);
        mInnerColor = innerColor;
        mOuterColor = outerColor;
    }

    public NotificationTextView(Context context) {
        super(context);
    }

    public NotificationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //draw outer text with thickness, inner area is colored
        setTextColorUseReflection(mOuterColor);
        // Stroke width 3 with FILL_AND_STROKE widens each glyph by 1.5 pixels per side in the
        // outer color.
        m_TextPaint.setStrokeWidth(3);
        m_TextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        m_TextPaint.setFakeBoldText(true);
        super.onDraw(canvas);

        //draw the inner text on top of the outline
        setTextColorUseReflection(mInnerColor);
        m_TextPaint.setStrokeWidth(0);
        m_TextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        m_TextPaint.setFakeBoldText(false);


        // The shadow is cleared so the inner pass draws no shadow over the outline, and is then
        // restored for the next frame's outline.
        m_TextPaint.setShadowLayer(0, 0, 0, 0);
        super.onDraw(canvas);
        m_TextPaint.setShadowLayer(getShadowRadius(), getShadowDx(), getShadowDy(), getShadowColor());

    }

    /**
     * Writes the color into TextView's private current-color field, which TextView's own drawing
     * applies to the paint, and sets the paint color as well. Reflection failures are only
     * printed.
     */
    private void setTextColorUseReflection(int color) {
        Field textColor;
        try {
            textColor = TextView.class.getDeclaredField("mCurTextColor");
            textColor.setAccessible(true);
            textColor.set(this, color);
            textColor.setAccessible(false);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        m_TextPaint.setColor(color);

    }
}
