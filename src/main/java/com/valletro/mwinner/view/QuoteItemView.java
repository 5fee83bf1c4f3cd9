/*
 * Draws a single row with a label on the left and a value on the right, both on one vertically
 * centred baseline. The setters store text, colours and the underlying flag and then call
 * invalidate. onDraw measures both strings with one shared Paint and shrinks the right text while
 * it overlaps the left text. It then puts the Paint back to its base size for the next draw.
 */
package com.valletro.mwinner.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valletro.cms.R;

import java.lang.ref.WeakReference;

public class QuoteItemView extends View
{
	/**
	 * Both strings use this Paint, and onDraw changes its colour and text size on every pass.
	 */
	private Paint paint = null;

	private float leftTextX = 0;
	private float baselineY = 0;
	private float rightTextX = 0;
	private float rightBaselineY = 0;

	/**
	 * This base size comes from resources, and onDraw returns the Paint to it after any shrinking.
	 */
	private float textSize;
	private float textPadding = 0;

	private String textLeft = "";
	private String textRight = "";
	private int textColorLeft = Color.BLACK;
	private int textColorRight = Color.BLACK;
	/**
	 * While underlying is true, the right text is drawn in this colour instead of textColorRight.
	 */
	private int underlyingColor = Color.BLUE;

	private boolean underlying = false;

	private WeakReference <Context> contextRef;

	@TargetApi ( 11 )
	public QuoteItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		contextRef = new WeakReference <Context> ( context );

		setLayerType( View.LAYER_TYPE_SOFTWARE, null );
		textSize = contextRef.get().getResources().getDimension( R.dimen.teletext_quote_item_text_size );

		textPadding = contextRef.get().getResources().getDimension( R.dimen.teletext_quote_item_text_padding );

		if ( paint == null )
		{
			paint = new Paint();
			paint.setTextSize( textSize );
			paint.setAntiAlias( true );
		}
	}

	public int getTextColorLeft()
	{
		return textColorLeft;
	}

	public int getTextColorRight()
	{
		return textColorRight;
	}

	public String getTextLeft()
	{
		return textLeft;
	}

	public String getTextRight()
	{
		return textRight;
	}

	/**
	 * getTextBounds fills these relative to the text origin, so onDraw moves them by each string's
	 * x position before testing for overlap.
	 */
	Rect leftBounds = new Rect();

	Rect rightBounds = new Rect();

	@Override
	protected void onDraw(Canvas canvas)
	{
		leftBounds.setEmpty();
		rightBounds.setEmpty();
		{
			paint.getTextBounds( textLeft, 0, textLeft.length(), leftBounds );
			paint.getTextBounds( textRight, 0, textRight.length(), rightBounds );
		}
		leftTextX = 0 + textPadding;
		// This right-aligns the value: with width 200, padding 5 and text width 30, the text
		// starts at x 165.
		rightTextX = canvas.getWidth() - textPadding - rightBounds.width();
		// ascent is negative, so this centres the text: height 40, ascent -12 and descent 3 give
		// (40 + 12 - 3) / 2 = 24.5.
		baselineY = rightBaselineY = ( canvas.getHeight() - paint.ascent() - paint.descent() ) / 2;
		paint.setColor( textColorLeft );
		canvas.drawText( textLeft, leftTextX, baselineY, paint );

		if ( underlying )
		{
			paint.setColor( underlyingColor );
		}
		else
		{
			paint.setColor( textColorRight );
		}
		leftBounds.left += leftTextX;
		leftBounds.right += leftTextX;
		rightBounds.left += rightTextX;
		rightBounds.right += rightTextX;

		// Shrink the right text until it no longer overlaps the left text
		while ( leftBounds.intersect( rightBounds ) )
		{
			// Each pass cuts the size by 5%, measures again and right-aligns again against the
			// padding, until the right text no longer overlaps the left.
			paint.setTextSize( paint.getTextSize() * 0.95f );
			paint.getTextBounds( textRight, 0, textRight.length(), rightBounds );
			rightTextX = canvas.getWidth() - rightBounds.width() - textPadding;
			rightBounds.left += rightTextX;
			rightBounds.right += rightTextX;
		}
		canvas.drawText( textRight, rightTextX, rightBaselineY, paint );

		// The base size is restored so that the next draw starts unshrunk.
		paint.setTextSize( textSize );

		super.onDraw( canvas );
	}

	public void setTextColorLeft(int textColor)
	{
		this.textColorLeft = textColor;
		invalidate();
	}

	public void setTextColorRight(int textColor)
	{
		this.textColorRight = textColor;
		invalidate();
	}

	public void setTextLeft(int resId)
	{
		setTextLeft( getResources().getString( resId ) );
	}

	public void setTextRight(String textRight)
	{
		// A null becomes an empty string, so the length() calls in onDraw always get a string.
		if ( textRight == null )
		{
			this.textRight = "";
		}
		else
		{
			this.textRight = textRight;
		}
		invalidate();
	}

	public void setUnderlying(boolean enable)
	{
		this.underlying = enable;
		invalidate();
	}

	public void setTextLeft(String textLeft)
	{
		if ( textLeft == null )
		{
			this.textLeft = "";
		}
		else
		{
			this.textLeft = textLeft;
		}
		invalidate();
	}

}
