/*
 * Loads a category's article list and wires it into a pull-to-refresh list view. The background
 * task fetches and parses page 1 into row maps; on the UI thread it builds the adapter and
 * installs click, scroll and footer listeners. Later pages are loaded on plain threads, triggered
 * by the footer button or by scrolling to the end. Each new page is appended to the shared
 * mArticleList, and a message to handler then raises the adapter's row count. Category id 2
 * selects a separate fetch call, parser, adapter and detail screen. The task must be executed with
 * the category id as its first parameter.
 */
package cn.com.fenlatix.news.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenlatix.news.Application;
import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.activity.ArticleDetailActivity;
import cn.com.fenlatix.news.activity.ArticleDetailTSinaActivity;
import cn.com.fenlatix.news.entity.Article;
import cn.com.fenlatix.news.entity.ArticleDetailListDTO;
import cn.com.fenlatix.news.entity.ArticleTsina;
import cn.com.fenlatix.news.entity.ArticleTsinas;
import cn.com.fenlatix.news.entity.Articles;
import cn.com.fenlatix.news.entity.Image;
import cn.com.fenlatix.news.widget.PullToRefreshListView;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs with one Integer parameter, the category id, and returns a two-element array: a status
 * code, then the category id, which onPostExecute passes on to populateDynamicInterfaceUI.
 */
public class ArticleFetcher extends AsyncTask<Integer, Void, Integer[]> {

    /**
     * Status codes placed in result[0]; onPostExecute ignores any code other than success, no
     * network or server error.
     */
    private static final int R_FAIL = 0;
    private static final int R_SUCCESS = 1;
    private static final int R_NETWORK_NOT_AVAILABLE = 2;
    private static final int R_SERVER_ERROR = 3;

    private Context mContext;

    // 异步加载文章列表第一页
    private List<Map<String, Object>> mArticleList = null;
    /**
     * Number of rows the handler adds to the adapter count after a page loads. It is set to
     * mArticlesAmount when a page holds fewer than 10 items: with 7 items, a count of 20 becomes
     * 27.
     */
    private int mPageSize = 10;
    /**
     * Next page to request. Background loading resets it to 1 and raises it to 2 on success; after
     * that only the handler's success branch raises it.
     */
    private int mCurrentPage = 1;
    /**
     * Item count of the page parsed most recently, written by formatDataForArticleList and read by
     * the loader thread right after it parses.
     */
    private int mArticlesAmount = 0;
    /**
     * Only one of the two adapters is created per population, chosen by whether the category id is
     * 2.
     */
    private ArticleListAdapter mArticleListAdapter = null;
    private ArticleListTsinaAdapter mArticleListTsinaAdapter = null;
    private ImageFetcher mImageFetcher = null;
    /**
     * Data for the header row, read under the keys title, image, source, url, pubdate and text.
     */
    private Map<String, Object> mHeaderMap = null;
    /**
     * Dismissed and set to null as soon as any handled status arrives, so it is dismissed at most
     * once.
     */
    private ProgressDialog mProgressDialog = null;

    private View mFooterView = null;
    private View mHeaderView = null;
    private ImageButton mImageButtonGetMore = null;
    // 下载更多被点击后更新下载列表
    private boolean isFinishedLoadingNextPage = true;
    private ListView mListView = null;

    // 针对最后一项的情况
    private int mLastItem;
    /**
     * Both are written by onScroll and compared in onScrollStateChanged to detect that the final
     * row is on screen.
     */
    private int mTotalItem;

    // 点击某一项文章获取文章内容
    private int mPosition;
    /**
     * Set in doInBackground and read by the handler to pick which adapter to grow.
     */
    private int mCategoryId;

    // 顶部访问
    private ImageView mImageView;
    private ImageView mHeaderImageView;
    private String mCategoryName;

    private SharedPrefsHelper mSharedPrefsHelper;

    /**
     * The toast layout is inflated once and reused for every toast, with its text view rewritten
     * before each show.
     */
    private LayoutInflater inflater = null;
    private View layout = null;
    private TextView text = null;

    // get more
    // "没有更多内容了"一些用户体验
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            /**
             * Fetch more articles
             */
            switch (msg.what) {
            // The load failed or returned no items: the toast is shown, the button is reset and
            // further loads are allowed again, while mCurrentPage stays the same.
            case 0:
                // "sorry, No more content."
                text.setText("好像没有更多的内容了:)");
                Toast toast = new Toast(mContext);

                toast.setView(layout);
                toast.show();

                // button stop rotating and change image resource.
                mImageButtonGetMore.clearAnimation();
                mImageButtonGetMore.setImageResource(R.drawable.article_item_get_more);
                isFinishedLoadingNextPage = true;

                break;
            // The page loaded: the visible row count grows by mPageSize, from 10 to 20 for a full
            // page.
            case 1:
                /**
                 * increase amount of article list
                 */
                if (mCategoryId == 2) {
                    int count = mArticleListTsinaAdapter.getCount();
                    count = count + mPageSize;
                    mArticleListTsinaAdapter.setCount(count);
                    mArticleListTsinaAdapter.notifyDataSetChanged();
                } else {
                    int count = mArticleListAdapter.getCount();
                    count = count + mPageSize;
                    mArticleListAdapter.setCount(count);
                    mArticleListAdapter.notifyDataSetChanged();
                }

                mImageButtonGetMore.clearAnimation();
                mImageButtonGetMore.setImageResource(R.drawable.article_item_get_more);
                // Raised only on success, so a failed or empty page is requested again on the next
                // attempt.
                mCurrentPage++;
                isFinishedLoadingNextPage = true;

                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The context must be an Activity, because it is cast for the inflater, for view lookups and
     * for the toast layout parent.
     */
    public ArticleFetcher(Context context, ProgressDialog progressDialog, ImageFetcher imageFetcher,
            ListView lv, View headerView, View footerView, String categoryName, Map<String, Object> headerMap) {
        mContext = context;
        mProgressDialog = progressDialog;
        mImageFetcher = imageFetcher;
        mListView = lv;
        mHeaderView = headerView;
        mFooterView = footerView;
        mCategoryName = categoryName;
        mHeaderMap = headerMap;

        inflater = ((Activity) mContext).getLayoutInflater();
        layout = inflater.inflate(R.layout.transparent_toast_white, (ViewGroup) ((Activity) mContext).findViewById(R.id.ll_toast));
        // toast的文字
        text = (TextView) layout.findViewById(R.id.tw_toast);

        // Sets the static server path before doInBackground issues any request.
        RestClient.setContextPath(mContext.getResources().getString(R.string.host_uri));
        // The caller's image fetcher is kept; a caller without one gets its own here.
        if (mImageFetcher == null) {
            mImageFetcher = new ImageFetcher(73.0F);
        }
        mSharedPrefsHelper = new SharedPrefsHelper(mContext);
    }

    /**
     * The refresh time is saved before the fetch, so it is updated even if the fetch fails.
     */
    @Override
    protected Integer[] doInBackground(Integer... params) {

        // update last update time.
        mSharedPrefsHelper.saveLastUpdateTime(mCategoryName, ApplicationUtils.getRefreshTime());

        Integer[] returnValues = new Integer[2];
        // Stored for the handler, which runs later and has no other access to the category.
        mCategoryId = params[0];
        returnValues[0] = tryConnectAndRetrieveData(params[0]);
        returnValues[1] = params[0];
        return returnValues;
    }

    /**
     * refresh UI
     */
    @Override
    protected void onPostExecute(Integer[] result) {
        // Runs on the UI thread; every handled branch dismisses the dialog and ends the
        // pull-to-refresh state.
        switch (result[0]) {
        case R_SUCCESS:
            try {
                // Resets the page size left over from an earlier short page.
                mPageSize = 10;
                // The finally block still dismisses the dialog and ends the refresh if building
                // the UI throws.
                populateDynamicInterfaceUI(result[1]);
            } finally {
                // prevent memory leak
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                ((PullToRefreshListView) mListView).onRefreshComplete();
            }
            break;
        // No network: nothing is fetched, and the list keeps whatever it already shows.
        case R_NETWORK_NOT_AVAILABLE:
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            ((PullToRefreshListView) mListView).onRefreshComplete();
            text.setText("无可用网络连接:)");
            Toast toast = new Toast(mContext);
            toast.setView(layout);// 设置显示自定义布局的View
            toast.show();
            break;
        // Reached when the response is blank or parses to no items.
        case R_SERVER_ERROR:
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            ((PullToRefreshListView) mListView).onRefreshComplete();
            text.setText("TechWeb服务不可用, 过一会儿再试试:)");
            Toast toast1 = new Toast(mContext);
            toast1.setView(layout);// 设置显示自定义布局的View
            toast1.show();
            break;
        default:
            break;
        }
    }

    /**
     * populate user interface
     */
    private void populateDynamicInterfaceUI(final int categoryId) {
        // last update time
        String lastUpdateTime = mSharedPrefsHelper.getLastUpdateTime(mCategoryName);

        ((TextView) ((Activity) mContext).findViewById(R.id.pull_to_refresh_updated_at))
                .setText("上次更新:" + lastUpdateTime);
        ((Activity) mContext).findViewById(R.id.pull_to_refresh_updated_at).setVisibility(View.VISIBLE);

        // enable notification of new feedback replies.
        UMFeedbackService.enableNewReplyNotification(mContext, NotificationType.AlertDialog);

        // Adapter positions count the leading rows as well. With a header view two are subtracted,
        // otherwise one, so tapping position 3 with a header gives index 1.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /**
                 * get current clicked item position.
                 */
                if (mHeaderView != null) {
                    mPosition = position - 2;
                } else {
                    mPosition = position - 1;
                }

                // A negative index means a header row was tapped, and one past the list the
                // footer, so nothing opens.
                if (mPosition < 0 || mPosition >= mArticleList.size()) {
                    // header or footer rows, not an article
                    return;
                } else {
                    // Category 2 rows open the Tsina detail screen and, unlike other rows, also
                    // pass the tsinaid extra.
                    if (categoryId == 2) {
                        mArticleListTsinaAdapter.setCurrentIndex(mPosition);
                        mArticleListTsinaAdapter.notifyDataSetChanged();

                        Intent intentTSina = new Intent(mContext, ArticleDetailTSinaActivity.class);

                        intentTSina.putExtra("ChannelName", mCategoryName);
                        intentTSina.putExtra("mPosition", mPosition);

                        new ArticleDetailListDTO(mArticleList);
                        intentTSina.putExtra("title", (String) mArticleList.get(mPosition).get("title"));
                        intentTSina.putExtra("source", (String) mArticleList.get(mPosition).get("source"));
                        intentTSina.putExtra("pubdate", (String) mArticleList.get(mPosition).get("pubdate"));
                        intentTSina.putExtra("text", (String) mArticleList.get(mPosition).get("text"));
                        intentTSina.putExtra("image", (String) mArticleList.get(mPosition).get("image"));
                        intentTSina.putExtra("url", (String) mArticleList.get(mPosition).get("url"));
                        intentTSina.putExtra("tsinaid", (String) mArticleList.get(mPosition).get("tsinaid"));
                        mContext.startActivity(intentTSina);

                    } else {

                        // Marks the tapped row as current so the adapter can redraw it before the
                        // detail screen opens.
                        mArticleListAdapter.setCurrentIndex(mPosition);
                        mArticleListAdapter.notifyDataSetChanged();

                        Intent intent = new Intent(mContext, ArticleDetailActivity.class);

                        intent.putExtra("ChannelName", mCategoryName);
                        intent.putExtra("mPosition", mPosition);

                        new ArticleDetailListDTO(mArticleList);
                        intent.putExtra("title", (String) mArticleList.get(mPosition).get("title"));
                        intent.putExtra("source", (String) mArticleList.get(mPosition).get("source"));
                        intent.putExtra("pubdate", (String) mArticleList.get(mPosition).get("pubdate"));
                        intent.putExtra("text", (String) mArticleList.get(mPosition).get("text"));
                        intent.putExtra("image", (String) mArticleList.get(mPosition).get("image"));
                        intent.putExtra("url", (String) mArticleList.get(mPosition).get("url"));
                        mContext.startActivity(intent);
                    }
                }
            }

        });

        // 添加"下载更多"按钮
        addLastOneItem(categoryId);

        // The static Application flag lets the header be added once; clearing it stops later
        // fetchers from adding the same header view again.
        if (mHeaderView != null) {
            if (Application.isAddedHeaderView) {
                mListView.addHeaderView(mHeaderView);
                Application.isAddedHeaderView = false;
            }

            // provide text and image
            if (mHeaderMap != null) {
                // title
                String headerText = (String) mHeaderMap.get("title");
                ((TextView) mHeaderView.findViewById(R.id.top_text)).setText(headerText);

                // image, taken from the local image cache
                String headerImage = (String) mHeaderMap.get("image");

                // The header image view is cleared first so a missing cache file leaves no stale
                // picture.
                mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.top_image);

                // The header image is read only from the local image cache. If the file is absent,
                // the view shows no picture.
                mHeaderImageView.setImageDrawable(null);
                if (headerImage != null) {
                    // The file name is derived from the image URL through
                    // ApplicationUtils.imageName inside the image cache directory; nothing is
                    // downloaded here.
                    File tmpFile = new File(CacheHelper.getImageDir(mContext), ApplicationUtils.imageName(headerImage));
                    if (tmpFile.exists()) {
                        mHeaderImageView.setImageBitmap(BitmapFactory.decodeFile(tmpFile.getAbsolutePath()));
                    }
                }

                // A header tap opens the normal detail screen with the header's own fields and no
                // mPosition extra.
                mHeaderImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ArticleDetailActivity.class);

                        new ArticleDetailListDTO(null);
                        intent.putExtra("ChannelName", mCategoryName);
                        intent.putExtra("title", (String) mHeaderMap.get("title"));
                        intent.putExtra("source", (String) mHeaderMap.get("source"));
                        intent.putExtra("url", (String) mHeaderMap.get("url"));
                        intent.putExtra("pubdate", (String) mHeaderMap.get("pubdate"));
                        intent.putExtra("text", (String) mHeaderMap.get("text"));
                        intent.putExtra("image", (String) mHeaderMap.get("image"));

                        mContext.startActivity(intent);
                    }
                });

            }
        }

        // 判断是否是微数据
        if (categoryId == 2) {
            // A new adapter is built on each successful first-page load, wrapping the freshly
            // fetched mArticleList.
            mArticleListTsinaAdapter = new ArticleListTsinaAdapter(mContext, mArticleList, mImageFetcher);

            mListView.setAdapter(mArticleListTsinaAdapter);
            mArticleListTsinaAdapter.notifyDataSetChanged();
        } else {
            // populated with listView with ArticleListAdapter.
            mArticleListAdapter = new ArticleListAdapter(mContext, mArticleList, mImageFetcher);
            mListView.setAdapter(mArticleListAdapter);
            mArticleListAdapter.notifyDataSetChanged();
        }

        // Scrolling to the end triggers the same load as the footer button.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (isFinishedLoadingNextPage) {
                    // The last visible position is zero-based, so 11 of 12 rows means the final
                    // row, usually the footer, is on screen.
                    if (mLastItem + 1 == mTotalItem) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            // This means user really scroll to last item on
                            // the screen.
                            isFinishedLoadingNextPage = false;

                            mImageButtonGetMore.setImageResource(R.drawable.indicator_load_more_article);

                            // animation
                            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotation);
                            animation.setInterpolator(new LinearInterpolator());

                            mImageButtonGetMore.startAnimation(animation); // start
                                                                           // animation
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean result = addNextPageDataToList(categoryId, mCurrentPage);
                                    if (!result) {
                                        Message msg = handler.obtainMessage(0);
                                        handler.sendMessage(msg);
                                    } else if (mArticlesAmount <= 0) {
                                        Message msg = handler.obtainMessage(0);
                                        handler.sendMessage(msg);
                                    } else if (mArticlesAmount == 10) {
                                        mPageSize = 10;
                                        Message msg = handler.obtainMessage(1);
                                        handler.sendMessage(msg);
                                    } else {
                                        // A short page sets the increment to its real size, so the
                                        // count never exceeds the list length. With 4 items, 30
                                        // becomes 34.
                                        mPageSize = mArticlesAmount;
                                        Message msg = handler.obtainMessage(1);
                                        handler.sendMessage(msg);
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Holds the adapter position of the last row on screen, compared with
                // totalItemCount in onScrollStateChanged.
                mLastItem = mListView.getLastVisiblePosition();
                mTotalItem = totalItemCount;
            }
        });

        mImageView = (ImageView) ((Activity) mContext).findViewById(R.id.logo_imageview);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the logo scrolls back to position 1.
                mListView.setSelection(1);
            }
        });
    }

    /**
     * Called on each successful first-page load. It removes the footer before adding it again at
     * the end, so footers do not pile up.
     */
    private void addLastOneItem(final int categoryId) {
        if (mFooterView != null) {
            mListView.removeFooterView(mFooterView);
        }
        // 点击"下载更多"
        mImageButtonGetMore = (ImageButton) mFooterView.findViewById(R.id.ArtilceItemGetMore);
        mImageButtonGetMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard and flow as the scroll trigger: the button spins until the handler
                // resets it.
                if (isFinishedLoadingNextPage) {
                    isFinishedLoadingNextPage = false;

                    // 替换成正在加载图片，同时图片旋转起来
                    mImageButtonGetMore.setImageResource(R.drawable.indicator_load_more_article);
                    // animation
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotation);
                    animation.setInterpolator(new LinearInterpolator());

                    mImageButtonGetMore.startAnimation(animation); // start
                                                                   // animation
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean result = addNextPageDataToList(categoryId, mCurrentPage);
                            if (!result) {
                                Message msg = handler.obtainMessage(0);
                                handler.sendMessage(msg);
                            } else if (mArticlesAmount <= 0) {
                                Message msg = handler.obtainMessage(0);
                                handler.sendMessage(msg);
                            } else if (mArticlesAmount == 10) {
                                mPageSize = 10;
                                Message msg = handler.obtainMessage(1);
                                handler.sendMessage(msg);
                            } else {
                                mPageSize = mArticlesAmount;
                                Message msg = handler.obtainMessage(1);
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            }
        });

        // Adding the footer after the header check means it always follows the article rows.
        mListView.addFooterView(mFooterView);
    }

    /**
     * 下载更多
     */
    private boolean addNextPageDataToList(int categoryId, int currentPage) {
        // Any exception from fetching, parsing or appending yields false, which the callers turn
        // into the no-more-content toast.
        try {
            String listDataStr = initDataForArticleList(categoryId, currentPage);
            // A null list from a failed parse makes the loop below throw, which ends in the catch
            // and returns false.
            List<Map<String, Object>> list = formatDataForArticleList(listDataStr, categoryId);
            for (Map<String, Object> item : list) {
                // Items go into the same list the adapter holds; they appear only after the
                // handler raises the adapter count.
                mArticleList.add(item);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 通过URL加载数据
     */
    private int tryConnectAndRetrieveData(Integer categoryId) {
        // Network availability is checked first; without it no request is made.
        StateHelper stateHelper = new StateHelper(mContext);
        if (stateHelper.getIsNetworkAvailable()) {
            // 初始页
            mCurrentPage = 1;
            // Always page 1 here; later pages go through addNextPageDataToList.
            String listDataStr = initDataForArticleList(categoryId, mCurrentPage);
            // A null or whitespace-only response counts as a server error.
            if (listDataStr == null || listDataStr.trim().equals("")) {
                return R_SERVER_ERROR;
            } else {
                mArticleList = formatDataForArticleList(listDataStr, categoryId);
                // A parse failure (null) and an empty page both count as server errors.
                if (mArticleList == null || mArticleList.size() == 0) {
                    return R_SERVER_ERROR;
                } else {
                    // if everything is fine, increase current page.
                    mCurrentPage = mCurrentPage + 1;
                    // On success mCurrentPage has already been raised to 2, so the first load-more
                    // call asks for page 2.
                    return R_SUCCESS;
                }
            }

        } else {
            return R_NETWORK_NOT_AVAILABLE;
        }
    }

    /**
     * return raw list data from server.
     */
    private String initDataForArticleList(int categoryId, int currentPage) {
        RestClient restClient = RestClient.newInstance();
        String listDataStr;
        // Category 2 uses the Tsina list call, every other id the article list call; both take the
        // same category id and page.
        if (categoryId == 2) {
            listDataStr = restClient.getTsinaListData(categoryId, currentPage);
        } else {
            listDataStr = restClient.getArticleListData(categoryId, currentPage);
        }

        return listDataStr;
    }

    /**
     * parse list data from server into item maps.
     */
    private List<Map<String, Object>> formatDataForArticleList(String listDataStr, int categoryId) {
        // Null if parsing throws, also partway through, and callers treat null as failure.
        // mArticlesAmount is updated only when the parsed list is obtained.
        List<Map<String, Object>> list = null;
        // 判断是否为微数据类型
        if (categoryId == 2) {
            try {
                // Parsed with the Dom4j-based helper; a parse exception is logged and the method
                // returns null.
                ArticleTsinas articleTsinas = ApplicationUtils.getArticleTsinasByDom4j(listDataStr);
                // Set before the maps are built, so it holds the page size even if building a map
                // then throws.
                mArticlesAmount = articleTsinas.getArticleTsinas().size();

                list = new ArrayList<Map<String, Object>>();
                for (ArticleTsina articleTsina : articleTsinas.getArticleTsinas()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("title", articleTsina.getText());
                    // The source is a fixed value and author, text and url are empty strings, so
                    // detail intents receive empty strings rather than nulls.
                    map.put("source", "FenlaTix");
                    // The creation time is converted by ApplicationUtils.getTimeStamp before it is
                    // stored as pubdate.
                    map.put("pubdate", ApplicationUtils.getTimeStamp(articleTsina.getCreatedAt()));
                    map.put("image", articleTsina.getBmiddle());
                    map.put("tsinaid", articleTsina.getId());
                    // The repost and comment counts are stored only for this category.
                    map.put("repost", articleTsina.getReposts());
                    map.put("comment", articleTsina.getComments());
                    map.put("author", "");
                    map.put("text", "");
                    map.put("url", "");
                    list.add(map);
                }

            } catch (Exception e) {
                Log.i("FenlaTix", "failed to format article string from internet: " + e);
                list = null;
            }
        } else {
            try {
                // Same parse-and-count steps as the Tsina branch, using the article parser.
                Articles articles = ApplicationUtils.getArticlesByDom4j(listDataStr);
                mArticlesAmount = articles.getArticles().size();

                list = new ArrayList<Map<String, Object>>();
                for (Article article : articles.getArticles()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("title", article.getTitle());
                    map.put("source", article.getSource());
                    map.put("pubdate", article.getPubdate());

                    List<Image> images = article.getImages();
                    // Only the first image is kept; an article with none gets a null image, which
                    // the header code then skips.
                    if (images.size() <= 0) {
                        map.put("image", null);
                    } else {
                        map.put("image", images.get(0).getImage());
                    }

                    map.put("author", article.getAuthor());
                    map.put("text", article.getText());
                    map.put("url", article.getUrl());
                    list.add(map);
                }

            } catch (Exception e) {
                Log.i("FenlaTix", "failed to format article string from internet: " + e);
                list = null;
            }
        }

        // Null whenever either branch threw, including partway through building the list.
        return list;
    }
}
