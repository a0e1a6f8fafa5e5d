/*
 * Launcher activity that hosts the home short-video controller in a plain FrameLayout. It opens
 * the chat socket with the server, port, uid and token taken from string resources. The activity
 * forwards its pause and resume to the controller. On destroy, it tears down the controller before
 * closing the socket.
 */
package com.pelbelia.main.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.pelbelia.im.utils.SocketManager;
import com.pelbelia.main.R;
import com.pelbelia.main.views.MainHomeVideoViewHolder;

/**
 * 启动页：显示首页短视频，并用本机设置连接聊天服务器。
 */
public class MainActivity extends Activity {

    private MainHomeVideoViewHolder mHomeVideoViewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        mHomeVideoViewHolder = new MainHomeVideoViewHolder(this, root);
        mHomeVideoViewHolder.addToParent();
        // This connects on every create, after the tab view is attached; the matching disconnect
        // is in onDestroy.
        SocketManager.getInstance().connect(getString(R.string.server_url), getString(R.string.server_port),
                getString(R.string.uid), getString(R.string.token));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume shows the tab, which loads its data; later ones resume it.
        if (mHomeVideoViewHolder.isShowed()) {
            mHomeVideoViewHolder.onResume();
        } else {
            mHomeVideoViewHolder.setShowed(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHomeVideoViewHolder.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tab is destroyed before the socket closes, so its teardown runs while the connection
        // still exists.
        mHomeVideoViewHolder.onDestroy();
        SocketManager.getInstance().disconnect();
    }
}
