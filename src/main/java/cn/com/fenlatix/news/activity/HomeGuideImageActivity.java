/*
 * Shows a guide image. The first tap swaps in the detail guide, stretched with FIT_XY, and the
 * second tap closes the screen.
 */
package cn.com.fenlatix.news.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.com.fenlatix.news.R;

public class HomeGuideImageActivity extends Activity {
	/**
	 * Tracks which tap this is: false until the detail guide is shown, then true so the next tap
	 * finishes.
	 */
	private boolean isDetailGuideShown = false;
	private ImageView mGuideImageView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_guide_image);
		mGuideImageView = (ImageView)this.findViewById(R.id.home_guide);
		mGuideImageView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(isDetailGuideShown){
					finish();
				} else {
					mGuideImageView.setImageDrawable(getResources().getDrawable(R.drawable.detail_guide));
					mGuideImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					isDetailGuideShown = true;
				}
			}
		});
	}	
}
