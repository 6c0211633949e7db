/*
 * A custom View that draws five rows of adapter text centred on the current item, the middle row
 * in valuePaint, and turns vertical drags and flings into item changes. Movement builds up in
 * scrollingOffset. Each full item height (twice TEXT_SIZE) moves currentItem by one and is taken
 * off the offset, and the remainder shifts the drawn text. Every change goes through
 * setCurrentItem, which wraps or rejects the index and notifies the change listeners. Scroll
 * listeners hear only the start and end of a touch.
 */
package hangzhou.kankun;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel view: shows the current item of its adapter between its neighbours. A vertical drag or
 * fling moves the current item.
 */
public class WheelView extends View {
	/** Text size in pixels; WheelMain sets it from the screen height. */
	public int TEXT_SIZE = 24;
	/**
	 * Rows drawn at once. Together with the item height it sets the measured height: 5 * 2 *
	 * TEXT_SIZE plus padding.
	 */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * A fling scrolls as far as its velocity would travel in this time. For example, 2000 px/s
	 * moves 600 px, which is 12 items at TEXT_SIZE 25.
	 */
	private static final float FLING_SECONDS = 0.3f;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private boolean isCyclic = false;
	/**
	 * True from ACTION_DOWN until UP or CANCEL, so the finished callback fires once for each
	 * touch.
	 */
	private boolean isScrolling = false;
	private float lastTouchY;
	/**
	 * Dragged pixels not yet turned into an item change. After doScroll its magnitude is below one
	 * item height, and it resets to 0 when the finger lifts.
	 */
	private float scrollingOffset = 0;
	private Paint itemsPaint;
	private Paint valuePaint;
	private GestureDetector gestureDetector;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemsPaint.setColor(Color.rgb(153, 153, 153));
		itemsPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setColor(Color.rgb(46, 153, 57));
		valuePaint.setTextAlign(Paint.Align.CENTER);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				doScroll(velocityY * FLING_SECONDS);
				return true;
			}
		});
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// requestLayout is needed because the new adapter's getMaximumLength can change the
		// measured width.
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// Ignored until an adapter with items is set, so the adapter must be set before the
		// current item.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// Cyclic wheels wrap: -1 becomes count - 1, and 25 on 24 items becomes 1. Adding count
			// keeps Java's negative remainder in range.
			index = ((index % count) + count) % count;
		}
		// Listeners fire only on a real change and receive both the old and the new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemHeight() {
		return TEXT_SIZE * 2;
	}

	/* Dragging down by one item height shows the previous item. */
	private void doScroll(float delta) {
		scrollingOffset += delta;
		// Truncates toward zero. A 70 px drag at item height 48 gives count 1 and leaves 22 px;
		// -70 px gives -1.
		int count = (int) (scrollingOffset / getItemHeight());
		if (count != 0) {
			// A positive offset is a downward drag, so the index goes down.
			int pos = currentItem - count;
			if (!isCyclic && adapter != null) {
				// Non-cyclic wheels are clamped to the ends here, so setCurrentItem does not
				// reject the move.
				pos = Math.max(0, Math.min(pos, adapter.getItemsCount() - 1));
			}
			setCurrentItem(pos);
			scrollingOffset -= count * getItemHeight();
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without an adapter, touches are consumed and nothing moves.
		if (adapter == null) {
			return true;
		}
		// The detector sees every event first, so a fling ending on ACTION_UP scrolls before the
		// offset is reset below.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			isScrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			doScroll(event.getY() - lastTouchY);
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The partial drag is dropped, so the wheel snaps back to the current item.
			scrollingOffset = 0;
			if (isScrolling) {
				isScrolling = false;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			invalidate();
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width allows two extra characters of TEXT_SIZE. For example, 2 digits at 24 px gives (2
		// + 2) * 24 = 96 px plus padding.
		int length = adapter != null ? adapter.getMaximumLength() : 2;
		int width = (length + 2) * TEXT_SIZE + getPaddingLeft() + getPaddingRight();
		int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		itemsPaint.setTextSize(TEXT_SIZE);
		valuePaint.setTextSize(TEXT_SIZE);
		int count = adapter.getItemsCount();
		// Baseline of the middle row: the view's centre plus a third of the text size, moved by
		// the current drag offset.
		float centerY = getHeight() / 2f + TEXT_SIZE / 3f + scrollingOffset;
		// Draws rows -2..2 around the current item. Non-cyclic wheels leave the rows past either
		// end empty.
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, centerY + i * getItemHeight(),
					i == 0 ? valuePaint : itemsPaint);
		}
	}
}
