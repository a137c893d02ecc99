package com.telratra.boya.mvc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * EcoGallery的AdapterView：保存选中位置、第一个子view的位置和条目数，并派发点击和选中回调。
 * Selection changes are reported once per change, posted to the message queue so that a listener
 * never runs in the middle of a layout or a scroll step.
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {

	/** 条目被点击 */
	public interface OnItemClickListener {
		void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id);
	}

	/** 选中条目改变 */
	public interface OnItemSelectedListener {
		void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(EcoGalleryAdapterView<?> parent);
	}

	static final int INVALID_POSITION = -1;

	/** Adapter position of child 0. */
	int mFirstPosition;
	int mItemCount;
	int mSelectedPosition = INVALID_POSITION;
	/** Position asked for by setSelection or a new adapter; the next layout applies it. */
	int mNextSelectedPosition = INVALID_POSITION;
	/** The selection last reported to the listener. */
	private int mOldSelectedPosition = INVALID_POSITION;

	private OnItemClickListener mOnItemClickListener;
	private OnItemSelectedListener mOnItemSelectedListener;

	private final Runnable mSelectionNotifier = new Runnable() {
		@Override
		public void run() {
			fireOnSelected();
		}
	};

	public EcoGalleryAdapterView(Context context) {
		super(context);
	}

	public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EcoGalleryAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public abstract void setSelection(int position);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	/** 条目数 */
	public int getCount() {
		return mItemCount;
	}

	boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener == null) {
			return false;
		}
		playSoundEffect(SoundEffectConstants.CLICK);
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	/** The child showing the selected position, or null when it is not on screen. */
	View getSelectedView() {
		if (mSelectedPosition < 0) {
			return null;
		}
		return getChildAt(mSelectedPosition - mFirstPosition);
	}

	/** Reports the selection if it differs from the one reported last. */
	void checkSelectionChanged() {
		if (mSelectedPosition != mOldSelectedPosition) {
			mOldSelectedPosition = mSelectedPosition;
			removeCallbacks(mSelectionNotifier);
			post(mSelectionNotifier);
		}
	}

	/** A new adapter starts with nothing reported yet. */
	void resetSelectionReport() {
		removeCallbacks(mSelectionNotifier);
		mOldSelectedPosition = INVALID_POSITION;
	}

	private void fireOnSelected() {
		if (mOnItemSelectedListener == null) {
			return;
		}
		if (mSelectedPosition >= 0 && mSelectedPosition < mItemCount) {
			mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
					getAdapter().getItemId(mSelectedPosition));
		} else {
			mOnItemSelectedListener.onNothingSelected(this);
		}
	}
}
