package com.leo.privacyshare.square;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.response.SquareDataResponse;

public class SquareRepository {
    private static final String tag = SquareRepository.class.getSimpleName();

    /**
     * The instance is created once, when getInstance first loads the holder class.
     */
    private static final class SingletonHolder{
        private static SquareRepository INSTANCE = new SquareRepository();
    }

    public static SquareRepository getInstance(){
        return SingletonHolder.INSTANCE;
    }


    /**
     * This method is static and uses no instance state. The country, page and size are
     * passed to getSquares together with the shared header map.
     */
    public static void fetchSquares(String country,int page, int size, XbaseSubscriber<OkJson<SquareDataResponse>> subscriber) {
        XbaseRequestClient
                .Instance
                .getTestApiService()
                .getSquares(XBaseHeader.Instance.getHeadersMap(),country, page, size).retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

}
