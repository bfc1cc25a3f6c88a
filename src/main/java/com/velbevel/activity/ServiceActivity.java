/*
 * Shows a static page whose text is a string resource rendered as HTML, so simple markup in it,
 * such as bold or line breaks, appears styled; invoke opens the page from any activity.
 */
package com.velbevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.common.CustomTitleActivity;

public class ServiceActivity extends CustomTitleActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_activity);
        initTitleView();
        TextView tvService = (TextView) findViewById(R.id.tvService);
        tvService.setText(Html.fromHtml(getString(R.string.service)));
    }

    public static void invoke(Activity activity) {
        activity.startActivity(new Intent(activity, ServiceActivity.class));
    }
}
