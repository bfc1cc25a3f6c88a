/*
 * Base activity for screens with a custom title bar, holding the title text, refresh icon and
 * progress bar views. Subclasses must call initTitleView after setting a layout with those ids and
 * before any other title method, since each of them uses the fields it fills.
 */
package com.velbevel.common;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbevel.R;

/**
 * 带自定义Title的Activity的基类
 */
public class CustomTitleActivity extends Activity {
    protected boolean showRefresh;
    protected RelativeLayout rlTitleBar;

    private TextView tvTitle;
    private ImageView ivRefresh;
    private ProgressBar pbTitle;

    /**
     * 初始化title view
     */
    protected void initTitleView() {
        rlTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
        pbTitle = (ProgressBar) findViewById(R.id.pbTitle);
    }

    /**
     * 设置标题文字
     */
    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    /**
     * 显示/隐藏刷新图标
     */
    protected void showTitleRefresh(int visibility) {
        // The icon changes only when the subclass has set showRefresh to true.
        if (showRefresh) {
            ivRefresh.setVisibility(visibility);
        }
    }

    /**
     * 显示/隐藏Title Progress Bar
     */
    protected void showTitlePb(int visibility) {
        pbTitle.setVisibility(visibility);
    }

}
