package de.dorraren.btb.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Strokes are painted onto mBitmap, a mutable copy. mBitmapOrg stays unpainted so that undo can
 * rebuild the image from it by replaying the remaining paths.
 */
public class DrawableImageView extends ImageView
{
	private static final float TOUCH_TOLERANCE = 4;
	private float mX, mY;
	/**
	 * A negative value means the scaling is not yet computed; calcViewScaling only runs while it
	 * is negative.
	 */
	private float mScaleXY = -1;
	
	/**
	 * mTop and mLeft are in bitmap units (already divided by the scale); mWidth and mHeight are in
	 * view pixels.
	 */
	private int mTop = 0;
	private int mLeft = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	
    private Bitmap mBitmap;
    private Bitmap mBitmapOrg;
    
    private Canvas mCanvas;
    private Path mPath;
    private boolean mIsTouchMode = false;
    
    private String mImageFilename;
    private Callbacks mListenerCallbacks;
	
    private Paint mPaint = new Paint();
	private Paint mBitmapPaint;

	List<Path> mListPathsUndo;
	List<Path> mListPathsRedo;
	/**
	 * The paint each stroke was drawn with, so undo and redo replay it in its own colour and width.
	 */
	Map<Path, Paint> mPathPaints;
	
	/**
	 * Interface for any callbacks to the parent class
	 */
	public interface Callbacks
	{
		void onImageModified(boolean isModified);
	}	
	
	public DrawableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.RED);
		// setColor also sets alpha, so the half transparency must be applied after it.
		mPaint.setAlpha(128);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(15);
		
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mListPathsUndo = new ArrayList<Path>();
		mListPathsRedo = new ArrayList<Path>();
		mPathPaints = new HashMap<Path, Paint>();
	}

	/**
	 * A non-null target that is not a Callbacks is ignored and leaves the previous listener in
	 * place.
	 */
	public void setListenerCallbacks(Object target)
	{
		if (target instanceof Callbacks)
		{
			mListenerCallbacks = (Callbacks) target;
		}
		else if (target == null)
		{
			mListenerCallbacks = null;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		drawMyView(canvas);
	}

	private void drawMyView(Canvas canvas)
	{
		if (mBitmap != null && mBitmapPaint != null)
		{
		    // After scaling, offsets are in bitmap units. The following translate stacks on this
		    // scale, so mPath, stored in bitmap coordinates, lines up with the bitmap.
		    canvas.scale(mScaleXY, mScaleXY);
			canvas.drawBitmap(mBitmap, mLeft, mTop, mBitmapPaint);
		}

		if (mPath != null && mPaint != null)
		{
			canvas.translate(mLeft, mTop);
			canvas.drawPath(mPath, mPaint);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
		{
			initView();
			calcViewScaling();
		}
	}

	private void calcViewScaling()
	{
		if (mScaleXY < 0 && mBitmap != null)
		{
			float dispHeight = getHeight();
			float dispWidth  = getWidth();
			
			// Skipped while the view has no real size; the next changed layout retries it.
			if (dispHeight > 1 && dispWidth > 1)
			{
				float bitmapHeight = mBitmap.getHeight();
				float bitmapWidth  = mBitmap.getWidth();

				// Fits the width first and switches to fitting the height only if that overshoots
				// by more than 5 px. A 1080x1500 view and a 2000x3000 bitmap give 0.54, then 0.5,
				// a 1000x1500 image and mLeft = (80 / 2) / 0.5 = 80.
				mScaleXY = dispWidth / bitmapWidth;
				if (mScaleXY * bitmapHeight > dispHeight + 5)
				{
					mScaleXY = dispHeight / bitmapHeight;
				}
				bitmapHeight *= mScaleXY;
				bitmapWidth  *= mScaleXY;
				mHeight = (int) bitmapHeight;
				mWidth = (int) bitmapWidth;
				mTop = (int) (Math.max(0,  dispHeight - bitmapHeight) / 2F / mScaleXY);
				mLeft = (int) (Math.max(0, dispWidth  - bitmapWidth ) / 2F / mScaleXY);
			}
		}
	}
	
	private void initView()
	{
		mScaleXY = -1.0f;
		mTop = 0;
		mLeft = 0;
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		if (bm != null)
		{
			// Clears the old scale so calcViewScaling recomputes it for the new bitmap.
			initView();
			if (mBitmap != null)
			{
				// The canvas is detached before recycle, as in undo.
				if (mCanvas != null)
				{
					mCanvas.setBitmap(null);
				}
				mBitmap.recycle();
				mBitmap = null;
			}
			// A null bitmap is ignored entirely, so a failed load in loadImage keeps the old image
			// under the new filename.
			super.setImageBitmap(bm);
			mBitmapOrg = bm;
			// bm is shown by the ImageView and kept as the original; drawing only touches this
			// mutable copy.
			mBitmap = bm.copy(bm.getConfig(), true);
			if (mCanvas == null)
			{
				mCanvas = new Canvas(mBitmap);
			}
			else
			{
				mCanvas.setBitmap(mBitmap);
			}
			calcViewScaling();
		}
	}

	public void loadImage(String imageFilename)
	{
		mImageFilename = imageFilename;
		mListPathsUndo.clear();
		mListPathsRedo.clear();
		mPathPaints.clear();
		setImageBitmap(loadBitmap(-1, true));
	}

	public void saveImage()
	{
		GraphicsHelper.saveBitmap(mImageFilename, mBitmap);
	}

	public String getImageFilename(String imageFilename)
	{
		return mImageFilename;
	}
	
	private Bitmap loadBitmap(int maxLen, boolean scaled)
	{
		return GraphicsHelper.loadBitmap(mImageFilename, maxLen, scaled, true);
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	/**
	 * Setzt die Pinsel-Staerke
	 * @param strokeWidth
	 */
	public void setPaintStroke(int strokeWidth)
	{
		if (mPaint != null)
		{
			mPaint.setStrokeWidth(strokeWidth);
		}
	}

	/**
	 * Setzt die Farbe des Pinsels
	 * @param newColor
	 */
	public void setPaintColor(int newColor)
	{
		if (mPaint != null)
		{
			mPaint.setColor(newColor);
			if(newColor == Color.BLACK)
			{
				mPaint.setDither(false);
			}
			else
			{
				mPaint.setAlpha(128);
				mPaint.setDither(true);
			}
		}
	}	
	
	private void touch_start(float x, float y)
	{
		mPath.reset();
		
		// A touch outside the displayed image starts no stroke, and mIsTouchMode stays false, so
		// the following moves and the release are ignored.
		if (mScaleXY > 0 && mBitmap != null)
		{
			int top1 = (int)(mTop * mScaleXY);
			int left1 = (int)(mLeft * mScaleXY);
			
			if (x >= left1 && x <= (left1 + mWidth) && y >= top1 && y <= (top1 + mHeight))
			{
				mIsTouchMode = true;
				// Converts view to bitmap coordinates: with scale 0.5 and mLeft 80, a touch at x
				// 300 becomes 520.
				x = x / mScaleXY - mLeft;
				y = y / mScaleXY - mTop;

				mPath.moveTo(x, y);
				mX = x;
				mY = y;
			}
		}
	}
	
	private void touch_move(float x, float y)
	{
		if (mIsTouchMode)
		{
			float dx = Math.abs(x / mScaleXY - mLeft - mX);
			float dy = Math.abs(y / mScaleXY - mTop - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
			{
				x = x / mScaleXY - mLeft;
				y = y / mScaleXY - mTop;

				// The previous point is the control point and the midpoint is the end point, which
				// smooths the stroke.
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}
	}
	
	private void touch_up()
	{
		if (mIsTouchMode)
		{
			mIsTouchMode = false;
			mPath.lineTo(mX, mY);
			
			// mCanvas zeichnen, damit direkt ein gemalter Punkt gezeichnet wird
			mCanvas.drawPath( mPath,  mPaint);
			// Den gezeichneten Pfad im Undo-Vector speichern
			Path path = new Path(mPath);
			mListPathsUndo.add(path);
			mPathPaints.put(path, new Paint(mPaint));
			
			// Path wieder zuruecksetzen
			mPath.reset();
			
			if (mListenerCallbacks != null)
			{
				mListenerCallbacks.onImageModified(getModified());
			}
		}
	}
	
	/**
	 * Gibt zurueck, ob undo genutzt werden kann.
	 * @return
	 */
	public boolean canUndo()
	{
		return mListPathsUndo.size() > 0;
	}

	public void undo ()
	{
		if (canUndo())
		{
			// Die Bitmap wieder vom Canvas loesen, da das Programm bei recyceln sonst abstuerzt
			mCanvas.setBitmap(null);
			// Remaining strokes are replayed with the paint each was drawn with.
			mBitmap.recycle();

			// Das originale Bild muss wieder neu geladen werden, mit den restlichen Zeichnungen.
			mBitmap = mBitmapOrg.copy(mBitmapOrg.getConfig(), true);
			mCanvas.setBitmap(mBitmap);
			// Der letzte Pfad wird aus der Liste genommen und an die Redo-List angehaengt
			int lastIndex = mListPathsUndo.size() - 1;
			Path temp = mListPathsUndo.get(lastIndex);
			mListPathsUndo.remove(lastIndex);
			mListPathsRedo.add(temp);
			// Das aktuelle Canvas-Objekt wird mit allen und gespeicherten Pfaden bemalt
			for(int i = 0; i < mListPathsUndo.size(); i++)
			{
				mCanvas.drawPath(mListPathsUndo.get(i), mPathPaints.get(mListPathsUndo.get(i)));
			}
			// Invalidate sorgt dafuer, dass das neue Bild angezeigt wird
			invalidate();
			
			if (mListenerCallbacks != null)
			{
				mListenerCallbacks.onImageModified(getModified());
			}
		}
	}
	
	/**
	 * Gibt zurueck, ob Redo genutzt werden kann.
	 * @return
	 */
	public boolean canRedo()
	{
		return mListPathsRedo.size() > 0;
	}

	public void redo ()
	{
		if (canRedo())
		{
			// Der letzte Pfad wird aus der Liste genommen und an die Undo-List angehaengt
			int lastIndex = mListPathsRedo.size() - 1;
			Path temp = mListPathsRedo.get(lastIndex);
			
			mListPathsRedo.remove(lastIndex);
			mListPathsUndo.add(temp);
			// Also drawn with the paint it was drawn with first.
			mCanvas.drawPath(temp, mPathPaints.get(temp));
			invalidate();

			if (mListenerCallbacks != null)
			{
				mListenerCallbacks.onImageModified(getModified());
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// get mX and mY coordinates of the touch event
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction())
		{
			// if user first touches the screen
			case MotionEvent.ACTION_DOWN:
				// call the specified method
				touch_start(x, y);
				// for real-time update
				invalidate();
			break;
			// if finger is dragged along the screen
			case MotionEvent.ACTION_MOVE:
				// call the respective method
				touch_move(x, y);
				// for real-time update
				invalidate();
			break;
			// if finger is removed from the screen
			case MotionEvent.ACTION_UP:
				// call the respective method
				touch_up();
				// for real-time update
				invalidate();
			break;
		}

		// Returning true keeps MOVE and UP events coming after DOWN.
		return true;
	}	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		return super.dispatchTouchEvent(ev);
	}

	public boolean getModified()
	{
		// Undoing every stroke reports the image as unmodified.
		return canUndo();
	}
	
}
