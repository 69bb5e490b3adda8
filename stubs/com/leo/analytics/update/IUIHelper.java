// Stand-in for the maker's update service UI interface (com.leo.analytics.update.IUIHelper), implemented by the app.
package com.leo.analytics.update;

public interface IUIHelper {
    void setManager(UpdateManager manager);

    void onUpdateChannel(int param);

    void onNewState(int type, int param);

    void onProgress(int progress, int total);

    int getLayoutType();

    int getLayoutParam();

    void onBusy();
}
