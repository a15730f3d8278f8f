/*
 * Fetches a series by id through the API client and turns each of its works into a
 * WorkDownloadTask that shares the loader's handler. startLoad enqueues the request, and the
 * callback either builds the tasks and delivers a SeriesResult holding the series and tasks, or
 * delivers one holding only the error.
 */
package com.cyrelor.base.billing;

import android.content.Context;

import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.loader.HandlerLoader;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;

import java.util.LinkedList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SeriesLoader extends HandlerLoader<SeriesLoader.SeriesResult> {

    private final String seriesId;

    public SeriesLoader(Context context, String seriesId) {
        super(context);

        this.seriesId = seriesId;
    }

    @Override
    protected void startLoad() {
        final ApiClient client = ApiFactory.getApiClient(getContext());
        // enqueue runs the request asynchronously, so startLoad returns before any result is
        // delivered.
        Call<Series> call = client.series(this.seriesId);
        call.enqueue(new Callback<Series>() {
            @Override
            public void onResponse(Call<Series> call, Response<Series> response) {
                Series series;
                // Only a successful response with a non-null body builds the works; any other
                // response is delivered as an error.
                if (response.isSuccessful() && response.body() != null) {
                    series = response.body();
                    buildWorks(series);
                } else {
                    deliverResult(new SeriesResult(new HttpException(response)));
                }
            }

            @Override
            public void onFailure(Call<Series> call, Throwable t) {
                deliverResult(new SeriesResult(t));
            }
        });
    }

    private void buildWorks(Series series) {
        final Context context = getContext();
        final LinkedList<WorkDownloadTask> tasks = new LinkedList<>();
        final int num_works = series.works.size();

        // Each task gets its work's position in the list as its index, so a series with three
        // works yields tasks 0, 1 and 2 in list order; an empty list delivers an empty task list.
        for (int i = 0; i < num_works; i++) {
            final Work work = series.works.get(i);
            // Sets a back-reference from each work to its series before its task is created.
            work.series = series;
            tasks.add(new WorkDownloadTask(context, handler, i, work));
        }

        deliverResult(new SeriesResult(series, tasks));
    }

    /**
     * Holds exactly one of two shapes: series and works set with error null, or error set with
     * both others null.
     */
    public static final class SeriesResult {
        public final Series series;
        public final LinkedList<WorkDownloadTask> works;
        public final Throwable error;

        public SeriesResult(Series series, LinkedList<WorkDownloadTask> works) {
            this.series = series;
            this.works = works;
            this.error = null;
        }

        public SeriesResult(Throwable error) {
            this.series = null;
            this.works = null;
            this.error = error;
        }
    }

}
