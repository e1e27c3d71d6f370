/*
 * Lists articles and opens the one the user taps. Article lists arrive from the bound service
 * through the onArticles callback after connect is requested, and they are then put into the
 * adapter on the main thread. A "read all" button instead fills the list from every record in the
 * local DataStore. Tapping an item marks it read in the store and navigates to the article screen
 * with its id.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.articles;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import data.DataStore;
import adapters.ArticleAdapter;
import records.ArticleRecord;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.model.Article;
import su.zenlebex.client.service.ArticlesCallback;

public class ArticlesListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    View rootView;
    Handler mainHandler;
    ArticlesCallback.Stub listener;
    ArticleAdapter adapter;
    private DataStore articleStore;

    public ArticlesListFragment() {
        super();
        // The listener is built in the constructor, so it exists before onServiceConnected
        // registers it.
        createListener();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        if (service == null) return;

        try {
            service.addStateListener(listener);
            // connect is requested after the listener is registered, so the resulting onArticles
            // call reaches this fragment.
            service.connect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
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
            public void onArticles(final List articles) {
                // Results come in on a binder thread. The adapter update and the end of the
                // refresh spinner are posted to the main looper.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(articles);
                        SwipeRefreshLayout wrapper = rootView.findViewById(R.id.articlesListWrapper);
                        wrapper.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onArticle(Article article) {

            }
        };
    }

    @Override
    public void onAttach(Context context) {
        // mainHandler and articleStore are set before super.onAttach, so they are ready for any
        // later callback.
        this.mainHandler = new Handler(context.getMainLooper());
        this.articleStore = DataStore.getInstance(context);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_articles_list, container, false);

        adapter = new ArticleAdapter(requireContext());

        Button readAll = rootView.findViewById(R.id.read_all);
        readAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads every stored ArticleRecord, wraps each in an Article, and replaces the
                // adapter contents. A null result leaves the list unchanged.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<ArticleRecord> articleRecords = getArticleStore(ArticlesListFragment.this).articles.listAll();
                        if (articleRecords != null) {

                            List<Article> articles = new ArrayList<>();
                            for (ArticleRecord record : articleRecords) {
                                articles.add(new Article(record));
                            }

                            adapter.setItems(articles);
                            SwipeRefreshLayout wrapper = rootView.findViewById(R.id.articlesListWrapper);
                            wrapper.setRefreshing(false);
                        }
                    }
                });
            }
        });

        ListView list = rootView.findViewById(R.id.articlesList);
        // The emptyList view is shown by the ListView whenever the adapter has no items.
        list.setEmptyView(rootView.findViewById(R.id.emptyList));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        final SwipeRefreshLayout wrapper = rootView.findViewById(R.id.articlesListWrapper);
        wrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until onArticles delivers a list and turns it off.
                wrapper.setRefreshing(true);
                try {
                    service.connect();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Article article = (Article) adapter.getItem(position);

        // The article is marked read in the local store before navigating.
        articleStore.articles.setRead(article.getId(), true);

        Bundle args = new Bundle();
        // The key "articleId" is the one ArticleFragment reads in onCreate.
        args.putInt("articleId", article.getId());
        navigateTo(R.id.action_articlesListFragment_to_articleFragment, args);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks for a fresh list on each resume, but only once the service is bound.
        if (this.service != null) {
            try {
                this.service.connect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the read-all runnable access to the private store field.
     */
    static DataStore getArticleStore(ArticlesListFragment fragment) {
        return fragment.articleStore;
    }

}
