/*
 * Shows one article inside a WebView. The article id comes from the fragment arguments, and the
 * article itself arrives either from a direct call to the bound service or from the service's
 * onArticle callback. showArticle sets the title, then turns the article text from CommonMark into
 * HTML on a worker thread and inserts it into an asset HTML template whose CSS placeholders are
 * filled from theme attributes. The fetched article is kept in a field, so a view created after
 * the data arrived can still render it. Pull-to-refresh fetches the article again, and the
 * page-load callbacks hide the spinner.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.articles;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.support.AssetUtils;
import app.support.Logger;
import support.StringUtils;
import app.support.ThemeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import su.zenlebex.client.R;
import su.zenlebex.client.event.EventReceiver;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.Article;
import su.zenlebex.client.service.ArticlesCallback;

public class ArticleFragment extends BaseFragment {

    /**
     * One CommonMark parser and one HTML renderer are built per fragment and reused for every
     * article this fragment renders.
     */
    private final Parser contentEncoder = Parser.builder().build();
    private final HtmlRenderer contentDecoder = HtmlRenderer.builder().build();
    View rootView;
    Handler mainHandler;
    ArticlesCallback.Stub listener;
    Integer articleId;
    /**
     * Filled on first use by buildHtml with the style already inlined, so the asset files are read
     * once per fragment instance.
     */
    String cachedHtmlTemplate = null;
    Article article;

    /**
     * Returns the CSS asset with each {{key}} placeholder replaced by a theme value, or an empty
     * string when the asset is empty.
     */
    private String buildStyle() {
        String style = AssetUtils.readAsset("notifications.css", requireContext());
        if (StringUtils.isEmpty(style)) return "";

        Map<String, String> replaceWith = new HashMap<>();

        replaceWith.put("textSize", ThemeUtils.getAttrSize(requireContext(), R.attr.baseFontSize));
        replaceWith.put("largeTextSize", ThemeUtils.getAttrSize(requireContext(), R.attr.largeFontSize));
        replaceWith.put("textColor", ThemeUtils.getAttrColor(R.attr.baseFontColor));
        replaceWith.put("backColor", ThemeUtils.getAttrColor(R.attr.backColor));
        replaceWith.put("linkColor", ThemeUtils.getAttrColor(R.attr.primaryButtonBackground));
        replaceWith.put("linkActiveColor", ThemeUtils.getAttrColor(R.attr.primaryButtonActiveBackground));

        for (Map.Entry<String, String> item : replaceWith.entrySet()) {
            // The braces are escaped because replaceAll takes a regex, so {{textSize}} matches
            // literally and becomes the theme's base font size.
            style = style.replaceAll("\\{\\{" + item.getKey() + "\\}\\}", item.getValue());
        }
        return style;
    }

    private String buildHtml(String title, String body) {
        if (cachedHtmlTemplate == null) {
            cachedHtmlTemplate = AssetUtils.readAsset("notifications.html", requireContext());
            // The style is inlined into the cached template, so buildStyle, which needs a context,
            // runs only the first time.
            cachedHtmlTemplate = cachedHtmlTemplate.replace("{{style}}", buildStyle());
        }

        // The substitution works on a copy, so the cached template keeps its {{body}} and
        // {{title}} placeholders for the next article.
        String html = cachedHtmlTemplate.replace("{{body}}", body);
        // With a null title the {{title}} placeholder is left in the returned HTML.
        if (title != null) html = html.replace("{{title}}", title);

        return html;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            service.addStateListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Fetches only when nothing is shown yet, so a reconnect does not replace an article that
        // was already received.
        if (article == null) loadArticle();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (service == null) return;
        try {
            service.removeStateListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void createListener() {
        this.listener = new ArticlesCallback.Stub() {
            @Override
            public void onArticles(List articles) {

            }

            @Override
            public void onArticle(final Article c) {
                // The callback runs on a binder thread, so showArticle is posted to the main
                // looper before it touches any views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showArticle(c);
                    }
                });
            }
        };
    }

    protected void loadArticle() {
        // onCreate calls this before the service is usually bound, so it returns early then, and
        // onServiceConnected calls it again.
        if (articleId == null || service == null) return;
        Logger.log("ArticleFragment", String.format(Locale.US, "Fetching article #%d", articleId));

        try {
            // The article is fetched synchronously. On a RemoteException the screen keeps whatever
            // it was showing.
            showArticle(service.getArticle(articleId));
        } catch (RemoteException ignored) {
        }
    }

    protected void showArticle(Article article) {

        String articleDesc = article != null ? article.getData().toString() : null;
        Logger.log("ArticleFragment", String.format(Locale.US, "Loading article %s", articleDesc));
        // The article is stored before the rootView check, so onCreateView can render it later.
        this.article = article;

        if (article == null || rootView == null) return;

        String articleBody = article.getText();
        // Turns the two-character sequence backslash-n into a real newline, so "a\nb" as stored
        // renders as two lines.
        if (articleBody != null) articleBody = articleBody.replace("\\n", "\n");
        final String articleText = articleBody;

        TextView titleTextView = rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(article.getTitle());

        final WebView view = rootView.findViewById(R.id.webView);
        // Stops any page still loading from an earlier article before new content is set.
        view.stopLoading();

        // A non-null article with null text shows the spinner and waits for onArticle to deliver
        // the full text.
        if (articleText == null) {
            setLoading(true);
            Logger.log("ArticleFragment", "Article text is null, waiting for article updated");
            return;
        }

        // Decoding and template building run on a worker thread. Only the WebView call is posted
        // back to the view's thread. cachedHtmlTemplate is filled here first, while the fragment
        // is still attached, so the worker does not need the context.
        if (cachedHtmlTemplate == null) buildHtml(null, "");
        new Thread(() -> {

            // contentEncoder parses the text as CommonMark and contentDecoder renders the
            // resulting tree to an HTML fragment.
            String decodedArticleText = contentDecoder.render(contentEncoder.parse(articleText));


            String html = buildHtml(article.getTitle(), decodedArticleText);

            rootView.post(() -> {
                // Using the asset folder as base URL lets relative references in the template
                // resolve to bundled assets.
                view.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=utf-8", "utf-8", null);

                Logger.log("ArticleFragment", "Article text shown");

            });

        }).start();
    }

    /**
     * Swaps between the WebView wrapper and the loading layout. It also sets the refresh indicator
     * to match.
     */
    protected void setLoading(boolean flag) {
        SwipeRefreshLayout webViewWrapper = rootView.findViewById(R.id.webViewWrapper);
        webViewWrapper.setRefreshing(flag);

        LinearLayout loadingLayout = rootView.findViewById(R.id.loadingLayout);
        if (flag) {
            webViewWrapper.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            webViewWrapper.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    public void refresh() {
        SwipeRefreshLayout webViewWrapper = rootView.findViewById(R.id.webViewWrapper);
        // The indicator set here is cleared by setLoading(false) when the WebView commits or
        // finishes a page.
        webViewWrapper.setRefreshing(true);
        loadArticle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler and listener are created before super.onCreate, because the listener posts
        // through mainHandler.
        this.mainHandler = new Handler(requireContext().getMainLooper());
        createListener();
        super.onCreate(savedInstanceState);
        // A missing argument gives id 0 rather than null, so loadArticle still tries to fetch.
        articleId = getArguments().getInt("articleId", 0);
        loadArticle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_article, container, false);
        final WebView view = rootView.findViewById(R.id.webView);

        view.setBackgroundColor(Color.TRANSPARENT);
        view.setVerticalScrollBarEnabled(true);

        view.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                //Allow loading same host
                if (view.getUrl() != null) {
                    // A link stays in the WebView when its host appears anywhere in the current
                    // page URL string.
                    if (request.getUrl() != null && request.getUrl().getHost() != null && view.getUrl().contains(request.getUrl().getHost()))
                        return false;
                }

                // Any other link is handed to an external app through ACTION_VIEW, and the WebView
                // does not navigate.
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                view.getContext().startActivity(intent);

                return true;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Whichever of these two callbacks fires first hides the spinner. The second call
                // has no further effect.
                setLoading(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setLoading(false);
            }
        });

        final SwipeRefreshLayout webViewWrapper = rootView.findViewById(R.id.webViewWrapper);
        webViewWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // View.setOnScrollChangeListener needs API 23. Swipe-to-refresh is enabled only when the
        // page is scrolled to the very top, so pulling down mid-page scrolls instead of
        // refreshing. Older devices have it disabled altogether.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    webViewWrapper.setEnabled(scrollY == 0);
                }
            });
        } else {
            webViewWrapper.setEnabled(false);
        }
        // Renders an article that arrived before the view existed, for example from loadArticle in
        // onCreate.
        if (article != null) {
            showArticle(article);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Every result of this event triggers a fresh fetch of the article.
                eventBus.subscribe("SkatServiceState", 8, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        loadArticle();
                    }
                });
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the id under the same key that onCreate reads from the arguments.
        outState.putInt("articleId", articleId);
        super.onSaveInstanceState(outState);
    }


}
