/*
 * Launch screen that measures the physical screen size and shows the pad or phone start image with
 * a fixed orientation. After 100 ms it opens Main and finishes itself.
 */
package com.wellarel.wifidas.pad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.CompatibilityUtil;

public class StartPage extends FragmentActivity {

    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.startpage);

        ImageView startImage = (ImageView) findViewById(R.id.start_page_img);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width and height in inches come from pixels over dots per inch, and the diagonal follows
        // by Pythagoras. For example, 1280 by 800 pixels at 160 dpi gives 8 and 5 inches and a
        // diagonal of about 9.43.
        double x = (double) dm.widthPixels / (double) dm.xdpi;
        double y = (double) dm.heightPixels / (double) dm.ydpi;
        double screenInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        Env.ScreenSize = screenInches;

        if (CompatibilityUtil.isTablet()) {
            startImage.setBackgroundResource(R.drawable.start_pad);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            startImage.setBackgroundResource(R.drawable.start_phone);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(StartPage.this, Main.class);
                startActivity(intent);
                // Finishing removes the start page from the task, so Back from Main does not
                // return here.
                finish();
            }
        },100);

    }

}
