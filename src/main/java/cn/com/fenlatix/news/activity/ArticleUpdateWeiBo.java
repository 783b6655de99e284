/*
 * Lets the user edit text prefilled with a title from the launching intent, then sends it to Weibo
 * as a repost or as a comment on the post whose id came in the same intent. onCreate sets the
 * library's consumer credentials, reads the intent extras, binds the views, prefills the editor
 * and wires the listeners; a text watcher keeps the send button and the 140-character counter
 * current. Sending runs on a background thread that reads the stored account, calls the Weibo API
 * and posts a result code to the handler. The handler dismisses the progress dialog, shows one
 * reused custom toast view and closes the activity.
 */
package cn.com.fenlatix.news.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.helper.SharedPrefsHelper;

import weibo4andriod.Comment;
import weibo4andriod.Status;
import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;
import weibo4andriod.androidexamples.OAuthConstant;

public class ArticleUpdateWeiBo extends Activity{

	//   分享微博历时和原创所需变量--------开始-------------
	Button mCancelButton;	
	Button mSendWeiBoButton;
	EditText mEditText;
	ProgressDialog dialog;
	int id = 0;
	String title;
	String name;
	String tsinaId;
	SharedPrefsHelper  mSharedPrefsHelper;
	 // 自定义Toast
    View layout = null;	
    TextView text = null ;
    LayoutInflater inflater = null;
    int clickCount = 1;
	//-------- 结束 -------------
    
    TextView mTitle;
	TextView wordCounterTextView;
	Weibo weibo ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_weibo);
		 // The consumer key and secret are static fields on Weibo, so they are set before any
		 // Weibo instance is used, and they are also published as system properties under the
		 // weibo4j.oauth keys.
		 Weibo.CONSUMER_KEY = this.getResources().getString(R.string.app_sina_consumer_key);
		 Weibo.CONSUMER_SECRET  = this.getResources().getString(R.string.app_sina_consumer_secret);
		 System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
		 System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET);
		// The order matters: getData fills title before addData and textCountSet read it, and
		// addUI binds the views that addData and setListeners use.
		getData();  // 获得前一个页面传过来的数据
		addUI();         // 初始化ui组建
		addData();
   	    setListeners();
   	 
		 // Runs once here so the counter and button state match the prefilled title before any
		 // typing.
		 textCountSet();
		// All three callbacks recompute; beforeTextChanged still sees the old text, so the call
		// from afterTextChanged is the one that matches the final content.
		TextWatcher watcher = new TextWatcher(){

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				 textCountSet();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				 textCountSet();
			}

			public void afterTextChanged(Editable s) {
				 textCountSet();
			}

		};
		mEditText.addTextChangedListener(watcher);
 
	}
	
	 /**
	  * 初始化分享微博界面ui组件 *
	  */
	public void addUI(){
		mSharedPrefsHelper = new SharedPrefsHelper(this);
		 mTitle = (TextView)this.findViewById(R.id.title);
 
	    
	    mEditText = (EditText) this.findViewById(R.id.content_edit_text);
	    wordCounterTextView = (TextView) this.findViewById(R.id.word_count_text_view);
		mCancelButton = (Button)this.findViewById(R.id.cancelButton);
		mSendWeiBoButton = (Button)this.findViewById(R.id.send_button);
		 // 获得自定义布局
	    inflater = getLayoutInflater();
	    // The toast layout is inflated once; every toast in this class sets its message on text
	    // and reuses this view.
	    layout = inflater.inflate(R.layout.transparent_toast_white,(ViewGroup) findViewById(R.id.ll_toast));
	    // 获得自定义布局中的控件
	    text = (TextView) layout.findViewById(R.id.tw_toast);
	    // 定义进度框框
    	dialog = new ProgressDialog(this);
    	dialog.setMessage("正在分享中...");
    	dialog.setIndeterminate(false);
    	dialog.setCancelable(true);		
	}
	/**
	 * 获得前一个页面传过来的数据
	 */
	public void getData(){
		  // 获取前个页面传过来的title、name和tsinaid
		  Intent intent = getIntent();
		  title = intent.getStringExtra("title");
		  name = intent.getStringExtra("name");
		  tsinaId = intent.getStringExtra("tsinaid");
	}
	/**
	 * Enables send only for non-empty text, turns the text black once it no longer contains the
	 * title, and updates the counter. For example, 100 characters show 40 remaining in black, and
	 * 150 characters show -10 in red.
	 */
	private void textCountSet() {
	    // Callback for EditTexts with limit
	    String textContent=mEditText.getText().toString();
	    int currentLength=textContent.length();
		    if(currentLength>0){
	        mSendWeiBoButton.setEnabled(true); //设置转发按钮可被点击
	    }
	    else{
	        mSendWeiBoButton.setEnabled(false); //设置转发按钮不可被点击
	    }
	    // Only ever switches to black; the gray set by addData is not restored if the title is
	    // typed back.
	    if(currentLength>0&&!textContent.contains(title)){
	        mEditText.setTextColor(Color.BLACK);//不含标题时，设置为黑色
	    }
	    if(currentLength<=140){

	        wordCounterTextView.setTextColor(Color.BLACK);//设置字数提示的颜色
	        wordCounterTextView.setText("还可输入"+String.valueOf(140-textContent.length())+"字");
	    } else {
	        wordCounterTextView.setTextColor(Color.RED);//设置字数提示的颜色
	        wordCounterTextView.setText(String.valueOf(140-currentLength));
	    }
	}
	// 添加数据到控件
	public void addData(){
		//设置title
		mTitle.setText(title);
		//自动加在标题到编辑框中
		mEditText.setText(title);	
		// Gray marks the prefilled title; textCountSet turns the text black once the title is
		// gone.
		mEditText.setTextColor(getResources().getColor(R.color.gray));
	}
	/**
	 * 事件监听
	 */
	public void setListeners(){
		// 在点击编辑框时 title会自动清空
		mEditText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				// clickCount starts at 1, so only the first tap clears the prefilled title. Later taps
				// keep what the user typed.
				if(clickCount == 1){
					mEditText.setText("");					
				}
				clickCount++;	
			}
		});
		mCancelButton.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				finish();		
			}
		});  
		mSendWeiBoButton.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				// A title equal to the repost label selects a repost; any other title sends a
				// comment on the same tsinaId. Both paths share the network check and checkLength.
				if(title.equals("转发微博")){
					if(!InfoHelper.checkNetWork(ArticleUpdateWeiBo.this)){
						text.setText("无可用网络连接:)");
						Toast toast = new Toast(ArticleUpdateWeiBo.this.getApplicationContext());
						toast.setView(layout);
						toast.show();
					}else{   
						// checkLength shows its own overflow toast when it fails, so this branch
						// only starts the send.
						if(checkLength()){
							// The dialog is shown before the thread starts, and the handler
							// dismisses it whatever result code arrives.
							dialog.show();
							Thread thread = new Thread(new SendWeiboThread());
							thread.start();
						}				
					}
				}else{
					if(!InfoHelper.checkNetWork(ArticleUpdateWeiBo.this)){
						text.setText("无可用网络连接:)");
						Toast toast = new Toast(ArticleUpdateWeiBo.this.getApplicationContext());
						toast.setView(layout);
						toast.show();
					}else{   
						if(checkLength()){
							dialog.show();
							Thread thread = new Thread(new SendCommentThread());
							thread.start();
						}				
					}					
				}
			}
		}); 	
	}
	/**
	 * 确认输入是否超过字数
	 */
	private boolean checkLength(){
		boolean ret = true;
		if(mEditText.getText().toString().length() > 140){
			int currentLength = mEditText.getText().toString().length();
			text.setText("已超出"+(currentLength-140)+"字");                           
			Toast toast = new Toast(ArticleUpdateWeiBo.this.getApplicationContext());
			toast.setView(layout);
			toast.show();    
			ret  = false;
		}		
		return ret;
	}
    /**
     * 转发微博线程
     *
     */
	class SendWeiboThread implements Runnable{
		public void run(){
			// Stays -1 unless repost returns a status, so a thrown WeiboException and a null
			// result both report failure.
			int what = -1;
			String account[] = mSharedPrefsHelper.getTSinaAccount();				
        	weibo = OAuthConstant.getInstance().getWeibo();
        	weibo.setToken(account[0], account[1]);
   	    	Status status = null;
   	    	try {
   	    		//微博的id 编辑框的内容
   				status = weibo.repost(tsinaId,mEditText.getText().toString());
   			} catch (WeiboException e) {
   				e.printStackTrace();
   			}  	    	
   			if(status != null){
   				what = 1;
   			}
			// The handler was created on the UI thread, so the result is handled there, where the
			// dialog and views may be touched.
			handle.sendEmptyMessage(what);
		}
	} 
	/**
	 * Result codes: 1 means the repost succeeded, -1 means the repost failed, and 2 means the
	 * comment succeeded. Any other value, such as the comment thread's -2, means the comment
	 * failed. Every branch finishes the activity.
	 */
	Handler handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			  
  			if(dialog != null )
  			{
  				dialog.dismiss();  				
  				}
  			// The editor is cleared on every outcome, before the toast and finish.
  			mEditText.setText("");
  			if(msg.what ==1){
				text.setText("已经成功转发这条微博∩_∩");
				Toast toast = new Toast(ArticleUpdateWeiBo.this.getApplicationContext());
				toast.setView(layout);
				toast.show();		  				
				finish();
  			}else if(msg.what == -1){           		 
     			text.setText("这条微博好像转发失败了:)");
				Toast toast = new Toast(ArticleUpdateWeiBo.this.getApplicationContext());
				toast.setView(layout);
				toast.show();		        			
				finish(); 
  			}else if(msg.what == 2){
  				text.setText("已经成功评论这条微博∩_∩");
  				Toast toast = new Toast(ArticleUpdateWeiBo.this.getApplicationContext());
  				toast.setView(layout);
  				toast.show();	  	  				
  				finish();        	
  			}else {
  				text.setText("评论这条微博好像失败了:)");
  				Toast toast = new Toast(ArticleUpdateWeiBo.this.getApplicationContext());
  				toast.setView(layout);
  				toast.show();	        			
  				finish();      		 
  			}
		}
	}; 	
	/**
	 *用户评论微博线程
	 */
	class SendCommentThread implements Runnable{
		public void run(){
			int what = -2;
   	    	String account[] = mSharedPrefsHelper.getTSinaAccount();   	     	   	    
		  	weibo = OAuthConstant.getInstance().getWeibo();
		  	weibo.setToken(account[0], account[1]);
            Comment comment = null;   
			try {
				// Posts the editor text as a comment on the post identified by tsinaId.
				comment = weibo.updateComment(mEditText.getText().toString(),tsinaId,null);
			} catch (WeiboException e) {
				e.printStackTrace();
			}    					
   			if(comment != null){				
   				what = 2;
   			}			
			handle.sendEmptyMessage(what);
		}
	}  	
}
