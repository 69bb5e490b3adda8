/*
 * Runs the search screen. A query from the keyboard action or the search button goes to search(),
 * which asks the server for the first pageSize results and replaces the list. The adapter then
 * calls onLoadMore to append the page at nextUrl. Both request callbacks run on the main thread
 * and share results, nextUrl, loadingMore and pageSubscription. A new first-page reply
 * unsubscribes any page still in flight, so old pages are not appended to new results. Item
 * callbacks from the adapter lead to asking for a base's code, entering one, or opening the base's
 * details.
 */
package com.leo.privacyshare.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.SearchBaseModel;
import com.leo.network.response.SearchResponse;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.InputBaseCodeActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.NetworkUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchActivity extends Activity implements View.OnClickListener,SearchResultAdapter.SearchItemListener {
    private RecyclerView resultsList;
    private EditText searchInput;
    /**
     * Handed to the adapter at creation. The request callbacks change this list and then notify
     * the adapter.
     */
    private List<SearchBaseModel>results=new ArrayList<SearchBaseModel>();
    private SearchResultAdapter resultsAdapter;
    /**
     * The URL of the next page from the latest reply. An empty value means no more pages.
     */
    private String nextUrl="";
    /**
     * The number of results asked for on the first page.
     */
    private int pageSize=10;
    /**
     * The next page being fetched: the footer asks for it once, and a new search's reply drops it.
     */
    private Subscription pageSubscription;
    /**
     * Set while a page request is pending, so repeated onLoadMore calls start only one. It is
     * cleared by that request's reply or error, and by a new search's reply.
     */
    private boolean loadingMore;

    /**
     * Any drag or fling hides the keyboard, and the adapter is told when scrolling starts and
     * stops.
     */
    private RecyclerView.OnScrollListener scrollListener=new RecyclerView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState!= RecyclerView.SCROLL_STATE_IDLE){
                hideKeyboard();
                resultsAdapter.onScrolling();
            }else{
                resultsAdapter.onScrollIdle();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903093);
        searchInput= (EditText) findViewById(R.id.search_input);
        resultsList= (RecyclerView) findViewById(R.id.search_result_list);
        findViewById(R.id.search_button).setOnClickListener(this);
        // Two columns, laid out vertically and not reversed.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2,OrientationHelper.VERTICAL, false);
        resultsList.setLayoutManager(mLayoutManager);
        resultsAdapter=new SearchResultAdapter(results);
        resultsAdapter.setListener(this);
        resultsList.setAdapter(resultsAdapter);
        resultsList.addOnScrollListener(scrollListener);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String keywords = searchInput.getText().toString()
                            .trim();
                    // Input is trimmed, so whitespace-only text does not search, but the event is
                    // still consumed. A hardware Enter searches on its key down, not again on its up.
                    if (keywords.length() > 0 && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                        search(keywords);
                        hideKeyboard();
                    }
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.close_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_search:
                finish();
                break;
            case R.id.search_button:
                search(searchInput.getText().toString());
                hideKeyboard();
                break;
        }
    }
    /**
     * 搜索基地
     *
     * @param code
     *            搜索的文字
     */
    private void search(String code) {
        // Null or zero-length text returns without a request.
        if (TextUtils.isEmpty(code))
            return;
        // When offline, a toast is shown and nothing is sent or counted.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.show(2131099947);
            return;
        }
        Analytics.onEvent("search_enter_keywords");
        Map<String, String> param = new HashMap<String, String>();
        param.put("content", code);
        // Any Throwable from the stat call is printed, and the search still goes out.
        try {
            StatService.onExtraEvent(this, "search",
                    "search_enter_keywords", "search",
                    param);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        // Passes the text, 0 and pageSize. The call runs on the IO scheduler, and the reply is
        // handled on the main thread, where the list and adapter are touched.
        XbaseRequestClient.Instance
                .getTestApiService()
                .searchBases(XBaseHeader.Instance.getHeadersMap(), code, 0, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new XbaseSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        OkJson json= (OkJson) o;
                        super.onNext(json);
                        // A reply that is not ok changes nothing, so the list, nextUrl and the
                        // more flag keep their old values.
                        if (json.ok){
                            // Drops a pending next page, which belongs to the previous query, and
                            // clears loadingMore so paging can start over.
                            if (pageSubscription!=null) pageSubscription.unsubscribe();
                            loadingMore=false;
                            nextUrl=((SearchResponse)json.data).getNextUrl();
                            // Any non-empty next URL tells the adapter that more can be loaded.
                            if (!TextUtils.isEmpty(nextUrl)){
                                resultsAdapter.setHasMore(true);
                            }else{
                                resultsAdapter.setHasMore(false);
                            }
                            // A base matched by code replaces the list with that single item.
                            // Otherwise a non-empty related list replaces it, and otherwise the
                            // list is emptied. So a reply with both a code base and five related
                            // bases shows one item.
                            if (((SearchResponse)json.data).getCodeBase()!=null){
                                results.clear();
                                results.add(((SearchResponse)json.data).getCodeBase());
                                resultsAdapter.notifyDataSetChanged();
                            }else if (((SearchResponse)json.data).getRelateBase()!=null&&!((SearchResponse) json.data).getRelateBase().isEmpty()){
                                results.clear();
                                results.addAll(((SearchResponse)json.data).getRelateBase());
                                resultsAdapter.notifyDataSetChanged();
                            }else{
                                results.clear();
                                resultsAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
    }
    /**
     * Returns at once while a page is pending. Otherwise it requests the page at nextUrl from the
     * latest reply.
     */
    @Override
    public void onLoadMore() {
        if (loadingMore)
            return;
        loadingMore=true;
        // Kept so that a new search's reply can unsubscribe it.
        pageSubscription=XbaseRequestClient.Instance
                .getTestApiService()
                .searchNextBases(XBaseHeader.Instance.getHeadersMap(), nextUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new XbaseSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        OkJson json= (OkJson) o;
                        super.onNext(json);
                        loadingMore=false;
                        // On a reply that is not ok, the row at results.size(), one past the last
                        // result, is removed. nextUrl is left as it was.
                        if (!json.ok){
                            resultsAdapter.notifyItemRemoved(results.size());
                        }else{
                            nextUrl=((SearchResponse)json.data).getNextUrl();
                            if (!TextUtils.isEmpty(nextUrl)){
                                resultsAdapter.setHasMore(true);
                            }else{
                                resultsAdapter.setHasMore(false);
                            }
                            // A missing or empty related list appends nothing, though nextUrl and
                            // the more flag are still updated.
                            if (((SearchResponse)json.data).getRelateBase()!=null&&!((SearchResponse) json.data).getRelateBase().isEmpty()){
                                // Appends after the current end. With 10 results and a page of 10,
                                // origin is 10 and rows 10 to 19 are inserted.
                                int origin=results.size();
                                results.addAll(((SearchResponse) json.data).getRelateBase());
                                resultsAdapter.notifyItemRangeInserted(origin,((SearchResponse) json.data).getRelateBase().size());
                                // The full refresh after the range insert redraws every row.
                                resultsAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // On failure, paging stops: the more flag is cleared, the row past the last
                    // result is removed, and loadingMore is reset.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        loadingMore=false;
                        resultsAdapter.setHasMore(false);
                        resultsAdapter.notifyItemRemoved(results.size());
                    }
                });
    }

    /**
     * Shows the confirm dialog first. Button 1 leads on, and any other value only records the
     * other event. After button 1, a logged-out user is sent to sign-up, the base's owner gets a
     * toast, and anyone else opens MessageActivity set to ask for this base's code.
     */
    @Override
    public void onItemShare(final SearchBaseModel model) {
        Analytics.onEvent("search_click_ask_pwd");
        final ConfirmDialog confirmDialog = new ConfirmDialog(
                SearchActivity.this);
        confirmDialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onClick(int which) {
                confirmDialog.dismiss();
                switch (which) {
                    case 1:// 已满18岁：进去问接头暗号
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            startActivity(new Intent(SearchActivity.this,
                                    LoginSignupGuidActivity.class));
                            overridePendingTransition(2130968606,
                                    2130968607);
                        } else if (model.mOwnerId
                                .equals(AccountManager.getInstance().getUserId())) {
                            ToastUtils.show(2131100085);
                        } else {
                            Intent intent = new Intent(SearchActivity.this,
                                    MessageActivity.class);
                            intent.putExtra("extra_is_askcode", true);
                            intent.putExtra("extra_base_type", model.mBaseType);
                            intent.putExtra("extra_uid", model.uid);
                            intent.putExtra("extra_nickname", model.nickName);
                            intent.putExtra("extra_avatar", model.avatar);
                            intent.putExtra("extra_base_id", model.mId);
                            intent.putExtra("extra_base_name", model.mName);

                            intent.putExtra("extra_is_admin", true);

                            // star is sent as a boolean that is true only when it is exactly 1.
                            intent.putExtra("extra_is_star", model.star == 1);
                            intent.putExtra("extra_from",
                                    7);
                            intent.putExtra("extra_base_code", model.mCode);
                            startActivity(intent);
                        }
                        // Recorded for button 1, whichever of the three branches ran.
                        Analytics
                                .onEvent("other_pri_18yes");
                        break;
                    default:// 未满18岁
                        Analytics
                                .onEvent("other_pri_18no");
                        break;
                }
            }
        });
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setSingleButton(false);
        confirmDialog.setTitleText(getString(2131099745));
        confirmDialog.setContentText(getString(2131100082));
        confirmDialog.setCancelText(getString(2131099953));
        confirmDialog.show();
    }

    /**
     * Opens the code entry screen with the model as an extra under request code 1. Its result is
     * not read, and onActivityResult only hides the keyboard.
     */
    @Override
    public void onItemFavorite(SearchBaseModel model) {
        Analytics.onEvent("search_click_enter_pwd");
        Intent intent = new Intent(this, InputBaseCodeActivity.class);
        intent.putExtra("extra.search.model", model);
        startActivityForResult(intent, 1);
        overridePendingTransition(2130968586, 2130968587);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Skips the call when the input method reports no active view. Hiding uses the search
        // field's window token.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(
                    searchInput.getWindowToken(), 0);
        }
    }

    /**
     * Copies seven of the model's fields into a MyBaseBean and passes it as the serializable extra
     * baseInfo. Other model fields are not carried over.
     */
    @Override
    public void onItemClick(SearchBaseModel model) {
        // 进入基地详情
        Intent intent = new Intent(this, BaseDetailActivity.class);
        Bundle bundle = new Bundle();
        MyBaseBean baseInfo = new MyBaseBean();
        baseInfo.setNickName(model.nickName);

        baseInfo.setThumb(model.mThumb);
        baseInfo.setAuthPublic(model.mAuthPublic);
        baseInfo.setCode(model.mCode);
        baseInfo.setDescription(model.mDesc);
        baseInfo.setId(model.mId);
        baseInfo.setOwnerId(model.mOwnerId);
        bundle.putSerializable("baseInfo", baseInfo);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Hides the keyboard 500 ms after any result, whatever the request or result code. The hide is
     * posted on the search field rather than run at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        searchInput.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideKeyboard();
            }
        }, 500);
    }
}
