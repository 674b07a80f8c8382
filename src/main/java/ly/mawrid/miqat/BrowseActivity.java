/*
 * Shows pages of the shamela.ws site in a WebView under a top bar built in code, keeps navigation
 * on that site, and sends every other link to outside apps. Both web clients share the title and
 * progress fields with the buttons, and both filter links through allowed. The back button walks
 * WebView history before it closes the screen.
 */
package ly.mawrid.miqat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class BrowseActivity extends Activity {
    WebView web; TextView title; ProgressBar bar;

    static boolean allowed(Uri u){
        String h = u==null? null : u.getHost();
        return h!=null && "https".equals(u.getScheme()) && (h.equals("shamela.ws")||h.endsWith(".shamela.ws"));
    }
    TextView btn(String s){ TextView t=new TextView(this); t.setText(s); t.setTextColor(0xFFF6D79A);
        t.setTextSize(20); t.setGravity(Gravity.CENTER);
        // Padding is 12 dp across and 6 dp up and down, converted to pixels with the screen
        // density.
        int p=(int)(12*getResources().getDisplayMetrics().density); t.setPadding(p,p/2,p,p/2); return t; }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        getWindow().setStatusBarColor(0xFF0B1030);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B1030);

        LinearLayout topBar=new LinearLayout(this); topBar.setOrientation(LinearLayout.HORIZONTAL);
        // In right-to-left order the first child sits on the right, so close lands on the right
        // edge and the open-outside button lands on the left.
        topBar.setGravity(Gravity.CENTER_VERTICAL); topBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView close=btn("✕"); close.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});
        title=new TextView(this); title.setTextColor(0xFFFFFFFF); title.setTextSize(15); title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END); title.setGravity(Gravity.CENTER); title.setText("المكتبة الشاملة");
        TextView ext=btn("↗"); ext.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Opens the current page in an outside app, and any failure, such as no app being able
            // to handle it, is swallowed.
            try{ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web.getUrl()))); }catch(Exception x){} }});
        topBar.addView(close); topBar.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); topBar.addView(ext);

        bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); bar.setMax(100);

        web=new WebView(this);
        WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false); s.setSupportZoom(true);
        s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true);
        web.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req){
                Uri u=req.getUrl();
                // Returning false lets the WebView load allowed links itself. Any other link goes
                // to an outside viewer, and returning true stops the WebView from loading it.
                if(allowed(u)) return false;
                try{ startActivity(new Intent(Intent.ACTION_VIEW,u)); }catch(Exception x){}
                return true;
            }
            public void onPageFinished(WebView v, String url){
                // A missing or empty page title leaves the previous header text in place.
                bar.setVisibility(View.GONE); String t=v.getTitle(); if(t!=null&&t.length()>0) title.setText(t);
            }
        });
        web.setWebChromeClient(new WebChromeClient(){ public void onProgressChanged(WebView v,int p){
            // The strip shows only while progress is below 100.
            bar.setVisibility(p<100?View.VISIBLE:View.GONE); bar.setProgress(p);} });

        root.addView(topBar); root.addView(bar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(3*getResources().getDisplayMetrics().density)));
        root.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root);

        Uri in=getIntent().getData();
        // Falls back to the site's home page when the intent has no data or its URL fails allowed.
        String url= allowed(in)? in.toString() : "https://shamela.ws/";
        web.loadUrl(url);
    }
    @Override public void onBackPressed(){ if(web!=null && web.canGoBack()) web.goBack(); else finish(); }
    @Override protected void onDestroy(){ if(web!=null){ web.destroy(); web=null;} super.onDestroy(); }
}
