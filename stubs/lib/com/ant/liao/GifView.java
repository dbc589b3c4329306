// Stand-in for the third-party GifView (com.ant.liao) animated-GIF view: shows only the first
// frame of the GIF, centred. Only what the app's layouts and callers use.
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View
{
	private Bitmap mFrame = null;

	public GifView(Context context)
	{
		super(context);
	}

	public GifView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/** Reads the raw resource resId (a GIF) and shows its first frame. */
	public void setGifImage(int resId)
	{
		InputStream in = getResources().openRawResource(resId);
		try
		{
			mFrame = BitmapFactory.decodeStream(in);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// a failed close of a read-only stream loses nothing
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = getPaddingLeft() + getPaddingRight();
		int h = getPaddingTop() + getPaddingBottom();
		if (mFrame != null)
		{
			w += mFrame.getWidth();
			h += mFrame.getHeight();
		}
		w = Math.max(w, getSuggestedMinimumWidth());
		h = Math.max(h, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mFrame != null)
		{
			float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - mFrame.getWidth()) / 2f;
			float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - mFrame.getHeight()) / 2f;
			canvas.drawBitmap(mFrame, x, y, null);
		}
	}
}
