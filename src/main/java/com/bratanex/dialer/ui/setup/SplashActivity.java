/*
 * Shows a full-screen splash, with a layout chosen by whether telephony support is available, then
 * after 1600 ms opens FirstrunSetActivity and finishes itself.
 */
package com.bratanex.dialer.ui.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.TeleConfig;

public class SplashActivity extends android.support.v7.app.AppCompatActivity {

    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Message -4 is the delayed one posted in onCreate.
                case -4:
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, FirstrunSetActivity.class);
                    startActivity(intent);

                    SplashActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if(TeleConfig.isTeleAvailable()) {
            setContentView(R.layout.activity_splash);
        } else {
            setContentView(R.layout.activity_splash_app);
        }

        splashHandler.sendEmptyMessageDelayed(-4, 1600);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending message so leaving the splash early does not start the next screen.
        splashHandler.removeMessages(-4);
        super.onDestroy();
    }

}
