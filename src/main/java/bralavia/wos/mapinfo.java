/*
 * Shows a location page in a WebView inside the dialog layout, closed by its positive button. The
 * xtype extra picks the page: "3" opens the autoLogin device page with xy as mob. Any other value
 * opens the map test page with xy, the user id, a millisecond timestamp, the encoded info text and
 * the type.
 */
package bralavia.wos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.alsalia.common.Base64;

import java.util.Date;

public class mapinfo extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);

        Button closeBtn = (Button) findViewById(R.id.positiveButton);
        String pageUrl = "";

        Date d = new Date();
        Intent intent = getIntent();
        String xy = intent.getStringExtra("xy");
        String xtype = intent.getStringExtra("xtype");
        String xinfo = intent.getStringExtra("info");

        // The xtype extra must be present, since equals is called on it; only the exact string 3
        // picks the autoLogin route.
        if (xtype.equals("3")) {
            pageUrl = "http://m.office.example/3g/autoLogin.aspx?uinfo="
                    + getEncodeUserInfo()
                    + "&E4A568F7F6641=/3g/attend/QianDao_changeMob.aspx$^mob="
                    + xy + "$$show=1";
        } else {
            int userId = WosMainActivity.mUserSelf.getmUserId();
            // Only info goes through Uri.encode, while xy and xtype are inserted as given; t
            // changes on every call, so each URL differs.
            pageUrl = "http://www.office.example/"
                    + "ClientWeb/system/attend2/attendSet/qiandao_test_map.aspx?"
                    + "xy=" + xy + "&" + "userid=" + userId + "&" + "client="
                    + "M" + "&" + "t=" + d.getTime() + "&" + "info=" + Uri.encode(xinfo)
                    + "&" + "type=" + xtype;

        }

        WebView web_content = (WebView) findViewById(R.id.webView1);

        web_content.getSettings().setUseWideViewPort(true);
        web_content.getSettings().setLoadWithOverviewMode(true);
        web_content.getSettings().setBuiltInZoomControls(true);
        web_content.getSettings().setSupportZoom(true);
        web_content.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link is loaded again in this view, and the original navigation is cancelled
                // by returning true.
                view.loadUrl(url);
                return true;

            }

        });
        web_content.loadUrl(pageUrl);

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mapinfo.this.finish();
            }
        });

    }

    // Double Base64 of "id$password", with '=' escaped for use in the URL
    public String getEncodeUserInfo() {
        // Builds the same token as logined.getEncodeUserInfo, so both screens send identical uinfo
        // to autoLogin.
        int userId = WosMainActivity.mUserSelf.getmUserId();
        String userPsw = WosMainActivity.mUserSelf.getmUserPsw();

        return Base64
                .encode(
                        (Base64.encode((userId + "$" + userPsw).getBytes())
                                .replace("=", "%").trim().getBytes())).replace(
                        "=", "%25").trim();

    }

}
