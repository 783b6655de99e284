/*
 * Touches are watched in dispatchTouchEvent and move the header through HIDDEN, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH and REFRESHING. Only setHeaderState and resetHeader change the header views,
 * and each updates mRefreshState together with them. While REFRESHING, moves are ignored until the
 * owner calls onRefreshComplete.
 */
package cn.com.fenlatix.news.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.fenlatix.news.R;

/**
 * Description : 下拉刷新列表. 列表的第一行是它自己的刷新头部(pull_to_refresh_header),
 * 平时隐藏; 在列表顶部下拉超过一定距离后松开, 调用OnRefreshListener.onRefresh(),
 * 直到onRefreshComplete()才恢复隐藏.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * The header states; mRefreshState always holds one of them, and every touch decision reads
	 * it.
	 */
	private static final int HIDDEN = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	// 下拉超过该距离(dp)后松开即刷新
	private static final int REFRESH_DISTANCE_DP = 60;

	private OnRefreshListener mOnRefreshListener = null;

	private View mRefreshView = null;
	private ProgressBar mRefreshViewProgress = null;
	private ImageView mRefreshViewImage = null;
	private TextView mRefreshViewText = null;

	private int mRefreshState = HIDDEN;
	/**
	 * The Y of the last ACTION_DOWN, or -1 between gestures; moves with no recorded down are
	 * ignored.
	 */
	private float mDownY = -1;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The list is passed as parent only for layout params and is not attached; the header is
		// added through the wrapper below.
		mRefreshView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);

		// 外层容器在刷新头部隐藏时高度为0, 列表中始终只占一个头部位置
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.addView(mRefreshView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Added from the constructor, so it comes before any adapter is set. As a non-selectable
		// header it takes list position 0, and article rows start after it.
		addHeaderView(wrapper, null, false);
		// Starts hidden, so the header takes no height until a pull begins.
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * 刷新完成后调用, 隐藏刷新头部
	 */
	public void onRefreshComplete() {
		resetHeader();
	}

	// 在分发时处理, 按下点落在可点击的子项(如头条图片)上时也能下拉
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// This only watches the events; every event still reaches super at the end, so scrolling
		// and clicks work as usual.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull counts only when no refresh is running, a down was recorded, and the header
			// row is the first visible position.
			if (mRefreshState != REFRESHING && mDownY >= 0 && getFirstVisiblePosition() == 0) {
				float distance = event.getY() - mDownY;
				if (distance > 0) {
					// The threshold is 60 dp in pixels. At density 1.5, a pull of 90 px or more
					// switches to RELEASE_TO_REFRESH, while 89 px stays PULL_TO_REFRESH.
					boolean release = distance >= REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density;
					setHeaderState(release ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				} else {
					// Moving back to or above the down point hides the header again, even in the
					// middle of a gesture.
					resetHeader();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Clearing the down point means later moves are ignored until a new ACTION_DOWN
			// arrives.
			mDownY = -1;
			// CANCEL falls through to the same handling as UP, so a cancelled gesture past the
			// threshold also starts a refresh.
			if (mRefreshState == RELEASE_TO_REFRESH) {
				setHeaderState(REFRESHING);
				if (mOnRefreshListener != null) {
					// The header stays REFRESHING and ignores pulls until onRefreshComplete is
					// called; this holds even when no listener is set.
					mOnRefreshListener.onRefresh();
				}
			} else if (mRefreshState == PULL_TO_REFRESH) {
				resetHeader();
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	private void setHeaderState(int state) {
		mRefreshState = state;
		// Always shows the header. The spinner is visible only while REFRESHING, and the image in
		// every other state.
		mRefreshView.setVisibility(View.VISIBLE);
		mRefreshViewProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mRefreshViewImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		switch (state) {
		case PULL_TO_REFRESH:
			mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
			break;
		case RELEASE_TO_REFRESH:
			mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		}
	}

	private void resetHeader() {
		// The image's own visibility is left unchanged here; it is hidden along with the whole
		// header view.
		mRefreshState = HIDDEN;
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
		mRefreshView.setVisibility(View.GONE);
	}
}
