package com.calvofen.sdk.services.abstracts;

import androidx.annotation.NonNull;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.services.AbstractCalvofenService;
import com.calvofen.sdk.services.SdkEnvironmentHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBusException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the services that share a presentation in the current conference. An action is a REST
 * call; its promise waits in a list until the server event of that action arrives, and the
 * subclass then releases the list with {@link #tryUnlock(Object, List)}.
 *
 * @param <P> the presentation
 * @param <S> the REST service
 */
public abstract class AbstractPresentationService<P, S> extends AbstractCalvofenService {

    /**
     * The presentations tracked in the current conference.
     */
    protected final List<P> presentations = new CopyOnWriteArrayList<>();

    protected AbstractPresentationService(SdkEnvironmentHolder holder) {
        super(holder);
    }

    /**
     * @return the REST service the actions are sent with
     */
    protected abstract S service();

    /**
     * The action runs when the promise is subscribed, with the REST service and the solver of the
     * promise.
     */
    protected Promise<P> createPromise(@NonNull Action<S, P> action) {
        return new Promise<>(solver -> action.run(service(), solver));
    }

    /**
     * @return a promise, run when subscribed, that sends the call and resolves true on a
     * successful answer; an error answer rejects with an {@link HttpException}
     */
    protected <R> Promise<Boolean> internalCall(@NonNull Call<R> call) {
        return new Promise<>(solver -> call.enqueue(new Callback<R>() {
            @Override
            public void onResponse(@NonNull Call<R> call, @NonNull Response<R> response) {
                if (response.isSuccessful()) {
                    solver.resolve(true);
                } else {
                    solver.reject(HttpException.throwResponse(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<R> call, @NonNull Throwable t) {
                solver.reject(t);
            }
        }));
    }

    /**
     * Puts the solver in the waiting list, then sends the call. If the call fails, the solver
     * leaves the list and is rejected; otherwise it waits for the server event.
     */
    protected void consumeInternalCall(@NonNull Solver<P> solver,
                                       @NonNull List<Solver<P>> waitingList,
                                       @NonNull Promise<Boolean> call) {
        synchronized (waitingList) {
            waitingList.add(solver);
        }

        call.error(error -> {
            boolean waiting;
            synchronized (waitingList) {
                waiting = waitingList.remove(solver);
            }
            if (waiting) solver.reject(error);
        });
    }

    /**
     * Resolves every solver of the waiting list with the presentation and empties the list.
     */
    protected void tryUnlock(P presentation, @NonNull List<Solver<P>> waitingList) {
        List<Solver<P>> solvers;
        synchronized (waitingList) {
            solvers = new ArrayList<>(waitingList);
            waitingList.clear();
        }

        for (Solver<P> solver : solvers) {
            solver.resolve(presentation);
        }
    }

    /**
     * @return the id of the current conference, or null
     */
    protected String getConferenceId() {
        return CalvofenSDK.conference().getConferenceId();
    }

    /**
     * The server events of a presentation come from the dispatcher, not from the bus: a subclass
     * with no {@code @Subscribe} method has nothing to register, which EventBus refuses by
     * throwing. That refusal is not an error here.
     */
    @Override
    protected void registerEventBus() {
        try {
            super.registerEventBus();
        } catch (EventBusException e) {
            // no subscriber method
        }
    }

    /**
     * An action of the service: sends its REST call with the service and settles the solver.
     */
    public interface Action<S, P> {
        void run(S service, Solver<P> solver) throws Throwable;
    }
}
