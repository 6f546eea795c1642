/*
 * Shows a web page in a WebView, taking the URL from the "open_url" intent extra, with JavaScript
 * and DOM storage on. Before the view is set up, onCreate reads each raw resource in
 * certificateResIds as an X.509 certificate into sslCertificates. When the WebView reports an SSL
 * error, the client proceeds only if the server certificate matches one of those loaded
 * certificates and otherwise cancels the load. The action bar's up button finishes the activity.
 */
package com.bravofen.beatstation;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import base.BaseActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class WebActivity extends BaseActivity {

    /**
     * Filled in onCreate before the WebView client exists and read on every SSL error; an empty
     * list makes every SSL error cancel.
     */
    public ArrayList<SslCertificate> sslCertificates = new ArrayList<SslCertificate>();

    /**
     * Each id must name a raw resource holding one certificate; every id listed here adds one more
     * certificate that can be matched.
     */
    public static final int[] certificateResIds = {
            R.raw.sonarmusic
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 使用 X.509 编码格式获取 CertificateFactory 对象
        try {
            // If no X.509 factory is available, the outer catch skips loading entirely and the
            // list stays empty.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (int resId : certificateResIds) {
                InputStream in = getResources().openRawResource(resId);
                InputStream certIn = new BufferedInputStream(in);

                // A resource that fails to parse is skipped, and the loop goes on with the next
                // id.
                try {
                    // 使用 CertificateFactory 创建 Certificate 对象
                    Certificate cert = cf.generateCertificate(certIn);

                    // 将 Certificate 对象转换为 X509Certificate 对象
                    if (cert instanceof X509Certificate) {
                        X509Certificate x509Cert = (X509Certificate) cert;

                        // 保存为 SslCertificate，供 SSL 错误时比对
                        SslCertificate sslCertificate = new SslCertificate(x509Cert);
                        sslCertificates.add(sslCertificate);
                    }
                } catch (CertificateException e) {
                } finally {
                    // Both streams are closed whether or not parsing succeeded, the buffered
                    // wrapper first and then the raw stream.
                    try {
                        certIn.close();
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (CertificateException e) {

        }

        setContentView(R.layout.activity_web);
        final WebView webView = (WebView) findViewById(R.id.webView1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // A missing extra leaves url null, which is passed to loadUrl as it is.
        String url = getIntent().getStringExtra("open_url");


        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pB1);
        webView.setWebViewClient(new WebViewClient() {

            // 仅当证书与内置证书一致时继续加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                SslCertificate sslCertificate = error.getCertificate();
                // The server certificate's saved-state Bundle is built once and compared against
                // the Bundle of each loaded certificate.
                Bundle eb = SslCertificate.saveState(sslCertificate);
                for (SslCertificate aCertificate : sslCertificates) {
                    // toString equality is only a first filter; a candidate that passes is then
                    // checked key by key.
                    if (TextUtils.equals(sslCertificate.toString(), aCertificate.toString())) {
                        Bundle ab = SslCertificate.saveState(aCertificate);
                        boolean sameAsBundled = true;
                        Set<String>keys=ab.keySet();
                        // Runs over the loaded certificate's keys. Byte arrays are compared by
                        // content with Arrays.equals, because equals on arrays only tests
                        // identity, and other values are compared with equals.
                        for(String k:keys){
                            Object o1 = eb.get(k);
                            Object o2 = ab.get(k);
                            if (o1 instanceof byte[] && o2 instanceof byte[]) {
                                if (!Arrays.equals((byte[]) o1, (byte[]) o2)) {
                                    sameAsBundled = false;
                                    break;
                                }
                            } else if (o1 != null && !o1.equals(o2)) {
                                sameAsBundled = false;
                                break;
                            }
                        }
                        // The first loaded certificate that matches on every compared key lets the
                        // load proceed; if none does, the loop falls through to cancel.
                        if (sameAsBundled) {
                            handler.proceed();
                            return;
                        }
                    }
                }
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar is hidden after the first finished page, and onPageStarted does nothing
                // beyond super, so it stays hidden for later pages.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.loadUrl(url);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the activity;
        // other items go to the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
