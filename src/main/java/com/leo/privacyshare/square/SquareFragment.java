/*
 * Shows the discovery list of bases in a paged RecyclerView driven by HeaderFooterAdapter. Once a
 * reply carries them, a category grid and a row of recommended accounts are handed to the adapter.
 * requestBases (run on view creation, on a country change and on retry) and onRefresh (run on
 * swipe) both reload page 0. Each replaces the list, sets hasMore, and adds or removes the loading
 * footer. loadMore, called back by the adapter, appends later pages. All three share page,
 * pageSize, hasMore and the bases list the adapter was built with. The fragment also sets up the
 * image loader, pauses category GIFs while scrolling, recycles them on detach, and handles the
 * search, retry and external page buttons.
 */
package com.leo.privacyshare.square;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.imageloader.DisplayImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageLoaderConfiguration;
import com.leo.imageloader.assist.QueueProcessingType;
import com.leo.imageloader.cache.CacheFileNameGenerator;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.AccountModel;
import com.leo.network.model.ClassifyBean;
import com.leo.network.response.SquareDataResponse;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.R;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ServiceRegistry;
import com.leo.privacyshare.search.SearchActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Content 所有base的列表
 */
public class SquareFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, HeaderFooterAdapter.ActionListener {
    static final String LOG_TAG = SquareFragment.class.getSimpleName();
    /**
     * onCreate casts the host activity, so this fragment must be attached to a HomeActivity.
     */
    private HomeActivity homeActivity;
    private TextView searchButton;
    private TextView facebookButton;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout errorLayout;
    private RelativeLayout retryLayout;
    private View footerView;
    private ImageView footerImage;
    private TextView footerText;
    HeaderFooterAdapter adapter;
    /**
     * This list is passed to the adapter's constructor. Reloads clear and refill it in place,
     * while loadMore appends through adapter.addItems instead.
     */
    private ArrayList<SquareItem> bases = new ArrayList<>();
    /**
     * Guards only onRefresh against overlapping refreshes. requestBases and loadMore neither check
     * nor set it.
     */
    private boolean loading = false;
    private RecommendView recommendView;
    ClassifyView classifyView;
    /**
     * Holds the country the last good reply reported, or "" if none. changeCountry compares it
     * with the settings value.
     */
    private String country = "";


    private List<AccountModel> accounts = new ArrayList<AccountModel>();
    private List<ClassifyBean> classifies = new ArrayList<ClassifyBean>();

    /**
     * Next page to request. It advances after each ok response and resets to 0 on each reload. hasMore
     * becomes false once a page returns fewer than pageSize items.
     */
    int page = 0;
    /**
     * Also the threshold for paging: any page shorter than this means there is nothing more to
     * load.
     */
    private int pageSize = 10;
    boolean hasMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeActivity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_square, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_discovery);
        facebookButton = (TextView) view.findViewById(R.id.btn_face_book);
        searchButton = (TextView) view.findViewById(R.id.btn_search);
        errorLayout = (RelativeLayout) view.findViewById(R.id.no_data);
        retryLayout = (RelativeLayout) view.findViewById(R.id.retry_layout);
        retryLayout.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_blue_bright, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // GIFs play only while the list is idle and are stopped during dragging or
                // settling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (classifyView != null) {
                        classifyView.startGif();
                    }
                } else {
                    if (classifyView != null) {
                        classifyView.stopGif();
                    }
                }
            }
        });
        //初始化图片加载器
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_group_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Loads at most three images at once. LIFO order loads the most recently requested images
        // first, so the rows just scrolled into view come first.
        // denyCacheImageMultipleSizesInMemory keeps one size per image in memory.
        ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(homeActivity)
                .defaultDisplayImageOptions(displayOptions)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new CacheFileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // This runs before the adapter is attached and before any request, so ClassifyView and
        // RecommendView find the loader set up when they bind.
        ImageLoader.getInstance().init(imageConfig);

        LinearLayoutManager manager = new LinearLayoutManager(homeActivity);
        recyclerView.setLayoutManager(manager);
        adapter = new HeaderFooterAdapter(homeActivity, bases);
        recyclerView.setAdapter(adapter);
        // Registers this fragment so the adapter can call loadMore when its loading footer comes
        // into view.
        adapter.setListener(this);
        // A view made again gets a new adapter, so the next reply makes the category and owner
        // views again for it.
        classifyView = null;
        recommendView = null;

        // The first load for this view.
        requestBases();
    }

    public void changeCountry() {

        // Reloads only if the settings country differs from the one the server last reported. For
        // example, a reply saying "US" followed by a settings change to "DE" reloads, while no
        // change does nothing.
        if (!country.equals(AppSettings.getInstance().getCountry())) {
            requestBases();
        }
    }

    private void requestBases() {
        // Clears an error left by an earlier failed load before the new request starts.
        errorLayout.setVisibility(View.GONE);
        // This local shadows the field, so the request uses the settings country while the field
        // is set from the reply.
        final String country = AppSettings.getInstance().getCountry();
        // Like a refresh, it starts again from the first page.
        page = 0;
        SquareRepository.getInstance().fetchSquares(country, page, pageSize, new XbaseSubscriber() {
            @Override
            public void onNext(Object o) {
                final OkJson response = (OkJson) o;
                super.onNext(response);
                if (response.ok) {
                    // Advances past the page just received, so after a reload loadMore asks for
                    // page 1.
                    page++;
                    // A null or empty base list leaves the old items, hasMore and the footer as
                    // they were.
                    if (((SquareDataResponse) response.data).mBases != null && !((SquareDataResponse) response.data).mBases.isEmpty()) {
                        bases.clear();
                        bases.addAll(((SquareDataResponse) response.data).mBases);
                        // For example, 7 items with pageSize 10 end paging and remove the footer.
                        // 10 items mean more may follow, so a new animated footer is added.
                        if (bases.size() < pageSize) {
                            hasMore = false;
                            adapter.removeLoadingView();
                        } else {
                            hasMore = true;
                            // A fresh footer view is inflated on each full first page.
                            footerView = View.inflate(homeActivity.getApplicationContext(), R.layout.footer_base, null);
                            footerImage = (ImageView) footerView.findViewById(R.id.loading_img);
                            footerText = (TextView) footerView.findViewById(R.id.title);
                            ((AnimationDrawable) footerImage.getDrawable()).start();
                            adapter.addLoadingView(footerView);
                        }
                        LogUtils.debug(LOG_TAG, "size = " + bases.size());
                    }
                    // A null country from the server is stored as "" so the equals check in
                    // changeCountry cannot throw.
                    SquareFragment.this.country = ((SquareDataResponse) response.data).mCountry;
                    if (SquareFragment.this.country == null) {
                        SquareFragment.this.country = "";
                    }
                    // The server's country is adopted only while settings have none. After that
                    // the settings value stays and is what changeCountry checks.
                    if (TextUtils.isEmpty(AppSettings.getInstance().getCountry())) {
                        AppSettings.getInstance().setCountry(SquareFragment.this.country);
                    }
                    // Notifies only after bases was cleared and refilled, so the adapter sees the
                    // new list as a whole.
                    adapter.notifyDataSetChanged();
                    refreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(false);

                    // The first non-empty category list creates the grid and adds it as the
                    // adapter's bottom view. Later ones update the same grid. An empty list keeps
                    // the current grid.
                    if (((SquareDataResponse) response.data).mCategories != null && ((SquareDataResponse) response.data).mCategories.size() > 0) {
                        classifies = ((SquareDataResponse) response.data).mCategories;
                        if (classifyView == null) {
                            classifyView = new ClassifyView(homeActivity, classifies);
                            adapter.addBottomView(classifyView);
                        } else
                            classifyView.updateBeans(classifies);
                    }
                    // Accounts follow the same pattern: the first non-empty list creates the
                    // footer view, and later ones update it in place.
                    if (((SquareDataResponse) response.data).mAccounts != null && ((SquareDataResponse) response.data).mAccounts.size() > 0) {
                        accounts = ((SquareDataResponse) response.data).mAccounts;
                        if (recommendView == null) {
                            recommendView = new RecommendView(homeActivity, accounts);
                            adapter.addFooterView(recommendView);
                        } else
                            recommendView.updateAccounts(accounts);
                    }
                    if(PreferenceUtils.getInt("ad.discovery.banner")==1){
                    }
                } else {
                    // A not-ok reply hides the list and shows the error layout. Its retry area
                    // calls requestBases again.
                    errorLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                    Analytics.onEvent("dis_fail");
                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                // A network or parse error shows the same error state as a not-ok reply.
                refreshLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_face_book) {
            ((LockManager) ServiceRegistry.getManager("mgr_lock")).skipNextLock();
            // If the app package is installed, its handler component is targeted directly with the
            // page URI. Otherwise the web URL is opened. A failed start is only logged, and the
            // event is recorded either way.
            if (AppUtils.isAppInstalled(getActivity(), "com.facebook.katana")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("fb://page/100000000000000"));
                intent.setComponent(new ComponentName(
                        "com.facebook.katana",
                        "com.facebook.katana.IntentUriHandler"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                   LogUtils.error(LOG_TAG, "jumpFacebook appInstalled start error: " + e);
                }
            }else{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/Example-Page-100000000000000/"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    LogUtils.error(LOG_TAG, "jumpFacebook not appInstalled start error: " + e);
                }
            }
            Analytics.onEvent("dis_findcode");
        } else if (v.getId() == R.id.btn_search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.retry_layout) {
            requestBases();
        }
    }

    @Override
    public void onRefresh() {
        // A swipe made while a refresh is still running is ignored.
        if (!loading) {
            loading = true;
            Analytics.onEvent("dis_refresh");
            final String country = AppSettings.getInstance().getCountry();
            page = 0;
            // Resets the size as well as the page, so the hasMore threshold below is 10.
            pageSize = 10;
            SquareRepository.getInstance().fetchSquares(country, page, pageSize, new XbaseSubscriber() {
                @Override
                public void onNext(Object o) {
                    final OkJson response = (OkJson) o;
                    super.onNext(response);
                    // The spinner stops and the guard clears before the ok check, so a not-ok
                    // reply also ends the refresh. Unlike requestBases, a not-ok reply here keeps
                    // the current list and shows no error layout.
                    refreshLayout.setRefreshing(false);
                    loading = false;
                    if (response.ok) {
                        page++;
                        if (((SquareDataResponse) response.data).mBases != null && !((SquareDataResponse) response.data).mBases.isEmpty()) {
                            bases.clear();
                            bases.addAll(((SquareDataResponse) response.data).mBases);
                            if (bases.size() < pageSize) {
                                hasMore = false;
                                adapter.removeLoadingView();
                            } else {
                                hasMore = true;
                                footerView = View.inflate(homeActivity.getApplicationContext(), R.layout.footer_base, null);
                                footerImage = (ImageView) footerView.findViewById(R.id.loading_img);
                                footerText = (TextView) footerView.findViewById(R.id.title);
                                ((AnimationDrawable) footerImage.getDrawable()).start();
                                adapter.addLoadingView(footerView);
                            }
                            LogUtils.debug(LOG_TAG, "size = " + bases.size());
                        }
                        SquareFragment.this.country = ((SquareDataResponse) response.data).mCountry;
                        if (SquareFragment.this.country == null) {
                            SquareFragment.this.country = "";
                        }
                        if (TextUtils.isEmpty(AppSettings.getInstance().getCountry())) {
                            AppSettings.getInstance().setCountry(SquareFragment.this.country);
                        }
                        adapter.notifyDataSetChanged();
                        refreshLayout.setVisibility(View.VISIBLE);
                        refreshLayout.setRefreshing(false);

                        if (((SquareDataResponse) response.data).mCategories != null && ((SquareDataResponse) response.data).mCategories.size() > 0) {
                            classifies = ((SquareDataResponse) response.data).mCategories;
                            if (classifyView == null) {
                                classifyView = new ClassifyView(homeActivity, classifies);
                                adapter.addBottomView(classifyView);
                            } else
                                classifyView.updateBeans(classifies);
                        }
                        if (((SquareDataResponse) response.data).mAccounts != null && ((SquareDataResponse) response.data).mAccounts.size() > 0) {
                            accounts = ((SquareDataResponse) response.data).mAccounts;
                            if (recommendView == null) {
                                recommendView = new RecommendView(homeActivity, accounts);
                                adapter.addFooterView(recommendView);
                            } else
                                recommendView.updateAccounts(accounts);
                        }

                    } else {
                        Analytics.onEvent("dis_fail");
                    }
                }

                @Override
                public void onError(Throwable t) {
                    super.onError(t);
                    // Clears the guard on failure so the next swipe can try again.
                    loading = false;
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (classifyView != null) {
            // Frees the GIF frames. A new view is given a new classifyView, because onViewCreated
            // resets it to null.
            classifyView.recycleGif();
        }
    }

    /**
     * Appends the next page through the adapter, which calls this when its loading footer is shown
     * (the footer is there only while hasMore). It does not check loading. A failed request leaves
     * page unchanged, so the next call requests the same page.
     */
    @Override
    public void loadMore() {
        // Uses the settings country, which can differ from the country of the page already shown.
        final String country = AppSettings.getInstance().getCountry();
        SquareRepository.getInstance().fetchSquares(country, page, pageSize, new XbaseSubscriber() {

            @Override
            public void onNext(Object o) {
                final OkJson response = (OkJson) o;
                super.onNext(response);
                if (response.ok) {
                    LogUtils.debug(LOG_TAG, "page = " + page);
                    // For example, after a reload sets page to 1, successive good replies request
                    // pages 1, 2, 3 and so on.
                    page++;
                    List<SquareItem> basesItems = ((SquareDataResponse) response.data).mBases;
                    LogUtils.debug(LOG_TAG, "size = " + (basesItems == null ? 0 : basesItems.size()));
                    if (basesItems != null && !basesItems.isEmpty()) {
                        // Appended through the adapter, not by editing bases directly.
                        adapter.addItems(basesItems);
                    }
                    // A short or empty page, such as 4 items with pageSize 10, ends paging and
                    // takes the loading footer away.
                    if (basesItems == null || basesItems.size() < pageSize) {
                        hasMore = false;
                        adapter.removeLoadingView();
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
            }
        });
    }
}
