package com.kakao.selka.api;

import android.app.Activity;

import com.kakao.selka.util.L;

import java.io.IOException;
import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Cheez API 처리를 위한 주로 UI 에서 사용되는 callback
 *
 * <p/>
 * 모든 에러처리는 {@link #onFailed(Exception)} 에서 온다
 */
public class CzCallback<T> implements Callback<T> {
    private WeakReference<Activity> mWeakActivity;

    private Runnable preSuccess;
    private Runnable preFailed;

    public CzCallback() {
    }

    /**
     * 생성자로 넘겨주면 WeakReference 로 보유하고
     * {@link Activity#isFinishing()} 상태에 따라 동작 여부를 결정한다
     */
    public CzCallback(Activity activity) {
        mWeakActivity = new WeakReference<>(activity);
    }

    /**
     * callback 함수들보다 먼저 추가로 실행하고 싶은 작업이 있을 때 여기 넣도록 한다
     *
     * @param callback Response.isSuccessful() 검사 이전에 무조건 먼저 실행 됨
     * @return this
     */
    public CzCallback<T> preExecuteOnSuccess(Runnable callback) {
        preSuccess = callback;
        return this;
    }

    public CzCallback<T> preExecuteOnFailed(Runnable callback) {
        preFailed = callback;
        return this;
    }

    /**
     * 성공 응답이면 onSuccess, 아니면 onFailed 로 전달됨
     */
    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        // With an Activity, a response is dropped once the Activity is collected or finishing, and
        // no hook or callback runs. Failures are not checked this way.
        if (mWeakActivity != null
                && (mWeakActivity.get() == null || mWeakActivity.get().isFinishing())) {
            // Activity gone
            return;
        }

        // Runs for every delivered response, including non-2xx ones that then go to onFailed.
        if (preSuccess != null) {
            preSuccess.run();
        }

        if (response.isSuccessful()) {
            onSuccess(response.body());
        } else {
            onFailed(new CzServerException(response));
        }
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        // Cancelled calls report nothing, not even preFailed.
        if (call.isCanceled()) {
            return;
        }
        if (preFailed != null) {
            preFailed.run();
        }
        if (t instanceof Exception) {
            if (t instanceof CzServerException) {
                L.e(t);
            }
            onFailed((Exception) t);
        } else {
            // Errors that are not Exceptions are wrapped, so onFailed always gets an Exception.
            onFailed(new IOException(t));
        }
    }

    /**
     * No-op defaults; override only what is needed.
     */
    public void onSuccess(T resp) {
    }

    public void onFailed(Exception e) {
    }
}
