/*
 * Shows a QR code image loaded with Glide from a URL built from the "QRCODE_URL" extra, plus a row
 * of two share targets that the share menu item shows or hides. The first time the row is shown,
 * threadImage downloads the same image again into mQrBitmap and posts 0x6f to handler. Tapping a
 * row item turns its tag text into message 101 or 102. On 101 or 102, handler inserts mQrBitmap
 * into the media store and sends an ACTION_SEND intent to the fixed component for that code.
 * mQrBitmap is written on the worker thread and read on the main thread inside handler.
 */
package com.xiaomi.systemdoctor.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xiaomi.systemdoctor.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView mIvQrCode;
    private LinearLayout mLlAppsShare;
    private Context mContext;
    /**
     * Tracks whether mLlAppsShare is visible; each share menu click flips it.
     */
    private boolean mLlAppsShareShow = false;
    /**
     * Built in onStart and read by both the Glide load and threadImage, so both fetch the same
     * address.
     */
    private String qrCodeUrl;
    /**
     * Set only by threadImage; it stays null until a download finishes, and
     * BitmapFactory.decodeStream gives null when the bytes cannot be decoded.
     */
    private android.graphics.Bitmap mQrBitmap;
    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so the layout is set again, the URL
        // rebuilt and initView repeated each time.
        setContentView(R.layout.activity_share);

        // The extra becomes one path segment, so "abc" yields ".../download/abc/qrcode.png"; a
        // missing extra is concatenated as the text "null".
        qrCodeUrl = "http://file.market.example/download/"
                + getIntent().getStringExtra("QRCODE_URL") + "/qrcode.png";
        initView();

    }

    private void initView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        mIvQrCode = (ImageView)findViewById(R.id.iv_share_qrcode);
        mLlAppsShare = (LinearLayout) findViewById(R.id.ll_horizontal_apps);
        // Hidden, and mLlAppsShareShow with it, on every start.
        mLlAppsShare.setVisibility(View.INVISIBLE);
        mLlAppsShareShow = false;
        mContext = this;

        // Glide loads asynchronously and only fills the ImageView; it never sets mQrBitmap.
        Glide.with(this).load(qrCodeUrl).into(mIvQrCode);

        fillAppIconView();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                // Showing the row also starts the bitmap download, so the image is ready by the
                // time an item is tapped.
                if(!mLlAppsShareShow) {
                    mLlAppsShare.setVisibility(View.VISIBLE);
                    // a Thread can only be started once
                    if(mQrBitmap == null && threadImage.getState() == Thread.State.NEW){
                        threadImage.start();
                    }
                }
                else {
                    mLlAppsShare.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after either branch, so it always matches the visibility
                // just set.
                mLlAppsShareShow = !mLlAppsShareShow;
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_app_item:
                // The tag holds the title text set in fillAppIconView, so comparing it with the
                // same string resources maps my_weichat to 101 and my_timeline to 102.
                String title = v.getTag().toString();
                if(title != null){
                    Message msg = Message.obtain();
                    if(title.equals(getResources().getString(R.string.my_weichat))){
                        msg.what = 101;
                    }
                    else if(title.equals(getResources().getString(R.string.my_timeline))){
                        msg.what = 102;
                    }
                    // The code is queued to handler, which does the share on the main thread.
                    handler.sendMessage(msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates two cells from one layout; each cell's ll_app_item is wired to onClick and tagged
     * with its displayed title, which onClick uses to pick the message code.
     */
    public void fillAppIconView() {
        View iconView = LayoutInflater.from(this)
                .inflate(R.layout.chooser_item_cell_light, null);
        LinearLayout item_Llayout =  (LinearLayout) iconView.findViewById(R.id.ll_app_item);
        item_Llayout.setOnClickListener(this);
        ImageView item_Image = (ImageView)iconView.findViewById(R.id.chooser_icon);
        item_Image.setImageDrawable(getResources().getDrawable(R.drawable.ic_share_wechat));
        TextView item_TvTitle = (TextView) iconView.findViewById(R.id.chooser_text);
        item_TvTitle.setText(getResources().getString(R.string.my_weichat));
        item_Llayout.setTag(item_TvTitle.getText());
        mLlAppsShare.addView(iconView);

        View iconView2 = LayoutInflater.from(this)
                .inflate(R.layout.chooser_item_cell_light, null);
        LinearLayout item_Llayout2 =  (LinearLayout) iconView2.findViewById(R.id.ll_app_item);
        item_Llayout2.setOnClickListener(this);
        ImageView item_Image2 = (ImageView)iconView2.findViewById(R.id.chooser_icon);
        item_Image2.setImageDrawable(getResources().getDrawable(R.drawable.ic_share_wechat));
        TextView item_TvTitle2 = (TextView) iconView2.findViewById(R.id.chooser_text);
        // The second cell's icon is set again here, replacing the one set above.
        item_Image2.setImageDrawable(getResources().getDrawable(R.drawable.ic_share_wechat_moments));
        item_TvTitle2.setText(getResources().getString(R.string.my_timeline));
        item_Llayout2.setTag(item_TvTitle2.getText());
        mLlAppsShare.addView(iconView2);
    }

    /**
     * With no bitmap this only shows a toast. Otherwise it shares through ACTION_SEND. 0x6f from
     * threadImage only says the bitmap is there; it shares nothing.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x6f) {
                return;
            }
            // Handler is built at field initialisation on the main thread, so handleMessage runs
            // there.
            Intent share = new Intent();
            share.setAction("android.intent.action.SEND");
            share.setType("image/*");
            if(mQrBitmap == null){
                Toast.makeText(mContext, getResources().getString(R.string.my_qrcode_null_info),
                        Toast.LENGTH_SHORT).show();
            }
            else {
                // Each share inserts a new copy of the bitmap into the media store and sends its
                // content URI. The media store gives null when it cannot store the copy.
                String path = MediaStore.Images.Media.insertImage(getContentResolver(),
                        mQrBitmap, null, null);
                if (path == null) {
                    Toast.makeText(mContext, getResources().getString(R.string.my_qrcode_save_failed),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Uri uri = Uri.parse(path);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.my_share_tips));
                // The component is chosen from msg.what: 101 and 102 name two activities of the
                // same package.
                ComponentName cn = null;
                switch (msg.what) {
                    case 101:
                        cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");  //微信好友
                        break;
                    case 102:
                        cn = new ComponentName("com.tencent.mm",
                                "com.tencent.mm.ui.tools.ShareToTimeLineUI");    //朋友圈
                        break;
                }
                share.setComponent(cn);

                // With an explicit component no chooser appears; the intent goes straight to that
                // activity.
                startActivity(share);
            }

        }
    };

    //下载icon，生成bitmap
    Thread threadImage = new Thread(){
        @Override
        public void run() {
            URL url;
            InputStream inputStream = null;
            try {
                // Success path: open the URL, decode the stream into mQrBitmap, then tell handler
                // with 0x6f.
                url = new URL(qrCodeUrl);
                inputStream = url.openStream();
                mQrBitmap = BitmapFactory.decodeStream(inputStream);
                handler.sendEmptyMessage(0x6f);
                inputStream.close();
            } catch (MalformedURLException e) {
                try {
                    if(inputStream != null){
                        inputStream.close();
                    }
                } catch (IOException e1) {
                }
            } catch (IOException e) {
                try {
                    if(inputStream != null){
                        inputStream.close();
                    }
                } catch (IOException e1) {
                }
            }
            finally {
                try {
                    if(inputStream != null){
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    };


}
