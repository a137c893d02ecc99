/*
 * A HorizontalScrollView that snaps in pages of three children of its single ViewGroup child.
 * After a measure, receiveChildInfo stores each grandchild's left edge in pointList, once a pass
 * finds a laid-out width. onScrollChanged records the last scroll direction. On finger up or
 * cancel, onTouchEvent uses that direction to smooth-scroll to the next, previous or current page
 * start. currentPage indexes pointList, so snapping needs pointList filled first. nextPage,
 * prePage and gotoPage make the same moves from code.
 */
package com.telratra.boya.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

/**
 * 可以翻页的HScrollView
 * 会根据滚动的方向直接滚动到响应的页
 * @note 暂时只支持一个子View，且子View也要是ViewGroup
 */
public class SyncHscrollView extends HorizontalScrollView {
	/**
	 * Set once a measure pass sees a nonzero width; after that the stored left edges are never
	 * refreshed.
	 */
	private boolean flagFirst = false;
	/**子view中的子元素数*/
	private int subChildCount = 0;
	private ViewGroup firstChild = null;//暂只支持一个子view
	/**当前页起始子元素的索引**/
	private int currentPage = 0;
	/**各子元素的左边界位置*/
	private ArrayList<Integer> pointList = new ArrayList<Integer>();

	/**滑动方向 **/
	private int flagDirect;

	/**向后滑动**/
	private static final int FLAGNEXT = 1;
	/**向前滑动**/
	private static final int FLAGPRE = 2;
	/**未移动**/
	private static final int FLAGCUR = 3;



	public SyncHscrollView(Context context) {
		super(context);
		init();
	}

	public SyncHscrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SyncHscrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
	}



	/**
	 * 测量后获取子元素的位置信息
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		receiveChildInfo();
	}

	/**
	 * 从子view中得到分度点（开头）
	 */
	public void receiveChildInfo(){
		if(!flagFirst){
			firstChild = (ViewGroup) this.getChildAt(0);
			if(firstChild != null){
				//子元素数
				subChildCount = firstChild.getChildCount();
				for(int i = 0; i < subChildCount; i ++){
					// Every child adds an entry to pointList; a width above 0 marks the pass as laid out.
					if(firstChild.getChildAt(i).getWidth() > 0){
						flagFirst = true;
					}
					pointList.add(firstChild.getChildAt(i).getLeft());
				}
				// No child had width yet, so the zero entries are dropped and the next measure
				// retries.
				if(!flagFirst){
					pointList.clear();
				}
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		//移动方向判断
		if(l>oldl){//向后翻
			flagDirect = FLAGNEXT;
		}else if(l<oldl){//向前翻
			flagDirect = FLAGPRE;
		}else{
			flagDirect = FLAGCUR;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Up and cancel are handled here and return true without calling super, so super never
		// sees them.
		boolean b = true;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// flagDirect is still 0 before any scroll, which falls to the snap back to the
				// current page.
				if(flagDirect == FLAGNEXT ){
					smoothScrollToNextPage();
				}else if(flagDirect == FLAGPRE){
					smoothScrollToPrePage();
				}else{
					smoothScrollToCurrent();
				}
				break;

			default:
				b = super.onTouchEvent(ev);
				break;
		}
		return b;
	}

	/**
	 * 滚动到当前页
	 */
	private void smoothScrollToCurrent(){
		smoothScrollTo(pointList.get(currentPage), 0 );
	}

	/**
	 * 滑动到下一页
	 */
	private void smoothScrollToNextPage(){
		// Moves on only if more than three children lie past currentPage. For example, with 10
		// children, from 6 the check 6 < 7 passes and the page start becomes 9; from 9 it fails.
		if(currentPage < subChildCount - 3){
			currentPage += 3;
			if(currentPage < subChildCount && currentPage >= 0){
				smoothScrollTo(pointList.get(currentPage), 0 );
			}
		}
	}

	/**
	 * 滑动到前一页
	 */
	private void smoothScrollToPrePage(){
		if(currentPage > 0){
			// Moves back 3 children, stopping at 0, and scrolls only if the new index is still within
			// 0..subChildCount-1.
			currentPage = Math.max(currentPage - 3, 0);
			if(currentPage < subChildCount && currentPage >= 0){
				smoothScrollTo(pointList.get(currentPage), 0 );
			}
		}
	}

	/**
	 * 向下一页
	 */
	public void nextPage(){
		smoothScrollToNextPage();
	}

	/**
	 * 向前一页
	 */
	public void prePage(){
		smoothScrollToPrePage();
	}
	/**
	 * 转到指定页：
	 * @param xIndex : 指定列
	 * **/
	public boolean gotoPage(int xIndex){
		boolean canGo = false;
		// Accepts only indices 1 through subChildCount-2; 0 and the last child return false
		// without scrolling.
		if(xIndex > 0 && xIndex < subChildCount - 1){
			smoothScrollTo(pointList.get(xIndex), 0 );
			// currentPage takes xIndex as given, so later page moves step by three from there.
			currentPage = xIndex;
			canGo = true;
		}
		return canGo;
	}
}
