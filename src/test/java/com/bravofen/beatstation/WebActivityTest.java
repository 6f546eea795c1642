/*
 * Drives WebActivity through Robolectric's WebView shadow, which loads nothing. The test therefore
 * calls the WebViewClient's callbacks itself and reads the results from the shadow and the views.
 * The SSL checks compare the bundled R.raw.sonarmusic certificate with others, including one that
 * prints the same.
 */
package com.bravofen.beatstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebActivityTest extends AppTestBase {

    /**
     * Set by the handler in ssl(). It is reset to "none" first, so a client that neither proceeds
     * nor cancels shows up as "none".
     */
    static String answer;

    static String ssl(WebViewClient c, WebView v, SslCertificate cert) {
        answer = "none";
        c.onReceivedSslError(v, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer = "proceed";
            }

            @Override
            public void cancel() {
                answer = "cancel";
            }
        }, new SslError(SslError.SSL_UNTRUSTED, cert));
        return answer;
    }

    static X509Certificate own(WebActivity a) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(a.getResources().openRawResource(R.raw.sonarmusic));
    }

    @Test
    public void loadsUrlTrustsBundledCertificateAndUpCloses() throws Exception {
        MainActivity m = Start.launch();
        m.openWebPage("https://studio.example/terms/");
        WebActivity a = Robolectric.buildActivity(WebActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        WebView v = a.findViewById(R.id.webView1);
        assertEquals("https://studio.example/terms/", shadowOf(v).getLastLoadedUrl());
        WebViewClient c = shadowOf(v).getWebViewClient();
        // Called by hand, since the shadow never finishes a page. Afterwards the progress bar pB1
        // must be GONE.
        c.onPageFinished(v, "https://studio.example/terms/");
        assertEquals(View.GONE, a.findViewById(R.id.pB1).getVisibility());
        assertEquals("proceed", ssl(c, v, new SslCertificate(own(a))));
        // Clicking the home item goes through the activity's menu handling, which must finish it.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void otherCertificatesAreRefused() throws Exception {
        WebActivity a = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("open_url", "https://studio.example/")).setup().get();
        WebView v = a.findViewById(R.id.webView1);
        WebViewClient c = shadowOf(v).getWebViewClient();
        assertEquals("cancel", ssl(c, v, new SslCertificate("CN=other", "CN=other", new Date(0), new Date(1000))));
        X509Certificate own = own(a);
        String name = own.getSubjectDN().getName();
        SslCertificate sameName = new SslCertificate(name, name, new Date(0), new Date(1000));
        assertEquals(new SslCertificate(own).toString(), sameName.toString());
        assertEquals("cancel", ssl(c, v, sameName));
    }
}
