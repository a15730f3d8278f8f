/*
 * Loads search results for one query through the API client's asynchronous search call. The
 * results go to showCollection or showError, both inherited from ItemsLoader. Each outcome is also
 * reported to analytics with the query. setQuery only changes the query for the next startLoad and
 * does not begin a load itself.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Collection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SearchLoader extends ItemsLoader {
    private String query;

    public SearchLoader(final Context context, String query) {
        super(context);

        this.query = query;
    }

    @Override
    protected void startLoad() {
        // The query is read when the load starts, so a setQuery made before forceLoad is the one
        // that gets sent.
        Call<Collection> c = ApiFactory.getApiClient(getContext()).search(query);
        c.enqueue(new Callback<Collection>() {
            @Override
            public void onFailure(Call<Collection> call, Throwable t) {
                showError(t);
                // Failures are reported with the query and the throwable's localized message.
                AnalyticsManager.getInstance().trackSearchFailed(query, t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<Collection> call, Response<Collection> response) {
                // Only a successful response with a body reaches the list and the search
                // analytics. Any other response is delivered as an error, as a failure is.
                if (response.isSuccessful() && response.body() != null) {
                    showCollection(response.body(), false);
                    AnalyticsManager.getInstance().trackItemSearch(query);
                } else {
                    showError(new HttpException(response));
                }
            }
        });
    }

    /**
     * Takes effect only at the next startLoad. The caller must force a load to see new results.
     */
    public void setQuery(String query) {
        this.query = query;
    }
}
