/*
 * Posts a news item to a microblog account. The intent extras supply an OAuth token and secret
 * plus the title, url, summary and image url. onCreate fills the editor with a post built from
 * those fields and keeps a live 140-character counter. Pressing share checks the network and the
 * length, shows a progress dialog and runs UpdateStatusThread on a new thread. That thread posts
 * the text, or the text with a cached image, and sends a result code to the handle Handler. The
 * Handler dismisses the dialog, clears the editor, shows a toast and finishes the activity,
 * whatever the outcome.
 */
package cn.com.fenlatix.news.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.helper.ApplicationUtils;
import cn.com.fenlatix.news.helper.CacheHelper;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;

import weibo4andriod.Status;
import weibo4andriod.Weibo;
import weibo4andriod.androidexamples.OAuthConstant;

public class ShareMainActivity extends Activity {
    /**
     * Set to an empty string when the extra is absent, then passed to Weibo.setToken in the worker
     * thread.
     */
    private String accessToken;
    private String accessSecret;
    
	private Button mShareButton;
	private Button mReturnButton;
	private TextView wordCounterTextView = null;
	private EditText contentEditText = null;
	private ProgressDialog dialog = null;
	private String title;
	private String url;
	private LayoutInflater inflater = null;
	/**
	 * One inflated toast view is reused by every toast in this class; only its text view is
	 * changed before each show.
	 */
	private View layout = null;
	private TextView text = null;
	private String imageUrl;
	private String summary;
	
	/**
	 * Created on the UI thread, so messages from UpdateStatusThread are handled there. Codes: 1
	 * means the returned status has a nonzero id, 0 means a status came back with id 0, and -1
	 * means no status or an exception.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null) {
				dialog.dismiss();
			}
			
			contentEditText.setText("");		
			if (msg.what == 1) {
				text.setText("已经成功分享到您的新浪微博∩_∩");
                Toast toast = new Toast(getApplicationContext());
                toast.setView(layout);
				toast.show();
				finish();
			} else if (msg.what == 0) {
				text.setText("好像已经分享到您的新浪微博了:)");
                Toast toast = new Toast(getApplicationContext());
                toast.setView(layout);
				toast.show();
				finish();
			} else {
				text.setText("好像分享失败了:)");
                Toast toast = new Toast(getApplicationContext());
                toast.setView(layout);
				toast.show();
				finish();
			}
		}
	};
			
	
	/**
	 * Finishes the activity on any message, whatever its code.
	 */
	Handler endSessionHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_main);
		
        mShareButton = (Button)findViewById(R.id.share_button);
        mReturnButton = (Button)findViewById(R.id.return_button);
        wordCounterTextView = (TextView)findViewById(R.id.share_word_counter);
        contentEditText = (EditText)findViewById(R.id.share_content);

        inflater = getLayoutInflater();  
        layout = inflater.inflate(R.layout.transparent_toast_white,   
                (ViewGroup)findViewById(R.id.ll_toast));  
        text = (TextView)layout.findViewById(R.id.tw_toast);
        
        // Without extras every field stays null. generateTsinaShareContent then treats a null
        // title or url as empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
		    accessToken = bundle.containsKey("accessToken") ? bundle.getString("accessToken") : "";
		    accessSecret = bundle.containsKey("accessSecret") ? bundle.getString("accessSecret") : "";
		    title = bundle.getString("title"); 
		    imageUrl = bundle.getString("imageUrl");
		    url = bundle.getString("url");
		    summary = bundle.getString("summary");
        }
        
        dialog = new ProgressDialog(this);
		dialog.setMessage("正在分享中...");
		dialog.setIndeterminate(false);
		// Cancelable, so back closes the dialog. The worker keeps running, and its message still
		// finishes the activity.
		dialog.setCancelable(true);
        
		mShareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no network only a toast is shown and nothing is sent.
				if (!InfoHelper.checkNetWork(ShareMainActivity.this)) {			    	   
					text.setText("无可用网络连接:)");
                    Toast toast = new Toast(getApplicationContext());
                    toast.setView(layout);
	        	    toast.show();
				} else if (checkLength()) {
				    // Reached only when checkLength passes, that is, for at most 140 characters.
				    dialog.show();
				    Thread thread = new Thread(new UpdateStatusThread());
                    thread.start();
				}
			}
		});  
		
		//添加取消按钮
		mReturnButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();			
			}
		});
		
        //添加输入框文字数量统计
        contentEditText.setText(generateTsinaShareContent());
        // Counts the prefilled text once before the watcher is attached, so the counter is right
        // from the start.
        textCountSet();
		// All three callbacks recount from the editor's current text.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textCountSet();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				textCountSet();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				textCountSet();
			}
		};
        contentEditText.addTextChangedListener(watcher);
	}	
	
	class UpdateStatusThread implements Runnable {
		public void run() {
			int what = -1;
		    Status status = null;
		    // Takes the Weibo object from the OAuthConstant instance and sets this activity's
		    // token on it on every run.
		    Weibo weibo = OAuthConstant.getInstance().getWeibo();
	        weibo.setToken(accessToken, accessSecret);
            
		    try {
		    	// The text is URL-encoded as UTF-8 before posting. For example, a space becomes
		    	// "+".
		    	String msg = URLEncoder.encode(contentEditText.getText().toString(), "UTF-8");
		    	if (imageUrl != null && !imageUrl.equals("")) {
		           // The image is looked up in the cache directory under the name from
		           // ApplicationUtils.imageName. If it is not cached, only the text is posted.
		           File imageFile = new File(CacheHelper.getImageDir(ShareMainActivity.this),
		        		   ApplicationUtils.imageName(imageUrl));
		           if (!imageFile.exists()) {
			           status = weibo.updateStatus(msg);
		           } else {
			           status = weibo.uploadStatus(msg, imageFile);
		           }
		    	}
		    	else
		    		status = weibo.updateStatus(msg);
		    	  
			    // A null status leaves the code at -1, so the failure toast is shown.
			    if (status != null) {
			    	if (status.getId() != 0)
			    		what = 1;
			    	else
					    what = 0;
			    }		
		    } catch (Exception e) {
		    	// Any exception is only logged, and the code stays -1.
		    	Log.i("FenlaTix", "Failed to share news to tsina: " + e);
		    }
		    // Sent on every path, so the progress dialog is always dismissed and the activity
		    // always finishes.
		    handle.sendEmptyMessage(what);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Builds the default post with a 125-character budget for title plus url. For example, with
	 * title 30, url 20 and a 100-character summary, remain is 75, so 75 summary characters are
	 * kept. The brackets and ".." add 4, giving 129 characters. With title 120 and url 20, remain
	 * is -5, so the title is cut to 105 and the url appended, giving 125. A url of 125 characters
	 * or more is shared without the title.
	 */
	private String generateTsinaShareContent() {
		if (title == null)
			title = "";
		
		if (url == null)
			url = "";
		
		int remain = 125 - (new StringBuilder(title).append(url).toString()).length();
		String content = null;
		if (remain <= 0) {
			// Math.max keeps the substring end at 0 instead of negative when the url alone is
			// longer than 125 characters.
			content = new StringBuilder(title.substring(0, Math.max(0, 125 - url.length()))).append(url).toString();	
		} else {
			if (summary == null) {
				// With no summary only the brackets and ".." are added. For example, a
				// 10-character title and a 20-character url give 34 characters.
				content = "【" + title + "】.." + url;
			} else {
				// remain is positive here, so substring(0, remain) stays inside the summary.
				if (remain >= summary.length()) {
					content = "【" + title + "】" + summary + ".." + url;
				} else {
					content = "【" + title + "】" + summary.substring(0, remain) + ".." + url;
				}
			}
		}
		return content;
	}
	
	private void textCountSet() {
		String textContent = contentEditText.getText().toString();
		int currentLength = textContent.length();
		// At 130 characters the counter is black and reports 10 left. At 150 it turns red and
		// shows -10.
		if (currentLength <= 140) {
			wordCounterTextView.setTextColor(Color.BLACK);
		    wordCounterTextView.setText("还可输入" 
					+ String.valueOf(140 - textContent.length()) + "字");
	    } else {
	    	wordCounterTextView.setTextColor(Color.RED);
		    wordCounterTextView.setText(String.valueOf(140 - currentLength));
	    }
	 }
	
	private boolean checkLength() {
		boolean ret = true;
		// At 145 characters the toast reports 5 over and false is returned, so the share thread is
		// not started.
		if (contentEditText.getText().toString().length() > 140) {
			int currentLength = contentEditText.getText().toString().length();
			text.setText("已超出" + (currentLength - 140) + "字");
			Toast toast = new Toast(getApplicationContext());
			toast.setView(layout);
			toast.show();
			ret = false;
		}
		return ret;
	}
}
