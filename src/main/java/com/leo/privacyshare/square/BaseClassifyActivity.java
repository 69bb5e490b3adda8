/*
 * Shows one category's bases, named by the extra_category intent extra, as a paged list. loadPage
 * fetches the current page through BaseManager. Page 1 replaces the list, later pages are
 * appended, and any page shorter than 20 ends paging through hasMore. The scroll listener resumes
 * GIFs and requests the next page once the list settles with its last row visible, using loading
 * to keep one request in flight. Swipe-to-refresh starts again from page 1. A bus subscription
 * removes deleted bases, and onDestroy recycles GIFs and drops that subscription.
 */
package com.leo.privacyshare.square;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import com.leo.bus.EventBus;
import com.leo.bus.event.BaseDeletedEvent;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.MainThreadHelper;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.NetworkUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.ItemClickListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 分类列表
 */
public class BaseClassifyActivity extends BaseActivity {

    SquareAdapter adapter;//列表adapter
    RecyclerView recyclerView;//列表RV
    private SwipeRefreshLayout refreshLayout;//刷新
    private View emptyView,retryView;//错误view和空view
    private String category;//分类
    /**
     * Next page to request: it starts at 1 and is reset to 1 by refresh. It advances only after a
     * non-empty successful page, so a failed page is requested again.
     */
    int page=1;//page
    /**
     * Cleared when a page returns fewer than 20 items or none; while false, the scroll listener
     * stops requesting pages.
     */
    boolean hasMore=true;//是否还有更多
    /**
     * Set by the scroll listener before it calls loadPage and cleared on every outcome of
     * loadPage, which keeps a second idle scroll from starting an overlapping request.
     */
    boolean loading=false;//正在加载
    /**
     * The adapter is built on this same list, so every change made here is followed by a notify
     * call on the adapter.
     */
    List<MyBaseBean> items=new ArrayList<>();//列表数据
    private Subscription subscription;//订阅删除事件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_classify);
        String name=getIntent().getStringExtra("extra_classify_name");
        // Category key sent with each page request and with every analytics event in this
        // activity.
        category=getIntent().getStringExtra("extra_category");
        CommonTitleBar title=(CommonTitleBar)findViewById(R.id.ctb_square_classify);
        title.setTitle(name);
        recyclerView=(RecyclerView)findViewById(R.id.rv_classify);
        // A linear manager is required, because the scroll listener casts the layout manager to
        // LinearLayoutManager.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        //adapter
        adapter=new SquareAdapter(items);
        adapter.setClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        refreshLayout=(SwipeRefreshLayout)findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_purple,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        emptyView=findViewById(R.id.rl_empty);
        retryView=findViewById(R.id.tv_retry);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once the list settles, every GIF still held by a soft reference and the
                // adapter's animation resume, then paging is decided.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    for (SoftReference<GifDrawable> ref : BaseClassifyActivity.this.adapter.getGifRefs()) {
                        GifDrawable drawable = ref.get();
                        if (drawable != null) {
                            drawable.start();
                        }
                    }
                    adapter.startAnimation();
                    // The end counts as reached when the last visible position is at least
                    // itemCount - 1; e.g. with 40 rows, position 39 being visible qualifies.
                    int lastItemPosition=((LinearLayoutManager)BaseClassifyActivity.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    int itemCount=BaseClassifyActivity.this.recyclerView.getLayoutManager().getItemCount();
                    if(!hasMore){
                        //没有更多item了
                        if(lastItemPosition>=itemCount-1&& items.size()>=20){
                            scrollListUp();
                        }
                    }else{
                        // loading is set before the call, so later idle events skip the request
                        // until loadPage clears it.
                        if(lastItemPosition>=itemCount-1&&!loading){
                            loading=true;
                            loadPage();
                        }
                    }
                } else {
                    // Any other scroll state stops every GIF that is still reachable while the
                    // list moves.
                    for (SoftReference<GifDrawable> ref : BaseClassifyActivity.this.adapter.getGifRefs()) {
                        GifDrawable drawable = ref.get();
                        if (drawable != null) {
                            drawable.stop();
                        }
                    }
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Analytics.onEvent("dis_classify_list_rel", category);
                // Refresh restarts from the first page; the old items stay on screen until page 1
                // arrives and replaces them.
                page=1;
                hasMore=true;
                loadPage();
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the current page number, which after a failed first load is still
                // 1.
                emptyView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(true);
                loadPage();
            }
        });
        //加载首页
        if(NetworkUtils.isNetworkAvailable()){
            loadPage();
        }else{
            // Offline at start: the error view with its retry button is shown instead of making a
            // request.
            emptyView.setVisibility(View.VISIBLE);
        }
        // Deletion events are observed on the main thread, where items and the adapter are
        // touched.
        subscription= EventBus.getInstance().toObservable(BaseDeletedEvent.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        BaseDeletedEvent event=(BaseDeletedEvent)o;
                        for(MyBaseBean item:items){
                            // The index is taken before removal so notifyItemRemoved gets the old
                            // position. The break ends the for-each right after remove, so the
                            // iterator never runs on the modified list, and only the first match
                            // is removed.
                            if(item.getId().equals(event.getBaseId())){
                                int index=items.indexOf(item);
                                items.remove(item);
                                adapter.notifyItemRemoved(index);
                                break;
                            }
                        }
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes callbacks from MainThreadHelper, the same helper scrollListUp posts to, when the
        // activity stops.
        MainThreadHelper.removeCallbacks();
    }

    /**
     * 释放尚未回收的动图，并取消删除事件的订阅
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        for(SoftReference<GifDrawable> ref:adapter.getGifRefs()){
            GifDrawable drawable=ref.get();
            if(drawable!=null&&!drawable.isRecycled()){
                drawable.recycle();
            }
        }
        EventBus.getInstance().unsubscribe(subscription);
    }

    /**
     * 加载列表数据
     */
    final void loadPage(){
        if(!NetworkUtils.isNetworkAvailable()){
            String toast=getString(R.string.load_failed_check_network);
            Toast.makeText(getApplicationContext(),toast,Toast.LENGTH_SHORT).show();
            // Offline on a later page, the list is scrolled back up and page stays the same for a
            // retry; offline with nothing shown, the error view with its retry button comes back.
            refreshLayout.setRefreshing(false);
            loading=false;
            if(page>1){
                scrollListUp();
            }else if(items.isEmpty()){
                emptyView.setVisibility(View.VISIBLE);
            }
        }else{
            // Requests the page numbered by page for this category; the callbacks below apply all
            // the state changes.
            BaseManager.getInstance().loadMyBasesPage(category, page, new XbaseSubscriber() {
                @Override
                public void onNext(Object obj) {
                    OkJson json=(OkJson)obj;
                    super.onNext(json);
                    // Every response first stops the adapter animation, the spinner and the
                    // loading flag, so a new load can start whatever the result was.
                    adapter.stopAnimation();
                    refreshLayout.setRefreshing(false);
                    loading=false;
                    if(json.ok){
                        emptyView.setVisibility(View.GONE);
                        List<MyBaseBean> bases=(List<MyBaseBean>) json.data;
                        if(bases!=null&&bases.size()>0){
                            // 20 is treated as a full page, so a shorter page is the last one;
                            // e.g. pages of 20 and then 15 leave hasMore false after page 2.
                            if(bases.size()<20){
                                hasMore=false;
                            }
                            if(page==1){
                                items.clear();
                                items.addAll(bases);
                                adapter.notifyDataSetChanged();
                            }else{
                                // Append path: with 20 items and 15 new ones, the inserted range
                                // covers positions 20 to 34.
                                int lastItemPosition=items.size();
                                items.addAll(bases);
                                adapter.notifyItemRangeInserted(lastItemPosition, bases.size());
                            }
                            // Advanced only here, after a non-empty page, so an empty or failed
                            // response keeps the same page number.
                            page++;
                        }else{
                            if(page>1){
                                scrollListUp();
                            }else if(items.isEmpty()){
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            // An empty page ends paging even when the previous page was full.
                            hasMore=false;
                        }
                    }else{
                        // Server-reported failure: page and hasMore are kept, so the next idle
                        // scroll or retry asks for the same page.
                        Analytics.onEvent("dis_classify_list_fail", category);
                        if(page>1){
                            scrollListUp();
                        }else if(items.isEmpty()){
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        loading=false;
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    // A transport error gets the same recovery as a failed response and leaves
                    // hasMore untouched.
                    Analytics.onEvent("dis_classify_list_fail", category);
                    if(page>1){
                        scrollListUp();
                    }else if(items.isEmpty()){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    adapter.stopAnimation();
                    loading=false;
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * 窗口慢慢向上滚动
     */
    final void scrollListUp(){
        // The negative dy of 50dp moves the content back toward the top, taking the bottom rows
        // out of view after an end-of-list or failed load; the adapter animation is stopped in the
        // same posted step.
        MainThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollBy(0,-DensityUtils.dp2px(getApplicationContext(), 50f));
                adapter.stopAnimation();
            }
        });
    }
    /**
     * 点击相关事件处理
     */
    private ItemClickListener itemClickListener=new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            //统计
            Analytics.onEvent("dis_classify_list_base_clk", category);
            Intent jumpIntent=new Intent(BaseClassifyActivity.this, BaseDetailActivity.class);
            Bundle bundle=new Bundle();
            // position indexes items directly, so adapter rows must line up one-to-one with this
            // list; the bean travels as a Serializable extra under baseInfo.
            bundle.putSerializable("baseInfo", items.get(position));
            jumpIntent.putExtras(bundle);
            startActivity(jumpIntent);
        }

        @Override
        public void onItemLongClick(int position, View view) {
        }
    };
}
