package app.login;

import java.io.IOException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Runs one captured request with the captured client.
 */
public final class RequestCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final OkHttpClient $client;
    public final Request $request;

    public RequestCoroutine(OkHttpClient client, Request request, Continuation continuation) {
        super(2, continuation);
        this.$client = client;
        this.$request = request;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new RequestCoroutine(this.$client, this.$request, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each call builds a new instance through create and calls invokeSuspend, which builds a new call. No
        // result is kept between runs.
        return ((RequestCoroutine) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Executes the request synchronously
        try {
            return this.$client.newCall(this.$request).execute();
        } catch (IOException e) {
            // Passed on unchecked, so the caller can tell a timeout from an unknown host.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
