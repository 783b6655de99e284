/*
 * Stand-in for Umeng's feedback service (com.feedback); the service can't be had here. Feedback
 * opens a plain dialog that takes the text; there is no server to ask for new replies.
 */
package com.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

public class UMFeedbackService {

	public static void openUmengFeedbackSDK(Context context) {
		new AlertDialog.Builder(context).setTitle("意见反馈").setView(new EditText(context))
				.setPositiveButton("提交", null).setNegativeButton("取消", null).show();
	}

	/**
	 * Does nothing here; Umeng's SDK would announce new feedback replies.
	 */
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}
}
