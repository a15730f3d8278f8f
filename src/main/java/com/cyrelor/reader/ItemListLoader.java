/*
 * Fetches one category, collection or bundle by id and turns it into a browse result. startLoad
 * picks the API call by type and enqueues it through Retrofit, so the response arrives later in a
 * callback. A successful response with a body goes through deliverBundle, which builds the result
 * with BrowseResultFactory and hands it to deliverResult. Failures and unsuccessful responses go
 * to showError. A category is wrapped in a Collection first, and only a bundle is delivered with
 * isBundle set to true.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.util.Log;

import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.ItemBundle;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ItemListLoader extends ItemsLoader {
    /**
     * Both id and type are fixed at construction and read when a load starts.
     */
    final String id;
    final String type;
    /** Handed to BrowseResultFactory: browsed lists show their bundles. */
    final boolean bundlesEnabled = true;

    public ItemListLoader(Context context, String id, String type) {
        super(context);
        this.id = id;
        this.type = type;
    }

    @Override
    protected void startLoad() {
        // type must not be null, because switching on a null String throws NullPointerException.
        // Any value other than the three cases sends no request, so this method then delivers
        // neither a result nor an error.
        switch (type) {
            case "category":
                // Each case creates its client from the loader's context and enqueues the call, so
                // startLoad returns before any response arrives.
                ApiFactory.getApiClient(getContext())
                        .category(id)
                        .enqueue(new Callback<Category>() {
                            @Override
                            public void onFailure(Call<Category> call, Throwable t) {
                                // The category and collection cases share the log tag
                                // "CollectionLoader", while the bundle case logs nothing.
                                Log.e("CollectionLoader", "category error = " + t.getMessage());
                                showError(t);
                            }

                            @Override
                            public void onResponse(Call<Category> call,
                                    Response<Category> response) {
                                // Only a successful response with a body is delivered. Other
                                // responses are delivered as an error, as a failure is.
                                if (response.isSuccessful() &&
                                        response.body() != null) {
                                    // deliver the coerced Collection object
                                    deliverBundle(new Collection(response.body()), false);
                                } else {
                                    // HttpException wraps the response, keeping its status code
                                    // for showError.
                                    showError(new HttpException(response));
                                }
                            }
                        });
                break;
            case "collection":
                ApiFactory.getApiClient(getContext())
                        .collection(id)
                        .enqueue(new Callback<Collection>() {
                            @Override
                            public void onFailure(Call<Collection> call, Throwable t) {
                                Log.e("CollectionLoader", "collection error = " + t.getMessage());
                                showError(t);
                            }

                            @Override
                            public void onResponse(Call<Collection> call,
                                    Response<Collection> response) {
                                if (response.isSuccessful() &&
                                        response.body() != null) {
                                    // A collection body is delivered unchanged, with isBundle
                                    // false, the same as for a category.
                                    deliverBundle(response.body(), false);
                                } else {
                                    showError(new HttpException(response));
                                }
                            }
                        });
                break;
            case "bundle":
                ApiFactory.getApiClient(getContext())
                        .bundle(id)
                        .enqueue(new Callback<ItemBundle>() {
                            @Override
                            public void onFailure(Call<ItemBundle> call, Throwable t) {
                                showError(t);
                            }

                            @Override
                            public void onResponse(Call<ItemBundle> call,
                                    Response<ItemBundle> response) {
                                if (response.isSuccessful() &&
                                        response.body() != null) {
                                    // This is the only path that passes isBundle as true.
                                    deliverBundle(response.body(), true);
                                } else {
                                    showError(new HttpException(response));
                                }
                            }
                        });
                break;
        }
    }

    /**
     * Takes an ItemBundle, and collections are passed in here, so Collection must be a subtype of
     * ItemBundle for this to compile.
     */
    protected void deliverBundle(ItemBundle bundle, boolean isBundle) {
        // bundlesEnabled is passed through to BrowseResultFactory along with the bundle.
        deliverResult(BrowseResultFactory.create(getContext(), bundlesEnabled, bundle, isBundle));
    }
}
