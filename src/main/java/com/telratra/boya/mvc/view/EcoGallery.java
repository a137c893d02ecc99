package com.telratra.boya.mvc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import com.telratra.boya.R;

import java.util.ArrayList;

/**
 * 横向滑动的画廊：选中的条目停在中间，两边依次排开其余条目。
 * Dragging moves the row, a fling keeps it moving, and when the row stops the item nearest the
 * centre slides into the middle and becomes the selection. The first and the last item can come
 * to the centre but not past it. A tap scrolls the tapped item to the middle and reports a click.
 * Attributes (R.styleable.EcoGallery): gravity (vertical placement of the items), animationDuration
 * (ms to slide an item into the middle), unselectedAlpha, spacing.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> implements
		GestureDetector.OnGestureListener {

	private static final int DEFAULT_ANIMATION_DURATION = 400;

	private SpinnerAdapter mAdapter;
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mItemCount = mAdapter.getCount();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mItemCount = 0;
			requestLayout();
		}
	};

	/** 条目间距(px) */
	private int mSpacing;
	private int mAnimationDuration;
	private float mUnselectedAlpha;
	private int mGravity;

	private final GestureDetector mGestureDetector;
	private final FlingRunnable mFlingRunnable;
	/** Views taken off the row, handed back to the adapter as convertView. */
	private final ArrayList<View> mScrapViews = new ArrayList<View>();
	private final Rect mTouchFrame = new Rect();

	private int mDownTouchPosition = INVALID_POSITION;
	private View mDownTouchView;

	public EcoGallery(Context context) {
		this(context, null);
	}

	public EcoGallery(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.ecoGalleryStyle);
	}

	public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setIsLongpressEnabled(false);
		mFlingRunnable = new FlingRunnable(context);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EcoGallery, defStyle, 0);
		mGravity = a.getInt(R.styleable.EcoGallery_gravity, Gravity.CENTER_VERTICAL);
		mAnimationDuration = a.getInt(R.styleable.EcoGallery_animationDuration,
				DEFAULT_ANIMATION_DURATION);
		mUnselectedAlpha = a.getFloat(R.styleable.EcoGallery_unselectedAlpha, 1.0f);
		mSpacing = a.getDimensionPixelOffset(R.styleable.EcoGallery_spacing, 0);
		a.recycle();
	}

	@Override
	SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mFlingRunnable.stop(false);
		mAdapter = adapter;
		mScrapViews.clear();
		removeAllViewsInLayout();
		mFirstPosition = 0;
		mSelectedPosition = INVALID_POSITION;
		resetSelectionReport();
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
			mItemCount = mAdapter.getCount();
		} else {
			mItemCount = 0;
		}
		mNextSelectedPosition = mItemCount > 0 ? 0 : INVALID_POSITION;
		requestLayout();
	}

	/** 选中某个条目，下次布局时把它放在中间 */
	@Override
	public void setSelection(int position) {
		mFlingRunnable.stop(false);
		mNextSelectedPosition = position;
		requestLayout();
		invalidate();
	}

	/** 条目间距(px) */
	public void setSpacing(int spacing) {
		mSpacing = spacing;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int preferredWidth = getPaddingLeft() + getPaddingRight();
		int preferredHeight = getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null
				&& mItemCount > 0) {
			// Unless the height is fixed, the gallery is as tall as the selected (or first) item.
			int position = mSelectedPosition >= 0 && mSelectedPosition < mItemCount
					? mSelectedPosition : 0;
			View child = obtainView(position);
			measureItem(child, widthMeasureSpec, heightMeasureSpec);
			preferredWidth += child.getMeasuredWidth();
			preferredHeight += child.getMeasuredHeight();
			mScrapViews.add(child);
		}
		setMeasuredDimension(
				resolveSize(Math.max(preferredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(preferredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems();
	}

	/**
	 * Rebuilds the row around the selection. After setSelection (or a new adapter) the selected
	 * item is centred; otherwise it keeps its place, so a relayout during a scroll does not jump.
	 */
	private void layoutItems() {
		if (mAdapter == null || mItemCount == 0) {
			recycleAllChildren();
			mFirstPosition = 0;
			mSelectedPosition = INVALID_POSITION;
			mNextSelectedPosition = INVALID_POSITION;
			checkSelectionChanged();
			return;
		}
		int offset = 0;
		View oldSelected = getSelectedView();
		if (mNextSelectedPosition < 0 && oldSelected != null) {
			offset = getCenterOfView(oldSelected) - getCenterOfGallery();
		}
		int position = mNextSelectedPosition >= 0 ? mNextSelectedPosition : mSelectedPosition;
		position = Math.max(0, Math.min(position, mItemCount - 1));
		mNextSelectedPosition = INVALID_POSITION;
		mSelectedPosition = position;

		recycleAllChildren();
		mFirstPosition = position;
		View selected = makeAndAddView(position, 0, true);
		selected.offsetLeftAndRight(getCenterOfGallery() + offset - getCenterOfView(selected));
		fillToGalleryRight();
		fillToGalleryLeft();
		updateSelectedStates();
		invalidate();
		checkSelectionChanged();
	}

	private View obtainView(int position) {
		View convertView = mScrapViews.isEmpty() ? null : mScrapViews.remove(mScrapViews.size() - 1);
		return mAdapter.getView(position, convertView, this);
	}

	private void measureItem(View child, int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
			child.setLayoutParams(lp);
		}
		int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
				getPaddingLeft() + getPaddingRight(), lp.width);
		int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
				getPaddingTop() + getPaddingBottom(), lp.height);
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Gets the view of position from the adapter and adds it to the row. With fromLeft, x is its
	 * left edge and it goes after the other children; otherwise x is its right edge and it goes
	 * first.
	 */
	private View makeAndAddView(int position, int x, boolean fromLeft) {
		View child = obtainView(position);
		measureItem(child, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		addViewInLayout(child, fromLeft ? -1 : 0, child.getLayoutParams(), true);
		int width = child.getMeasuredWidth();
		int left = fromLeft ? x : x - width;
		int top = calculateTop(child);
		child.layout(left, top, left + width, top + child.getMeasuredHeight());
		return child;
	}

	private int calculateTop(View child) {
		int childHeight = child.getMeasuredHeight();
		switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
		case Gravity.TOP:
			return getPaddingTop();
		case Gravity.BOTTOM:
			return getMeasuredHeight() - getPaddingBottom() - childHeight;
		default:
			int availableHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
			return getPaddingTop() + (availableHeight - childHeight) / 2;
		}
	}

	private void fillToGalleryRight() {
		int galleryRight = getWidth() - getPaddingRight();
		int count = getChildCount();
		int position = mFirstPosition + count;
		int x = getChildAt(count - 1).getRight() + mSpacing;
		while (x < galleryRight && position < mItemCount) {
			View child = makeAndAddView(position, x, true);
			x = child.getRight() + mSpacing;
			position++;
		}
	}

	private void fillToGalleryLeft() {
		int galleryLeft = getPaddingLeft();
		int position = mFirstPosition - 1;
		int x = getChildAt(0).getLeft() - mSpacing;
		while (x > galleryLeft && position >= 0) {
			View child = makeAndAddView(position, x, false);
			mFirstPosition = position;
			x = child.getLeft() - mSpacing;
			position--;
		}
	}

	private void recycleAllChildren() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			mScrapViews.add(getChildAt(i));
		}
		removeAllViewsInLayout();
	}

	/**
	 * Removes the children that moved off the side the row is moving to. The child at the other
	 * end always stays, as the place the row is filled again from.
	 */
	private void detachOffScreenChildren(boolean toLeft) {
		int count = getChildCount();
		int start;
		int n = 0;
		if (toLeft) {
			int galleryLeft = getPaddingLeft();
			for (int i = 0; i < count - 1 && getChildAt(i).getRight() < galleryLeft; i++) {
				n++;
			}
			start = 0;
			mFirstPosition += n;
		} else {
			int galleryRight = getWidth() - getPaddingRight();
			for (int i = count - 1; i > 0 && getChildAt(i).getLeft() > galleryRight; i--) {
				n++;
			}
			start = count - n;
		}
		for (int i = start; i < start + n; i++) {
			mScrapViews.add(getChildAt(i));
		}
		removeViewsInLayout(start, n);
	}

	/**
	 * 移动所有条目deltaX(px)，补上露出的条目，并把最靠中间的条目设为选中。
	 * Returns the distance actually moved, which is less than deltaX when the first or the last
	 * item reaches the centre.
	 */
	private int trackMotionScroll(int deltaX) {
		if (getChildCount() == 0 || deltaX == 0) {
			return deltaX;
		}
		boolean toLeft = deltaX < 0;
		int moved = getLimitedMotionScrollAmount(toLeft, deltaX);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).offsetLeftAndRight(moved);
		}
		detachOffScreenChildren(toLeft);
		if (toLeft) {
			fillToGalleryRight();
		} else {
			fillToGalleryLeft();
		}
		setSelectionToCenterChild();
		invalidate();
		return moved;
	}

	private int getLimitedMotionScrollAmount(boolean toLeft, int deltaX) {
		int extremePosition = toLeft ? mItemCount - 1 : 0;
		View extremeChild = getChildAt(extremePosition - mFirstPosition);
		if (extremeChild == null) {
			return deltaX;
		}
		int centerDifference = getCenterOfGallery() - getCenterOfView(extremeChild);
		if (toLeft) {
			// The last item may move left until its centre is on the gallery's centre.
			return centerDifference >= 0 ? 0 : Math.max(centerDifference, deltaX);
		}
		return centerDifference <= 0 ? 0 : Math.min(centerDifference, deltaX);
	}

	private void setSelectionToCenterChild() {
		int galleryCenter = getCenterOfGallery();
		int count = getChildCount();
		int newIndex = 0;
		int closest = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getLeft() <= galleryCenter && child.getRight() >= galleryCenter) {
				newIndex = i;
				break;
			}
			int distance = Math.min(Math.abs(child.getLeft() - galleryCenter),
					Math.abs(child.getRight() - galleryCenter));
			if (distance < closest) {
				closest = distance;
				newIndex = i;
			}
		}
		int newPosition = mFirstPosition + newIndex;
		if (newPosition != mSelectedPosition) {
			mSelectedPosition = newPosition;
			updateSelectedStates();
			checkSelectionChanged();
		} else {
			updateSelectedStates();
		}
	}

	private void updateSelectedStates() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			boolean selected = mFirstPosition + i == mSelectedPosition;
			child.setSelected(selected);
			child.setAlpha(selected ? 1.0f : mUnselectedAlpha);
		}
	}

	/** Slides the selected item into the middle. */
	private void scrollIntoSlots() {
		View selected = getSelectedView();
		if (selected != null) {
			mFlingRunnable.startUsingDistance(getCenterOfGallery() - getCenterOfView(selected));
		}
	}

	private void scrollToChild(int childIndex) {
		View child = getChildAt(childIndex);
		if (child != null) {
			mFlingRunnable.startUsingDistance(getCenterOfGallery() - getCenterOfView(child));
		}
	}

	private int getCenterOfGallery() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	private int pointToPosition(int x, int y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).getHitRect(mTouchFrame);
			if (mTouchFrame.contains(x, y)) {
				return mFirstPosition + i;
			}
		}
		return INVALID_POSITION;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGestureDetector.onTouchEvent(event);
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mFlingRunnable.isFinished()) {
			// 手指离开且没有惯性滑动：最靠中间的条目滑到中间
			scrollIntoSlots();
		}
		return handled;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mFlingRunnable.stop(false);
		mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
		mDownTouchView = mDownTouchPosition >= 0
				? getChildAt(mDownTouchPosition - mFirstPosition) : null;
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// A sideways drag belongs to the gallery, not to a scrolling parent.
		getParent().requestDisallowInterceptTouchEvent(true);
		trackMotionScroll(-(int) distanceX);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mFlingRunnable.startUsingVelocity((int) velocityX);
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mDownTouchPosition < 0) {
			return false;
		}
		scrollToChild(mDownTouchPosition - mFirstPosition);
		performItemClick(mDownTouchView, mDownTouchPosition, mAdapter.getItemId(mDownTouchPosition));
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mFlingRunnable.stop(false);
	}

	/** Moves the row one frame at a time, for a fling or to slide an item into the middle. */
	private class FlingRunnable implements Runnable {
		private final Scroller mScroller;
		private int mLastX;

		FlingRunnable(Context context) {
			mScroller = new Scroller(context);
		}

		void startUsingVelocity(int velocity) {
			if (velocity == 0) {
				return;
			}
			removeCallbacks(this);
			mLastX = 0;
			mScroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
			postNextFrame();
		}

		void startUsingDistance(int distance) {
			if (distance == 0) {
				return;
			}
			removeCallbacks(this);
			mLastX = 0;
			mScroller.startScroll(0, 0, distance, 0, mAnimationDuration);
			postNextFrame();
		}

		void stop(boolean scrollIntoSlots) {
			removeCallbacks(this);
			mScroller.forceFinished(true);
			if (scrollIntoSlots) {
				scrollIntoSlots();
			}
		}

		/** One step per drawn frame (a fixed 16 ms before Jelly Bean). */
		private void postNextFrame() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postOnAnimation(this);
			} else {
				postDelayed(this, 16);
			}
		}

		boolean isFinished() {
			return mScroller.isFinished();
		}

		@Override
		public void run() {
			if (getChildCount() == 0) {
				stop(false);
				return;
			}
			boolean more = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			int delta = x - mLastX;
			mLastX = x;
			int moved = trackMotionScroll(delta);
			if (more && moved == delta) {
				postNextFrame();
			} else {
				// At an end of the row the end item is already in the middle; otherwise the
				// movement ran out and the nearest item slides into the middle.
				stop(moved == delta);
			}
		}
	}
}
