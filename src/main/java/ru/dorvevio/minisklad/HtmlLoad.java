package ru.dorvevio.minisklad;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class HtmlLoad extends AppCompatActivity {

    private WebView mWebView;
    private Button butNo;

    // обработчик нажатия кнопки нет
    private View.OnClickListener listNo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.html_load);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Without this client, followed links could leave for an external browser.
        mWebView.setWebViewClient(new MyWebViewClient());

        butNo = (Button) findViewById(R.id.butNo);
        butNo.setOnClickListener(listNo);

        mWebView.loadUrl("https://load.example");
    }

    // расширение клиента для вывода в том же приложении
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith("http://")) {
                String[] u;
                u = url.split("/");
                if (u.length == 4) {
                    if (u[2].equalsIgnoreCase("nkl")) {
                        Long selID;
                        // Long.parseLong throws NumberFormatException when the last segment is not
                        // a number.
                        selID = Long.parseLong(u[3]);
                    }
                }
                return true;
            } else
                view.loadUrl(url);
            return true;
        }
    }
}
