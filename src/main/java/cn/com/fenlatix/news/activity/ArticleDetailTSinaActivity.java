/*
 * Shows a Weibo-backed news article passed in by intent, lets the user page through the shared
 * article list, and adds Weibo actions around it. onCreate reads the intent, binds views, fills
 * the list with the article's paragraphs and an optional header image, then attaches listeners;
 * paging repeats that sequence after replacing the whole content view. The comment icon swaps the
 * list adapter between paragraphs and comments loaded by RetrieveCommentTask, using the header
 * image's visibility as the toggle state. Retweet, write-comment, favorite and the comment list
 * need both a network and a bound account, otherwise a toast is shown through one shared toast
 * layout. AutoFullScreenTask can hide the top bar shortly after each page loads.
 */
package cn.com.fenlatix.news.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.entity.ArticleDetailListDTO;
import cn.com.fenlatix.news.helper.ApplicationUtils;
import cn.com.fenlatix.news.helper.CacheHelper;
import cn.com.fenlatix.news.helper.ImageFetcher;
import cn.com.fenlatix.news.helper.RestClient;
import cn.com.fenlatix.news.helper.SharedPrefsHelper;
import cn.com.fenlatix.news.helper.StateHelper;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weibo4andriod.Comment;
import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;
import weibo4andriod.androidexamples.OAuthConstant;

public class ArticleDetailTSinaActivity extends Activity {
  ImageView mImageView, mPageRightUp, mPageLeftDown, mCommentButton,
      mDetailImageView;
  TextView mTitle, mTime, mSource, mCategoryName;
  SharedPrefsHelper mSharedPrefsHelper;
  /**
   * mStateHelper is created in onCreate and read by the listeners, while stateHelper is reassigned
   * by every AutoFullScreenTask run.
   */
  StateHelper mStateHelper, stateHelper;
  ImageButton mRetweetButton, mAddFavoriteButton, mReturnButton,
      mShareButton, mWriteCommentButton;
  /**
   * Written by RetrieveCommentTask on its worker thread and read in its onPostExecute, which
   * AsyncTask runs after doInBackground has finished.
   */
  List<Comment> comments;
  String title, source, pubdate, text, url, imageUrl, ChannelName,
      tsinaId;
  View view;
  LayoutInflater inflater;
  /**
   * layout and textView form one toast view that every toast in this activity reuses: the caller
   * sets textView's text first, then shows a new Toast built around layout.
   */
  View layout;
  TextView textView;
  ListView mListView;
  /**
   * listMap holds the rows of the comment adapter, and mArticleList is the shared list that paging
   * walks; mArticleList is null when the caller set no list.
   */
  List<Map<String, Object>> listMap;
  Weibo weibo;
  List<Map<String, Object>> mArticleList;
  /**
   * Index into mArticleList of the article on screen, taken from the intent and then moved by the
   * paging arrows.
   */
  int mPosition;
  ImageFetcher mImageFetcher;
  File imageFile;
  String[] paragraphs;
  /**
   * Set when the comment list is requested and cleared by RetrieveCommentTask once it has been
   * dismissed, so a null value means no dialog is open.
   */
  ProgressDialog progressDialog = null;
  /**
   * Top bar that the double tap and AutoFullScreenTask hide and show together with the window's
   * fullscreen flag.
   */
  RelativeLayout mDetailTopView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // use sina weibo4j api
    Weibo.CONSUMER_KEY = getResources().getString(R.string.app_sina_consumer_key);
    // The consumer key and secret come from string resources and are set as static Weibo fields
    // and as system properties before addData asks OAuthConstant for a Weibo instance.
    Weibo.CONSUMER_SECRET = getResources().getString(R.string.app_sina_consumer_secret);

    System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
    System.setProperty("weibo4j.oauth.consumerSecret",
        Weibo.CONSUMER_SECRET);

    setContentView(R.layout.article_tsina_detail_list);

    // init the StateHelper and SharedPrefsHelper
    mStateHelper = new StateHelper(this);
    mSharedPrefsHelper = new SharedPrefsHelper(this);

    // init the animation
    if (mStateHelper.getWhetherUseAnimation())
    {
      // When the user has enabled animations, the content fades in; the paging handlers repeat
      // this for each new page.
      Animation anim = AnimationUtils
          .loadAnimation(this, R.anim.fade_in);
      findViewById(R.id.weibo_detail_linearlayout).startAnimation(anim);
    }

    // Order matters here. addUI reads mArticleList and mPosition to hide the arrows, addData needs
    // the intent fields and the bound views, and setListeners needs the views.
    getIntentData();

    addUI();
    addData();

    setListeners();

    // Starts the optional auto-fullscreen delay; it reads the preference itself, so it may end
    // without changing anything.
    new AutoFullScreenTask().execute();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Paired with the onPause call below so the analytics library can measure the time spent on
    // this screen.
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  /**
   * Binds every view field again on each call. This matters because paging calls setContentView
   * with a newly inflated layout, and view references from the earlier layout would point at
   * detached views.
   */
  public void addUI() {
    // The header holds the title, time, source and image; addData attaches it to the list, so it
    // scrolls with the paragraphs.
    view = LayoutInflater.from(this).inflate(
        R.layout.article_tsina_detail_list_header, null);
    mTitle = (TextView) view.findViewById(R.id.weibo_detail_header_title);
    mTime = (TextView) view
        .findViewById(R.id.weibo_detail_header_datatime);
    mSource = (TextView) view
        .findViewById(R.id.weibo_detail_header_author);
    mListView = (ListView) findViewById(R.id.weibo_detail_tsina_listview);
    mCategoryName = (TextView) findViewById(R.id.weibo_detail_top_categoryname);
    mDetailImageView = (ImageView) view
        .findViewById(R.id.weibo_detail_image_button);
    mDetailTopView = (RelativeLayout) findViewById(R.id.weibo_detail_header);

    mPageRightUp = (ImageView) findViewById(R.id.weibo_slide_to_right);
    mPageLeftDown = (ImageView) findViewById(R.id.weibo_slide_to_left);
    mCommentButton = (ImageView) findViewById(R.id.weibo_comment_imagebutton);

    // get the buttons
    mRetweetButton = (ImageButton) findViewById(R.id.retweetButton);
    mAddFavoriteButton = (ImageButton) findViewById(R.id.addFavoriteButton);
    mReturnButton = (ImageButton) findViewById(R.id.returnButton);
    mShareButton = (ImageButton) findViewById(R.id.shareButton);
    mWriteCommentButton = (ImageButton) findViewById(R.id.commentButton);

    inflater = getLayoutInflater();
    // The toast layout is inflated once per addUI call and shared by all toasts shown until the
    // next page.
    layout = inflater.inflate(R.layout.transparent_toast_white,
        (ViewGroup) findViewById(R.id.ll_toast));
    textView = (TextView) layout.findViewById(R.id.tw_toast);

    // hide the paging buttons at the ends of the list
    if (mArticleList == null)
    {
      mPageLeftDown.setVisibility(View.GONE);
      mPageRightUp.setVisibility(View.GONE);
    } else
    {
      if (mPosition == 0)
      {
        mPageLeftDown.setVisibility(View.GONE);
      }
      if (mPosition == mArticleList.size() - 1)
      {
        mPageRightUp.setVisibility(View.GONE);
      }

    }

    mImageView = (ImageView) findViewById(R.id.weibo_detail_top_image);
    mImageView.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {

        // scroll to the top of the list
        mListView.setSelection(0);

      }
    });

  }

  public void addData() {
    // account holds the stored token in slot 0 and the secret in slot 1; they are set on the
    // shared Weibo instance that the comment and favorite tasks use.
    String[] account = mSharedPrefsHelper.getTSinaAccount();
    weibo = OAuthConstant.getInstance().getWeibo();
    weibo.setToken(account[0], account[1]);

    // The pattern is a regex matching a literal backslash followed by n, so the text is expected
    // to contain escaped line breaks rather than real ones; for example the characters a,
    // backslash, n, b split into "a" and "b".
    paragraphs = text.split("\\\\n");
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (int i = 0; i < paragraphs.length; i++) {
      Map<String, Object> map = new HashMap<String, Object>();
      // Blank and whitespace-only pieces are dropped, and each kept paragraph is trimmed and
      // indented with two tabs.
      if (!paragraphs[i].trim().equals("")) {
        map.put("text", "\t\t" + paragraphs[i].trim());
        list.add(map);
      }
    }
    SimpleAdapter adapter = new SimpleAdapter(this, list,
        R.layout.article_detail_list_item, new String[] { "text" },
        new int[] { R.id.detail_text });
    // The header is added before setAdapter; the comment toggle later calls setAdapter again on
    // the same ListView, and the header stays in place.
    mListView.addHeaderView(view);
    mListView.setAdapter(adapter);
    // add into the activity
    mTitle.setText(title);
    mTime.setText(pubdate);
    // The source text is shown after a fixed label prefix.
    mSource.setText("来源：" + source);
    mCategoryName.setText(ChannelName);

    // add the image data
    final Map<String, Object> map = new HashMap<String, Object>();
    map.put("image", imageUrl);

    // Null or empty imageUrl means the article has no picture, and the header image view keeps its
    // layout default.
    if (imageUrl != null
        && imageUrl.equals("") == false)
    {
      // The cache file name is derived from the URL by ApplicationUtils.imageName, so the same URL
      // always maps to the same file in the image directory.
      File imageFile = new File(CacheHelper.getImageDir(this),
          ApplicationUtils.imageName(imageUrl));
      mDetailImageView.setAdjustViewBounds(true);
      // use the cached image if it can be decoded, otherwise fetch it
      if (imageFile.exists()
          && BitmapFactory
              .decodeFile(imageFile.getAbsolutePath()) != null)
      {
        mDetailImageView.clearAnimation();
        // Any rotation left from an earlier loading spinner is cleared before the cached bitmap,
        // scaled to a width of 200, is shown.
        mDetailImageView
            .setImageBitmap(ApplicationUtils
                .getSmallBitmapDependWidth(
                    imageFile.getAbsolutePath(), 200f));
      } else
      {

        // Until the download ends, a small indicator spins with a linear interpolator so the
        // rotation keeps a steady speed.
        mDetailImageView.setImageResource(R.drawable.indicator_small);
        Animation animation = AnimationUtils.loadAnimation(this,
            R.anim.rotation);
        animation.setInterpolator(new LinearInterpolator());
        mDetailImageView.startAnimation(animation);
        // The REST context path is set from the host_uri resource before the fetcher makes its
        // request.
        RestClient.setContextPath(getResources().getString(
            R.string.host_uri));
        // The fetcher gets the same width of 200 as the cached branch, and it writes to imageFile
        // and fills mDetailImageView when done.
        mImageFetcher = new ImageFetcher(200f);
        mImageFetcher.addTask(map, imageFile, mDetailImageView);
      }
    }
  }

  public void getIntentData() {
    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    // get the current list
    mArticleList = ArticleDetailListDTO.getList();
    if (mArticleList != null)
    {
      mPosition = bundle.getInt("mPosition");
    }

    // get other data
    title = intent.getStringExtra("title");
    source = intent.getStringExtra("source");
    // pubdate is passed through ApplicationUtils.getDate before display, and getPageData does the
    // same for each page.
    pubdate = ApplicationUtils.getDate(intent.getStringExtra("pubdate"));
    text = intent.getStringExtra("text");
    ChannelName = intent.getStringExtra("ChannelName");
    imageUrl = intent.getStringExtra("image");
    url = intent.getStringExtra("url");
    // tsinaId identifies the Weibo post that retweets, comments and favorites act on.
    tsinaId = intent.getStringExtra("tsinaid");
  }

  /**
   * This loads the entry at position, then marks it as seen. ChannelName is
   * not reloaded, so the category label stays the same across pages.
   */
  public void getPageData(int position) {

    // Every field is read from the map at position, so position must be within 0 to size minus one
    // or get throws.
    title = (String) mArticleList.get(position).get("title");
    source = (String) mArticleList.get(position).get("source");
    pubdate = ApplicationUtils.getDate((String) mArticleList
        .get(position).get("pubdate"));
    text = (String) mArticleList.get(position).get("text");
    imageUrl = (String) mArticleList.get(position).get("image");
    url = (String) mArticleList.get(position).get("url");
    tsinaId = (String) mArticleList.get(position).get("tsinaid");

    // store the title

    if (!mSharedPrefsHelper.isTitleRead(title))
    {
      // add the title into the SharedPrefsSet
      mSharedPrefsHelper.saveDetailTitle(title);
    }

  }

  /**
   * Attaches listeners to the views that addUI bound most recently, so after a paging click this
   * must run again, after addUI, for the new views to respond.
   */
  public void setListeners() {
    // view the large image
    mDetailImageView
        .setOnLongClickListener(new View.OnLongClickListener() {

          public boolean onLongClick(View v) {

            Intent intent = new Intent(ArticleDetailTSinaActivity.this,
                ArticleDetailImageActivity.class);
            // The large-image screen gets the current imageUrl, which paging updates.
            intent.putExtra("image", imageUrl);
            startActivity(intent);

            return true;
          }
        });

    // double click toggles full screen
    mListView.setOnTouchListener(new View.OnTouchListener() {
      // These counters belong to this listener instance, and each setListeners call creates a
      // fresh instance with zero counts.
      int count = 0;
      long firClick=0;
      long secClick=0;
      public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN events count. Two downs within 500 ms toggle fullscreen: taps at 0 and
        // 300 ms toggle, while taps at 0 and 800 ms do nothing, and either way the count resets,
        // so the next tap starts a new pair.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          count++;
          if (count == 1) {
            firClick = System.currentTimeMillis();
          } else if (count == 2) {
            secClick = System.currentTimeMillis();
            if (secClick - firClick <= 500) {
              if (mDetailTopView.getVisibility() == View.VISIBLE)
              {
                mDetailTopView.setVisibility(View.GONE);
                getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
              } else
              {
                mDetailTopView.setVisibility(View.VISIBLE);
                getWindow()
                    .clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
              }
            }
            // reset after the second click
            count = 0;
            firClick = 0;
            secClick = 0;
            // Only the second tap of a pair is consumed; every other event returns false so the
            // ListView still scrolls and handles clicks.
            return true;
          }
        }
        return false;
      }
    });

    // page to the previous article
    mPageLeftDown.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        LayoutInflater inflater = (LayoutInflater) ArticleDetailTSinaActivity.this
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new copy of the whole layout replaces the current one, then the rest of this handler
        // rebuilds the page with getPageData, addUI, addData and setListeners in the same order as
        // onCreate.
        View contentView = inflater.inflate(R.layout.article_tsina_detail_list,
            null);
        setContentView(contentView);

        if (mStateHelper.getWhetherUseAnimation())
        {
          Animation anim = AnimationUtils.loadAnimation(
              ArticleDetailTSinaActivity.this, R.anim.fade_in);
          findViewById(R.id.weibo_detail_linearlayout).startAnimation(
              anim);
        }

        // At position 0 the index stays put and the same article is reloaded; otherwise it moves
        // back one.
        if (mPosition == 0)
        {
          mPageLeftDown.setVisibility(View.GONE);
        } else
        {
          mPosition--;
        }

        getPageData(mPosition);
        addUI();
        addData();
        setListeners();
        new AutoFullScreenTask().execute();
      }
    });

    // page to the next article
    mPageRightUp.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        LayoutInflater inflater = (LayoutInflater) ArticleDetailTSinaActivity.this
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.article_tsina_detail_list,
            null);
        setContentView(contentView);

        if (mStateHelper.getWhetherUseAnimation())
        {
          Animation anim = AnimationUtils.loadAnimation(
              ArticleDetailTSinaActivity.this, R.anim.fade_in);
          findViewById(R.id.weibo_detail_linearlayout).startAnimation(
              anim);
        }

        // At the last index the position stays and the arrow is hidden; otherwise it moves forward
        // one. For a list of 5, position 3 moves to 4 and position 4 stays at 4.
        if (mPosition >= mArticleList.size() - 1)
        {
          mPageRightUp.setVisibility(View.GONE);
          mPageRightUp.setEnabled(true);
        } else
        {
          mPosition++;
          mPageRightUp.setEnabled(false);
        }
        getPageData(mPosition);
        addUI();
        addData();
        setListeners();
        new AutoFullScreenTask().execute();
      }
    });

    // set buttons onclick
    // retweet
    mRetweetButton.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        // judge the network state
        if (mStateHelper.getIsNetworkAvailable())
        {
          // judge the state of SharedPrefs,that is if binded ?
          if (mSharedPrefsHelper.getIsTSinaBounded())
          {
            // show the dialog page
            Intent intent = new Intent(ArticleDetailTSinaActivity.this,
                ArticleUpdateWeiBo.class);
            // Retweet and write-comment open the same ArticleUpdateWeiBo screen with the title and
            // name extras swapped, and both pass tsinaId.
            intent.putExtra("title", "转发微博");
            intent.putExtra("name", "发表评论");
            intent.putExtra("tsinaid", tsinaId);
            startActivity(intent);
          } else
          {
            // show bind the account
            textView.setText("请先绑定新浪微博账号");
            Toast toast = new Toast(getApplicationContext());
            toast.setView(layout);
            toast.show();
            Intent intent = new Intent(ArticleDetailTSinaActivity.this,
                SettingActivity.class);
            startActivity(intent);
          }
        } else
        {
          textView.setText("无可用网络连接:)");
          Toast toast = new Toast(getApplicationContext());
          toast.setView(layout);
          toast.show();
        }

      }
    });

    // add the favorite for the tsina weibo
    mAddFavoriteButton.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        // judge the network state
        if (mStateHelper.getIsNetworkAvailable())
        {
          // judge the state of SharedPrefs
          if (mSharedPrefsHelper.getIsTSinaBounded())
          {
            // add the current weibo to the favorites off the UI thread
            new AddFavoriteTask().execute();
          } else
          {
            // show bind the account
            textView.setText("请先绑定新浪微博账号");
            Toast toast = new Toast(getApplicationContext());
            toast.setView(layout);
            toast.show();
            Intent intent = new Intent(ArticleDetailTSinaActivity.this,
                SettingActivity.class);
            startActivity(intent);
          }

        } else
        {
          textView.setText("无可用网络连接:)");
          Toast toast = new Toast(getApplicationContext());
          toast.setView(layout);
          toast.show();
        }

      }
    });

    // add the comment button
    mWriteCommentButton.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        if (mStateHelper.getIsNetworkAvailable())
        {
          if (mSharedPrefsHelper.getIsTSinaBounded())
          {
            // send the comment and forward page
            Intent intent = new Intent(ArticleDetailTSinaActivity.this,
                ArticleUpdateWeiBo.class);
            intent.putExtra("title", "发表评论");
            intent.putExtra("name", "转发微博");
            intent.putExtra("tsinaid", tsinaId);
            startActivity(intent);
          } else
          {
            // show bind the account
            textView.setText("请先绑定新浪微博账号");
            Toast toast = new Toast(getApplicationContext());
            toast.setView(layout);
            toast.show();
            Intent intent = new Intent(ArticleDetailTSinaActivity.this,
                SettingActivity.class);
            startActivity(intent);
          }

        } else
        {
          textView.setText("无可用网络连接:)");
          Toast toast = new Toast(getApplicationContext());
          toast.setView(layout);
          toast.show();
        }
      }
    });

    // return the Activity
    mReturnButton.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        // finish closes this screen.
        finish();
      }
    });

    // share the article
    mShareButton.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        if (mStateHelper.getIsNetworkAvailable())
        {
          try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The shared text puts the title and url together with no separator, followed by a
            // fixed suffix; share needs only a network, not a bound account.
            intent.setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "来自TechWeb客户端分享")
                .putExtra(
                    Intent.EXTRA_TEXT,
                    title + url + " (来自TechWeb客户端)");
            startActivity(Intent.createChooser(intent, "分享"));
          } catch (Exception e) {
            textView.setText("好像分享失败了:)");
            Toast toast = new Toast(getApplicationContext());
            toast.setView(layout);
            toast.show();
          }

        } else
        {
          textView.setText("无可用网络连接:)");
          Toast toast = new Toast(getApplicationContext());
          toast.setView(layout);
          toast.show();
        }

      }
    });

    // toggle between the article text and the comment list
    mCommentButton.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {

        if (mStateHelper.getIsNetworkAvailable())
        {
          if (mSharedPrefsHelper.getIsTSinaBounded())
          {
            // The header image's visibility is the toggle state: GONE means comments are shown,
            // which RetrieveCommentTask sets only when at least one comment came back.
            if (mDetailImageView.getVisibility() == View.GONE)
            {
              mCommentButton
                  .setBackgroundResource(R.drawable.comments_baricon);
              // This rebuilds the same paragraph adapter that addData makes and shows the image
              // again, so the view returns to the article text.
              paragraphs = text.split("\\\\n");
              List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
              for (int i = 0; i < paragraphs.length; i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                if (!paragraphs[i].trim().equals("")) {
                  map.put("text", "\t\t" + paragraphs[i].trim());
                  list.add(map);
                }
              }
              SimpleAdapter adapter = new SimpleAdapter(
                  ArticleDetailTSinaActivity.this, list,
                  R.layout.article_detail_list_item,
                  new String[] { "text" },
                  new int[] { R.id.detail_text });
              mDetailImageView.setVisibility(View.VISIBLE);
              mListView.setAdapter(adapter);

            } else
            {
              // show the progress dialog
              progressDialog = ProgressDialog.show(ArticleDetailTSinaActivity.this,
                  "",
                  getResources().getString(
                      R.string.progress_catch_articles), true);

              // get the comments
              new RetrieveCommentTask().execute();

              // The icon changes right away; RetrieveCommentTask puts it back if the post has no
              // comments.
              mCommentButton
                  .setBackgroundResource(R.drawable.content_baricon);
            }
          } else
          {
            // show bind the account
            textView.setText("请先绑定新浪微博账号");
            Toast toast = new Toast(getApplicationContext());
            toast.setView(layout);
            toast.show();
            Intent intent = new Intent(ArticleDetailTSinaActivity.this,
                SettingActivity.class);
            startActivity(intent);
          }
        } else
        {
          textView.setText("无可用网络连接:)");
          Toast toast = new Toast(getApplicationContext());
          toast.setView(layout);
          toast.show();
        }

      }
    });

  }

  /**
   * Loads the current post's comments in the background and shows them as a list of text, user
   * name and time, or a toast on failure or when there are none.
   */
  class RetrieveCommentTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean result = true;
      // get the comment list

      try {
        // A WeiboException turns into a false result, and onPostExecute then shows a timeout toast
        // and leaves the list unchanged.
        comments = weibo.getComments(tsinaId);
      } catch (WeiboException e) {
        result = false;
        e.printStackTrace();
      }

      return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result)
      {
        // using SimpleAdapter to show the list
        listMap = new ArrayList<Map<String, Object>>();
        for (Comment comment : comments) {
          Map<String, Object> map = new HashMap<String, Object>();
          map.put("title", comment.getText());
          map.put("name", comment.getUser().getScreenName());
          // The creation time in milliseconds is turned into whole seconds as a string before
          // formatting; for example 1500 ms becomes "1".
          map.put("time",
              ApplicationUtils.getDate(String.valueOf(comment
                  .getCreatedAt().getTime() / 1000)));
          listMap.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(ArticleDetailTSinaActivity.this,
            listMap, R.layout.article_tsina_detail_item, new String[] {
                "title", "name", "time" }, new int[] {
                R.id.detail_tsina_title, R.id.detail_tsina_name,
                R.id.detail_tsina_time });

        // finish the progress
        if (progressDialog != null)
        {
          progressDialog.dismiss();
          progressDialog = null;
        }
        // An empty list leaves the image visible, so the next click on the comment icon tries to
        // load comments again; either way the new adapter is set.
        if (listMap.size() > 0)
        {
          mDetailImageView.setVisibility(View.GONE);
        } else
        {
          mCommentButton.setBackgroundResource(R.drawable.comments_baricon);
          textView.setText("这条微博还没有评论额:)");
          Toast toast = new Toast(getApplicationContext());
          toast.setView(layout);
          toast.show();
        }
        mListView.setAdapter(adapter);
      } else
      {
        // finish the progress
        if (progressDialog != null)
        {
          progressDialog.dismiss();
          progressDialog = null;
        }
        textView.setText("好像连接超时了:)");
        Toast toast = new Toast(getApplicationContext());
        toast.setView(layout);
        toast.show();
      }
    }
  }

  /**
   * Adds tsinaId to the bound account's favorites off the UI thread, then shows the result. The
   * Weibo Status is named in full, since inside an AsyncTask Status means AsyncTask.Status.
   */
  class AddFavoriteTask extends AsyncTask<Void, Void, weibo4andriod.Status> {

    @Override
    protected weibo4andriod.Status doInBackground(Void... params) {
      weibo4andriod.Status status = null;
      try {
        status = weibo.createFavorite(Long.valueOf(tsinaId));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      } catch (WeiboException e) {
        e.printStackTrace();
      }
      return status;
    }

    @Override
    protected void onPostExecute(weibo4andriod.Status status) {
      // determine if add favorite succeed
      if (status != null)
      {
        textView.setText("已经成功收藏到您的新浪微博 ∩_∩");
        Toast toast = new Toast(getApplicationContext());
        toast.setView(layout);
        toast.show();
      } else
      {
        textView.setText("好像收藏失败了:)");
        Toast toast = new Toast(getApplicationContext());
        toast.setView(layout);
        toast.show();
      }
    }
  }

  /**
   * Reads the auto-fullscreen preference off the UI thread and, when it is on, waits 300 ms before
   * hiding the top bar and setting the fullscreen flag on the UI thread.
   */
  class AutoFullScreenTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean result = true;
      // get the stateHelper
      stateHelper = new StateHelper(ArticleDetailTSinaActivity.this);
      if (stateHelper.getWhetherAutoFullScreen())
      {
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } else
      {
        // With the preference off, the task returns false at once, so the page keeps its top bar.
        result = false;
      }
      return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result)
      {
        // mDetailTopView here is the view that the latest addUI bound, so after paging this hides
        // the bar of the new page.
        mDetailTopView.setVisibility(View.GONE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    }

  }
}
