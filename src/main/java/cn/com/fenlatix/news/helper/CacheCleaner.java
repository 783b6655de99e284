package cn.com.fenlatix.news.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Deletes the cached image folder on a background thread and reports the freed size, or the
 * failure, in a Toast on the UI thread.
 */
public class CacheCleaner extends AsyncTask<Void, Void, Integer> {
	
	private final static int SUCCESS = 1;
	
	private final static int FAIL = 0;
	
	private long mSize = 0L;
	
	private Context mContext;
	
	public CacheCleaner(Context context) {
		this.mContext = context;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			// The size is measured before deletion; onPostExecute shows it as whole kilobytes, so
			// 1500 bytes reads as 1K.
			mSize = ApplicationUtils.getFileSize(CacheHelper.getImageDir(mContext));
			ApplicationUtils.delFolder(CacheHelper.getImageDir(mContext).getAbsolutePath());
		} catch (Exception e) {
			return FAIL;
		}
		return SUCCESS;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		switch(result){
		case SUCCESS:
			Toast.makeText(mContext, "成功清理了" + mSize/1024 + "K大小的缓存", Toast.LENGTH_SHORT).show();
			break;
		case FAIL:
			Toast.makeText(mContext, "清理缓存失败了:)", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
