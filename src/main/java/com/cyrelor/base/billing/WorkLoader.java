/*
 * Fetches a single work by id and wraps it in one WorkDownloadTask tied to the loader's handler.
 * startLoad enqueues the request asynchronously, and its callback delivers a WorkResult holding
 * either the work and its task or the failure, including transport errors from onFailure.
 */
package com.cyrelor.base.billing;

import android.content.Context;

import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.loader.HandlerLoader;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Work;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class WorkLoader extends HandlerLoader<WorkLoader.WorkResult> {

    private final String workId;

    public WorkLoader(Context context, String workId) {
        super(context);

        this.workId = workId;
    }

    @Override
    protected void startLoad() {
        final ApiClient client = ApiFactory.getApiClient(getContext());
        Call<Work> call = client.work(this.workId);
        call.enqueue(new Callback<Work>() {
            @Override
            public void onResponse(Call<Work> call, Response<Work> response) {
                // Only a successful response with a non-null body produces a work; any other
                // response is delivered as an error.
                if (response.isSuccessful() && response.body() != null) {
                    final Context context = getContext();
                    // Index 0 because the result holds a single work; unlike series loading, no
                    // series reference is set on the work here.
                    final WorkDownloadTask task = new WorkDownloadTask(context, handler, 0, response.body());
                    deliverResult(new WorkResult(response.body(), task));
                } else {
                    // Wraps the whole response so its status reaches the caller through the error
                    // field.
                    deliverResult(new WorkResult(new HttpException(response)));
                }
            }

            @Override
            public void onFailure(Call<Work> call, Throwable t) {
                // Transport failures arrive here instead of onResponse and are delivered the same
                // way as HTTP errors.
                deliverResult(new WorkResult(t));
            }
        });
    }

    /**
     * Holds either work and task, or an error. error is null on success.
     */
    public static final class WorkResult {
        public final Work work;
        public final WorkDownloadTask task;
        public final Throwable error;

        public WorkResult(Work work, WorkDownloadTask task) {
            this.work = work;
            this.task = task;
            this.error = null;
        }

        public WorkResult(Throwable error) {
            this.work = null;
            this.task = null;
            this.error = error;
        }
    }

}
